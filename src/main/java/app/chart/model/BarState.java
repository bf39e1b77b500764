package app.chart.model;

/**
 * an intermediate helper object serving as the intermediate
 * state of a bar during rendering.
 */
public class BarState {
    /**
     * the offset of this bar.
     */
    public float offset;

    /**
     * the width of this bar.
     */
    public float width;

    /**
     * the previous offset, reset by setOffset().
     */
    public Float previousValue;

    /**
     * the delta offset since the last call to takeDelta().
     */
    public float delta;

    /**
     * the position of the first tick represented by this bar.
     */
    public int startIndex;

    /**
     * the position of the last tick represented by this bar.
     */
    public int endIndex;

    /**
     * the x-center of the bar in pixels.
     */
    public float centerX;

    /**
     * the y-center of the bar in pixels.
     */
    public float centerY;

    /**
     * the base value of the bar.
     */
    public float baseValue;

    /**
     * the min value of the bar.
     */
    public float minValue;

    /**
     * the max value of the bar.
     */
    public float maxValue;

    /**
     * specifies if this bar is visible.
     */
    public boolean visible;

    /**
     * the level of this bar.
     */
    public int level;

    /**
     * the offset ready to be read out by takePendingValue().
     */
    public Float pendingValue;

    /**
     * Set only via setSize and independent of width.
     */
    public float size;

    /**
     * Sets the offset of this bar.
     *
     * @param value the new offset value
     */
    public void setOffset(float value) {
        offset = value;
        previousValue = null;
        // The previous value is cleared because a direct set is a jump, not a step to animate
        // from.
        pendingValue = value;
    }

    /**
     * Sets the horizontal shift by delta.
     *
     * @param value the new shift value.
     */
    public void shiftOffset(float value) {
        // Shifting moves the offset by the negative of the value. The delta is added up, so
        // takeDelta returns the sum of all shifts since it was last called.
        offset -= value;
        delta += value;
    }

    /**
     * @return the bar size
     */
    public float getSize() {
        return size;
    }

    /**
     * Sets the bar size
     *
     * @param value the bar size
     */
    public void setSize(float value) {
        size = value;
    }

    /**
     * @return the offset
     */
    public float getOffset() {
        return offset;
    }

    /**
     * @return the pending offset and resets the pending offset to null.
     */
    public Float takePendingValue() {
        // Reading clears the value, so a second call returns null until setOffset runs again.
        Float ret = pendingValue;
        pendingValue = null;
        return ret;
    }

    /**
     * @return the accrued delta and resets the delta to 0.
     */
    public float takeDelta() {
        // Reading resets the delta to 0, so each shift is consumed once.
        float ret = delta;
        delta = 0;
        return ret;
    }

    public void setDelta(float delta) {
        this.delta = delta;
    }

    /**
     * @return the startIndex
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * @return the previousValue
     */
    public Float getPreviousValue() {
        return previousValue;
    }

    /**
     * Sets the previous value.
     *
     * @param prev the previous value
     */
    public void setPreviousValue(Float prev) {
        previousValue = prev;
    }

    /**
     * @return the base
     */
    public float getBaseValue() {
        return baseValue;
    }

    /**
     * @return the maximum
     */
    public float getMaxValue() {
        return maxValue;
    }

    /**
     * @return the minimum
     */
    public float getMinValue() {
        return minValue;
    }

    /**
     * @return the centerY
     */
    public float getCenterY() {
        return centerY;
    }

    /**
     * @return the level
     */
    public int getLevel() {
        return level;
    }

    /**
     * Returns the endIndex
     *
     * @return the endIndex
     */
    public int getEndIndex() {
        return endIndex;
    }

    /**
     * @return the width
     */
    public float getWidth() {
        return width;
    }

    /**
     * @return the centerX
     */
    public float getCenterX() {
        return centerX;
    }

    /**
     * Sets the start and end y of this bar.
     *
     * @param min the min
     * @param max the max
     */
    public void setRange(float min, float max) {
        minValue = min;
        maxValue = max;
    }

    /**
     * Sets the base value for this bar, if it is not set yet.
     *
     * @param value the base
     */
    public void setBaseValue(float value) {
        // 0 means unset, so a real base of 0 can be overwritten by a later call, while the first
        // non-zero base is kept.
        if (baseValue == 0) {
            baseValue = value;
        }
    }

    /**
     * Sets the bounds for this bar.
     *
     * @param theOffset the offset
     * @param theWidth the width
     * @param theStartIndex the startindex
     * @param theEndIndex the end index
     */
    public void setBounds(float theOffset, float theWidth, int theStartIndex, int theEndIndex) {
        offset = theOffset;
        width = theWidth;
        startIndex = theStartIndex;
        endIndex = theEndIndex;
    }

    /**
     * Sets the center for this bar.
     *
     * @param x the x position of the center
     * @param y the y position of the center
     * @param theLevel the level
     */
    public void setCenter(float x, float y, int theLevel) {
        centerX = x;
        centerY = y;
        level = theLevel;
    }

    /**
     * Sets the visibility status of this bar.
     *
     * @param visibility the visibility status
     */
    public void setVisible(boolean visibility) {
        visible = visibility;
    }

    /**
     * Returns the visibility status.
     *
     * @return the visibility status
     */
    public boolean isVisible() {
        return visible;
    }
}
