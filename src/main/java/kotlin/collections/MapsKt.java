/*
 * Static facade over the map helpers: every method forwards unchanged to MapsKt__MapsKt,
 * MapsKt__MapsJVMKt or the inherited MapsKt___MapsKt. The single-pair mapOf and mapCapacity go to
 * the JVM-specific helper, toList goes to the inherited one, and all other methods go to
 * MapsKt__MapsKt.
 */
package kotlin.collections;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.sequences.Sequence;

public final class MapsKt extends MapsKt___MapsKt {
   public static Map emptyMap() {
      return MapsKt__MapsKt.emptyMap();
   }

   public static LinkedHashMap linkedMapOf(Pair... pairs) {
      return MapsKt__MapsKt.linkedMapOf(pairs);
   }

   /**
    * As in Kotlin's standard library, the result is a hash map capacity large enough to hold
    * expectedSize entries without resizing.
    */
   public static int mapCapacity(int expectedSize) {
      return MapsKt__MapsJVMKt.mapCapacity(expectedSize);
   }

   public static Map mapOf(Pair pair) {
      return MapsKt__MapsJVMKt.mapOf(pair);
   }

   public static Map mapOf(Pair... pairs) {
      return MapsKt__MapsKt.mapOf(pairs);
   }

   public static Map mutableMapOf(Pair... pairs) {
      return MapsKt__MapsKt.mutableMapOf(pairs);
   }

   public static void putAll(Map map, Iterable iterable) {
      MapsKt__MapsKt.putAll(map, iterable);
   }

   public static List toList(Map map) {
      return MapsKt___MapsKt.toList(map);
   }

   public static Map toMap(Iterable iterable) {
      return MapsKt__MapsKt.toMap(iterable);
   }

   public static Map toMap(Map map) {
      return MapsKt__MapsKt.toMap(map);
   }

   public static Map toMap(Sequence sequence) {
      return MapsKt__MapsKt.toMap(sequence);
   }
}
