package atws.shared.ui;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * {@link LeadingMarginSpan} implementation to render numbered bullets with correct
  * alignment along the text.
  * <p>
  * Usage:
  * <p>
  * <pre>
  * <code>
  *      NumberedLeadingMarginSpan leadingMarginSpan = new NumberedLeadingMarginSpan(MARGIN_WIDTH);<p>
  *      SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
  *      for (int i = 0; i < 3; i++) {
  *          leadingMarginSpan.setNumber(i + 1);
  *          spannableStringBuilder.append("Append some text...");
  *          spannableStringBuilder.setSpan(leadingMarginSpan, spannableStringBuilder.length() - "Append some text...".length(), spannableStringBuilder.length(), 0);
  *          spannableStringBuilder.append("\n");
  *      }
  *</code>
  * </pre>
  */
  @SuppressLint("ParcelCreator")
 public class NumberedLeadingMarginSpan extends LeadingMarginSpan.Standard {

  /**
   * Holds the text drawn, e.g. setNumber(3) gives "3.".
   */
  public String number = "0";

  public NumberedLeadingMarginSpan(int increment) {
  super(increment);
 }

 public void setNumber(int number) {
 this.number = Integer.toString(number) + ".";
 }

 @Override
 public void drawLeadingMargin(Canvas c, Paint paint, int x, int dir, int top, int baseline, int bottom,
  CharSequence text, int start, int end, boolean first, Layout layout) {
  // Draws only on the span's first line so wrapped lines get no number.
  if (((Spanned)text).getSpanStart(this) == start) {
   Paint.Align originalAlign = null;
   if (dir < 0) {
    Paint.Align currentAlign = paint.getTextAlign();
    // Only a LEFT alignment is remembered and restored; any other original alignment stays RIGHT
    // after drawing.
    if (Paint.Align.LEFT == currentAlign) {
     originalAlign = currentAlign;
    }
    // In right-to-left text x is the right edge, so the number is aligned to end there.
    paint.setTextAlign(Paint.Align.RIGHT);
   }
   c.drawText(number, x, baseline, paint);
   if (originalAlign != null) {
   paint.setTextAlign(originalAlign);
  }
 }
 }
 }
