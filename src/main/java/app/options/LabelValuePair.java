/*
 * A String label paired with an Integer value; forSeries sends each pair as a symbol and a number.
 */
package app.options;

import utils.PairData;

public class LabelValuePair extends PairData<String, Integer> {
  public LabelValuePair(String valOne, Integer valTwo) {
    super(valOne, valTwo);
  }

  public String getKey() {
    return valOne;
  }

  public Integer getValue() {
    return valTwo;
  }
}
