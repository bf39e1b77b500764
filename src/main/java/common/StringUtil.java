package common;

/**
 * String utilities
 */
public final class StringUtil {

   public static int compareNullSafe(String lhs, String rhs){
      return (lhs == null) ? (rhs == null ? 0 : -1) : (rhs == null ? 1 : lhs.compareTo(rhs));
   }

   /**
    * Checks if string is {@code null} or has 0 length for guard cluase
    *
    * @param value Can be {@code null}
    * @return {@code true} if {@code value} is {@code null} or has 0 length
    */
   public static boolean isEmpty(String value){
      return (value == null || value.length() == 0);
   }

   /**
    * Checks if int is positive but not Integer.MAX_VALUE
    *
    * @param value number to check
    * @return {@code true} if {@code value} > 0 && not eq to Integer.MAX_VALUE
    */
   public static boolean isBoundedPositive(int value){
      return (value > 0 && value != Integer.MAX_VALUE);
   }

}
