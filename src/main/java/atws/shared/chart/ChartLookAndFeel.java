package atws.shared.chart;

import android.content.Context;
import android.graphics.Color;

import atws.shared.util.BaseUIUtil;

/**
 * The colours and flags a chart is painted with. DEFAULT is the light palette; a screen's own
 * look and feel takes the colours of its theme (getChartLookAndFeel), the expanded table row
 * paints without background, gradient or grid.
 */
public class ChartLookAndFeel {
    public static final ChartLookAndFeel DEFAULT = new ChartLookAndFeel(Color.WHITE, Color.BLACK, 0xFF1E88E5,
            0xFF2E7D32, 0xFFC62828, true, true, false);
    public static final ChartLookAndFeel EXPANDED_ROW = new ChartLookAndFeel(Color.TRANSPARENT, Color.BLACK, 0xFF1E88E5,
            0xFF2E7D32, 0xFFC62828, false, false, true);

    private final int m_background;
    private final int m_text;
    private final int m_accent;
    private final int m_up;
    private final int m_down;
    private final boolean m_gradient;
    private final boolean m_showGrid;
    private final boolean m_transparent;

    public ChartLookAndFeel(int background, int text, int accent, int up, int down, boolean gradient, boolean showGrid,
                            boolean transparent) {
        m_background = background;
        m_text = text;
        m_accent = accent;
        m_up = up;
        m_down = down;
        m_gradient = gradient;
        m_showGrid = showGrid;
        m_transparent = transparent;
    }

    /** The look and feel in the colours of the context's theme. */
    public static ChartLookAndFeel getChartLookAndFeel(Context context) {
        return new ChartLookAndFeel(
                BaseUIUtil.getThemeColor(context, android.R.attr.windowBackground),
                BaseUIUtil.getThemeColor(context, android.R.attr.textColorPrimary),
                BaseUIUtil.getThemeColor(context, android.R.attr.colorAccent),
                BaseUIUtil.getThemeColor(context, atws.app.R.attr.positive),
                BaseUIUtil.getThemeColor(context, atws.app.R.attr.negative),
                true, true, false);
    }

    /** The cross hair is drawn over the chart: transparent, in the theme's text colour. */
    public static ChartLookAndFeel getCrossHairLookAndFeel(Context context) {
        ChartLookAndFeel chart = getChartLookAndFeel(context);
        return new ChartLookAndFeel(Color.TRANSPARENT, chart.m_text, chart.m_accent, chart.m_up, chart.m_down, false, false, true);
    }

    private int faded(int color, int alpha) {
        return BaseUIUtil.withAlpha(color, alpha);
    }

    public int getBackgroundColor() {
        return m_background;
    }

    public int getTextColor() {
        return m_text;
    }

    public int getDefaultTextColor() {
        return m_text;
    }

    public int getLabelTextColor() {
        return m_text;
    }

    public int getNormalLabelColor() {
        return faded(m_text, 0xB0);
    }

    public int getAccentColor() {
        return m_accent;
    }

    public int getLineColor() {
        return m_accent;
    }

    public int getSelectedLineColor() {
        return faded(m_accent, 0xFF);
    }

    public int getTrendColor() {
        return m_accent;
    }

    public int getBaseColor() {
        return faded(m_text, 0x60);
    }

    public int getAxisColor() {
        return faded(m_text, 0x80);
    }

    public int getBorderColor() {
        return faded(m_text, 0x40);
    }

    public int getStrokeColor() {
        return faded(m_text, 0x40);
    }

    public int getHorizonColor() {
        return faded(m_text, 0x20);
    }

    public int getLabelLineColor() {
        return faded(m_text, 0x60);
    }

    public int getCrosshairColor() {
        return faded(m_text, 0xA0);
    }

    public int getCursorColor() {
        return m_accent;
    }

    public int getDotColor() {
        return m_accent;
    }

    public int getTodayColor() {
        return faded(m_accent, 0x30);
    }

    public int getBalloonBackgroundColor() {
        return faded(m_text, 0xD0);
    }

    public int getGradientStart() {
        return faded(m_accent, 0x60);
    }

    public int getGradientEnd() {
        return faded(m_accent, 0x00);
    }

    public int getUpBarColor() {
        return m_up;
    }

    public int getDownBarColor() {
        return m_down;
    }

    public int getEqualBarColor() {
        return faded(m_text, 0x80);
    }

    public int getUnchangedBarColor() {
        return getEqualBarColor();
    }

    public int getEmptyBarColor() {
        return faded(m_text, 0x30);
    }

    public int getBuyColor() {
        return m_up;
    }

    public int getSellColor() {
        return m_down;
    }

    public int getLimitColor() {
        return m_accent;
    }

    public int getStopColor() {
        return m_down;
    }

    public int getAlertColor() {
        return 0xFFFFA000;
    }

    public int getOrdersGroupColor() {
        return faded(m_accent, 0x80);
    }

    public int getNeutralBgColor() {
        return faded(m_text, 0x20);
    }

    public int getNeutralFgColor() {
        return m_text;
    }

    public int getNewLineBgColor() {
        return faded(m_accent, 0x30);
    }

    public int getNewLineFgColor() {
        return m_accent;
    }

    public boolean isGradientBackground() {
        return m_gradient;
    }

    public boolean isShowGrid() {
        return m_showGrid;
    }

    public boolean isTransparent() {
        return m_transparent;
    }
}
