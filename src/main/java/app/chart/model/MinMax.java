/*
 * Accumulates the lowest and highest values seen, skipping the Long.MAX_VALUE marker for a missing
 * value.
 */
package app.chart.model;

public class MinMax implements MinMaxAccessor {

    public long min;
    public long max;

    /**
     * Starts inverted, with min at Long.MAX_VALUE and max at Long.MIN_VALUE, so the first real
     * update sets both bounds.
     */
    public MinMax() {
        this(Long.MAX_VALUE, Long.MIN_VALUE);
    }

    public MinMax(long min, long max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public long getMax() {
        return max;
    }

    @Override
    public long getMin() {
        return min;
    }

    @Override
    public void setMax(long max) {
        this.max = max;
    }

    @Override
    public void setMin(long min) {
        this.min = min;
    }

    /**
     * A new MinMax holds 5..9 after update(5, 9). A following update(Long.MAX_VALUE, 12) leaves
     * min at 5 and sets max to 12.
     */
    public void update(long minValue, long maxValue) {
        if ((minValue != Long.MAX_VALUE) && minValue < min) {
            min = minValue;
        }
        if ((maxValue != Long.MAX_VALUE) && maxValue > max) {
            max = maxValue;
        }
    }

    @Override
    public String toString() {
        return "MinMax{" +
                "min=" + min +
                ", max=" + max +
                '}';
    }
}
