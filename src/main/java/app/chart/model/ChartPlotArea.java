/*
 * Holds the screen rectangle and drawing state of one chart pane, together with two Scalers.
 * primaryScaler maps bar indexes to x, and currentScaler maps bar values or times to screen
 * positions. computeIndexRange uses primaryScaler to find the bars whose centers fall inside
 * left..right. subArea copies that range into a smaller pane that shares both Scaler objects.
 * adjustForOverlap walks the data source bar by bar and can put a new, flipped scaler in
 * currentScaler. Fields are public and are set without checks, so callers keep them consistent.
 */
package app.chart.model;

import chart.ChartPainter;
import utils.CommonUtils2;

public class ChartPlotArea {

    public final Scaler primaryScaler; // scaler used to determine which bars are drawn
    /**
     * This is the value-axis scaler. rescale, setCurrentScaler and adjustForOverlap assign a new
     * Scaler here rather than changing the old one.
     */
    public Scaler currentScaler;

    public final int left;
    public final int right;
    public final int width;

    /**
     * Screen y grows downward here: subArea sets top to y and bottom to y + height, so top is the
     * smaller number.
     */
    public final int bottom;
    public final int top;
    public final int height;

    public final int period;

    public final int seriesCount;
    public long timeOffset;
    public final boolean inverted;
    public final int precision;
    public final int scaleIndex;
    public final int labelCount;
    public final int tickSize;

    /**
     * These form an inclusive range of bar indexes, set by computeIndexRange or setIndexRange.
     * Both are 0 until one of those methods runs.
     */
    public int firstIndex;
    public int lastIndex;

    /**
     * Stays -1 until setSpacing assigns a value.
     */
    public float spacing = -1.0f;
    public boolean enabled = true;
    public boolean dirty;

    public boolean selected;
    public ValueFormatter valueFormatter;

    /** Gap at the left of each bar and minimal space between bars, in pixels; none by default. */
    public int ruleLeft;
    public int minSpace;
    /** Bar step of the pane's labels and bars; width reserved right of the plot for price labels. */
    public int barStep;
    public int reservedWidth;
    /** Share of the bars drawn while the chart animates in; 1 draws them all. */
    public float progress = 1f;

    /**
     * Stores every argument as given. Width and height are not checked against right - left or
     * bottom - top, and firstIndex and lastIndex start at 0.
     */
    public ChartPlotArea(int left, int right, int width,
                         int bottom, int top, int height,
                         long timeOffset, int period,
                         boolean inverted, int precision,
                         int scaleIndex, int labelCount, int tickSize, int seriesCount,
                         Scaler primaryScaler, Scaler currentScaler) {

        this.left = left;
        this.right = right;
        this.width = width;
        this.bottom = bottom;
        this.top = top;
        this.height = height;

        this.timeOffset = timeOffset;
        this.period = period;
        this.inverted = inverted;
        this.precision = precision;
        this.scaleIndex = scaleIndex;
        this.labelCount = labelCount;
        this.tickSize = tickSize;
        this.seriesCount = seriesCount;

        this.primaryScaler = primaryScaler;
        this.currentScaler = currentScaler;
    }

    /**
     * Keeps the target range, flip, drag offset and zoom of the current scaler, and swaps only its
     * source range for minMax.min..minMax.max.
     */
    public void rescale(MinMax minMax) {
        currentScaler = currentScaler.withRange(minMax);
    }

    public Scaler getPrimaryScaler() {
        return primaryScaler;
    }

    public int getPeriod() {
        return period;
    }

    public Scaler getCurrentScaler() {
        return currentScaler;
    }

    public void setCurrentScaler(Scaler scaler) {
        currentScaler = scaler;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * Returns true only when chartPainter.canDraw() turns false during the walk; every other path
     * returns false, including an empty series name. It visits bars from index 0 while their
     * primary x stays at or left of priceInfo.getDepth(). At the first bar whose value maps below
     * priceInfo.getCount() on screen, it replaces currentScaler and stops.
     */
    public boolean adjustForOverlap(ChartPainter chartPainter, ChartType chartType, SeriesSpec priceInfo) {
        ChartDataSource data = chartPainter.data;
        String name = priceInfo.getName();
        if (!CommonUtils2.isNotEmpty(name)) {
            return false;
        }
        int minSpacing = priceInfo.getCount();
        int minX = priceInfo.getDepth();
        int size = data.size();
        for (int i = 0; i < size; i++) {
            if (!chartPainter.canDraw()) {
                return true;
            }
            int currentX = primaryScaler.toScreenInt(i);
            if (currentX > minX) {
                return false;
            }
            TickData bar = data.getBar(i);
            // Line and ZBAR charts are tested by the bar's time, and all other types by its high.
            long value = (ChartType.LINE == chartType || ChartType.ZBAR == chartType) ? data.getTimeAt(i) : bar.getHigh();
            // Long.MAX_VALUE marks a missing value, the same sentinel that Scaler.toScreenInt maps
            // to Integer.MAX_VALUE, so such bars are skipped.
            if (value == Long.MAX_VALUE) {
                continue;
            }
            int screenX = currentScaler.toScreenInt(value);
            if (screenX < minSpacing) {
                double mySrcMin = currentScaler.getSrcMin();
                double mySrcMax = currentScaler.getSrcMax();
                long myTrgMax = currentScaler.getTrgMax();
                // The new lower target is the minimum spacing plus half the painter density,
                // truncated. Spacing 20 and density 3 give (long) 21.5 = 21.
                long myTrgMin = (long) (minSpacing + chartPainter.getDensity() / 2.0f);
                // This Scaler is always built flipped, whatever the old flip was. It starts with
                // drag offset 0 and zoom 1 instead of copying them as withRange does.
                currentScaler = new Scaler(mySrcMin, mySrcMax, myTrgMin, myTrgMax, true);
                return false;
            }
        }
        return false;
    }

    public int getSeriesCount() {
        return seriesCount;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public int getTickSize() {
        return tickSize;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScaleIndex() {
        return scaleIndex;
    }

    /**
     * x, y is the top-left corner. Both scaler objects are shared, not copied, so a drag or zoom
     * change on one pane's scaler shows in the other pane. A later rescale on either pane replaces
     * only that pane's field.
     */
    public ChartPlotArea subArea(int x, int y, int width, int height) {
        ChartPlotArea subArea = new ChartPlotArea(x, x + width, width, y + height, y, height, timeOffset, period,
                inverted, precision, scaleIndex, labelCount, tickSize, seriesCount, primaryScaler, currentScaler);
        subArea.setIndexRange(firstIndex, lastIndex);
        return subArea;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    public int getBottom() {
        return bottom;
    }

    public int getHeight() {
        return height;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Scans from each end for the first bar whose center, primary x plus half the effective scale,
     * lies within left..right. With scale 10, zoom 1 and left 0, a bar at x -6 has center -1 and
     * is skipped, while a bar at x 4 has center 9 and becomes firstIndex. If no bar qualifies, the
     * defaults 0 and size - 1 stay, so size 0 gives 0 and -1.
     */
    public void computeIndexRange(int size) {
        int start = 0;
        for (int i = 0; i < size; i++) {
            float currentX = primaryScaler.toScreenFloat(i);
            float centerX = currentX + primaryScaler.getEffectiveScale() / 2.0f;
            if (centerX >= left) {
                start = i;
                break;
            }
        }
        firstIndex = start;

        int end = size - 1;
        for (int i = size - 1; i >= 0; i--) {
            float currentX = primaryScaler.toScreenFloat(i);
            float centerX = currentX + primaryScaler.getEffectiveScale() / 2.0f;
            if (centerX <= right) {
                end = i;
                break;
            }
        }
        lastIndex = end;
    }

    public void setIndexRange(int firstIndex, int lastIndex) {
        this.firstIndex = firstIndex;
        this.lastIndex = lastIndex;
    }

    public float getSpacing() {
        return spacing;
    }

    public int getRuleLeft() {
        return ruleLeft;
    }

    public int getMinSpace() {
        return minSpace;
    }

    public int getBarStep() {
        return barStep;
    }

    public int getReservedWidth() {
        return reservedWidth;
    }

    public float getProgress() {
        return progress;
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
    }

}
