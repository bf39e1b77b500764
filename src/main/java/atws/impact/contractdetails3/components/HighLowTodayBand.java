package atws.impact.contractdetails3.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import app.text.CommonUtils2;

import atws.shared.util.BaseUIUtil;

/**
 * A horizontal band from a low to a high value, with the part from a start value (open, previous
 * close, zero) to the current value filled in the colour of the change, and the labelled values
 * written above and below it. Double.MAX_VALUE stands for a value that is not available.
 */
public class HighLowTodayBand extends View {
    public static final float HORIZONTAL_MARGIN = 16 * BaseUIUtil.getTextScale();
    public static final float BOTTOM_MARGIN = 4 * BaseUIUtil.getTextScale();
    public static final float BAND_HEIGHT = 6 * BaseUIUtil.getTextScale();
    public static final float LABEL_TEXT_SIZE = 12 * BaseUIUtil.getTextScale();

    private double m_low = Double.MAX_VALUE;
    private double m_high = Double.MAX_VALUE;
    private double m_start = Double.MAX_VALUE;
    private double m_current = Double.MAX_VALUE;
    private double m_upperValue = Double.MAX_VALUE;
    private CharSequence m_upperLabel;
    private double m_lowerValue = Double.MAX_VALUE;
    private CharSequence m_lowerLabel;
    private boolean m_plainBar;
    private String m_label;

    private final Paint m_bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint m_labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public HighLowTodayBand(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_labelPaint.setTextSize(LABEL_TEXT_SIZE);
    }

    /**
     * @param plainBar the band is a plain bar from the start value (as for volume) rather than a
     *                 change, so it takes no up/down colour
     * @param label    the band's own label (e.g. "Today")
     */
    public void setValues(double low, double high, double start, double current, double upperValue, CharSequence upperLabel,
                          double lowerValue, CharSequence lowerLabel, boolean plainBar, String label) {
        m_low = low;
        m_high = high;
        m_start = start;
        m_current = current;
        m_upperValue = upperValue;
        m_upperLabel = upperLabel;
        m_lowerValue = lowerValue;
        m_lowerLabel = lowerLabel;
        m_plainBar = plainBar;
        m_label = label;
        invalidate();
    }

    public boolean hasValues() {
        return available(m_low) && available(m_high) && available(m_current) && m_high > m_low;
    }

    /** A band with labelled values must have its label text. */
    public boolean isLabelRequired() {
        return available(m_upperValue) || available(m_lowerValue);
    }

    public String label() {
        return m_label;
    }

    public boolean isValid() {
        return hasValues();
    }

    /** A full width band runs from edge to edge; otherwise it keeps side margins. */
    public boolean isFullWidth() {
        return false;
    }

    public boolean hasMargins() {
        return !isFullWidth();
    }

    public int textColor() {
        return BaseUIUtil.getThemeColor(getContext(), android.R.attr.textColorSecondary);
    }

    public StaticLayout.Builder createLayoutBuilder(CharSequence text, int width, TextPaint paint) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(width, 1))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false);
    }

    private static boolean available(double value) {
        return value != Double.MAX_VALUE;
    }

    /** The x of a value on the band, clamped to its ends; mirrored in RTL. */
    private float xOf(double value, float left, float right) {
        double ratio = Math.max(0, Math.min(1, (value - m_low) / (m_high - m_low)));
        float x = (float) (left + (right - left) * ratio);
        return BaseUIUtil.isRtl() ? left + right - x : x;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isValid()) {
            return;
        }
        float left = hasMargins() ? HORIZONTAL_MARGIN : 0;
        float right = getWidth() - left;
        float textHeight = -m_labelPaint.ascent() + m_labelPaint.descent();
        float top = textHeight + BAND_HEIGHT;
        float bottom = top + BAND_HEIGHT;

        m_bandPaint.setStyle(Paint.Style.FILL);
        m_bandPaint.setColor(textColor());
        m_bandPaint.setAlpha(60);
        canvas.drawRect(left, top, right, bottom, m_bandPaint);

        double start = available(m_start) ? m_start : m_low;
        int fillColor = m_plainBar ? textColor()
            : BaseUIUtil.getThemeColor(getContext(), m_current >= start ? atws.app.R.attr.positive : atws.app.R.attr.negative);
        m_bandPaint.setColor(fillColor);
        float x1 = xOf(start, left, right);
        float x2 = xOf(m_current, left, right);
        canvas.drawRect(Math.min(x1, x2), top, Math.max(x1, x2), bottom, m_bandPaint);

        m_labelPaint.setColor(textColor());
        if (available(m_upperValue) && !CommonUtils2.isEmptyText(m_upperLabel)) {
            drawLabel(canvas, m_upperLabel, xOf(m_upperValue, left, right), -m_labelPaint.ascent(), left, right);
        }
        if (available(m_lowerValue) && !CommonUtils2.isEmptyText(m_lowerLabel)) {
            drawLabel(canvas, m_lowerLabel, xOf(m_lowerValue, left, right), bottom + BAND_HEIGHT - m_labelPaint.ascent(), left, right);
        }
    }

    /** Centres the label on x, kept inside the band's ends. */
    private void drawLabel(Canvas canvas, CharSequence text, float x, float baseline, float left, float right) {
        float width = m_labelPaint.measureText(text, 0, text.length());
        float start = Math.max(left, Math.min(right - width, x - width / 2));
        canvas.drawText(text, 0, text.length(), start, baseline, m_labelPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textHeight = -m_labelPaint.ascent() + m_labelPaint.descent();
        int wanted = (int) Math.ceil(textHeight * 2 + BAND_HEIGHT * 3 + (hasMargins() ? BOTTOM_MARGIN : 0));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(wanted, heightMeasureSpec));
    }
}
