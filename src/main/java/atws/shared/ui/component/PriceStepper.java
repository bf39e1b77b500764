package atws.shared.ui.component;

import control.PriceRule;
import control.PriceValue;

/**
 * Steps a price up or down by a given step; with a price rule the result lies on the rule's grid,
 * without one it is the plain sum.
 */
public class PriceStepper {

    public static PriceValue stepUp(double value, PriceRule rules, Double step) {
        return onGrid(value + step, rules);
    }

    public static PriceValue stepDown(double value, PriceRule rules, Double step) {
        return onGrid(value - step, rules);
    }

    private static PriceValue onGrid(double value, PriceRule rules) {
        return rules != null ? rules.round(value) : new PriceValue(value);
    }
}
