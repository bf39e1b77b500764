/*
 * Labelled long value, boxed to Long for the generic wrapper.
 */
package app.columnids;

public class LongValue extends NumericValue<Long>{

   public LongValue(long value, String label){
      super(value, label);
   }
}
