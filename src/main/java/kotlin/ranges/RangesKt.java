/*
 * Static facade whose every method forwards to the inherited RangesKt___RangesKt, with int, long,
 * double and float overloads of the coercion functions plus integer progressions.
 */
package kotlin.ranges;

public final class RangesKt extends RangesKt___RangesKt {
   public static double coerceAtLeast(double value, double minimum) {
      return RangesKt___RangesKt.coerceAtLeast(value, minimum);
   }

   public static int coerceAtLeast(int value, int minimum) {
      return RangesKt___RangesKt.coerceAtLeast(value, minimum);
   }

   public static long coerceAtLeast(long value, long minimum) {
      return RangesKt___RangesKt.coerceAtLeast(value, minimum);
   }

   public static int coerceAtMost(int value, int maximum) {
      return RangesKt___RangesKt.coerceAtMost(value, maximum);
   }

   public static long coerceAtMost(long value, long maximum) {
      return RangesKt___RangesKt.coerceAtMost(value, maximum);
   }

   public static float coerceIn(float value, float minimum, float maximum) {
      return RangesKt___RangesKt.coerceIn(value, minimum, maximum);
   }

   public static int coerceIn(int value, int minimum, int maximum) {
      return RangesKt___RangesKt.coerceIn(value, minimum, maximum);
   }

   /**
    * Following Kotlin range rules, downTo includes both ends counting down, so downTo(3, 1) gives
    * 3, 2, 1.
    */
   public static IntProgression downTo(int from, int to) {
      return RangesKt___RangesKt.downTo(from, to);
   }

   /**
    * until excludes its upper bound, so until(0, 3) covers 0, 1 and 2, and until(3, 3) is empty.
    */
   public static IntRange until(int from, int to) {
      return RangesKt___RangesKt.until(from, to);
   }
}
