package atws.shared.chart;

import android.graphics.Color;
import android.graphics.Typeface;

import atws.shared.util.BaseUIUtil;

/**
 * Text style of the values painted on a chart (pie and model charts): their typeface, the size of
 * the value text and the spacing between the texts, in pixels, and the colours of the main and the
 * secondary texts.
 */
public class ChartTheme {
    public static final ChartTheme darkTheme = new ChartTheme(Typeface.DEFAULT_BOLD, BaseUIUtil.spToPx(14), BaseUIUtil.dpToPx(8),
            Color.WHITE, Color.LTGRAY);

    private final Typeface m_boldTypeface;
    private final int m_valueFontSize;
    private final int m_spacing;
    private final int m_primaryTextColor;
    private final int m_secondaryTextColor;
    private int m_labelFontSize;

    public ChartTheme(Typeface boldTypeface, int valueFontSize, int spacing, int primaryTextColor, int secondaryTextColor) {
        m_boldTypeface = boldTypeface;
        m_valueFontSize = valueFontSize;
        m_labelFontSize = valueFontSize;
        m_spacing = spacing;
        m_primaryTextColor = primaryTextColor;
        m_secondaryTextColor = secondaryTextColor;
    }

    public Typeface getBoldTypeface() {
        return m_boldTypeface;
    }

    public int getValueFontSize() {
        return m_valueFontSize;
    }

    public int getLabelFontSize() {
        return m_labelFontSize;
    }

    public int getSpacing() {
        return m_spacing;
    }

    /** Colour of the main text, e.g. the value in the centre of a pie. */
    public int getPrimaryTextColor() {
        return m_primaryTextColor;
    }

    /** Colour of the texts under the main one, e.g. the label under the pie's centre value. */
    public int getSecondaryTextColor() {
        return m_secondaryTextColor;
    }
}
