package app.columnids;

/**
 * Wraps a number with a label
 *
 * @param <T> Long, Integer, BigDecimal etc
 */
public class NumericValue<T extends Number> {
   public final T value;
   public final String label;

   public NumericValue(T value, String label){
      this.value = value;
      this.label = label;
   }

   public T getValue(){
      return value;
   }

   @Override
   public String toString(){
      return String.format("%s[%s=%s]", getClass().getName(), label, value);
   }
}
