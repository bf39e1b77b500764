package atws.shared.chart;

import android.graphics.Typeface;

import atws.shared.util.BaseUIUtil;

/**
 * Text style of the values painted on a chart (pie and model charts): their typeface, the size of
 * the value text and the spacing between the texts, in pixels.
 */
public class ChartTheme {
    public static final ChartTheme darkTheme = new ChartTheme(Typeface.DEFAULT_BOLD, BaseUIUtil.spToPx(14), BaseUIUtil.dpToPx(8));

    private final Typeface m_boldTypeface;
    private final int m_valueFontSize;
    private final int m_spacing;

    public ChartTheme(Typeface boldTypeface, int valueFontSize, int spacing) {
        m_boldTypeface = boldTypeface;
        m_valueFontSize = valueFontSize;
        m_spacing = spacing;
    }

    public Typeface getBoldTypeface() {
        return m_boldTypeface;
    }

    public int getValueFontSize() {
        return m_valueFontSize;
    }

    public int getSpacing() {
        return m_spacing;
    }
}
