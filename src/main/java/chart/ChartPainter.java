/*
 * Lays out and paints a price chart of bars, candles, a line or zero-based bars, and leaves the
 * actual pixel drawing to subclasses through abstract primitives. computeLayout, usually reached
 * through createLayout, turns ChartPaintSettings and the data range into a ChartPlotArea. That
 * area holds a horizontal scaler over bar indexes and a vertical scaler over values, and computing
 * it also corrects the pan offset kept in the settings. drawChart then uses that area in a fixed
 * order: price grid and labels, time labels, bars, markers and borders, or only the cursor readout
 * in compact mode. The subclass's canDraw is polled between and inside these steps, so a pass can
 * stop early and report it by returning false.
 */
package chart;

import android.graphics.LinearGradient;
import android.graphics.Shader;

import atws.shared.chart.ChartView;

import control.Control;
import control.PriceRule;

import app.chart.model.AnnotationData;
import app.chart.model.BarState;
import app.chart.model.ChartDataSource;
import app.chart.model.ChartPlotArea;
import app.chart.model.ChartType;
import app.chart.model.MinMax;
import app.chart.model.NumberFormats;
import app.chart.model.Scaler;
import app.chart.model.TickData;
import app.chart.model.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;
import utils.NumberUtils;

/**
 * Gui-related abstract class for painting charts.
 */
public abstract class ChartPainter {

    /**
     * Mantissas of the step series tried in each power of ten by computeNiceStep, giving candidate
     * steps 1, 2, 5, 10, 20, 50 and so on.
     */
    public static final int [] niceSteps = {1, 2, 5};

    /**
     * Set by drawBars on every bar pass and read back through isClipped.
     */
    public boolean                    clippedLeft;
    public final ChartDataSource      data;
    public final TimeLabelParams      labels;
    public final TimeLabelParams      secondaryLabels;
    /**
     * One entry per data point: the label index that the point's time maps to, or -1 when it maps
     * to none. drawMarkers uses the entry as the marker's horizontal bar position.
     */
    public final int[]                barSlots;
    public final boolean              withSecondary;

    /**
     * Creates painter using previous instance parameters (but data may be different).
     */
    public ChartPainter(ChartDataSource data, boolean withSecondary, ChartPainter prevPainter) {
        // The previous painter's labels are kept. Its slot array is reused only when it has at
        // least one entry per point of the new data; otherwise the constructor recomputes the
        // slots.
        this(data, withSecondary,
            prevPainter == null ? null : prevPainter.labels, 
            prevPainter != null && prevPainter.barSlots.length >= data.getCount() ? prevPainter.barSlots : null);
    }

    public ChartPainter(ChartDataSource data, boolean withSecondary, TimeLabelParams labels, int[] slots) {
        this.data = data;
        this.labels = labels != null ? labels : new TimeLabelParams(data);
        // A second label row is built only when it is requested and the primary labels span more
        // than one day.
        this.secondaryLabels = withSecondary && this.labels.isSpansDays()
            ? new TimeLabelParams(data, true) : null;
        if (slots == null) {
            int count = data.getCount();         
            barSlots = new int[count];
            // slotsLen carries the previous point's result into the next findIndex call as its
            // starting position, so the search can continue from there. For example, a first point
            // found at index 3 starts the second point's search at 3.
            for (int slotsLen=0, i=0; i<count; ++i) {
                // A failed lookup returns -1. That value is reset to 0 so the next point searches
                // from the beginning instead of passing -1 as a start.
                if (slotsLen == -1) {
                    slotsLen = 0;
                }
                slotsLen = this.labels.findIndex(this.data.getPointAt(i).getTime(), slotsLen);
                barSlots[i] = slotsLen;
            }
        } else {
            barSlots = slots;
        }
        this.withSecondary = withSecondary;
    }

    /**
     * Returns the primary time label parameters.
     */
    public TimeLabelParams getLabelParams() {
        return labels;
    }

    public ChartDataSource getDataSource() {
        return data;
    }

    /**
     * Draws current selected value.
     */
    public void drawLabels(ChartPaintSettings settings, int textHeight, ChartPlotArea area) {

        final ChartType style = settings.getStyle();
        
        final int left = area.getLeft(), right = area.getRight(), width = area.getWidth();
        final int top = area.getTop(), bottom = area.getBottom();
        // The area's left rule is used as an inward margin when deciding whether the cursor has
        // reached a bar.
        final int minBars = area.getRuleLeft();
        final int step = area.getBarStep();
        
        final Scaler valueScaler = area.getPrimaryScaler(), timeScaler = area.getCurrentScaler();
        
        int xLeft = settings.getStartIndex();
        
        // Only outside impactApp mode is the raw cursor position pushed away from the plot edges
        // by snapPosition, which can move it outside the plot. The clamp below then brings it back
        // inside [left, right].
        if (settings.getMode() != ChartView.Mode.impactApp) {
            xLeft = snapPosition(left, width, xLeft);
        }
        
        if (xLeft < left) {
            xLeft = left;
        } else if (right < xLeft) {
            xLeft = right;
        }
        
        // The right end of the box is taken from the settings as it is and is not clamped like
        // xLeft.
        int xRight = settings.getEndIndex();
        final float barWidth = valueScaler.getEffectiveScale(), barWidthHalf = barWidth/2f;

        // Kept so the stored last index is written only when the cursor lands on a different bar.
        final int i = settings.getLastIndex();

        final int size = data.size();
        
        long timeShift = data.getEndTime();

        int slot = -1;
        
        // Picks the first bar whose right half, less the rule margin, lies past the cursor, or the
        // last bar if none does. For example, with 10 px bars, a zero margin and the cursor at
        // 103, a bar centred at 95 is passed over (103 < 100 fails) and the bar at 105 is chosen
        // (103 < 110). The cursor then snaps to that bar's centre.
        for (int j = 0; j < size; ++j) {
            final float x = valueScaler.toScreenFloat(j);
            if (xLeft < x + barWidthHalf - minBars || j == size - 1) {
                xLeft = (int) x;
                slot = j;
                break;
            }
            // Bar lies past the right edge: the previous one is selected.
            if (x - barWidthHalf > right) {
                // When the very first bar already lies past the right edge, this gives -1 and
                // nothing is drawn.
                slot = j - 1;
                break;
            }
        }

        if (slot != -1) {
            final TickData item = data.getBar(slot);
            final float x = valueScaler.toScreenFloat(slot);
            
            // The clip started here is always ended in the finally block, even if a drawing
            // primitive throws.
            beginClip(left, right, top, bottom, barWidth);                
            try {                
                // The line style marks only the close value, and zero-based bars get no highlight
                // here. Every other style redraws the whole selected bar.
                if (ChartType.LINE == style) {
                    drawMarkerLine(x, timeScaler.toScreenInt(item.getClose()));
                } else if (ChartType.ZBAR != style) {
                    drawBarItem(area, style, step, timeScaler, item, x, barWidthHalf);
                }

                drawBox(xLeft, xRight, left, area.getRight(), top, bottom);
            } finally {
                endClip(settings, area, false);
            }

            // drawCursor returns the index it considers current, and that index is stored back
            // into the settings for the next pass.
            final int idx = drawCursor(slot, xLeft, item, labels.getTimeAt(slot),
                timeShift, style, data.getSettings(), textHeight, settings, area);
            
            if  (idx != i) {
                settings.setLastIndex(idx);
            }
        }
    }
    

    /**
     * Returns true when successfully drawn all necessary information, false otherwise.
     */
    public boolean drawTimeLabels(ChartPaintSettings settings, float textHeight, ChartPlotArea area) {
        
        int bottom = area.getBottom();
        
        boolean draw2nd = secondaryLabels != null;

        // With a second label row, twice the text height is reserved so that both rows fit.
        textHeight *= draw2nd ? 2 : 1;
        
        // Half of the vertical space left after the label rows. Subtracting it from the bottom
        // centres the rows inside the area's height.
        float vStart = (bottom - area.getTop() - textHeight)/2;
                
        if (canDraw()) {            

            int first = area.getFirstIndex();
            int last = area.getLastIndex();
            
            // The visible time span is read from the data at the first and last visible indexes.
            // The same span is used to build both label rows.
            long startTime = data.getVolume(first);
            long endTime = data.getVolume(last);
            
            boolean highlighted = settings.isHighlighted();
            
            // Calendar-based labels use intervals from a week upward. Otherwise, with a date row
            // below, the first row shows only intraday intervals; without one it can use any
            // interval.
            TimeLabelParams.LabelInterval [] intradayLabels = labels.isCalendarBased()
                ? TimeLabelParams.LabelInterval.FROM_WEEK
                : draw2nd ? TimeLabelParams.LabelInterval.INTRADAY : TimeLabelParams.LabelInterval.ALL;

            labels.buildLabels(intradayLabels, startTime, 
                endTime, highlighted);
            
            int count = labels.getLabelCount();

            // Each row gets its own occupancy record, so labels are checked for overlap only
            // against labels in the same row.
            LabelOccupancy occupancy = new LabelOccupancy();
            float yMain = bottom - textHeight - vStart;
            // spaceWidth is the minimum gap between two label texts. timeWidth, half the width of
            // a sample time, is the minimum distance a new label anchor must keep from existing
            // grid lines.
            float spaceWidth = measureText(" ");
            float timeWidth = measureText("20:00")/2f;
            
            // Label text is painted only when the area is marked dirty. Grid lines and occupancy
            // are still updated when it is not.
            boolean redrawBg = area.isDirty();
            
            for (int i=0; i<count; ++i) {
                drawLabel(false, labels, i, redrawBg, occupancy,
                    yMain, area, spaceWidth, timeWidth, settings);
            }
            
            // Checked after the first row so an interrupted pass does not go on to the date row.
            if (!canDraw()) {
                return false;
            }
            
            if (draw2nd) {

                occupancy = new LabelOccupancy();             
                // textHeight is already doubled here, so the date row sits one single text height
                // below the main row.
                float yDate = yMain + textHeight/2;
                secondaryLabels.buildLabels(TimeLabelParams.LabelInterval.FROM_MONTH,
                    startTime, endTime, highlighted);
                
                count = secondaryLabels.getLabelCount();
                // The date row's text is redrawn only when a secondary row is actually active and
                // the main row was redrawn.
                redrawBg = hasSecondaryLabels() && redrawBg;
                for (int i=0; i<count; ++i) {
                    drawLabel(true, secondaryLabels, i, redrawBg, occupancy,
                        yDate, area, spaceWidth, timeWidth, settings);
                }                
            }

            return true;
        }

        return false;
    }

    /**
     * Places one time label of a row. The label is skipped when its bar lies outside the
     * horizontal limits or too close to an existing grid line. Its text is drawn only if it fits
     * on screen without crowding earlier labels, but its grid line is drawn whenever the area is
     * enabled.
     */
    public final void drawLabel(boolean grid, TimeLabelParams labels, int i, boolean redrawBg,
            LabelOccupancy occupancy, float y, ChartPlotArea area, 
            float spaceWidth, float timeWidth, ChartPaintSettings settings) {
        
        TimeLabelParams.LabelData entry = labels.getLabel(i);
        int index = entry.getIndex();
        int xPos = area.getPrimaryScaler().toScreenInt(index);
        // In lorreVik mode the right limit comes from the full settings width instead of the
        // plot's right edge.
        int rmax = settings.getMode() == ChartView.Mode.lorreVik
            ? settings.getLeft() + settings.getWidth()
            : area.getRight();
            
        if (xPos > rmax) {
            return;
        }
        
        if (xPos < area.getLeft()) {
            return;
        }
        
        // The first label of a row only has to avoid sitting exactly on a grid line. Later labels
        // must keep timeWidth away from every grid line.
        if (!occupancy.isClearOf(xPos, i == 0 ? 0 : timeWidth)) {
            return;
        }

        String label = entry.getText();
        int right = (int) measureText(label);
        
        float spaceBetween = i == 0 ? 0 : spaceWidth;
        
        // at the screen edges half of label width should be taken into account
        int half = right/2;
        // The text is centred on its bar. For example, a 40 px label at x 200 occupies 180 to 220.
        int xAlignLeft = xPos - half, xAlignRight = xPos+half;
        
        // The text is drawn and its range recorded only if it stays within 0 to one pixel past the
        // right limit and keeps at least a space's width from the other labels in this row.
        if (xAlignLeft >= 0 && xAlignRight <= rmax+1 && occupancy.fitsBetween(xAlignLeft, xAlignRight, spaceBetween)) {
             if (redrawBg) {
                 drawTimeLabel(xPos, y, label, right, false, entry.isExtended(), entry.getLabelType());
             }
            occupancy.addRange(xAlignLeft, xAlignRight);
        }

        // The grid line is added even when the text did not fit, so later labels also keep their
        // distance from it.
        if (area.isEnabled()) {
            int bottom = area.getBottom();
            drawGridLine(xPos, area.getTop(), xPos, bottom, grid, true);
            occupancy.addMarker(xPos);
        }
    }
    
    /**
     * Draws the horizontal price grid lines and their labels at every multiple of the area's step
     * within the vertical scaler's source range. Returns false only when canDraw stops the pass.
     */
    public boolean drawPriceLines(ChartPaintSettings settings, float textHeight,
            long endTime, ChartPlotArea area) {

        // Price values on Y-axis
        if (!settings.getMode().paintPrice()) {
            return true;            
        }
        int left = area.getLeft();
        int right = area.getRight();
        int bottom = area.getBottom();        
        final int timeOffset = area.getReservedWidth();
        long step = area.getTimeOffset();
        final Scaler valueScaler = area.getCurrentScaler();
        
        long start = 0;
        // For negative prices
        double min=valueScaler.getSrcMin();
        // For a positive minimum, start walks up to the first multiple of the step at or above it,
        // for example 20 for a minimum of 20 and a step of 10. For zero or negative minimums it
        // walks down to the lowest multiple strictly above it, for example -20 for -25 but -10 for
        // -20. The step must be positive or these loops never end.
        if (min > 0) {
            while (start < min) {
                start += step;
            }
        } else {
            while (start - step > min) {
                start -= step;
            }
        }

        final ValueFormatter vf = getFormatter(step, endTime);
        // The chosen formatter is stored on the area so later drawing for the same area formats
        // prices the same way.
        area.setValueFormatter(vf);
        
        // Price labels are anchored at the plot's right edge when the settings are enabled,
        // otherwise at the settings' left edge.
        int textRight =  settings.isEnabled()? right : settings.getLeft();
        final int lastPos = timeOffset-2;
        boolean plotPrice  = settings.isEnabled();
        
        double rangeMax = valueScaler.getSrcMax();
        for (long plotValue = start; plotValue <= rangeMax; plotValue += step) {
            int priceY = valueScaler.toScreenInt(plotValue);
            if (!canDraw()) { 
                return false; 
            } 
 
            // Grid lines run through the reserved price-label width as well, not just the plot.
            drawGridLine(left, priceY, right + timeOffset, priceY, false, false);

            // A label is skipped when it would reach below the bottom edge, unless volume is
            // shown.
            if (settings.isPaintPrice() && (settings.isShowVolume() || priceY + textHeight < bottom)) {
                drawPriceLabel(textRight, priceY, lastPos, vf.format(plotValue, endTime), plotPrice);
            }
        }
        
        return true;
        
    }

    /**
     * Aligns price grid lines to the available height and updates the data range.
     */
    public void alignGridLines(final ChartPaintSettings settings, final int height, final boolean includeTime) {

        final int fontHeight = this.getTextHeight();
        // A selected index of 0 or more is used as the top margin in pixels; otherwise the margin
        // is half the text height.
        final int dByP = settings.getSelectedIndex() > -1 ? settings.getSelectedIndex() : fontHeight/2;
        // When time labels are included, their height is reserved: two rows when a non-empty
        // secondary row exists, plus 2 px.
        final int yTop = includeTime
            ? (withSecondary && secondaryLabels != null && secondaryLabels.getLabelCount() > 0
                ? fontHeight * 2 : fontHeight) + 2
            : 0;

        // The name aside, this call receives a height and picks a price step for it.
        long step = stepForWidth(height-yTop-dByP);
        
        long timeOffset = data.getPeriodLength();
        // Start and period are left alone when they hold the sentinel values MIN_VALUE and
        // MAX_VALUE.
        if (data.getStartTime() != Long.MIN_VALUE && timeOffset != Long.MAX_VALUE) {
            long start = 0;
            // A positive period is rounded up to the first multiple of the step at or above it. A
            // period of zero or less goes down to the first multiple at or below it, for example
            // -30 for -25 with a step of 10. computeNiceStep never returns less than 1, so these
            // loops end.
            if (timeOffset > 0) {
                while (start < timeOffset) {
                    start += step;
                }
            } else {
                while (start > timeOffset) {
                    start -= step;
                }
            }
            data.setRange(start, step);
        }
    }

    public ChartPlotArea createLayout(ChartPaintSettings settings) {
        return computeLayout(settings, data.getPeriodLength(), data.getStartTime(), false,
                settings.getBottom());
    }

    /**
     * Returns null when there is no vertical or horizontal room. As a side effect it adjusts the
     * pan state in settings so the bars do not leave gaps at the plot edges.
     */
    public ChartPlotArea computeLayout(ChartPaintSettings settings, long fixedTimeOffset, long fixedStartTime,
            boolean timeScaleOnly, int bottomAvailable) {

        int labelsHeight = getTextHeight();
        // A selected index of 0 or more acts as a top margin. It is subtracted from the available
        // height before the settings' top offset is added.
        int top = Math.max(0, settings.getSelectedIndex());
        
        // Label rows are reserved only when timeScaleOnly is true: one row, or two with secondary
        // labels, plus 2 px.
        labelsHeight = timeScaleOnly ? (hasSecondaryLabels()? labelsHeight*2 : labelsHeight)+2 : 0;
                
        int available = bottomAvailable-labelsHeight-top;

        top += settings.getTop();

        if (available <= 0) {
            return null;
        }

        int bottom = top + available;
        
        long timeOffset = computeTimeStep(available, fixedStartTime, fixedTimeOffset);
        // With price labels, a reversed chart reserves the measured widest label, otherwise a
        // positive bar offset or the default label width. Without price labels, minBars is
        // reserved.
        int reservedWidth = settings.isPaintPrice()? (settings.isReversed() ?
                measureLabel(timeOffset) : (settings.getBarOffset() > 0 ? settings.getBarOffset() : getLabelWidth())) : settings.getMinBars();
        int left = settings.getLeft() + (settings.isEnabled() ? settings.getMinBars() :
                reservedWidth);
        int width = settings.getWidth() - reservedWidth - settings.getMinBars();
        int right = left + width;
        
        double priceRange = data.getPriceRange();
        // The bars use only a share of the width given by the price range. For example, a 300 px
        // width with a range of 0.5 puts rightScaled 150 px right of left, and it is never less
        // than one pixel.
        double scaledWidth = width*priceRange;
        
        int rightScaled = (int) (left + scaledWidth);
        
        if (rightScaled <= left) {
            rightScaled = left + 1;   
        }
        
        if (width <= 0) {
            return null;
        }
        
        BarState barState = settings.getScaler();
        
        // The start index is used as a bar count. For example, a start index of 50 and an end
        // index of 10 give a domain of 10 to 59.
        int from = barState.getStartIndex();
        double rangeStart = barState.getEndIndex();
        double rangeEnd = from - 1 + rangeStart;
        
        // When selected, the domain grows by half a bar on each side so the edge bars are drawn
        // whole.
        if (settings.isSelected()) {
            rangeStart -= 0.5d;
            rangeEnd += 0.5d;
        }
        
        // Extract misc options.
        final float density = getDensity();
        
        ChartView.Mode mode = settings.getMode();
        boolean isImpact = mode == ChartView.Mode.impactApp;

        if (isImpact) {
            // impactApp mode keeps six density-scaled pixels free at the right edge.
            rightScaled = (int) (rightScaled - 6.0F*density);
        }
        
        int lengthScaled = rightScaled - left;

        int sideOffset = 0;
        
        if (mode == ChartView.Mode.lorreVik) {

            // lorreVik mode shifts the whole screen range left by half the scaled length.
            sideOffset = (int) ((double) lengthScaled / 2);
        }
                
        final Scaler valueScaler = new Scaler(rangeStart, rangeEnd, left - sideOffset, rightScaled - sideOffset);
        settings.applyTo(valueScaler);
        
        double barWidth = valueScaler.getEffectiveScale();
        double barWidth2 = barWidth / 2;

        final float firstPosition = valueScaler.toScreenFloat(0);
        final float lastPosition = valueScaler.toScreenFloat(data.size() - 1);
        float firstBarLeft = (float) (firstPosition - barWidth2);
        float lastBarRight = (float) (lastPosition + barWidth2);

        final boolean debug = Control.getInstance().isDebugMode();
        if (debug) {
            CommonUtils2.logMessage(" plotLeftX=" + left + "; leftBarLeft=" + firstBarLeft
                    + "; leftBarCenter=" + firstPosition + "; rightBarCenter=" + lastPosition
                    + "; rightBarRight=" + lastBarRight + "; plotRightXScaled=" + rightScaled + "; barSize="
                    + barWidth);
        }
        
        // Check fix zoom
        float wantZoomFixRight = rightScaled - lastBarRight - sideOffset;
        // Computed only for the debug log.
        float haveZoomFixRight = left - firstBarLeft;
        float sizeScaleFactor = valueScaler.getZoom();

        if (debug) {
            CommonUtils2.logMessage("  wantZoomFixRight=" + wantZoomFixRight + "; haveZoomFixRight="
                    + haveZoomFixRight + " | scaleFactor=" + sizeScaleFactor);
        }

        float zoomPanFixRightScaled = 0f;
        boolean isPanned = false;
        // If the last bar ends before the right edge, the chart is panned right by that gap,
        // converted to unzoomed units. The settings get the opposite amount. Shifts of 0.1 or less
        // are ignored.
        if (wantZoomFixRight > 0) {
            zoomPanFixRightScaled = (float) (wantZoomFixRight / sizeScaleFactor);
            if (debug) {
                CommonUtils2.logMessage("   zoomPanFixRightScaled=" + (zoomPanFixRightScaled));
            }
            if (zoomPanFixRightScaled > 0.1) {
                valueScaler.addDragOffset(zoomPanFixRightScaled);
                settings.scaleTo(-zoomPanFixRightScaled);

                isPanned = true;
            }
        }

        float zoomPanFixLeftScaled = 0f;
        if (!isPanned) {
            // When panning back is allowed, up to 20% of the width may stay empty on the left
            // before a correction is made.
            boolean canPanBack = settings.isDashed();
            float wantZoomFixLeft = firstBarLeft - left - (canPanBack ? (width*0.2f):0);
            float haveZoomFixLeft = lastBarRight - rightScaled;

            if (debug) {

                CommonUtils2.logMessage("  wantZoomFixLeft=" + wantZoomFixLeft + "; haveZoomFixLeft="
                        + haveZoomFixLeft + " | canPanBack=" + canPanBack);
            }
            
            // The left correction needs both a gap at the left and bars past the right edge. The
            // shift is the smaller of the two, divided by the zoom. For example, a gap of 30, an
            // overshoot of 20 and a zoom of 2 give 10.
            if (wantZoomFixLeft > 0 && haveZoomFixLeft > 0) {
                zoomPanFixLeftScaled = Math.min(wantZoomFixLeft, haveZoomFixLeft) / sizeScaleFactor;
                if (debug) {
                    CommonUtils2.logMessage("   zoomPanFixLeft=" + Math.min(wantZoomFixLeft, haveZoomFixLeft)
                            + "; zoomPanFixLeftScaled=" + zoomPanFixLeftScaled);
                }
                if (zoomPanFixLeftScaled > 0.1) {
                    valueScaler.addDragOffset(-zoomPanFixLeftScaled);
                    settings.scaleTo(zoomPanFixLeftScaled);
                }
            }
        }

        // Apply initial drag rate
        Float initDragRate = settings.getScaler().getPreviousValue();
        // A stored drag rate is a share of the plot width. For example, 0.1 on a 400 px plot gives
        // a 40 px offset, applied after the corrections above.
        if (initDragRate != null) {
            final float initDragDx = width * initDragRate;
            if (debug) {
                CommonUtils2.logMessage("apply initDragRate=" + initDragRate + "; plotWidth=" + width
                        + " => apply initDragDx=" + initDragDx);
            }
            valueScaler.setDragOffset(initDragDx);
            settings.scaleBy(initDragDx);
        }

        // Setup bar layout.
        final ChartType style = settings.getStyle();
        final int step = settings.getStep();
        // Bars are drawn as one solid shape for the line style or a step of 1.
        final boolean solid = (style == ChartType.LINE || step == 1);
        // A step of 1 or less is replaced by the pixel width per bar, at least 1. For example, 50
        // bars over 300 px give 6.
        final int cycleSize = step > 1 ? step : divideAtLeastOne(from, (int) scaledWidth);
        
        int cY = !solid ? cycleSize : 1;        
        int sideBars = cY;
        
        // 1 when cY is even and 0 when it is odd, so sideBars is always odd.
        int trailingIsEven = Math.abs(cY % 2 - 1);
        sideBars -= trailingIsEven;

        int ruleLeft;
        int ruleRight;
        int trailing;
        // Reduce edges so mark is not placed on visible area.
        if (!solid && ChartType.LINE != style && sideBars >= 7) {
            // Wide enough bars get a margin of about 14% on each side, dropped when fewer than 5
            // pixels would remain. For example, cY 10 gives sideBars 9, a margin of 1 and 7
            // remaining. The even-width step below then moves the left margin to 2 and the
            // remainder to 6.
            ruleLeft = (int) NumberUtils.roundHalfUp(sideBars*0.14d);
            if (sideBars - ruleLeft*2 < 5) {
                ruleLeft = 0;
            }
            trailing = sideBars - ruleLeft*2;
            ruleRight = ruleLeft;
        } else {
            trailing = cY;
            ruleLeft = 0;
            ruleRight = 0;
        }
        
        if (!solid && ChartType.LINE != style && trailingIsEven > 0 && cY > 1) {
            ruleLeft++;
            trailing--;
        }

        // Vertical padding: zoomLevel pixels at top and bottom, plus two density units at the top
        // in impactApp mode or half a density unit otherwise, and half a unit at the bottom.
        float half = density/2;
        float alignSteps = isImpact ? 2*density : half;
        long timeTop = (long) (top + settings.getZoomLevel() + alignSteps);
        long timeBottom = (long) (bottom - settings.getZoomLevel() - half);        
        // This scaler maps the value range onto the padded vertical span.
        Scaler timeOffsetScaler = new Scaler(fixedTimeOffset, fixedStartTime, timeTop, timeBottom, true);

        return new ChartPlotArea(left, right, width,
                bottom, top,
                available, timeOffset, reservedWidth, solid, cY, cycleSize,
                ruleLeft, ruleRight, trailing, valueScaler, timeOffsetScaler);
                
    }
     
    public void refreshRange(ChartPlotArea area) {
        drawBorder(area.getLeft(), area.getTop(), true);
    }

    /**
     * Draws the chart; returns false when nothing was drawn or drawing was interrupted.
     */
    public boolean drawChart(ChartPaintSettings settings, ChartPlotArea lastArea) {
        int left = lastArea.getLeft();
        int right = lastArea.getRight();
        int top = lastArea.getTop();
        int bottom = lastArea.getBottom();        
        beginPass(left, bottom, right, top);        
        
        long timeOffset = data.getPeriodLength();
        if (data.getStartTime() == Long.MIN_VALUE || timeOffset == Long.MAX_VALUE) {
            return false;
        }
        
        int textHeight = getTextHeight(); 

        // Compact mode paints only the cursor readout through drawLabels and skips the grid,
        // labels and bars.
        if (settings.isCompact()) {

            if (canDraw()) {

                drawLabels(settings, textHeight, lastArea);
                return canDraw();
            }
        } else {
            float textHeightF = textHeight;
            // The stages are chained with &&, so each runs only when the previous one completed.
            // Markers, the border and the outline follow only after the bars.
            if (drawPriceLines(settings, textHeightF, data.getEndTime(), lastArea)
                    && drawTimeLabels(settings, textHeightF, lastArea)
                    && drawBars(settings, settings.getStyle(), lastArea) && canDraw()) {
                if (settings.isInteractive()) {
                    if (!drawMarkers(textHeight, lastArea)) {
                        return false;
                    }
                }
                
                if (data.getPriceInfo() != null) {
                    drawBorder(left, top, false);
                }

                if (canDraw()) {
                    drawBorders(left, right, top, bottom, lastArea);
                    return canDraw();
                }
            }
        }

        return false;
    }
       
    /**
     * The larger of a quarter of the width and 50 px scaled by the font. For example, a 400 px
     * width at scale 1 gives 100.
     */
    public final int computeMinGap(int width) {
        return Math.max(width >> 2, (int)(getFontScale()*50));
    }
    
    /**
     * Formats the duration, the period length and the start time with the formatter for this step
     * and returns the longest text. Ties keep the earlier candidate.
     */
    public final String formatLongestLabel(long step, ChartDataSource data) {
        
        long UNITS_DIVISOR = data.getEndTime();
        ValueFormatter vf = getFormatter(step, UNITS_DIVISOR);

        String temp = vf.format(data.getDuration(), UNITS_DIVISOR);
        String candidate = vf.format(data.getPeriodLength(), UNITS_DIVISOR);
        
        String str = candidate.length() > temp.length() ? candidate : temp;
        String max = vf.format(data.getStartTime(), UNITS_DIVISOR);
        
        return max.length() > str.length() ? max : str;
    }

    /**
     * Returns the width of the widest price label for the given step.
     */
    public int measureLabel(long step) {
        String value = formatLongestLabel(step, data);        
        return (int)Math.floor(measureText(value));
    }
    
    /**
     * Returns the widest price label width for the given height, or -1 when there is no room.
     */
    public int measureStep(int height, boolean includeTime) {

        // Like alignGridLines, but with half the text height as margin and a single label row when
        // time is included.
        final int fontHeight = this.getTextHeight();
        int dByP = fontHeight/2;
        int yTop = includeTime ? getTextHeight() : 0;
        
        int available = height - yTop - dByP;

        if (available <= 0) {
            return -1;
        }
        
        long step = stepForWidth(available);
        return measureLabel(step);
    }

    /**
     * The area is rescaled first, then given a fresh price step for its height over the span from
     * the range's minimum to its maximum.
     */
    public void updateViewport(ChartPlotArea area, MinMax range) {        
        area.rescale(range);
        area.setTimeOffset(computeTimeStep(area.getHeight(), range.getMax(), range.getMin()));
    }
    
    /**
     * Stretches cursor movement near the plot edges so the edges are easier to reach. Within the
     * minimum gap of the left edge, the distance to the gap is doubled: with a gap of 100, an
     * offset of 80 becomes 60 and can fall below zero. Past width minus the gap, the overshoot is
     * added twice more and capped at the width: width 400 and offset 320 become 360.
     */
    public final int snapPosition(int left, int w, int xLeft) {
        int xLeft0 = xLeft - left;
        int gap = computeMinGap(w);
        
        if (xLeft0 < gap) {
            xLeft0 = gap - (gap - xLeft0 << 1);
        } else {
            int xRight = w - gap;
            if (xLeft0 > xRight) {
                xLeft0 = xLeft0 + (xLeft0 - xRight << 1);                    
                if (xLeft0 > w) {
                    xLeft0 = w;
                }
            }   
        }
        
        return left + xLeft0;
    }

    public boolean hasSecondaryLabels() {
        return withSecondary && secondaryLabels != null;
    }

    /**
     * Computes how far the chart may be dragged and a zoom at which every bar fits, and stores
     * both in the BarState. Half-bar edges are counted only when the chart is selected.
     */
    public final void updateDragLimits(ChartPaintSettings settings, int left, int right, Scaler scaler,
            float barWidth, int count) {
        boolean selected = settings.isSelected();
        float halfBar = barWidth / 2f;
        float firstBarX = scaler.toScreenFloat(0);
        float lastBarX = scaler.toScreenFloat(count - 1);
        float firstBarLeftX = firstBarX - (selected ? halfBar : 0f);
        float lastBarRightX = (!selected ? 0f : halfBar) + lastBarX;
        int plotWidth = right - left;
        boolean canPanBack = settings.isDashed();
        float limitLeftX = left;
        // The left limit moves inward by the larger of 20% of the width and one bar when panning
        // back is allowed or when the first bar already starts more than a bar in from the left.
        if (canPanBack || firstBarLeftX > limitLeftX + barWidth) {
            limitLeftX += Math.max(plotWidth * 0.2f, barWidth);
        }
        float limitRightX = right;

        final boolean debug = Control.getInstance().isDebugMode();
        if (debug) {
            CommonUtils2.logMessage("oneBarWidth=" + barWidth + "; canPanBack=" + canPanBack + "; plotLeftX=" + left
                    + "; firstBarX=" + firstBarX + "; lastBarX=" + lastBarX + "; firstBarLeftX=" + firstBarLeftX
                    + "; lastBarRightX=" + lastBarRightX + "; plotWidth=" + plotWidth + "; limitLeftX="
                    + limitLeftX + "; limitRightX=" + limitRightX);
        }

        double widthScale = settings.getChartWidthScaleFactor();
        // A width scale below 1 puts the left limit that share of the width in from the right
        // edge. For example, a 400 px plot at 0.75 puts it 100 px left of right.
        if (widthScale < 1.0) {
            double plotWidthD = plotWidth;
            float rightExtend = (float) (plotWidthD - widthScale * plotWidthD);
            limitLeftX = limitRightX - rightExtend;
            if (debug) {
                CommonUtils2.logMessage(" chartWidthScaleFactor=" + widthScale + "; rightExtend=" + rightExtend
                        + " => limitLeftX=" + limitLeftX);
            }
        }

        // minDrag is negative when the last bar ends past the right edge. maxDrag is positive when
        // the first bar starts right of the left limit.
        float minDrag = limitRightX - lastBarRightX;
        float maxDrag = limitLeftX - firstBarLeftX;
        if (debug) {
            CommonUtils2.logMessage("  drag limits: min=" + minDrag + "; max=" + maxDrag);
        }

        BarState barState = settings.getScaler();
        // Clamped so the allowed range always contains zero.
        barState.setRange(Math.min(0f, minDrag), Math.max(0f, maxDrag));
        // The zoom at which the span of all bars fills the plot, reduced to 80% when panning back
        // is allowed. For example, 800 px of bars on a 400 px plot gives 0.5, or 0.4.
        float fitZoom = plotWidth / (lastBarRightX - firstBarLeftX);
        barState.setCenter(barWidth, canPanBack ? fitZoom * 0.8f : fitZoom, plotWidth);
        barState.width = barWidth;
    }

    /**
     * Stores how far the bar following the last one extends past the right edge.
     */
    public final void updateDragOffset(ChartPaintSettings settings, int left, int right, Scaler scaler,
            float halfBar, int count) {
        float overflow = 0f;
        if (count > 0) {
            float lastBarX = scaler.toScreenFloat(count - 1);
            float rightX = right;
            // Only when the last bar at least partly overlaps the plot horizontally is the bar
            // after it checked. For example, with a right edge of 500, a next bar centre of 495
            // and a half width of 10, the overflow is 5.
            if (lastBarX - halfBar < rightX && lastBarX + halfBar >= left) {
                float nextBarRight = scaler.toScreenFloat(count) + halfBar;
                if (nextBarRight > rightX) {
                    overflow = nextBarRight - rightX;
                }
            }
        }
        settings.getScaler().setSize(overflow);
    }

    public abstract void beginLayer(int left, int right, int top, int bottom);
    
    public abstract void drawPriceLabel(int left, int top, int right, String text, boolean left2);
    
    public abstract void drawGridLine(int left, int top, int right, int bottom,
            boolean onEdge, boolean grid);

    public abstract void beginClip(int left, int right, int top, int bottom, float limit);

    /**
     * Draws any text.
     */
    public abstract void drawText(int x, int top, int bottom, int align, String text);

    public abstract void drawBox(int xLeft, int xEnd, int left, int right,
            int top, int bottom);

    /** Fills bar space. */
    public abstract void drawCandle(float left, float right,
            float open, float close, boolean solid, TickData item);

    public abstract int getLabelSpacing();

    /** Paints value and time of last position. */
    public abstract int drawCursor(int lastIndex, int xPosition, TickData item,
            long xAxisPos, long fixedTimeOffset, ChartType style, PriceRule fixedStep,
            int textHeight, ChartPaintSettings settings, ChartPlotArea area);

    public abstract void prepareDraw(ChartPaintSettings settings, ChartType style, ChartPlotArea area);

    public abstract void drawMarkerLine(float x, int y);
    
    /**
     * Draws a time label.
     */
    public abstract void drawTimeLabel(int left, float top,
            String text, int width, boolean limit, boolean secondary,
            TimeLabelParams.LabelType secondaryLabelType);
    
    public abstract void drawPoint(float xStart, int xEnd, int xLength);

    public abstract void drawVerticalLine2(int x1, int y1, int x2, int y2);

    public abstract void drawBorder(int xLeft, int xRight, boolean isLast);
    
    /**
     * Returns height of a text label.
     */    
    public abstract int getTextHeight();

    /**
     * Returns the width of the given text.
     */
    public abstract float measureText(String str);

    /**
     * Returns the font scale factor.
     */
    public abstract float getFontScale();

    /**
     * Polled before and during each drawing step. A false result ends the current step, and the
     * step reports it by returning false.
     */
    public abstract boolean canDraw();
    
    /**
     * Returns the display density.
     */
    public abstract float getDensity();

    public abstract void drawBaseline(int left, int right, Scaler timeScaler);

    public abstract void beginPass(int left, int bottom, int right, int top);

    public abstract void endPass();

    /**
     * drawBars passes true for isLast only when the drawn range reached the last bar.
     */
    public abstract void endClip(ChartPaintSettings settings, ChartPlotArea area, boolean isLast);
        
    public boolean isOverlayMode() {
        return false;
    }
    
    /**
     * Records what one row of time labels occupies: the x of each grid line in markers, and each
     * drawn label's range as matching entries in starts and ends.
     */
    public static class LabelOccupancy {

        public List<Integer> markers = new ArrayList<Integer>();
        public List<Integer> starts = new ArrayList<Integer>();
        public List<Integer> ends = new ArrayList<Integer>();
        
        public void addMarker(int pos) {
            markers.add(pos);
        }
        
        public void addRange(int start, int end) {
            starts.add(start);
            ends.add(end);
        }
        
        /**
         * Finds the nearest grid line on each side of the label anchor. Returns false if a line
         * sits exactly on it. Otherwise the nearest distance on both sides must exceed the margin,
         * which always holds when there are no lines.
         */
        public boolean isClearOf(int xLabel, float margin) {
            
            int left = Integer.MAX_VALUE, right = Integer.MAX_VALUE; 
            for (int marker: markers) {
                int diff = xLabel - marker;
                if (diff > 0) {
                    right = Math.min(right, diff);
                } else if (diff < 0) {
                    left = Math.min(left, -diff);
                } else {
                    return false;
                }
            }
            
            return left > margin && right > margin;
        }
        
        /**
         * Rejects a range that overlaps any recorded range, ends included, or lies closer than the
         * margin to one. For example, a new range of 222 to 260 next to 180 to 220 with a margin
         * of 4 is rejected because the gap is only 2.
         */
        public boolean fitsBetween(int start, int end, float margin) {
            
            int size = starts.size(), j = ends.size();
            for (int i=0; i<size && i<j; ++i) {
                
                Integer sX = starts.get(i);
                Integer eX = ends.get(i);
                
                if (sX > end) {
                    if (sX - end < margin) {
                        return false;
                    }
                } else if (eX < start) {
                    if (start - eX < margin) {
                        return false;                        
                    }
                } else {
                    return false;
                }
            }
            
            return true;
        }
    }
    
    /**
     * Returns default width of the price label area.
     */
    public int getLabelWidth() {
        // Width of a fixed sample price text plus 3 px.
        return (int) (measureText("8.8888")+3);
    }
    
    /**
     * Finds the price step for the given height using the current data range.
     */
    public final long stepForWidth(int width) {
        // Despite its name, this receives the available height and picks a price step over the
        // data's start time and period length.
        return computeTimeStep(width, data.getStartTime(), data.getPeriodLength());
    }
    
    public final long computeTimeStep(int width, long fixedStartTime, long fixedTimeOffset) {
        
        long high = data.getEndTime(); 
        PriceRule strategy = data.getSettings();
        // A price rule with a non-zero denominator sets the smallest allowed step to the end time
        // divided by that denominator. Otherwise any step is allowed.
        int stepCount = strategy == null ? 0 : strategy.getDenominator();
        long steps = stepCount == 0 ? 0 : high/stepCount;
        
        return computeNiceStep(width, fixedStartTime, 
            fixedTimeOffset, getTextHeight(), steps);
    }

    public static int divideAtLeastOne(int a, int b) {
        // A zero divisor is treated as 1, and results below 1 are raised to 1. For example, 7
        // divided by 10 gives 1.
        int c = b/(a == 0 ? 1 : a);
        return (c < 1) ? 1 : c;
    }

    /**
     * Pixels per bar over the width left after both margins, scaled by rate, at least 1.
     */
    public static int computeBarWidth(int left, int right, int width,
            int size, double rate) {

        return divideAtLeastOne(size, (int) ((
                (width-left-right)*rate)));
    }

    public static LinearGradient createGradient(ChartPaintSettings settings,
            ChartPlotArea area, Shader.TileMode mode) {
        // The two gradient positions require settings.getIndexes() to supply exactly two colours
        // for LinearGradient. The gradient runs vertically through the plot's horizontal centre.
        float [] floats = new float[] {0, 1};
        
        return new LinearGradient((area.getLeft()+area.getRight())/2, area.getTop(),
                (area.getLeft()+area.getRight())/2, area.getBottom(), settings.getIndexes(), floats, mode);
    }
    
    /**
     * Returns the smallest step of the 1-2-5 series, not below the minimal step,
     * that keeps the number of steps within the available height.
     */
    public static long computeNiceStep(int h, long aH, long oH, double fontRem, long sts) {
        
        if (h <= 0 || fontRem <= 0) {
            return 1;
        }

        long step = 1;
        // At most one step per one and a half text heights. For example, h 300 with a text height
        // of 20 allows 10 steps. A range of 730 then skips 1 to 50 (50 still gives 14 steps) and
        // returns 100, which gives 7.
        int maxSteps = (int) (h/1.5d/fontRem);
        long range = aH - oH;
        for (;;) {
            for (int k : niceSteps) {
                long stepNew = step * k; 
                // Candidates below the minimal step are skipped. A zero or negative range accepts
                // the first candidate that is not skipped.
                if (stepNew < sts) {
                    continue;
                }
                if (range/stepNew <= maxSteps) {
                    return stepNew;
                }
            }
            
            step*=10;
        }
    }

    public void drawBorders(int left, int right, int top, int bottom, 
        ChartPlotArea area) {        
        // The left line sits one pixel outside the plot. The third call draws the horizontal
        // bottom line through the same primitive.
        drawVerticalLine2(left-1, top, left-1, bottom);        
        drawVerticalLine2(right, top, right, bottom);
        drawVerticalLine2(left, bottom, right, bottom);
    }

    /**
     * Draws the text annotations of the data points at their label slots and returns false if
     * canDraw stops it. Points flagged "x" stack along the bottom and points flagged "f" sit at a
     * value height; any other flag is not drawn.
     */
    public final boolean drawMarkers(int textHeight, ChartPlotArea area) {
        int markersCount = data.getCount();

        if (markersCount > 0) {
            int left = area.getLeft();
            int right = area.getRight();
            int top = area.getTop();
            int bottom = area.getBottom();

            // The layer opened here is closed by endPass in the finally block on every exit path,
            // including the early returns.
            beginLayer(left, right, top, bottom);

            try {
                
                int CHART_MARKERS_ROWS = 5;
                
                // Right end of the last label placed in each of the five bottom rows, where 0
                // means the row is still empty.
                float [] rightX = new float [CHART_MARKERS_ROWS];
                for (int row=0; row<CHART_MARKERS_ROWS; ++row) {
                    rightX[row] = 0;
                }
                
                Scaler xScaler = area.getPrimaryScaler(), yScaler = area.getCurrentScaler();
                for (int index=0; index<markersCount; ++index) {
                    AnnotationData data = this.data.getPointAt(index);
                    // A -1 slot from the constructor means the point's time matched no label, and
                    // that marker is skipped.
                    int slot = barSlots[index];
                    if (slot == -1) {
                        continue;
                    }
                    final int xLeft = xScaler.toScreenInt(slot);
                    final String labelText = data.getText();
                    final float labelWidth = measureText(labelText);
                    
                    float half = labelWidth/2;
                    
                    // alignment: 0 - centered, 1 - text right of the marker, -1 - text left of it
                    float xABS = 0;
                    float minX = xLeft-half, maxX=xLeft+half;
                    int mode = 0;
                    if (minX < left) {
                        xABS = xLeft;
                        maxX = xLeft+labelWidth;
                        mode = 1;
                    } else if (maxX > right) {
                        xABS = xLeft-labelWidth;
                        maxX = xLeft;
                        minX = xABS;
                        mode = -1;
                    } else {
                        xABS = minX;
                    } 
                    
                    String flag = data.getFlag();
                    
                    // An "x" label goes into the lowest row whose last label ends left of this
                    // label's start. It is dropped when all five rows are taken.
                    if ("x".equals(flag)) {
                        for (int row=0; row<CHART_MARKERS_ROWS; ++row) {
                            if (rightX[row] == 0 || rightX[row] < xABS) {
                                if (!canDraw()) {
                                   return false;
                                }
                                drawText(xLeft,
                                    bottom-textHeight*row-getLabelSpacing(),
                                    bottom, mode, labelText);
                                rightX[row] = maxX;
                                break;
                            }
                        }
                    } else if ("f".equals(flag)) {
                        // An "f" label is placed at the screen height of the value stored for its
                        // slot.
                        int y = yScaler.toScreenInt(this.data.getTimeAt(slot));
                        if (!canDraw()) {
                            return false;
                         }
                        drawText(xLeft,
                            y-getLabelSpacing()/2, y, mode, labelText);
                    }
                }
            } finally {
                
                endPass();
            }
        }
        
        return true;
    }

    public final void drawBarItem(ChartPlotArea area, ChartType style,
            int debugNeedsDraw, Scaler timeScaler, TickData item,
            float x, float halfWidth) {
        // Incomplete items are not drawn at all. High, low, open and close are converted to screen
        // y before the subclass draws the body between x minus and x plus the half width.
        if (item.isComplete()) {
            drawCandleBody(x, timeScaler.toScreenFloat(item.getHigh()), timeScaler.toScreenFloat(item
                    .getLow()), x - halfWidth, x
                    + halfWidth, timeScaler.toScreenFloat(item.getOpen()), timeScaler
                    .toScreenFloat(item.getClose()), debugNeedsDraw, style, item, area);
        }
    }

    public abstract void drawCandleBody(float x, float yMin, float yMax, float left, float right,
            float open, float close, int debugNeedsDraw, ChartType style, TickData item, ChartPlotArea fixedArea);

    public boolean isClipped() {
        return clippedLeft;
    }
    
    /**
     * Draws the visible bars in the requested style inside a clip and, for a selected area,
     * refreshes the drag limits and offset. Returns false when canDraw stops the pass.
     */
    public boolean drawBars(ChartPaintSettings settings, ChartType style, ChartPlotArea area) {         
        
        int left = area.getLeft(), right = area.getRight();
        int top = area.getTop(), bottom = area.getBottom();
        
        int minSpace = area.getMinSpace();
        int ruleLeft = area.getRuleLeft();
        final int debugNeedsDraw = area.getBarStep();

        Scaler valueScaler = area.getPrimaryScaler(), timeScaler = area.getCurrentScaler();
        
        // Zero-bar candles are drawn solid only for wide bars without gaps.
        boolean splits = debugNeedsDraw >= 4 && minSpace == 0 && ruleLeft == 0;
        
        float hBarWidth = valueScaler.getEffectiveScale(), hBarWidth2 = hBarWidth/2;

        // Bars whose usable width, after the gap and rule margin, is under 2 px are drawn as
        // zero-width lines in the zero-based style.
        boolean narrow = hBarWidth - minSpace - ruleLeft < 2f;

        int limit = data.size() - 1;
        int from = area.getFirstIndex();
        int to = area.getLastIndex();
        beginClip(left, right, top, bottom, hBarWidth);

        try {
            prepareDraw(settings, style, area);
            
            float sizeScaleFactor = valueScaler.getZoom();
            
            boolean isTrendy = ChartType.LINE == style;
            
            // Line and bar styles use the full half width. Other styles shrink it by the rule
            // margin scaled by the zoom below 1, or by the square root of the zoom at or above 1.
            // For example, a margin of 2 at zoom 4 takes off 4 px.
            float adjustedWidth = isTrendy || ChartType.BAR == style ? 
                hBarWidth2 : hBarWidth2 - ruleLeft*(sizeScaleFactor < 1 ? sizeScaleFactor : (float) Math.sqrt(sizeScaleFactor));

            // Screen x of the position one bar before the first.
            final float firstPosition = valueScaler.toScreenFloat(-1);
            float hBarWidthLeft = firstPosition + hBarWidth2;

            // Decide whether bar "safely" fits visible area.
            int len = area.getWidth();
            // Marked as clipped when that position's centre is at or right of the left edge, or
            // when its right half reaches more than 10% of the width into the plot.
            this.clippedLeft = firstPosition >= left || hBarWidthLeft - left > len*0.2f/2f;

            if (isTrendy) {
                // The line extends one bar past each side so its segments reach the plot edges.
                from = from > 0 ? from-1 : from;
                to = to < limit ? to+1 : to;
            }
            
            float rate = area.getProgress();
            
            // A progress rate in [0,1) shows only that share of bars, at least one beyond from
            // when one is visible.
            if (rate >= 0 && rate < 1) {
                int shown = (int)((to-from+1)*rate);
                to = Math.min(to, from + (shown == 0 ? 1 : shown));
            }

            for (int j = from; j <= to; j++) {
                
                if (!canDraw()) {                    
                    return false;
                }
                
                float x = valueScaler.toScreenFloat(j);
                
                if (isTrendy) {

                    // A MAX_VALUE time marks a missing value, so no point or bar is drawn for it.
                    long time = data.getTimeAt(j);
                    if (time != Long.MAX_VALUE) {
                        int xEnd = timeScaler.toScreenInt(time);
                        drawPoint(x, bottom, xEnd);
                    }
                    continue;
                }
                
                if (ChartType.ZBAR == style) {

                    long time = data.getTimeAt(j);
                    if (time != Long.MAX_VALUE) {
                        int xEnd = timeScaler.toScreenInt(time);
                        // Zero-based bars span from the value's height to the zero line, clamped
                        // to the plot's top and bottom.
                        int xZero = timeScaler.toScreenInt(0);
                        int min = Math.min(xEnd, xZero);
                        int max = Math.max(xEnd, xZero);
                        min = Math.max(min, top);
                        max = Math.min(max, bottom);
                        float barLeft = x - adjustedWidth;
                        float barRight = x + adjustedWidth;
                        if (narrow) {
                            barLeft = x;
                            barRight = x;
                        }
                        // Solid drawing is requested only for wide, gap-free bars that are not
                        // narrow.
                        drawCandle(barLeft, barRight, max, min,
                            !narrow && splits, data.getBar(j));
                    }
                    
                    continue;
                }
                    
                drawBarItem(area, style, debugNeedsDraw, timeScaler, data.getBar(j), x,
                    adjustedWidth);
            }

            // The drag limits always cover all bars, not only the visible ones. The screen x of
            // the right edge of the position before the first bar is stored as the settings' bar
            // width.
            if (area.isSelected()) {
                updateDragLimits(settings, left, right, valueScaler, hBarWidth, limit + 1);
                updateDragOffset(settings, left, right, valueScaler, hBarWidth2, limit+1);
                settings.setBarWidth(hBarWidthLeft);
            }
        } finally {
            endClip(settings, area, to == limit);
        }        

        // The baseline is drawn after the clip has ended, so it is not limited to the plot area.
        drawBaseline(left, right, timeScaler);
        
        return true;
    }

    public ValueFormatter getFormatter(long step, long endTime) {
        // The formatter depends on the step, the end time and the data's price rule.
        return NumberFormats.chooseFormatter(step, endTime, data.getSettings());
    }
}
