/*
 * Labelled Integer value that adds nothing to the generic wrapper.
 */
package app.columnids;

public class IntValue extends NumericValue<Integer>{

   public IntValue(Integer value, String label){
      super(value, label);
   }
}
