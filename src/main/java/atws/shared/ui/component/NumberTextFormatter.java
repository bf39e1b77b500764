/*
 * Turns numbers into display text for a formatted text view. A Format picked from the view's XML
 * format attribute, or the number's own toString when there is none, produces the digits. An
 * optional String.format pattern then wraps them after bidi handling, and the colored variant
 * paints the whole string in one color. Both CharSequence variants return an empty string for a
 * null value.
 */
package atws.shared.ui.component;

import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import app.ids.StyleableIds;

import atws.shared.util.BaseUIUtil;

import java.text.Format;
import java.text.NumberFormat;

import utils.CommonUtils2;

import utils.NumberUtils;

public class NumberTextFormatter {

  public Format formatter;

  public NumberTextFormatter(Format formatter) {
    this.formatter = formatter;
  }

  public final String formatText(Number value, String format) {
    // Without a Format, for example after an unrecognised style, 1.5 is shown as "1.5".
    String result = formatter != null ? formatter.format(value) : value.toString();
    if (CommonUtils2.isNotEmpty(format)) {
      // The bidi-processed text is the pattern's only argument, so the pattern's first placeholder
      // receives the formatted number.
      result = String.format(format, BaseUIUtil.applyBidi(result));
    }
    return result;
  }

  public CharSequence formatColored(Number value, String format, int color) {
    CharSequence result = "";
    if (value != null) {
      String text = formatText(value, format);
      result = new SpannableString(text);
      ((Spannable) result).setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return result;
  }

  public CharSequence formatPlain(Number value, String format) {
    return value != null ? formatText(value, format) : "";
  }

  public static NumberTextFormatter fromAttributes(FormattedTextView view, AttributeSet attrs) {
    NumberFormat formatter = null;
    if (attrs != null) {
      TypedArray a = view.getContext().obtainStyledAttributes(attrs, StyleableIds.FormattedTextView);
      try {
        final String style = a.getString(StyleableIds.FormattedTextView_format);
        if (CommonUtils2.isNotEmpty(style)) {
          // "cash" maps to the default format and "simple" to the whole-number format; any other
          // value leaves the formatter null.
          switch (style) {
            case "cash":
              formatter = NumberUtils.defaultFormat;
              break;
            case "simple":
              formatter = NumberUtils.wholeFormat;
              break;
            default:
              formatter = null;
              break;
          }
        }
      } finally {
        // Recycling in finally releases the TypedArray even when reading the attribute throws.
        a.recycle();
      }
    }
    return new NumberTextFormatter(formatter);
  }
}
