/*
 * Wheel axis whose entries are integer step indices. Each entry is shown as index × step2, and
 * typed text is parsed back by dividing by step2 and rounding. Optional start and end bound the
 * wheel, and blankAtMin reserves Double.MIN_VALUE as a "none" entry.
 */
package atws.shared.ui.component;

import android.view.ViewGroup;

import atws.shared.util.BaseUIUtil;

import java.text.DecimalFormat;

import control.PriceRule;

public class NumericLabelAxis extends PriceWheelControl {
  public DecimalFormat format;
  public double step2;
  public Double start, end;
  public final boolean blankAtMin;

  public NumericLabelAxis(ViewGroup container, double step) {
    this(container, step, false);
  }

  public static double clampedDifference(double a, double b, boolean withExpectedValues, boolean priceMode) {
    // A negative difference without expected values falls back to a itself: with a 1 and b 3, 1 is
    // rounded and then clamped up to 3 outside price mode.
    return clampRange(TickSizeRules.roundPrice(a - b < 0 && !withExpectedValues ? a : a - b), b, withExpectedValues, priceMode);
  }

  public static double clampedSum(double a, double b, boolean withExpectedValues, boolean priceMode) {
    return clampRange(TickSizeRules.roundPrice(a + b), b, withExpectedValues, priceMode);
  }

  public static double clampRange(double x, double minv, boolean withExpectedValues, boolean priceMode) {
    // withExpectedValues passes x through unchanged. Otherwise x is floored at 0 in price mode, or
    // at minv outside it, and capped at Double.MAX_VALUE - minv. Example: x -2 and minv 0.5 give 0
    // in price mode and 0.5 otherwise.
    return withExpectedValues ? x : priceMode ? Math.min(Double.MAX_VALUE - minv, Math.max(x, 0)) : Math.min(Double.MAX_VALUE - minv, Math.max(
        x, minv));
  }

  public static Double parseOrDefault(String s, Double defaultValue, DecimalFormat format) {
    try {
      // Any parse failure, including a null string, returns defaultValue.
      return format != null ? format.parse(s).doubleValue() : Double.parseDouble(s);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public Double parse(String s) {
    return parseOrDefault(s, null, format);
  }

  @Override
  public RangeWheelAdapter[] buildWheelValues(TickSizeRules rules) {
    // Start and end are in display units and become step indices: start 2.5 with step2 0.5 gives
    // 5.
    double newMin = start != null ? Math.round(start / step2) : rules.getMinValue();
    double newMax = end != null ? Math.round(end / step2) : rules.getMaxValue();

    return createLabels(rules.copy().setMinValue(newMin).setMaxValue(newMax));
  }

  @Override
  public double parseInput(CharSequence input, double minValue) {
    // Typed "none" text maps to the Double.MIN_VALUE entry, which formatLabel shows as the none
    // label.
    if (blankAtMin && PriceRule.isNone(input)) {
      return Double.MIN_VALUE;
    }

    Double result = parse(BaseUIUtil.stripBidiMarks(input.toString()).trim());
    // Example: "1.25" with step2 0.25 gives index 5; text that cannot be parsed yields minValue.
    return result != null ? (int) Math.round(result / step2) : minValue;
  }

  public RangeWheelAdapter[] createLabels(TickSizeRules rules) {
    RangeWheelAdapter[] r = {
        new RangeWheelAdapter(rules) {
          @Override
          public String formatValue(double intValue) {
            return formatLabel(intValue);
          }
        }};

    return adjustForCenter(rules.getMode(), r);
  }

  public void setFormat(DecimalFormat format) {
    this.format = format;
  }

  public String formatLabel(double intValue) {
    // MAX_VALUE entries render blank; every other index is scaled back by the step.
    if (intValue == Double.MAX_VALUE) {
      return "";
    }
    if (intValue == Double.MIN_VALUE) {
      return blankAtMin ? PriceRule.NONE_TEXT : "";
    }
    double f = intValue * getStep();
    return format != null ? format.format(f) : Double.toString(f);
  }

  public void setEnd(Double end) {
    this.end = end;
  }

  public void setStart(Double start) {
    this.start = start;
  }

  public double getStep() {
    return step2;
  }

  public void setStep(Double step) {
    step2 = step;
  }

  public NumericLabelAxis(ViewGroup container, double step2, boolean blankAtMin) {
    super(container);
    this.step2 = step2;
    this.blankAtMin = blankAtMin;
  }
}
