/*
 * Models a numeric scale from minValue to maxValue with a regular step, preceded by explicit
 * stored values that each carry their own increment. rebuildValues fills the stored values from
 * decimal ranges and, in low-price mode, from fraction ranges below the step. incrementFor and
 * incrementForDirection look up the increment around a value. valueAt and indexOf convert between
 * positions and values, with stored values first and regular steps from minValue after them. The
 * copy and parcel constructors carry only the scalar settings, not the lists, priceType or
 * multiple, so the lists come back only through rebuildValues.
 */
package atws.shared.ui.component;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.util.Range;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;


import orders.OrderRulesResponse;

import utils.CommonUtils2;

public class TickSizeRules implements Parcelable {
  public double minValue;
  public double maxValue;
  public double step;
  /**
   * Parallel with increments: increments.get(i) is the increment that applies at values.get(i).
   */
  public final List<Double> values;
  public final List<Double> increments;
  public boolean lowPriceMode;
  /**
   * hasRules and rebuildValues use isZeroOrMaxInt on this to decide whether the decimal ranges
   * apply.
   */
  public int decimals;
  public int mode;
  public Double label;
  public Integer priceType;
  /** The multiple the size must be of; null while the rules require none. */
  public Integer multiple;

  public TickSizeRules() {
    this.values = new ArrayList<>();
    this.increments = new ArrayList<>();
    this.minValue = 0.0d;
  }

  /**
   * The scale starts one step above zero, so with step 0.5 the first regular value is 0.5.
   */
  public TickSizeRules(Double label, double stepValue) {
    this();
    setLabel(label);
    setStep(stepValue);
    setMinValue(stepValue);
    setMaxValue(Double.MAX_VALUE);
  }

  public TickSizeRules(TickSizeRules source) {
    this();
    label = source.label;
    maxValue = source.maxValue;
    minValue = source.minValue;
    step = source.step;
    mode = source.mode;
    lowPriceMode = source.lowPriceMode;
    decimals = source.decimals;
  }

  public static boolean isFractional(Double value) {
    // Values rejected by isNullOrSpecialDouble count as whole. Otherwise 2.5 is fractional and 3.0
    // is not.
    return !CommonUtils2.isNullOrSpecialDouble(value) && Math.floor(value) != Math.ceil(value);
  }

  public static double roundPrice(double value) {
    // BigDecimal.valueOf rounds the double's decimal string to four places, so 0.30000000000000004
    // becomes 0.3. Whole values pass through unchanged.
    return isFractional(value) ? BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).doubleValue() : value;
  }

  public TickSizeRules setLabel(Double value) {
    label = value;
    return this;
  }

  public TickSizeRules setPriceType(Integer value) {
    priceType = value;
    return this;
  }

  public TickSizeRules setMultiple(Integer value) {
    multiple = value;
    return this;
  }

  public Integer getMultiple() {
    return multiple;
  }

  public TickSizeRules setStep(double value) {
    step = value;
    return this;
  }

  public double getMaxValue() {
    return maxValue;
  }

  public TickSizeRules setMaxValue(double value) {
    maxValue = value;
    return this;
  }

  public double getMinValue() {
    return minValue;
  }

  public TickSizeRules setMinValue(double value) {
    minValue = value;
    return this;
  }

  public double getStep() {
    return step;
  }

  public TickSizeRules setMode(int value) {
    mode = value;
    return this;
  }

  public TickSizeRules setDecimals(int value) {
    decimals = value;
    return this;
  }

  public TickSizeRules setLowPriceMode(boolean value) {
    lowPriceMode = value;
    return this;
  }

  /**
   * Steps between minValue and maxValue at the current step, plus one for the end point; a zero
   * step is treated as 1 so the division never yields infinity, and the stored values are
   * added to the count.
   */
  public int countSteps() {
    double count = maxValue - minValue;
    // With min 1, max 10, step 0.5 and 4 stored values: 9/0.5+1 = 19, plus 4 gives 23. The abs is
    // applied before truncation, so a reversed range still counts positively.
    return (int) Math.abs(count / (step == 0 ? 1d : step) + 1d) + values.size();
  }

  public int maxDigitCount() {
    // Counts characters of Double.toString, so 100.0 counts as 5.
    return Math.max(Double.toString(maxValue).length(), Double.toString(minValue).length());
  }

  public TickSizeRules copy() {
    return new TickSizeRules(this);
  }

  public boolean hasRules() {
    return lowPriceMode || !CommonUtils2.isZeroOrMaxInt(decimals);
  }

  public double incrementFor(double value) {
    if (CommonUtils2.isEmptyCollection(values)) {
      return step;
    }
    int index = values.indexOf(value);
    // An unmatched fractional value above 1 retries with its nearest whole number, so 5.4 looks up
    // 5.0.
    if (index == -1 && value > 1 && isFractional(value)) {
      index = values.indexOf((double) Math.round(value));
    }
    if (index == -1 && value < 1) {
      // Truncates to tenths, so 0.37 becomes 0.3. Below 0.1 this gives 0, so the next line
      // truncates to hundredths instead, and 0.057 becomes 0.05.
      double rounded = roundPrice((int) (value / .1) * .1);
      if (rounded == 0) {
        rounded = roundPrice((int) (value / .01) * .01);
      }
      // the checks below work on the rounded value
      value = rounded;
      if (rounded > 0) {
        index = values.indexOf(rounded);
      }
    }
    if (index != -1) {
      return increments.get(index);
    }

    double applicableIncrement = getStep();
    boolean stepIsMultipleOfTen = !isFractional(applicableIncrement / 10);
    if (value < applicableIncrement && stepIsMultipleOfTen) {
      // When the step is a multiple of ten, the value is floored to its tens bucket, so with step
      // 50 the value 27 looks up 20.0.
      index = values.indexOf(Math.floor(value / 10) * 10);
      if (index != -1) {
        return increments.get(index);
      }
    }

    // If nothing matched, a valid value gets 1.0 unless OrderRulesResponse rejects 1.0 for this
    // priceType; otherwise the regular step applies.
    return CommonUtils2.isValidDouble(value) && !OrderRulesResponse.isInvalidMultiple(1.0, priceType) ? 1.0d : step;
  }

  public double incrementForDirection(double value, boolean isUpward) {
    double alignedValue = incrementFor(value);
    if (CommonUtils2.isEmptyCollection(values)) {
      return alignedValue;
    }
    if (isUpward) {
      return alignedValue;
    }
    // Moving down from a value in the step's whole unit, such as 50 with step 50, uses the last
    // stored increment, which is 10 after a low-price rebuild.
    if (Math.floor(value) == Math.floor(step)) {
      return increments.get(increments.size() - 1);
    }
    // Moving down from a stored range start uses the finer increment below it. For example, 1.0
    // returns 0.9's increment of 0.1 instead of 1.0.
    if (Math.floor(value) == Math.floor(alignedValue)) {
      int index = values.indexOf(value);
      if (index > 0) {
        alignedValue = increments.get(index - 1);
      }
    }
    return alignedValue;
  }

  public double valueAt(int index) {
    if (values.size() > index) {
      return values.get(index);
    }
    // beyond the stored values the scale continues with the regular step
    return ((index - values.size()) * step) + minValue;
  }

  public int indexOf(double value) {
    final int storedIndex = values.indexOf(value);
    if (storedIndex != -1) {
      return storedIndex;
    }
    // This inverts valueAt: with min 50, step 50 and 10 stored values, 150 maps to 2+10 = 12, and
    // valueAt(12) gives 150. Non-aligned values are truncated.
    return (int) ((value - minValue) / step + values.size());
  }

  public Double getLabel() {
    return label;
  }

  public int getMode() {
    return mode;
  }

  public void rebuildValues() {
    // Without rules the method returns before clearing, so the lists keep whatever they held.
    if (!hasRules()) {
      return;
    }

    if (!values.isEmpty()) {
      values.clear();
    }
    if (!increments.isEmpty()) {
      increments.clear();
    }
    List<Pair<Range<Double>, Double>> ranges = new ArrayList<>();

    // Decimal ranges are added before fraction ranges, so the values come out in ascending order.
    if (!CommonUtils2.isZeroOrMaxInt(decimals)) {
      ranges.addAll(buildDecimalRanges(decimals));
    }
    if (lowPriceMode) {
      ranges.addAll(buildFractionRanges(step));
    }

    for (Pair<Range<Double>, Double> rangeIncrementPair : ranges) {
      Range<Double> range = rangeIncrementPair.first;
      final double increment = roundPrice(rangeIncrementPair.second);
      double startingValue = range.getLower();

      // The upper bound is exclusive. Rounding each sum stops drift, so repeated 0.1 additions
      // reach 0.3 rather than 0.30000000000000004.
      for (double currentValue = startingValue; currentValue < range.getUpper(); currentValue = roundPrice(currentValue + increment)) {
        // The contains check keeps each value once if ranges overlap, which also keeps the two
        // lists aligned.
        if (!values.contains(currentValue)) {
          values.add(currentValue);
          increments.add(increment);
        }
      }
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // A null label is written as 0.0, so it reads back as 0.0, not null. The write order must
    // match the read order in the Parcel constructor.
    dest.writeDouble(label != null ? label : 0.0d);
    dest.writeDouble(maxValue);
    dest.writeDouble(minValue);
    dest.writeDouble(step);
    dest.writeInt(mode);
    dest.writeInt(lowPriceMode ? 1 : 0);
    dest.writeInt(decimals);
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<TickSizeRules> CREATOR = new Parcelable.Creator<TickSizeRules>() {
    @Override
    public TickSizeRules createFromParcel(Parcel source) {
      return new TickSizeRules(source);
    }

    @Override
    public TickSizeRules[] newArray(int size) {
      return new TickSizeRules[size];
    }
  };

  @SuppressWarnings("WeakerAccess")
  public TickSizeRules(Parcel source) {
    this();
    label = source.readDouble();
    maxValue = source.readDouble();
    minValue = source.readDouble();
    step = source.readDouble();
    mode = source.readInt();
    lowPriceMode = source.readInt() == 1;
    decimals = source.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static List<Pair<Range<Double>, Double>> buildDecimalRanges(int decimals) {
    List<Pair<Range<Double>, Double>> result = new ArrayList<>();

    double ten = Math.pow(10.0, decimals);
    double minStep = 1d / ten;
    // With decimals 2 the minimum step is 0.01 and both ranges are added. With decimals 1 only 0.1
    // to 1 is added, and with 0 neither.
    if (minStep <= .01) {
      result.add(new Pair<>(new Range<>(.01, .1), .01));
    }
    if (minStep <= .1) {
      result.add(new Pair<>(new Range<>(.1, 1.0), .1));
    }
    return result;
  }

  public List<Pair<Range<Double>, Double>> buildFractionRanges(double step) {
    List<Pair<Range<Double>, Double>> result = new ArrayList<>();
    boolean stepIsMultipleOfTen = !isFractional(step / 10);

    // With step 50, values 1 to 9 step by 1 and 10 to 40 by 10. With step 25, which is not a
    // multiple of ten, only 1 to 10 by 1 is added, since the bound 11 is exclusive. A step of 10
    // adds an empty 10-to-10 range.
    if (step > 10) {
      result.add(new Pair<>(new Range<>(1.0, stepIsMultipleOfTen ? 10.0 : 11), 1.0));
    }
    if (stepIsMultipleOfTen) {
      result.add(new Pair<>(new Range<>(10.0, step), 10.0));
    }

    return result;
  }
}
