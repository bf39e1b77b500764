/*
 * Exposes the chart's ticks as a price series whose values are closing prices and whose range ends
 * come from the chart's min and max price.
 */
package app.chart.model;

import control.PriceRule;

import java.util.List;

/**
 * series for price data
 */
public class PriceSeries extends ChartData.SeriesBase {

    private final ChartData chart;

    public PriceSeries(ChartData chart) {
      // Binds the enclosing ChartData that the inherited SeriesBase accessors read.
      chart.super();
      this.chart = chart;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimeAt(int index) {
        return chart.getTicks().get(index).getClose();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getStartTime() {
        // A flat range, say min = max = 200, gives an upper end of 220 so the axis has height; a
        // flat range at zero gives 1.
        return chart.getMax() == chart.getMin()
            ? chart.getMax() == 0 ? 1 : (long) (chart.getMax() * 1.1)
            : chart.getMax();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getPeriodLength() {
        // The flat 200 range gets a lower end of 180.
        return chart.getMax() == chart.getMin()
                ? (long) (chart.getMax() * 0.9)
                : chart.getMin();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRange(long startPrice, long deltaPrice) {
        chart.widestPrice = 0;
        // Steps from startPrice to the upper end and keeps in widestPrice the value whose
        // formatted text is longest; without a price rule the value itself is used as the width.
        for (long i = startPrice; i <= getStartTime(); i += deltaPrice) {
            long width = chart.priceRule != null ? chart.priceRule.format(i, chart.getFactorValue()).length() : i;
            long maxWidth = chart.priceRule != null
                    && chart.widestPrice != Long.MIN_VALUE ? chart.priceRule.format(chart.widestPrice, chart.getFactorValue())
                    .length() : 0;

            if (width > maxWidth) {
                chart.widestPrice = i;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ChartData.StudyLabel> getItems(int index, PriceRule priceRule) {
      return chart.getStudiesData() == null ? null : chart.getStudiesData().getLabels(index, priceRule);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SeriesSpec getPriceInfo() {
      return chart.chartLabel;
    }

}
