/*
 * An x and y pair of chart values, read back as floats, with a null value read as 0.0.
 */
package app.options;

import utils.CommonUtils2;
import utils.PairData;

public class PerformancePoint extends PairData<Double, Double> {
  public PerformancePoint(Double valOne, Double valTwo) {
    super(valOne, valTwo);
  }

  public float getX() {
    return (float) CommonUtils2.doubleOrDefault(valOne, 0.0);
  }

  public float getY() {
    return (float) CommonUtils2.doubleOrDefault(valTwo, 0.0);
  }
}
