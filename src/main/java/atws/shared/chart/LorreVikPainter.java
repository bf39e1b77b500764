/*
 * Bar graph painter with no tooltip, whose metrics step only checks time labels. In lorreVik mode
 * it also sets two label texts from string resources.
 */
package atws.shared.chart;

import app.chart.model.ChartDataSource;
import app.chart.model.ChartPlotArea;
import app.ids.StringIds;
import app.resources.AndroidResources;
import chart.ChartPaintSettings;
import chart.ChartPainter;

public class LorreVikPainter extends BarGraphPainter {
    public LorreVikPainter(ChartDataSource dataSource, boolean createDefaultSeries, ChartPainter chart, ChartView.Mode mode) {
        super(dataSource, createDefaultSeries, chart);
        if (mode == ChartView.Mode.lorreVik) {
            getLabelParams().setLabelTexts(AndroidResources.getString(StringIds.exit_strategy_primary_label), AndroidResources.getString(StringIds.exit_strategy_secondary_label));
        }
    }

    @Override
    public ChartTooltip createTooltip() {
        return null;
    }

    @Override
    public boolean initMetrics(float width, ChartPaintSettings chartPaintSettings, ChartPlotArea area) {
        // True when time labels are hidden, and drawTimeLabels is then not called; otherwise its
        // result decides.
        return (chartPaintSettings.isTimeLabelsHidden() || drawTimeLabels(chartPaintSettings, width, area));
    }
}
