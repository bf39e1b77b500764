/*
 * Tests whether an int mode equals zero or equals one.
 */
package control;

public class ModeChecks {

    public static boolean isZero(int mode) {
        return mode == 0;
    }

    public static boolean isOne(int mode) {
        return mode == 1;
    }
}
