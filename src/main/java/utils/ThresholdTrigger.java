/*
 * Counts ticks and runs the action once the count reaches the threshold, then starts over. When
 * timeoutMillis is non-zero, a gap longer than that since the last non-firing tick discards the
 * count before the new tick is counted. It has no locking, so ticks must come from one thread.
 */
package utils;

public class ThresholdTrigger {

    public int count;
    public final int threshold;
    public final long timeoutMillis;

    public long lastTick;
    public Runnable action;

    public ThresholdTrigger(int threshold, Runnable action, long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        this.threshold = threshold;
        this.action = action;
    }

    public int getCount() {
        return count;
    }

    /**
     * Traced with threshold 3 and a timeout of 1000: ticks at 0 and 500 give count 2, then a tick
     * at 2000 sees a gap of 1500, resets, and counts 1. A lastTick of 0 means no tick is pending,
     * and a threshold of 1 or less fires on every tick.
     */
    public void tick() {
        long now = System.currentTimeMillis();
        if (timeoutMillis != 0) {
            if (lastTick > 0) {
                if (now - lastTick > timeoutMillis) {
                    count = 0;
                }
            }
        }

        count++;
        if (count >= threshold) {
            lastTick = 0;
            count = 0;
            if (action != null) {
                action.run();
            }
        } else {
            lastTick = now;
        }
    }

}
