/*
 * Maps source values linearly onto the screen range trgMin..trgMax and back. A mutable drag offset
 * and zoom sit on top of the fixed linear part. toScreenDouble shifts, scales and adds the drag,
 * then zooms around trgMax. The int and float variants mirror the result when flip is set, and
 * toSource undoes the steps in reverse order. withRange builds a Scaler for another source range
 * that keeps the drag and zoom.
 */
package app.chart.model;

public class Scaler {

    public final double scale;

    public final double srcMin;

    public final double srcMax;

    public final long trgMin;
    public final long trgMax;

    public final boolean flip;

    public float dragOffset;
    public float zoom = 1;

    public Scaler(double srcMin, double srcMax, long trgMin, long trgMax) {
        this(srcMin, srcMax, trgMin, trgMax, false);
    }

    /**
     * Takes the drag offset from the state's offset and the zoom from its width.
     */
    public void copyFrom(BarState barState) {
        dragOffset = barState.getOffset();
        zoom = barState.getWidth();
    }

    public void addDragOffset(float offset) {
        this.dragOffset += offset;
    }

    public float getEffectiveScale() {

        return (float) (scale * zoom);
    }

    public Scaler(double srcMin, double srcMax, long trgMin, long trgMax, boolean flip) {
        this.flip = flip;

        this.srcMin = srcMin;
        this.srcMax = srcMax;
        this.trgMin = trgMin;
        this.trgMax = trgMax;
        final long diff = trgMax - trgMin;
        // Gives pixels per source unit, so source 0..100 onto target 0..500 gives 5. An empty
        // source range uses the whole target span as the scale instead of dividing by zero.
        scale = (srcMax == srcMin) ? diff : diff / (srcMax - srcMin);
    }

    /**
     * With that scaler, 20 maps to 100. Zoom 2 then gives (100 - 500) * 2 + 500 = -300, so zooming
     * stretches away from trgMax, which stays fixed.
     */
    public final double toScreenDouble(float value) {
        double result = (value - srcMin) * scale + trgMin + dragOffset;
        if (zoom != 1)
            result = (result - trgMax) * zoom + trgMax;
        return result;
    }

    public int toScreenInt(long srcValue) {
        if (srcValue == Long.MAX_VALUE)
            return Integer.MAX_VALUE;
        int result = (int) toScreenDouble(srcValue);
        // The int result is truncated before mirroring, so 100 with flip on target 0..500 gives
        // 400.
        return flip ? (int) (trgMax - result + trgMin) : result;
    }

    public float toScreenFloat(long srcValue) {
        if (srcValue == Long.MAX_VALUE)
            return Integer.MAX_VALUE;
        float result = (float) toScreenDouble(srcValue);
        result = flip ? trgMax - result + trgMin : result;
        return result;
    }

    public float getZoom() {
        return zoom;
    }

    public float toScreenFloatValue(float value) {
        if (value == 9.223372E18F)
            return Integer.MAX_VALUE;
        float result = (float) toScreenDouble(value);
        result = flip ? trgMax - result + trgMin : result;
        return result;
    }

    public void setDragOffset(float dragOffset) {
        this.dragOffset = dragOffset;
    }

    public double getSrcMax() {
        return srcMax;
    }

    public double getSrcMin() {
        return srcMin;
    }

    public long getTrgMax() {
        return trgMax;
    }

    /**
     * Works in reverse order: unflip, unzoom, remove the drag and trgMin, divide by scale, add
     * srcMin, then round. Screen 100 on the example scaler gives back 20, and Float.MAX_VALUE
     * gives Long.MAX_VALUE.
     */
    public long toSource(float screencoord) {
        if (screencoord == Float.MAX_VALUE)
            return Long.MAX_VALUE;
        if (flip) {
            float tmp = trgMax - screencoord;
            screencoord = tmp + trgMin;
        }

        if (zoom != 1)
            screencoord = (screencoord - trgMax) / zoom + trgMax;

        double result = ((screencoord - dragOffset - trgMin) / scale + srcMin);
        return Math.round(result);
    }

    /**
     * The constructor starts at drag 0 and zoom 1, but this method copies both from the current
     * scaler.
     */
    public Scaler withRange(MinMax minMax) {
        Scaler scaler = new Scaler(minMax.getMin(), minMax.getMax(), trgMin, trgMax, flip);
        scaler.dragOffset = dragOffset;
        scaler.zoom = zoom;
        return scaler;
    }

    @Override
    public String toString() {
        return "Scaler[" +
                "scale=" + scale +
                ", srcMin=" + srcMin +
                ", srcMax=" + srcMax +
                ", trgMin=" + trgMin +
                ", trgMax=" + trgMax +
                ", flip=" + flip +
                ", dragOffset=" + dragOffset +
                ']';
    }
}
