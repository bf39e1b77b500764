/*
 * Text view that fits its text through BaseUIUtil.measureTextWithScale, given the width available,
 * a minimum size in dip and a line limit. onMeasure records the base text size and the width, and
 * setText reuses both to refit before it shows privacy-mode text ellipsized to the pips value. An
 * optional TextBackgroundDrawable paints the background. When a stat overlay exists, drawing,
 * layout, measuring, invalidation and text setting are timed.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import atws.shared.ui.component.ExtendedUiStatOverlay;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;

import app.ids.StyleableIds;

public class AdjustableTextView extends PrivacyModeTextView implements PipListener, TextBackgroundDrawable.TextBackgroundHost {

    /**
     * Color for the stat overlay.
     */
    public static final int DARK_GREEN = Color.rgb(0x1a, 0x86, 0x3a);

    private static boolean isNull(int i) {
        return i == 0 || i == Integer.MAX_VALUE;
    }

    private static String notNull(String s) {
        return s == null ? "" : s;
    }

    private float m_minTextSizeDip = 7; // the minimum text size to use while adjustable
    /**
     * Width left for text after padding, taken from the last onMeasure; it is 0 until the first
     * one.
     */
    private int m_desiredTextWidth;
    /**
     * Base text size, captured at the first measure or set through textSize, and restored into the
     * paint before each fit.
     */
    private float m_textSize;
    private int m_pips;
    private int m_maxLines;
    private boolean m_exactBgHighlight = false;
    private TextBackgroundDrawable m_bgDrawable;
    public final ExtendedUiStatOverlay m_stat = ExtendedUiStatOverlay.createExtended(DARK_GREEN);
    /**
     * Every timing call below runs only when the overlay was created.
     */
    public final boolean m_countStat = m_stat != null;
    private boolean m_allCaps = false;

    public AdjustableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public AdjustableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AdjustableTextView(Context context) {
        super(context);
    }

    private void init(AttributeSet attrs) {
        // Without attributes, the field defaults stay in place.
        if (attrs == null) {
            return;
        }

        readAttribs(attrs);

        if (m_exactBgHighlight) {
            m_bgDrawable = new TextBackgroundDrawable(this);
            setBackgroundDrawable(m_bgDrawable);
        }

        m_maxLines = TextViewCompat.getMaxLines(this);
        // An unlimited line count is fitted as a single line.
        if (m_maxLines == Integer.MAX_VALUE) {
            m_maxLines = 1;
        }
    }

    private void readAttribs(AttributeSet attrs) {
        TypedArray a = null;
        TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableIds.AdjustableTextView);
        try {
            int textAppearanceId = ta.getResourceId(StyleableIds.AdjustableTextView_textAppearance, -1);

            m_minTextSizeDip = ta.getFloat(StyleableIds.AdjustableTextView_minTextSizeDip, m_minTextSizeDip);
            m_exactBgHighlight = ta.getBoolean(StyleableIds.AdjustableTextView_exactBgHighlight, m_exactBgHighlight);

            // allCaps from the text appearance is read first, so the view's own allCaps attribute,
            // read next, overrides it.
            if (textAppearanceId != -1) {
                a = getContext().obtainStyledAttributes(textAppearanceId, StyleableIds.TextAppearance);
                m_allCaps = a.getBoolean(StyleableIds.TextAppearance_allCaps, false);
            }

            m_allCaps = ta.getBoolean(StyleableIds.AdjustableTextView_allCaps, m_allCaps);
        } finally {
            // Both arrays are recycled even when reading throws.
            if (a != null) {
                a.recycle();
            }
            ta.recycle();
        }
    }

    // if the text view is an AdjustableTextView - sets its text size
    public static void setAdjustableTextParams(View vw, float textSize, TextView textView) {
        // Only stores the size, which takes effect at the next measure or setText.
        if (textView instanceof AdjustableTextView) {
            AdjustableTextView adjustableTextView = (AdjustableTextView) textView;
            adjustableTextView.textSize(textSize);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (m_countStat) {
            m_stat.drawText(canvas, this, false);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (m_countStat) {
            m_stat.drawCounter.start();
        }
        super.draw(canvas);
        if (m_countStat) {
            m_stat.drawCounter.stop();
        }
    }

    @Override
    public int getBaseline() {
        int baseline = super.getBaseline();
        // A baseline at or below the bottom edge is replaced by the font's ascent, negated because
        // Paint reports ascent as a negative offset from the baseline.
        if (baseline >= getMeasuredHeight()) {
            int ascent = (int) -getPaint().getFontMetrics().ascent;
            return ascent;
        }
        return baseline;
    }

    @Override
    public void invalidate() {
        if (m_countStat) {
            m_stat.invalidateCounter.start();
        }
        super.invalidate();
        if (m_countStat) {
            m_stat.invalidateCounter.stop();
        }
    }

    public void minTextSizeDip(float minTextSizeDip) {
        this.m_minTextSizeDip = minTextSizeDip;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (m_countStat) {
            m_stat.layoutCounter.start();
        }
        super.onLayout(changed, left, top, right, bottom);
        if (m_countStat) {
            m_stat.layoutCounter.stop();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (m_countStat) {
            m_stat.measureCounter.start();
        }
        // The first measure takes the paint's size as the base; later measures put it back, so
        // each fit starts from that base.
        if (m_textSize == 0) {
            m_textSize = getPaint().getTextSize();
        } else {
            // restore the stored text size in the paint
            getPaint().setTextSize(m_textSize);
        }
        // Stored for setText, which refits without a measure spec.
        m_desiredTextWidth = MeasureSpec.getSize(widthMeasureSpec) - getTotalPaddingStart() - getTotalPaddingEnd();
        if (!isInEditMode()) {
            CharSequence text = getText();
            // Fits the upper-cased form when all caps is on, since that is the form drawn.
            CharSequence m_textToLayout = m_allCaps ? text.toString().toUpperCase() : text;
            BaseUIUtil.measureTextWithScale(this, m_textToLayout, m_desiredTextWidth, m_minTextSizeDip, m_maxLines);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (m_countStat) {
            m_stat.measureCounter.stop();
        }
    }

    @Override
    public void pips(int p) {
        this.m_pips = p;
        // Sets the current text again so it is ellipsized with the new pips value; toString drops
        // any spans.
        setText(getText().toString());
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        // Kept so the fit measures the upper-cased text.
        this.m_allCaps = allCaps;
    }

    @Override
    public void setBackgroundColor(int color) {
        // With the exact highlight drawable, the color goes to that drawable;
        // View.setBackgroundColor would otherwise put a ColorDrawable in its place.
        if (m_bgDrawable != null) {
            m_bgDrawable.setBackgroundColor(color);
        } else {
            super.setBackgroundColor(color);
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        // Copied here because the fit reads this field.
        this.m_maxLines = maxLines;
        super.setMaxLines(maxLines);
    }

    @Override  //Always ends with setText so the parameter and type are exactly as in super.
    public void setText(CharSequence text, BufferType type) {
        CharSequence formattedText = getPrivacyModeFormattedText(text);

        if (m_countStat) {
            m_stat.textLayoutCounter.start();
        }
        TextPaint paint = getPaint();
        // Restores the base size before fitting, as onMeasure does.
        if (paint != null && m_textSize != 0f) {
            paint.setTextSize(m_textSize);
        }
        if (!isInEditMode()) {
            // Fits against the width from the last measure.
            CharSequence m_textToLayout = m_allCaps ? formattedText.toString().toUpperCase() : formattedText;
            BaseUIUtil.measureTextWithScale(this, m_textToLayout, m_desiredTextWidth, m_minTextSizeDip, m_maxLines);
        }
        // The ellipsized, privacy-formatted text is what gets stored, so getText returns it rather
        // than the argument.
        super.setText(BaseUIUtil.ellipsizeTextWithBidi(formattedText, m_pips), type);

        if (m_countStat) {
            m_stat.textLayoutCounter.stop();
        }
    }

    public void textSize(float textSize) {
        this.m_textSize = textSize;
    }

    @Override
    public float textWidth() {
        // Width of the current text at the paint's current size.
        CharSequence text = getText();
        return getPaint().measureText(text, 0, text.length());
    }

    @Override
    public TextView getTextViewForBg() {
        return this;
    }

}
