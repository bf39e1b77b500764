package atws.shared.chart;

import app.chart.model.SeriesSpec;

/** The tooltip type of the painters that override BarGraphPainter.createTooltip(). */
public class ChartTooltip extends Tooltip {

    public ChartTooltip(SeriesSpec priceInfo) {
        super(priceInfo);
    }
}
