/*
 * Picks the larger or smaller of two longs while ignoring any value isZeroOrMaxLong flags: when b
 * is flagged a comes back unchanged, and when only a is flagged b is returned.
 */
package app.chart.model;

import utils.CommonUtils2;

public class TickMath {
    public static long maxValid(long a, long b) {
        if (!CommonUtils2.isZeroOrMaxLong(b) && !CommonUtils2.isZeroOrMaxLong(a)) {
            a = Math.max(b, a);
        } else if (!CommonUtils2.isZeroOrMaxLong(b)) {
            a = b;
        }
        return a;
    }

    public static long minValid(long a, long b) {
        if (!(CommonUtils2.isZeroOrMaxLong(b) || CommonUtils2.isZeroOrMaxLong(a))) {
            a = Math.min(b, a);
        } else if (!CommonUtils2.isZeroOrMaxLong(b)) {
            a = b;
        }
        return a;
    }
}
