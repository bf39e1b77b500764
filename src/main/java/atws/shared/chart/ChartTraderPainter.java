/*
 * Draws trading lines over a chart's plot area and keeps the vertical scale wide enough to show
 * every line's price. The host model supplies a copy of the lines. adjustYScaler widens the
 * current price range to cover those lines and the estimated price range, installs a new Scaler
 * and recomputes the grid step. paint updates each line's bounds and sorts the lines into layers.
 * Overlapping order lines are merged into group lines; the layers are drawn in order, and the
 * drawn list and final scaler go back to the host. The paints and the minMaxPrices buffer are
 * reused on every call.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import atws.shared.util.BaseUIUtil;

import chart.ChartPaintSettings;
import chart.ChartPainter;

import app.chart.model.ChartDataSource;
import app.chart.model.ChartPlotArea;
import app.chart.model.Scaler;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChartTraderPainter {
    /**
     * Dash pattern of 6 px drawn, 6 px skipped, starting at phase 0.
     */
    public static final DashPathEffect DASH_EFFECT = new DashPathEffect(new float[]{6.0f, 6.0f}, 0.0f);
    public final Paint glowPaint;
    public final ChartTraderModel painterHost;
    public final Paint fillPaint = new Paint();
    public final Paint shadowPaint = new Paint();
    public final Paint dashPaint = new Paint();
    /**
     * Scratch buffer filled by getEstimatedPriceRange: index 0 holds the maximum price, index 1
     * the minimum. It is overwritten on each adjustYScaler call.
     */
    public final double[] minMaxPrices = new double[2];

    public ChartTraderPainter(ChartTraderModel painterHost) {
        this.painterHost = painterHost;
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.shadowPaint.setAntiAlias(true);
        this.shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Soft drop shadow: blur radius 5, offset 2 px right and 2 px down, with alpha 128 applied
        // to the shadow color.
        this.shadowPaint.setShadowLayer(5.0f, 2.0f, 2.0f, BaseUIUtil.withAlpha(-16777216, 128));
        Paint paint = new Paint();
        this.glowPaint = paint;
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Zero offset with a larger blur of 13 spreads the shadow evenly on all sides, so it reads
        // as a glow rather than a drop shadow.
        paint.setShadowLayer(13.0f, 0.0f, 0.0f, BaseUIUtil.withAlpha(-16777216, 110));
        this.dashPaint.setAntiAlias(true);
        this.dashPaint.setColor(BaseUIUtil.withAlpha(-7829368, 180));
        this.dashPaint.setStyle(Paint.Style.STROKE);
        this.dashPaint.setStrokeWidth(3.0f);
        this.dashPaint.setPathEffect(DASH_EFFECT);
    }

    /**
     * Appends the finished group to lines. An empty group adds nothing, a single member is added
     * as is, and two or more members are wrapped in one OrdersGroupLine. The group line takes the
     * accumulated bounds and the first member's touchable and faded flags. The id comes from the
     * output position: with 2 entries already in lines, the id is -3. A group therefore keeps its
     * id across repaints only while the entries before it are unchanged.
     */
    public final void groupLines(List<ChartTraderLine> lines, List<ChartTraderLine> group, RectF bounds, List<ChartTraderLine> prevLines) {
        List<ChartTraderLine> list = group;
        if (!list.isEmpty()) {
            ChartTraderLine firstLine = list.get(0);
            if (list.size() > 1) {
                // group ids are negative to keep them apart from real order ids
                long id = -(lines.size() + 1);
                ChartTraderLine.OrdersGroupLine newGroupLine = new ChartTraderLine.OrdersGroupLine(list, id);
                RectF newBounds = newGroupLine.getBounds();
                newBounds.set(bounds);
                newGroupLine.setTouchable(firstLine.isTouchable());
                newGroupLine.setFaded(firstLine.isFaded());
                lines.add(newGroupLine);
                if (prevLines != null) {
                    for (ChartTraderLine prevLine : prevLines) {
                        // Touched state is copied only from a previous group line with the same id
                        // and the same member count, so it survives a repaint when the group's
                        // makeup looks unchanged.
                        if (prevLine.getType() == ChartTraderLineType.orders_group && (prevLine instanceof ChartTraderLine.OrdersGroupLine)) {
                            Long prevGroupId = prevLine.getOrderId();
                            if (prevGroupId != null && prevGroupId.longValue() == id) {
                                ChartTraderLine.OrdersGroupLine prevGroupLine = (ChartTraderLine.OrdersGroupLine) prevLine;
                                List<ChartTraderLine> prevGroup = prevGroupLine.getLines();
                                if (list.size() == prevGroup.size()) {
                                    boolean touched = prevGroupLine.isTouched();
                                    newGroupLine.setTouched(touched);
                                    if (ChartTraderModel.isDebugLogging()) {
                                        CommonUtils2.logDebug("     copy touched state=" + touched + " to line " + newGroupLine);
                                    }
                                }
                            }
                        }
                    }
                }
                // Return here so the first member is not also added on its own below.
                return;
            }
            lines.add(firstLine);
        }
    }

    /**
     * Widens the plot's y scaler so that every line price, and any estimated price range, fits
     * inside a margin of 1.8 × appearance pixels at the top and bottom. With appearance 20 the
     * margin is 36 px. Scaler source values are prices times getChartTimestamp(): with a
     * multiplier of 100, source 12345 means price 123.45. When nothing lies outside the current
     * fit, the scaler is left untouched.
     */
    public void adjustYScaler(ChartPlotArea plotArea, float appearance, ChartDataSource ds) {
        List<ChartTraderLine> lines = this.painterHost.getLinesCopy();
        int linesNum = lines.size();
        if (linesNum == 0) {
            return;
        }
        int topY = plotArea.getTop();
        int bottomY = plotArea.getBottom();
        boolean debug = ChartTraderModel.isDebugLogging();
        if (debug) {
            CommonUtils2.logDebug("ChartTraderPainter.adjustYScaler() lines.num=" + linesNum + "; topY=" + topY + "; bottomY=" + bottomY);
        }
        float yDistance = 1.8f * appearance;
        long priceMultiplier = this.painterHost.getChartTimestamp();
        Scaler yScaler = plotArea.getCurrentScaler();
        float top = topY;
        float adjustedTopY = top + yDistance;
        float bottom = bottomY;
        float adjustedBottomY = bottom - yDistance;
        // The adjusted top pixel maps to the highest source value, and the adjusted bottom pixel
        // to the lowest.
        long maxFitSource = yScaler.toSource(adjustedTopY);
        long minFitSource = yScaler.toSource(adjustedBottomY);
        double multiplier = priceMultiplier;
        double maxFitPrice = maxFitSource / multiplier;
        double minFitPrice = minFitSource / multiplier;
        if (debug) {
            CommonUtils2.logDebug(" maxFitPrice=" + maxFitPrice + "; minFitPrice=" + minFitPrice);
        }
        double maxPrice = maxFitPrice;
        double minPrice = minFitPrice;
        for (int i = 0; i < linesNum; i++) {
            double price = lines.get(i).getEffectivePrice();
            if (debug) {
                CommonUtils2.logDebug("  [" + i + "] getPriceOrChanged=" + price);
            }
            // Double.MAX_VALUE marks a line with no usable price; such lines do not affect the
            // range.
            if (price != Double.MAX_VALUE) {
                if (price > maxPrice) {
                    maxPrice = price;
                }
                if (price < minPrice) {
                    minPrice = price;
                }
            }
        }
        if (debug) {
            CommonUtils2.logDebug(" maxPrice=" + maxPrice + "; minPrice=" + minPrice);
        }
        if (this.painterHost.getEstimatedPriceRange(ds, this.minMaxPrices)) {
            maxPrice = Math.max(maxPrice, this.minMaxPrices[0]);
            minPrice = Math.min(minPrice, this.minMaxPrices[1]);
        }
        // Both bounds start equal to the fitted prices, so exact comparison detects whether any
        // line or the estimated range pushed past them.
        if (maxPrice != maxFitPrice || minPrice != minFitPrice) {
            if (debug) {
                CommonUtils2.logDebug("  yScaler need adjustment");
            }
            long maxY = Math.round(maxPrice * multiplier);
            long minY = Math.round(minPrice * multiplier);
            // The new scaler maps the widened price range onto the adjusted pixel rows, so the
            // extreme prices sit one margin inside the plot edges.
            Scaler yScaler2 = new Scaler(minY, maxY, (long) adjustedTopY, (long) adjustedBottomY, true);
            plotArea.setCurrentScaler(yScaler2);
            // Source values at the real top and bottom edges, not the adjusted ones, give the full
            // visible range used to choose the grid step.
            long maxSource = yScaler2.toSource(top);
            long minSource = yScaler2.toSource(bottom);
            int tickCount = this.painterHost.getPriceRuleHelper().getRule().getTickCount();
            // The smallest step is one price tick in source units; for example 100 / 4 = 25. A
            // tick count of 0 gives 0 instead of dividing by zero.
            long minStep = tickCount != 0 ? priceMultiplier / tickCount : 0L;
            long ySegment = ChartPainter.computeNiceStep(plotArea.getHeight(), maxSource, minSource, appearance, minStep);
            long oldYSegment = plotArea.getTimeOffset();
            if (debug) {
                CommonUtils2.logDebug("   oldYSegment=" + oldYSegment + "; new ySegment=" + ySegment);
            }
            // The new step is stored through setTimeOffset; the old value is read only for the
            // debug log.
            plotArea.setTimeOffset(ySegment);
        }
    }

    /**
     * True when the host has an active line. When checkEditableOnly is set, that line must also
     * not be touched.
     */
    public boolean hasSelectedLine(boolean checkEditableOnly) {
        ChartTraderLine lineVisual = this.painterHost.getActiveLine();
        return lineVisual != null && (!checkEditableOnly || !lineVisual.isTouched());
    }

    /**
     * Sorts the lines from highest to lowest price, then sweeps through them. Each line whose
     * bounds intersect the current group's bounds joins that group; any other line closes the
     * group and starts a new one. groupBounds starts as an empty RectF, so the first line never
     * intersects it. That first call to groupLines receives an empty group and adds nothing.
     */
    public final List<ChartTraderLine> arrangeLines(List<ChartTraderLine> lines, List<ChartTraderLine> prevLines) {
        // highest price first
        Collections.sort(lines, new Comparator<ChartTraderLine>() {
            @Override
            public int compare(ChartTraderLine line1, ChartTraderLine line2) {
                return Double.compare(line2.getEffectivePrice(), line1.getEffectivePrice());
            }
        });
        List<ChartTraderLine> groups = new ArrayList<>();
        List<ChartTraderLine> currentGroup = new ArrayList<>();
        RectF groupBounds = new RectF();
        for (ChartTraderLine line : lines) {
            RectF lineBounds = line.getBounds();
            if (lineBounds.intersect(groupBounds)) {
                currentGroup.add(line);
                // Re-centers the group bounds on its members after each addition, so the next line
                // is tested against the shifted area.
                centerLines(currentGroup, groupBounds);
            } else {
                groupLines(groups, currentGroup, groupBounds, prevLines);
                currentGroup = new ArrayList<>();
                currentGroup.add(line);
                groupBounds.set(lineBounds);
            }
        }
        // Flushes the last open group, which the loop never closes.
        groupLines(groups, currentGroup, groupBounds, prevLines);
        return groups;
    }

    public boolean handleTouch(MotionEvent event, PointF touchPoint) {
        return this.painterHost.onTouch(event, touchPoint);
    }

    /**
     * Paints all lines inside a clip that runs from the plot's left edge to the full paint width,
     * between the plot's top and bottom. With no lines, only the current scaler is handed to the
     * host.
     */
    public void paint(Canvas c, ChartPaintSettings paintSettings, ChartPlotArea plotArea, float appearance, ChartLookAndFeel lookAndFeel, ChartDataSource ds) {
        List<ChartTraderLine> lines = this.painterHost.getLinesCopy();
        int linesNum = lines.size();
        if (linesNum == 0) {
            this.painterHost.setYScaler(plotArea.getCurrentScaler());
            return;
        }
        if (ChartTraderModel.isDebugLogging()) {
            CommonUtils2.logDebug("ChartTraderPainter.paint() lines.num=" + linesNum);
        }
        // Label text size follows the appearance value, the same value that sizes the margins in
        // adjustYScaler.
        this.fillPaint.setTextSize(appearance);
        int leftX = plotArea.getLeft();
        int rightX = paintSettings.getWidth();
        int bottomY = plotArea.getBottom();
        int topY = plotArea.getTop();
        // The clip is removed in the finally block, so it is undone even if drawing throws.
        c.save();
        try {
            c.clipRect(leftX, topY, rightX, bottomY);
            // Only in lorreVik mode does the host draw its own attachment visuals and are
            // attach_order lines collected as a separate bottom layer. In other modes they fall
            // through to the other buckets.
            boolean drawAttachLines = this.painterHost.getMode() == ChartView.Mode.lorreVik;
            if (drawAttachLines) {
                this.painterHost.draw(c, this.fillPaint, this.dashPaint, plotArea, ds, lookAndFeel);
            }
            List<ChartTraderLine> attachLines = new ArrayList<>();
            List<ChartTraderLine> mainLines = new ArrayList<>();
            List<ChartTraderLine> groupingLines = new ArrayList<>();
            ChartTraderLine active = null;
            for (ChartTraderLine line : lines) {
                // Bounds must be current before classifying, because arrangeLines groups lines by
                // intersecting bounds.
                line.updateBounds(paintSettings, plotArea, appearance, this.painterHost);
                ChartTraderLineType lineType = line.getType();
                if (drawAttachLines && lineType == ChartTraderLineType.attach_order) {
                    attachLines.add(line);
                } else if (line.isFocused()) {
                    // A focused line is held back and drawn last, so it sits on top. If several
                    // lines are focused, the last one in the list is the one kept.
                    active = line;
                } else if (lineType == ChartTraderLineType.order) {
                    mainLines.add(line);
                } else {
                    groupingLines.add(line);
                }
            }
            // Grouping needs at least two order lines. The host's current lines are passed in so
            // touched state carries over to rebuilt groups.
            List<ChartTraderLine> mainLines2 = mainLines.size() > 1 ? arrangeLines(mainLines, this.painterHost.getCurrentLines()) : mainLines;
            // The order of these additions is the drawing order, bottom layer first: attach lines,
            // then orders and groups, then the other lines, then the active line.
            List<ChartTraderLine> resultingLines = new ArrayList<>();
            resultingLines.addAll(attachLines);
            resultingLines.addAll(mainLines2);
            resultingLines.addAll(groupingLines);
            if (active != null) {
                resultingLines.add(active);
            }
            for (ChartTraderLine line2 : resultingLines) {
                line2.draw(c, this.fillPaint, this.shadowPaint, this.glowPaint, paintSettings, plotArea, appearance, lookAndFeel, this.painterHost);
            }
            // The host receives the lines exactly as drawn, group lines included.
            this.painterHost.setDrawnLines(resultingLines);
        } finally {
            c.restore();
        }
        // Runs after the clip is restored; the host gets the scaler in effect for this paint and
        // then refreshes its order lines.
        Scaler yScaler = plotArea.getCurrentScaler();
        this.painterHost.setYScaler(yScaler);
        this.painterHost.refreshOrderLines();
    }

    /**
     * Moves groupBounds vertically so its center equals the mean of the members' centers; its size
     * is unchanged. With member centers 100 and 120 and a group center of 100, deltaY is 10. The
     * list must not be empty, or the average divides by zero; arrangeLines only calls this after
     * adding a line.
     */
    public final void centerLines(List<ChartTraderLine> lines, RectF groupBounds) {
        int i = 0;
        float sumCenter = 0.0f;
        for (ChartTraderLine line : lines) {
            RectF rect = line.getBounds();
            sumCenter += rect.centerY();
            i++;
        }
        float deltaY = (sumCenter / i) - groupBounds.centerY();
        groupBounds.offset(0.0f, deltaY);
    }
}
