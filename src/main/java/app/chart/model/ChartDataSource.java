/*
 * Defines what a chart painter reads from a data series: the time range and its setter, bar count,
 * per-index bar, point, time and volume, value bounds, labels, names and the price rule.
 * ChartPlotArea.adjustForOverlap walks it by index from 0 up to size() - 1.
 */
package app.chart.model;

import control.PriceRule;

import java.util.List;

public interface ChartDataSource {
    ChartType getChartType();

    long getStartTime();

    FixDateHolder getFirstFixDate();

    long getEndTime();

    void setRange(long startTime, long endTime);

    Double getScaleFactor();

    int size();

    SeriesSpec getPriceInfo();

    AnnotationData getPointAt(int index);

    TickData getBar(int index);

    List<ChartData.StudyLabel> getItems(int index, PriceRule rule);

    long getMinValue();

    long getMaxValue();

    long getDuration();

    long getOpenTime();

    long getCloseTime();

    long getPeriodLength();

    List<String> getLabels();

    List<String> getNames();

    int getCount();

    double getPriceRange();

    PriceRule getSettings();

    long getVolume(int index);

    long getTimeAt(int index);

    FixDateHolder getLastFixDate();
}
