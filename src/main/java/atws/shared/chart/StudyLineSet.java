package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;

import app.chart.model.ChartData;
import app.chart.model.ChartDataSource;
import app.chart.model.ChartPlotArea;
import app.chart.model.ChartType;
import app.chart.model.SeriesSpec;

import atws.shared.persistent.TwsPersistentSettings;

import chart.ChartPaintSettings;

import history.StudyLineData;

import java.util.ArrayList;
import java.util.List;

/**
 * The painters of the study lines of a chart: lines placed on the main chart, and lines that get
 * a separate panel below it.
 */
public class StudyLineSet {
    private final List<BarGraphPainter> m_mainSeries = new ArrayList<>();
    private final List<BarGraphPainter> m_separatePainters = new ArrayList<>();

    public StudyLineSet(ChartData.StudiesData studies) {
        for (int study = 0; study < studies.getStudyCount(); study++) {
            for (int line = 0; line < studies.getLineCount(study); line++) {
                ChartDataSource series = studies.getLineSeries(study, line);
                BarGraphPainter painter;
                if (studies.getLineFormat(study, line) == StudyLineData.StudyLineFormat.ZERO_BAR) {
                    painter = new BarGraphPainter(series, false, null);
                } else {
                    LinePainter linePainter = new LinePainter(series, false, null);
                    linePainter.setLineWidth(studies.getLineWidth(study, line));
                    linePainter.color = parseColor(studies.getLineColor(study, line));
                    painter = linePainter;
                }
                if (studies.getLinePlacement(study, line) == StudyLineData.StudyLinePlacement.SEPARATE_CHART) {
                    m_separatePainters.add(painter);
                } else {
                    m_mainSeries.add(painter);
                }
            }
        }
    }

    /** The study lines, or null when studies are off in the settings or there are none. */
    public static StudyLineSet createIfEnabled(ChartData.StudiesData studies) {
        if (!TwsPersistentSettings.instance.isChartStudies() || studies.getStudyCount() == 0) {
            return null;
        }
        return new StudyLineSet(studies);
    }

    // a colour as "#rrggbb" or "rrggbb"; null when it is none
    private static Integer parseColor(String color) {
        if (color == null || color.isEmpty()) {
            return null;
        }
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public List<BarGraphPainter> getMainSeries() {
        return m_mainSeries;
    }

    public List<BarGraphPainter> getSeparatePainters() {
        return m_separatePainters;
    }

    /** The shortest period of the main chart's lines; MAX_VALUE without lines. */
    public long getMinTimeMain() {
        return minPeriod(m_mainSeries);
    }

    /** The latest start of the main chart's lines; MIN_VALUE without lines. */
    public long getMaxTimeMain() {
        return maxStart(m_mainSeries);
    }

    public long getMinTimeSeparate() {
        return minPeriod(m_separatePainters);
    }

    public long getMaxTimeSeparate() {
        return maxStart(m_separatePainters);
    }

    private static long minPeriod(List<BarGraphPainter> painters) {
        long min = Long.MAX_VALUE;
        for (BarGraphPainter painter : painters) {
            min = Math.min(min, painter.getDataSource().getPeriodLength());
        }
        return min;
    }

    private static long maxStart(List<BarGraphPainter> painters) {
        long max = Long.MIN_VALUE;
        for (BarGraphPainter painter : painters) {
            max = Math.max(max, painter.getDataSource().getStartTime());
        }
        return max;
    }

    /** True when a line of the main chart is drawn as zero based bars. */
    public boolean hasBarSeries() {
        for (BarGraphPainter painter : m_mainSeries) {
            if (painter.getDataSource().getChartType() == ChartType.ZBAR) {
                return true;
            }
        }
        return false;
    }

    /** True when the plot had to be adjusted for a main chart line (the frame is painted again). */
    public boolean hasOverlap(ChartPlotArea plot, ChartType chartType, SeriesSpec priceInfo) {
        for (BarGraphPainter painter : m_mainSeries) {
            if (plot.adjustForOverlap(painter, chartType, priceInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the main chart's lines over its plot, each in its own type (a line, or zero based bars);
     * false as soon as one fails.
     */
    public boolean drawSeries(Canvas canvas, float density, ChartLookAndFeel scheme, ChartPaintSettings settings, ChartPlotArea plot) {
        for (BarGraphPainter painter : m_mainSeries) {
            painter.canvas = canvas;
            painter.colors = scheme;
            painter.setupPaint(density);
            boolean drawn = painter.drawBars(settings, painter.getDataSource().getChartType(), plot);
            painter.canvas = null;
            if (!drawn) {
                return false;
            }
        }
        return true;
    }

    /** Stops the painters, as the chart's other painters are stopped. */
    public void reset() {
        for (BarGraphPainter painter : m_mainSeries) {
            painter.disable();
        }
        for (BarGraphPainter painter : m_separatePainters) {
            painter.disable();
        }
    }
}
