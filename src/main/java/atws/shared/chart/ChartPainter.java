/*
 * Paints one chart frame from a time series. The constructor chooses painters for the price plot,
 * an optional volume or faded secondary panel, the time axis, study overlays and the trade marker,
 * based on chart type, mode and the read-only flag. paint() splits the settings rectangle top to
 * bottom into primary, secondary, overlay and time strips. It builds a ChartPaintSettings for each
 * strip, then lays out and renders the strips in that order, stopping at the first render step
 * that reports failure. Layouts reuse the main plot's index range, and value ranges come from
 * computeRange over the painters that share a plot.
 */
package atws.shared.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import androidx.core.graphics.ColorUtils;

import atws.shared.activity.base.ChartSubscription;
import atws.shared.util.BaseUIUtil;

import chart.ChartPaintSettings;

import app.chart.model.BarState;
import app.chart.model.ChartData;
import app.chart.model.ChartDataSource;
import app.chart.model.ChartPlotArea;
import app.chart.model.ChartType;
import app.chart.model.MinMax;
import app.chart.model.SeriesSpec;
import app.chart.model.TimeSeriesKey;

import control.Record;

import history.TimeSeriesData;
import history.TimeSeriesManager;

import app.ids.ResourceIds;
import app.ids.StringIds;

import java.util.ArrayList;
import java.util.List;

import app.resources.AndroidResources;

import utils.StringUtils;

import utils.CommonUtils2;

public class ChartPainter {

    /**
     * These dimensions and the axis title are read from resources once, when the class loads, and
     * every instance shares them.
     */
    public final static int barOptimalWidth = AndroidResources.getDimensionPixels(ResourceIds.barOptimalWidth);
    public static final int gapWidth = AndroidResources.getDimensionPixels(ResourceIds.gapWidth);
    public static final int lineWidth = AndroidResources.getDimensionPixels(ResourceIds.lineWidth);

    public static final int subGap = AndroidResources.getDimensionPixels(ResourceIds.subGap);

    public static final String axisTitle = AndroidResources.getString(StringIds.axisTitle);
    /**
     * A value of -1 means not yet computed. getMaxBarsCount fills it on first use and then keeps
     * the cached value for all instances.
     */
    public static int maxBarsCount = -1;

    public final Paint paint = new Paint();
    public final boolean m_readOnly;
    public TimeSeriesManager.RequestStatus m_requestStatus;
    public StudyLineSet overlay;
    public BarGraphPainter barPainter;
    public BarGraphPainter secondaryPainter;
    public LorreVikPainter timePainter;
    public ChartTraderPainter marker;
    public double scale;
    public long timestamp;
    public int visibleCount;
    public TimeSeriesKey dataSource;

    /**
     * This stays -1 until paint() sets it to the height of the secondary panel, which is 0 when no
     * secondary panel is shown.
     */
    public int panelWidth = -1;
    public float zoomFactor = -1.0f;
    public int dataSize;
    public boolean dataReady;
    public ChartType chartType;
    public String title = "";
    /**
     * resetPainters sets this whenever it disables at least one painter.
     */
    public boolean changed;

    public ChartPainter(TimeSeriesData data, boolean secondary, ChartType chart, boolean readonly, ChartTraderModel marketMarketTrader, Record underlyingOrNull) {
        // With null data every painter stays null and only m_readOnly is set; dataSize stays 0, so
        // paint() returns at once.
        if (data != null) {
            dataSource = data.getKey();
            dataSize = data.getTickCount();
            visibleCount = data.getInitialBarCount();
            timestamp = data.getInitialStartTime().getTimeMillis();
            dataReady = data.canPan();
            m_requestStatus = data.getRequestStatus();

            ChartDataSource source = data.getPriceData();
            // Without a trader model the mode falls back to readonly, which decides the price
            // painter, the time painter and the secondary painter below.
            ChartView.Mode mode = (marketMarketTrader == null) ? ChartView.Mode.readonly : marketMarketTrader.getMode();
            // impactApp mode gets a dashed price line. Otherwise LINE charts get an area painter
            // and every other type gets a bar painter, whose overlay mode follows hasLoadedData(),
            // i.e. whether the key is bid/ask.
            barPainter = (mode == ChartView.Mode.impactApp) ? new DashedPriceLinePainter(source, underlyingOrNull, data.getKey().getPeriod()) :
                    chart == ChartType.LINE ? new AreaPainter(source, !readonly, readonly) {
                        @Override
                        public void drawBorders(int left, int top, int right, int bottom, ChartPlotArea layout) {
                            drawGridLine(top, right, top, bottom, false, true);
                        }
                    } : new BarGraphPainter(source, !readonly, null) {
                        @Override
                        public boolean isOverlayMode() {
                            return hasLoadedData();
                        }

                        @Override
                        public void drawBorders(int left, int top, int right, int bottom, ChartPlotArea layout) {
                            drawGridLine(top, right, top, bottom, false, true);
                        }
                    };
            // A time-axis painter exists only when the mode paints time; paint() reserves a strip
            // for it only when it is non-null.
            timePainter = mode.paintTime() ? new LorreVikPainter(source, !readonly, barPainter, mode) : null;
            // Study overlays and the trade marker are created only for editable charts, so
            // read-only charts never have overlay strips or touchable markers.
            if (!readonly) {
                ChartData.StudiesData studiesData = data.getStudiesData();
                if (studiesData != null) {
                    overlay = StudyLineSet.createIfEnabled(studiesData);
                }
                if (marketMarketTrader != null) {
                    marketMarketTrader.setChartTimestamp(data.getFactorValue());
                    marker = new ChartTraderPainter(marketMarketTrader);
                }
            }
            // barPainter is already assigned at this point, which matters because
            // SecondaryBarPainter reads ChartPainter.this.barPainter in its constructor.
            if (secondary) {
                secondaryPainter = mode == ChartView.Mode.impactApp ? new FadedBarGraphPainter(data, readonly, barPainter) :
                        new SecondaryBarPainter(data, readonly);
            }
            chartType = chart;
            scale = source.getPriceRange();
        }
        m_readOnly = readonly;
    }

    public BarGraphPainter getBarPainter() {
        return barPainter;
    }

    public TimeSeriesManager.RequestStatus getRequestStatus() {
        return m_requestStatus;
    }

    public void setHighlighted(boolean h) {
        // This requires barPainter, which is null when the painter was built with null data.
        barPainter.setTooltipEnabled(h);
    }

    public void markIncomplete() {
        dataReady = false;
    }

    public float getZoomFactor() {
        return zoomFactor;
    }

    public void setZoomFactor(float newZoom) {
        zoomFactor = newZoom;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getSnapshotStartTime() {
        return getTimestamp();
    }

    public int getVisibleCount() {
        return visibleCount;
    }

    public int getPanelWidth() {
        return panelWidth;
    }

    public BarGraphPainter getSecondaryPainter() {
        return secondaryPainter;
    }

    /**
     * The interval is narrowed to the overlay's smallest main-series interval and the end time is
     * pushed to its latest one, so the main layout spans both price and main-series studies. A
     * null layout is passed straight back and paint() stops on it.
     */
    public final ChartPlotArea createGraph(ChartPaintSettings s, ChartDataSource dataSource, int height) {
        long interval = dataSource.getPeriodLength();
        long end = dataSource.getStartTime();

        if (overlay != null) {
            interval = Math.min(interval, overlay.getMinTimeMain());
            end = Math.max(end, overlay.getMaxTimeMain());
        }
        ChartPlotArea layout = barPainter.computeLayout(s, interval, end, false, height);
        if (layout != null) {
            layout.computeIndexRange(dataSource.size());
            MinMax timeRange = computeOverlayRange(layout);
            barPainter.updateViewport(layout, timeRange);
            layout.setSpacing(getZoomFactor());
        }
        return layout;
    }

    public boolean isDataReady() {
        return dataReady;
    }

    public boolean isMarkerVisible(boolean buy) {
        return marker != null && marker.hasSelectedLine(buy);
    }

    public ChartType getChartType() {
        return chartType;
    }

    public String buildTitle(boolean axis) {
        // The title is the formatted period description, followed by a space and the primary
        // painter's tooltip text when that text is non-empty.
        ChartSettingsDialog.ChartPeriod period = ChartSettingsDialog.ChartPeriod.getOrCreate(dataSource.resolveLabelWithBars());

        BarGraphPainter primary = getBarPainter();
        StringBuilder sb = new StringBuilder(AndroidResources.getFormattedString(StringIds.titleFormat, period.getDescription()));

        if (primary != null) {
            String text = primary.getTooltipText();
            if (!StringUtils.isEmptyText(text)) {
                sb.append(" ").append(text);
            }
        }
        return sb.toString();
    }

    /**
     * Each painter that exists is disabled or reset, and changed is set if any were touched.
     */
    public void resetPainters() {
        if (barPainter != null) {
            barPainter.disable();
            changed = true;
        }
        if (secondaryPainter != null) {
            secondaryPainter.disable();
            changed = true;
        }
        if (overlay != null) {
            overlay.reset();
            changed = true;
        }
        if (timePainter != null) {
            timePainter.disable();
            changed = true;
        }
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * The result depends only on the series key being bid/ask, not on how many ticks are loaded.
     */
    public final boolean hasLoadedData() {
        return dataSource.isBidAsk();
    }

    public TimeSeriesKey getDataSource() {
        return dataSource;
    }

    public boolean hasBars() {
        return barPainter.isClipped();
    }

    public boolean onTouchMarker(MotionEvent s, PointF t) {
        // marker exists only when hasIndicator() is true, which requires an editable chart built
        // with a trader model.
        return marker.handleTouch(s, t);
    }

    public String getTouchInfo(MotionEvent s, PointF t) {
        return barPainter.getTooltipAt(s, t);
    }

    public void paint(Canvas canvas, ChartPaintSettings settings, float r, ChartLookAndFeel scheme, boolean secondary) {
        // There is nothing to lay out without ticks, so the method logs and returns before
        // touching settings or the canvas.
        if (dataSize == 0) {
            CommonUtils2.logMessage("ChartPainter.paint() nothing to paint - dataSize=0");
            return;
        }
        settings.setHighlighted(m_readOnly);
        settings.setDashed(dataReady);

        int left = settings.getLeft();
        int top = settings.getTop();
        int right = settings.getRight();
        int bottom = settings.getBottom();

        // The background is filled only for normal frames; auto-scale and dimmed passes draw over
        // what is already there.
        if (!settings.isAutoScale() && !settings.isDimmed()) {
            paint.setColor(scheme.isTransparent() ? Color.TRANSPARENT : scheme.getBackgroundColor());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        settings.setMinBars(ChartPainter.gapWidth);
        settings.setPadding(0);

        if (barPainter != null) {
            barPainter.setupPaint(r);

            List<BarGraphPainter> plots = getOverlayPainters();

            boolean visible = settings.isVisible();
            // The time strip height scales with the text size r and doubles when there are
            // secondary labels, e.g. r=20 gives 26 or 52 pixels; it is 0 without a time painter.
            int delta = timePainter == null ? 0 : (int) (1.3 * r * ((timePainter.hasSecondaryLabels()) ? 2 : 1));
            boolean showSecondary = secondary && secondaryPainter != null;
            // The secondary panel height is computed from the full bottom, before the 2-pixel trim
            // below.
            panelWidth = computePanelWidth(visible, bottom, showSecondary);

            if (showSecondary && visible) {
                bottom -= 2;
            }

            // oLoop is true when there are no separate study painters. In that case no overlay
            // strip is reserved; otherwise the overlay strip takes a quarter of bottom.
            boolean oLoop = plots == null;
            int oHeight = oLoop ? 0 : (int) (.25 * bottom);
            // For example bottom=1000, panelWidth=200, oHeight=250 and delta=26 leave 524 pixels
            // for the price plot.
            int primaryHeight = bottom - panelWidth - oHeight - delta;

            ChartPaintSettings mainSettings = new ChartPaintSettings(left, top, right, bottom, settings.isInteractive(), chartType);
            mainSettings.copyScalerState(settings);
            mainSettings.setPriceOffset(scale);
            mainSettings.setDashed(dataReady);
            mainSettings.setVisible(visible);
            mainSettings.setMode(settings.getMode());
            mainSettings.setDimmed(settings.isDimmed());
            if (settings.getMode() == ChartView.Mode.impactApp) {
                mainSettings.setSelectedIndex((int) (2.3f * r));
            }
            barPainter.alignGridLines(settings, primaryHeight, false);

            ChartType chartType1 = settings.getStyle();
            mainSettings.setSelected(ChartType.isExtended(chartType1) || showSecondary ? true : (overlay == null ? false : overlay.hasBarSeries()));

            int lineColor = scheme.getGradientEnd();

            if (showSecondary) {
                if (chartType1 == ChartType.LINE) {
                    // The ratio is the primary plot's share of the combined height, e.g.
                    // 600/(600+200)=0.75. The blended line colour then sits three quarters of the
                    // way from gradient start to gradient end, so the gradient continues smoothly
                    // into the volume panel.
                    float waveOffset = (float) primaryHeight / (primaryHeight + panelWidth);
                    lineColor = ColorUtils.blendARGB(scheme.getGradientStart(), scheme.getGradientEnd(), waveOffset);
                    mainSettings.setFillType(ChartPaintSettings.GradientFillType.BACKGROUND);
                    mainSettings.setIndexes(lineColor, scheme.getGradientEnd());
                }

                // paintSecondaryBars may give the secondary panel's height back to the primary
                // plot when the panel could not be rendered, so primaryHeight is reassigned.
                primaryHeight = paintSecondaryBars(canvas, settings, r, scheme, mainSettings, left, top, right, primaryHeight);
            } else {
                mainSettings.setStep(0);

                // The bar offset is widened to the widest price label among the primary and the
                // overlay plots, so all stacked plots share one left margin. This happens only
                // when no offset is set yet and the primary's own label is narrower.
                if (settings.getMode().paintPrice()) {
                    int maxWidth = barPainter.measureStep(primaryHeight, false);
                    if (!oLoop) {
                        for (BarGraphPainter o : plots) {
                            o.setupPaint(r);
                            maxWidth = Math.max(maxWidth, o.measureStep(oHeight, false));
                        }
                    }

                    if (mainSettings.getBarOffset() == 0 && barPainter.getLabelWidth() < maxWidth) {
                        mainSettings.setBarOffset(maxWidth);
                    }
                }
                if (m_readOnly) {
                    mainSettings.setShowVolume(true);
                }
            }
            mainSettings.setMinBars(settings.getMinBars());
            mainSettings.setPadding(settings.getPadding());
            mainSettings.copyFrom(settings);

            if (chartType1 == ChartType.LINE) {
                mainSettings.setCrosshair(false);
                mainSettings.setFillType(ChartPaintSettings.GradientFillType.CHART_AREA);
                mainSettings.setIndexes(scheme.getGradientStart(), lineColor);
            }
            if (!m_readOnly) {
                mainSettings.setZoomLevel(ChartPainter.lineWidth);
            }

            ChartDataSource source = barPainter.getDataSource();
            // Layout uses the possibly enlarged primaryHeight. A null plot means nothing can be
            // laid out, and painting stops before the overlays, the time axis and the last-index
            // update.
            ChartPlotArea mainPlot = createGraph(mainSettings, source, primaryHeight);
            if (mainPlot == null) {
                return;
            }
            mainPlot.computeIndexRange(source.size());

            // A false return, caused by overlap adjustment or a failed render, skips every later
            // strip.
            if (!paintMain(canvas, r, scheme, mainSettings, mainPlot, source)) return;

            if (!settings.isAutoScale() && !settings.isDimmed()) {
                // The overlay strip starts below the price plot and the secondary panel plus
                // subGap, and its height loses that gap.
                if (!paintOverlays(canvas, settings, r, scheme, mainSettings, mainPlot, left, top + primaryHeight + panelWidth + subGap, right, oHeight - subGap))
                    return;
                // The time strip is painted only when a time painter exists. It occupies the last
                // delta pixels above bottom, and a failed render aborts the frame.
                if (!(timePainter == null || paintSecondary(canvas, settings, r, scheme, left, right, delta, mainPlot, bottom - delta)))
                    return;

                if (settings.getScaler().isVisible()) {
                    drawAxisTitle(canvas, r, scheme, mainSettings);
                }
            }

            // The last visible index reported by the main settings is copied back into the
            // caller's settings.
            settings.setLastIndex(mainSettings.getLastIndex());
        }
    }

    public final boolean paintMain(Canvas canvas, float r, ChartLookAndFeel scheme, ChartPaintSettings mainSettings, ChartPlotArea p, ChartDataSource source) {

        SeriesSpec yInfo = source.getPriceInfo();

        // With a zero-depth price series, paint setup and range refresh are redone against this
        // plot before overlap checks.
        if (yInfo.getDepth() == 0) {
            barPainter.setupPaint(r);
            barPainter.refreshRange(p);
        }
        ChartType chartType = mainSettings.getStyle();

        // A true result from either overlap check means the frame is not rendered and false is
        // returned to paint().
        if (p.adjustForOverlap(barPainter, chartType, yInfo)) return false;
        if (overlay != null && overlay.hasOverlap(p, ChartType.LINE, yInfo)) return false;
        if (marker != null) {
            marker.adjustYScaler(p, r, source);
        }
        p.setSelected(true);

        boolean rendered;
        // Dimmed frames draw only the trade marker, and this counts as a successful render.
        if (mainSettings.isDimmed()) {
            drawIndicators(canvas, mainSettings, p, r, scheme);
            rendered = true;
        } else {
            rendered = barPainter.renderChart(canvas, r, scheme, mainSettings, p);
        }
        if (ChartSubscription.debugMode) drawDebugInfo(canvas, scheme, mainSettings, p);
        return rendered;
    }

    public final void drawIndicators(Canvas canvas, ChartPaintSettings mainSettings, ChartPlotArea p, float r, ChartLookAndFeel scheme) {
        if (marker != null) {
            marker.paint(canvas, mainSettings, p, r, scheme, barPainter.getDataSource());
        }
    }

    public final void drawDebugInfo(Canvas c, ChartLookAndFeel scheme, ChartPaintSettings s, ChartPlotArea p) {
        BarState scaler = s.getScaler();

        float centerX = scaler.getCenterX();
        float offset = scaler.getOffset();
        float scaleFactor = scaler.getWidth();

        // The text size is temporarily set to 11 and then restored, so the shared paint keeps the
        // size used elsewhere.
        paint.setColor(scheme.getTextColor());
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        float size = paint.getTextSize();
        paint.setTextSize(11);
        c.drawText("bs=" + centerX + "; do=" + offset + "; sf=" + scaleFactor, p.getLeft() + 10, p.getBottom() - 11, paint);
        paint.setTextSize(size);
    }

    public final boolean paintOverlays(Canvas canvas, ChartPaintSettings settings, float r, ChartLookAndFeel scheme, ChartPaintSettings deltaSettings, ChartPlotArea mainPlot, int left, int top, int right, int bottom) {
        if (overlay != null) {
            // This mutates the settings object passed in, so the main settings carry crosshair off
            // from here on.
            deltaSettings.setCrosshair(false);
            if (!overlay.drawSeries(canvas, r, scheme, deltaSettings, mainPlot)) return false;
            if (!paintOverlayPainters(canvas, settings, r, scheme, deltaSettings, left, top, right, bottom, mainPlot))
                return false;
        }
        return true;
    }

    public final boolean paintOverlayPainters(Canvas canvas, ChartPaintSettings mainSettings, float r, ChartLookAndFeel scheme, ChartPaintSettings deltaSettings, int left, int top, int right, int bottom, ChartPlotArea mainPlot) {
        List<BarGraphPainter> plots = getOverlayPainters();
        // Auto-scale passes and charts without separate study painters count as success, so
        // paint() continues.
        if (mainSettings.isAutoScale() || plots == null) return true;

        long openTime = overlay.getMinTimeSeparate();
        long closeTime = overlay.getMaxTimeSeparate();

        // If any time bound is still at a Long extreme, the overlay has no usable time span, so
        // nothing is drawn and success is reported.
        if (openTime == Long.MIN_VALUE || openTime == Long.MAX_VALUE
                || closeTime == Long.MIN_VALUE || closeTime == Long.MAX_VALUE) return true;
        int count = plots.size();
        if (count > 0) {
            ChartView.Mode mode = mainSettings.getMode();
            ChartType chartType = mainSettings.getStyle();

            int rate = mainPlot.getPrecision();
            int first = mainPlot.getFirstIndex();
            int last = mainPlot.getLastIndex();
            List<ChartPaintSettings> settings = new ArrayList<>();
            List<ChartPlotArea> layouts = new ArrayList<>();

            // Every separate painter is laid out in the same rectangle with the main plot's
            // precision and bar offset. A missing series chart type falls back to the main style,
            // and only the first layout is enabled. A null layout abandons all overlay painting
            // but still reports success.
            for (int i = 0; i < count; i++) {
                BarGraphPainter p = plots.get(i);
                ChartType c = p.getDataSource().getChartType();
                if (c == null) c = chartType;

                ChartPaintSettings ps = new ChartPaintSettings(left, top, right, bottom, false, c);
                ps.copyScalerState(mainSettings);
                ps.setBarOffset(deltaSettings.getBarOffset());
                ps.setStep(rate);
                ps.setMinBars(mainSettings.getMinBars());
                ps.setPadding(mainSettings.getPadding());
                ps.setSelected(deltaSettings.isSelected());
                ps.setSelectedIndex(1);
                ps.setMode(mode);

                p.setupPaint(r);
                ChartPlotArea pp = p.computeLayout(ps, openTime, closeTime, false, bottom);
                if (pp == null) return true;
                pp.setEnabled(i == 0);
                pp.setIndexRange(first, last);
                settings.add(ps);
                layouts.add(pp);
            }

            // One value range is collected from all overlay painters over the first layout's index
            // range (every layout shares the main plot's first and last index) and applied to each
            // painter, so stacked studies share one scale.
            MinMax timeRange = computeRange(layouts.get(0), null, plots);
            for (int i = 0; i < count; i++) {
                plots.get(i).updateViewport(layouts.get(i), timeRange);
            }

            // Rendering stops at the first painter that fails, and that failure is passed up so
            // paint() skips the time axis and the axis title.
            for (int i = 0; i < count; i++) {
                if (!plots.get(i).renderChart(canvas, r, scheme, settings.get(i), layouts.get(i)))
                    return false;
            }
        }
        return true;
    }

    public final boolean paintSecondary(Canvas canvas, ChartPaintSettings mainSettings, float r, ChartLookAndFeel scheme, int left, int right, int delta, ChartPlotArea mainPlot, int height) {
        // The time strip is a sub-area of the main plot, delta pixels tall at the given height. It
        // is marked disabled and dirty before the time painter renders it.
        ChartPlotArea exitPlot = mainPlot.subArea(mainPlot.getLeft(), height, mainPlot.getWidth(), delta);
        exitPlot.setEnabled(false);
        exitPlot.setDirty(true);
        ChartPaintSettings paintSettings = new ChartPaintSettings(left, height, right, delta, mainSettings.isInteractive(), chartType);

        paintSettings.setMode(mainSettings.getMode());
        paintSettings.copyScalerState(mainSettings);
        return timePainter.renderChart(canvas, r, scheme, paintSettings, exitPlot);
    }

    public final int paintSecondaryBars(Canvas canvas, ChartPaintSettings settings, float r, ChartLookAndFeel scheme, ChartPaintSettings mainSettings, int left, int top, int right, int primaryHeight) {

        // This is the y coordinate just below the primary plot, where the secondary panel begins.
        int secondaryWidth = primaryHeight + top;

        secondaryPainter.setupPaint(r);

        int secondaryOffset = secondaryPainter.measureStep(panelWidth, true);
        int primaryOffset = barPainter.measureStep(primaryHeight, false);
        // Both panels use the wider of their two label widths, so the price and volume plots stay
        // horizontally aligned.
        int barOffset = Math.max(primaryOffset, secondaryOffset);

        // LINE charts use a step of 1; other types get a bar width computed from the offset, gap,
        // right edge, visible bar count and scale.
        int step = (chartType == ChartType.LINE) ? 1 : chart.ChartPainter.computeBarWidth(barOffset, gapWidth, right, visibleCount, scale);
        boolean rendered = true;

        // A dimmed frame draws no secondary panel but keeps rendered true, so the computed step
        // and offset still apply to the main plot.
        if (!settings.isDimmed()) {
            ChartPaintSettings secondarySettings = new ChartPaintSettings(left, secondaryWidth, right, panelWidth, false, ChartType.ZBAR);

            secondarySettings.copyScalerState(settings);
            secondarySettings.setStep(0);
            secondarySettings.setBarOffset(barOffset);
            secondarySettings.setSelectedIndex(1);
            secondarySettings.setMinBars(settings.getMinBars());
            secondarySettings.setPadding(settings.getPadding());
            secondarySettings.setCrosshair(settings.getStyle() == ChartType.LINE);
            secondarySettings.setSelected(true);
            secondarySettings.setMode(settings.getMode());
            secondarySettings.setAutoScale(settings.isAutoScale());
            secondarySettings.setStartIndex(settings.getStartIndex());
            secondarySettings.setFillType(mainSettings.getFillType());
            secondarySettings.setIndexes(mainSettings.getIndexes());

            BarGraphPainter secondary = secondaryPainter;
            ChartPlotArea secondaryPlot = secondary.createLayout(secondarySettings);

            if (secondaryPlot == null) {
                rendered = false;
            } else {
                secondaryPlot.computeIndexRange(dataSize);

                MinMax range = computeRange(secondaryPlot, secondary, null);
                // The lower bound is forced to 0 so volume bars grow from a zero baseline rather
                // than from the smallest visible value.
                range.setMin(0);
                secondary.updateViewport(secondaryPlot, range);
                rendered = secondary.renderChart(canvas, r, scheme, secondarySettings, secondaryPlot);
            }
            if (!rendered) {
                // the unused secondary panel space goes to the primary chart
                primaryHeight += panelWidth;
                barOffset = 0;
                step = 0;
            }
        }
        mainSettings.setStep(step);
        mainSettings.setBarOffset(barOffset);
        // The main settings are marked reversed exactly when the secondary panel failed and its
        // space was reclaimed.
        mainSettings.setReversed(!rendered);
        return primaryHeight;
    }

    public final List<BarGraphPainter> getOverlayPainters() {
        // This returns null, not an empty list, when there are no overlays; callers test for null
        // to skip the overlay strip.
        return overlay == null ? null : overlay.getSeparatePainters();
    }

    public final MinMax computeOverlayRange(ChartPlotArea layout) {
        List<BarGraphPainter> plots = overlay == null ? null : overlay.getMainSeries();
        return computeRange(layout, barPainter, plots);
    }

    /**
     * The primary painter and then each sub painter add their times over the layout's index range;
     * a null layout contributes nothing.
     */
    public static MinMax computeRange(ChartPlotArea layout, BarGraphPainter primary, List<? extends BarGraphPainter> sub) {
        MinMax range = new MinMax();

        if (primary != null) {
            addRange(range, primary, layout);

        }
        if (sub != null) {
            for (BarGraphPainter painter : sub) {
                addRange(range, painter, layout);
            }
        }
        // Both bounds still at their sentinels means nothing was collected, so 0..1 is used. With
        // only one bound set, the other copies it.
        if (range.getMin() == Long.MAX_VALUE && range.getMax() == Long.MIN_VALUE) {
            range.setMin(0);
            range.setMax(1);
        } else if (range.getMin() == Long.MAX_VALUE) {
            range.setMin(range.getMax());
        } else if (range.getMax() == Long.MIN_VALUE) {
            range.setMax(range.getMin());
        }

        // A single-point range is widened by 10% each way, e.g. 100..100 becomes 90..110, so the
        // scale has nonzero height.
        if (range.getMin() == range.getMax()) {
            double max = range.getMin();
            range.setMin(Math.round(0.9 * max));
            range.setMax(Math.round(1.1 * max));
        }
        return range;
    }

    public static void addRange(MinMax range, BarGraphPainter painter, ChartPlotArea area) {
        if (area != null) {
            painter.collectTimes(range, area.getFirstIndex(), area.getLastIndex());
        }
    }


    /**
     * The panel height is 0 without a secondary series. Otherwise it is 30% of h when not visible
     * on a screen wider than tall, else 20%, e.g. h=1000 gives 300 or 200.
     */
    public static int computePanelWidth(boolean visible, int h, boolean secondary) {
        if (!secondary) {
            return 0;
        }
        DisplayMetrics deviceBased = BaseUIUtil.getDisplayMetrics();
        boolean horizontal = (!visible && deviceBased.widthPixels > deviceBased.heightPixels);
        double factor = horizontal ? 0.3 : 0.2;
        return (int) (h * factor);
    }

    public static int getMaxBarsCount(Context c, int fontHeight, TimeSeriesKey key) {
        int rev = key.getRevision();
        // A non-zero revision on the key overrides the computed bar limit.
        if (rev != 0) return rev;

        String label = key.getLabel();

        if (ChartPainter.maxBarsCount < 0) {
            int minSide = BaseUIUtil.getScreenShortSide(c);
            int textWidth = BarGraphPainter.measureTextWidth("8.8888", fontHeight);
            int int36Width = textWidth + 3;
            int reaming = minSide - int36Width - ChartPainter.gapWidth;
            // The division is integer before the 0.95 factor. For example a 1080-pixel short side,
            // a 63-pixel label column and a 10-pixel gap leave 1007; divided by an 18-pixel bar
            // that is 55, times 0.95 gives 52.
            ChartPainter.maxBarsCount = (int) (reaming / ChartPainter.barOptimalWidth * .95);

            CommonUtils2.logDebug("minSide=" + minSide + "; fontHeight=" + fontHeight + "; fontWidth=" + textWidth +
                    "; leftGap=" + int36Width + "; width=" + reaming + "; chartBarOptimalWidth(6dp)=" + ChartPainter.barOptimalWidth
                    + " => MAX_BARS_COUNT=" + ChartPainter.maxBarsCount);
        }
        // The cached limit is doubled when the key has an empty label and panning is enabled.
        return StringUtils.isEmptyText(label) && ChartData.panEnabled ? 2 * ChartPainter.maxBarsCount : ChartPainter.maxBarsCount;
    }

    public final void drawAxisTitle(Canvas canvas, float r, ChartLookAndFeel scheme, ChartPaintSettings settings) {
        int left = settings.getLeft();
        int top = settings.getTop();
        int right = settings.getRight();
        int bottom = settings.getBottom();

        // The save and the restore in finally keep the clip, translation and rotation from leaking
        // into later drawing, even if drawing throws.
        canvas.save();
        try {
            canvas.clipRect(left, top, left + right, top + bottom);

            float x = settings.getBarWidth();
            int y = top + bottom / 2;

            paint.setAntiAlias(true);
            int textColor = scheme.getAxisColor();
            paint.setColor(textColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTextSize(r);
            float width = paint.measureText(axisTitle) / 2;

            // The origin moves to the bar-width x at the vertical middle, and the -90 degree
            // rotation makes the text run bottom to top. Shifting it left by half its measured
            // width centres it on that middle.
            canvas.translate(x, y);
            canvas.rotate(-90f);

            canvas.drawText(axisTitle, -width, -2 * paint.getFontMetrics().descent, paint);
        } finally {
            canvas.restore();
        }
    }

    public boolean hasIndicator() {
        return marker != null;
    }

    public boolean isReadOnly() {
        return m_readOnly;
    }

    public class SecondaryBarPainter extends BarGraphPainter {
        public SecondaryBarPainter(TimeSeriesData data, boolean readonly) {
            // The volume series is drawn against the outer primary painter, which must already be
            // assigned when this constructor runs.
            super(data.getVolumeData(), !readonly, ChartPainter.this.barPainter);
        }

        @Override
        public void drawBorders(int left, int top, int right, int bottom, ChartPlotArea layout) {
            // Two grid lines are drawn; the first is offset down by the layout's period.
            drawGridLine(left, right, top + layout.getPeriod(), right, false, false);
            drawGridLine(top, right, top, bottom, false, true);
        }

        @Override
        public void drawBox(int xStart, int xEnd, int oStart, int oEnd, int cStart, int cEnd) {
            // draw nothing
        }
    }
}
