/*
 * Exposes the chart's ticks as a zero-based bar series of volumes, each scaled by the chart's lot
 * size, with no price rule.
 */
package app.chart.model;

import control.PriceRule;

/**
 * series for volume data
 */
public class VolumeSeries extends ChartData.SeriesBase {

    private final ChartData chart;

    public VolumeSeries(ChartData chart) {
      chart.super();
      this.chart = chart;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimeAt(int index) {
        return chart.getTicks().get(index).getVolume() * chart.lotSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getStartTime() {
        // maxVolume stays at Long.MIN_VALUE until a tick with a usable volume arrives; that case
        // and zero give 1 so the scale is never empty.
        return chart.maxVolume == 0 || chart.maxVolume == Long.MIN_VALUE ? 1: chart.maxVolume * chart.lotSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getDuration() {
        return getStartTime();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getEndTime() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getPeriodLength() {
        // The volume range always starts at zero.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChartType getChartType() {
        return ChartType.ZBAR;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PriceRule getSettings() {
        return null;
    }

}
