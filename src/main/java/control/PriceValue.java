package control;

import utils.AppSession;
import utils.NumberUtils;
import utils.StringUtils;

import java.math.BigDecimal;

import static app.text.CommonUtils2.equalObjects;
import static app.text.CommonUtils2.equalStrings;
import static app.text.CommonUtils2.isEmptyText;
import static java.lang.Double.MAX_VALUE;
import static java.lang.Math.abs;
import static utils.CommonUtils2.isZeroOrMaxDouble;

/**
 * Price with display settings. Double.MAX_VALUE means "no value". The text cache is cleared by
 * setDecimals and setDigitsInLastPosition but not by a change to denominator.
 */
public class PriceValue {

    public final double value;
    public int denominator;
    public int decimals = 2;
    public int digitsInLastPosition;
    public String cachedText;

    public PriceValue(double value) {
        this.value = value;
    }

    /**
     * Steps the tick by one: up for side 'B', down otherwise. The result is floored at 0, and a
     * null or max tick gives MAX_VALUE.
     */
    public static double plusOneTick(char side, Double tick) {
        if (tick != null && tick != MAX_VALUE) {
            double value = tick;
            if (value == MAX_VALUE) return MAX_VALUE;
            return Math.max(0, tick + (side == 'B' ? 1 : -1));
        }
        return MAX_VALUE;
    }

    /**
     * The price of a relative order from its limit price: one unit on the passive side of the
     * limit (below it for side 'B', above it otherwise), as the attached orders' prices are placed
     * 1.0 from their reference. Without a limit price it gives 0 (no price).
     */
    public static double relativePrice(char side, Double limitPrice) {
        if (isMissing(limitPrice)) return 0;
        return limitPrice + (side == 'B' ? -1 : 1);
    }

    public static double minusOneTick(char side, Double tick) {
        // Mirror of plusOneTick, except that a null tick counts as 0. For example, side 'S' with a
        // null tick gives 1.
        if (tick != null && tick == MAX_VALUE) return MAX_VALUE;
        double value = tick == null ? 0 : tick;
        if (value == MAX_VALUE) return MAX_VALUE;
        return Math.max(0, value + (side == 'B' ? -1 : 1));
    }

    public static double addOrSubtract(char side, double divisor, double value) {
        if (divisor == MAX_VALUE || value == MAX_VALUE) return MAX_VALUE;
        // BigDecimal.valueOf avoids binary drift. For example, 0.1 + 0.2 gives exactly 0.3.
        BigDecimal multiplicatorDecimal = BigDecimal.valueOf(value);
        BigDecimal percentDecimal = BigDecimal.valueOf(divisor);
        return (side == 'B' ? percentDecimal.add(multiplicatorDecimal) : percentDecimal.subtract(multiplicatorDecimal)).doubleValue();
    }

    public static double subtractReversed(char side, double divisor, double value) {
        if (divisor == MAX_VALUE || value == MAX_VALUE) return MAX_VALUE;
        BigDecimal multiplicatorDecimal = BigDecimal.valueOf(value);
        BigDecimal percentDecimal = BigDecimal.valueOf(divisor);
        return (side == 'B' ? multiplicatorDecimal.subtract(percentDecimal) : percentDecimal.subtract(multiplicatorDecimal)).doubleValue();
    }

    /**
     * "amt" treats value as an absolute offset, otherwise as a percent. For example, price 110 and
     * 10% give 110 / 1.1 = 100.
     */
    public static final double priceFromPercent(double value, double price, String valueSuffix, boolean minOnBid, boolean minOnAsk, char side) {
        if (isZeroOrMaxDouble(value)) return MAX_VALUE;
        double percent = value / 100;
        if (matchesFirst(minOnBid, minOnAsk, side)) {
            return equalStrings(valueSuffix, "amt") ? price - value : price / (1 + percent);
        } else if (matchesSecond(minOnBid, minOnAsk, side)) {
            return equalStrings(valueSuffix, "amt") ? price + value : price / (1 - percent);
        }
        return MAX_VALUE;
    }

    public static double amountFromPercent(double price, double value, String valueSuffix, boolean maxOnBid, boolean maxOnAsk, char side) {
        if (isZeroOrMaxDouble(price) || isZeroOrMaxDouble(value)) return MAX_VALUE;
        double percent = value / 100;
        if (matchesFirst(maxOnBid, maxOnAsk, side)) {
            return equalStrings(valueSuffix, "amt") ? price + value : price * (1 + percent);
        } else if (matchesSecond(maxOnBid, maxOnAsk, side)) {
            return equalStrings(valueSuffix, "amt") ? price - value : price * (1 - percent);
        }
        return MAX_VALUE;
    }

    public static String formatDigits(double value, int precision) {
       return Long.toString(digitsValue(value, precision));
    }

    public static int digitsValue(double value, int precision) {
        // Scales by precision, rounds, then returns tenths. For example, value 0.5 with precision
        // 4 gives round(2) / 4 * 10 = 5.
        return (int) (NumberUtils.roundHalfUp(value * precision) / (double) precision * 10);
    }

    public static boolean exceedsLimit(double lastPrice, double limitPrice, double tick, String tickType, String priceType) {
        // Compares both sides in price units. Percent inputs are converted using lastPrice / 100.
        return (limitPrice != MAX_VALUE) && (tick != MAX_VALUE) && (lastPrice != MAX_VALUE) &&
                    ((equalStrings(tickType, "amt") ? tick : (tick * lastPrice / 100)) >
                    (equalStrings(priceType, "amt") ? limitPrice : (limitPrice * lastPrice / 100)));
    }

    /**
     * The stop price an order preset starts with when the rules give none: the limit price, or
     * MAX_VALUE ("no value") without one. The value is numeric, so the separator leaves it as it is.
     */
    public static Double defaultStopPrice(char decimalSeparator, Double limitPrice) {
        return isMissing(limitPrice) ? MAX_VALUE : limitPrice;
    }

    /**
     * The trailing value an order preset starts with: like the stop price, the limit price, or
     * MAX_VALUE without one.
     */
    public static Double defaultTrailingValue(char decimalSeparator, Double limitPrice) {
        return defaultStopPrice(decimalSeparator, limitPrice);
    }

    public static boolean isMissing(Double v) {
        return v == null || v == MAX_VALUE;
    }

    /**
     * Whether a change of the trailing amount or unit moves the stop price: the stop price and
     * both amounts are set, and the amount or the unit differs.
     */
    public static boolean isTrailingChange(Double stopPrice, Double oldAmount, Double newAmount, String oldUnit, String newUnit) {
        return !isMissing(stopPrice) && !isMissing(oldAmount) && !isMissing(newAmount)
                && (!oldAmount.equals(newAmount) || !equalStrings(oldUnit, newUnit));
    }

    /**
     * Checks if both instances carry the same raw value. Null-safe.
     *
     * @param o other instance to compare
     * @return {@code true} if values match, {@code false} otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PriceValue that = (PriceValue) o;
        // Compares only the raw value. Display settings are ignored.
        return equalObjects(value, that.value);
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    /**
     * Returns the text of the price converted for display via {@link AppSession#getDisplay(String)}.
     *
     * @return formatted value ready for UI use
     */
    @Override
    public String toString() {
        return getText(true).toString();
    }

    /**
     * Converts the raw numeric value into textual form respecting decimals/fraction settings. The text is cached.
     *
     * @param addonsEnabled whether the text is converted for display
     * @return textual representation
     */
    public final String getText(boolean addonsEnabled) {
        String tmpText = cachedText;
        // An empty cached text also counts as a miss. The MAX_VALUE case caches "" and is
        // therefore recomputed every call.
        if (isEmptyText(tmpText)) {
            if (value == MAX_VALUE) {
                tmpText = "";
                cachedText = tmpText;
            } else {
                // No denominator means decimal text, or Double.toString when decimals is 0.
                // Otherwise the fraction form is used.
                tmpText = denominator == 0 ? decimals == 0 ? Double.toString(value) : decimalString() : fractionalText();
                cachedText = tmpText;
            }
        }
        return addonsEnabled ? AppSession.getDisplay(tmpText).toString() : tmpText;
    }

    /**
     * Overrides decimal precision for subsequent textual conversions.
     *
     * @param decimals number of decimal digits to keep
     */
    public void setDecimals(int decimals) {
        this.cachedText = null;
        this.decimals = decimals;
    }

    public void setDigitsInLastPosition(int digitsInLastPosition) {
        this.cachedText = null;
        this.digitsInLastPosition = digitsInLastPosition;
    }

    /**
     * Returns the part of the value after the integer part: decimal digits, a fraction, or digits after an apostrophe.
     *
     * @return fractional part text
     */
    public String fractionPart() {
        if (value == MAX_VALUE) return "0";
        // Truncates toward zero, so the remainder is always taken as a magnitude.
        double floored = (double)(int) value;
        double d = abs(value - floored);
        if (denominator == 0) {
            // round before casting to int to avoid floating-point artifacts
            long base = 1;
            for (int i = 0; i < decimals; i++) {
                base *= 10;
            }
            int number = (int) NumberUtils.roundHalfUp(d * base);
            // For example, 1.239 with 2 decimals gives round(23.9) = 24, so "24". A carry to 100
            // wraps to 0 by the modulo.
            return NumberUtils.formatPair((int) (abs(number) % base), decimals);
        } else {
            double tmp = d * denominator;
            // For example, 12.375 with denominator 8 gives numerator 3, which prints "3/8".
            int numerator = (int) (value > -1 ? tmp : abs(tmp));
            if (digitsInLastPosition != 0) {
                // Pads the numerator to the width of the denominator's digits, then appends the
                // sub-tick digits.
                return StringUtils.concat3("'", NumberUtils.formatPair(numerator, Integer.toString(denominator).length()), digitsString(tmp - numerator));
            } else {
                return numerator == 0 ? "" : StringUtils.concat3(Integer.toString(numerator), "/", Integer.toString(denominator));
            }
        }
    }

    public final String digitsString(double value){
        return formatDigits(value, digitsInLastPosition);
    }

    /**
     * Returns the integer part according to current decimal configuration.
     *
     * @return integer component of the value
     */
    public int integerPart() {
        long multiplicator = 1;
        for (long i = decimals; i > 0; i--) {
            multiplicator *= 10;
        }

        int result = (int) NumberUtils.roundHalfUp(value != MAX_VALUE ? value * multiplicator : 0);
        // Integer division drops the scaled-up decimals. A value that rounds to the next integer
        // yields that integer.
        result /= multiplicator;
        return result;
    }

    /**
     * Converts {@link #integerPart()} to string while preserving negative sign.
     *
     * @return integer component string
     */
    public String integerString() {
        String str = Integer.toString(integerPart());
        // For values between -1 and 0 the integer part is 0 and loses its sign, so the minus is
        // re-added.
        if (value < 0 && !str.startsWith("-")) {
            str = "-" + str;
        }
        return str;
    }

    /**
     * Returns the separator between integer and fractional part: a dot for decimals, a space for fractions,
     * none for digits in last position.
     *
     * @return separator string
     */
    public String separator(){
        return digitsInLastPosition == 0 ? denominator == 0 ? "." : " " : "";
    }

    /**
     * Returns integer and fractional part joined by a dot.
     *
     * @return decimal text
     */
    public final String decimalString() {
        return integerString() + '.' + fractionPart();
    }

    public final String fractionalText() {
        String frac = fractionPart();
        int intPart = integerPart();
        if (intPart != 0) {
            return isEmptyText(frac) ? Integer.toString(intPart) : new StringBuffer(Integer.toString(intPart)).append(separator()).append(frac).toString();
        }
        if(digitsInLastPosition == 0){
            // When the integer part is zero, the fraction alone carries the sign. An exact zero
            // prints as "0".
            return value < 0  ? '-' + frac : value > 0 ? frac : "0";
        }else{
            return value < 0  ? "-0" + frac : "0" + frac;
        }
        
    }

    /**
     * Returns the text without display conversion.
     *
     * @return raw textual value
     */
    public String getRawText() {
        return getText(false);
    }

    /**
     * Return the raw numeric value encapsulated by this instance
     */
    public double getValue() {
        return value;
    }

    /** @return the value as Double */
    public Double toDouble() {
        return Double.valueOf(value);
    }

    public PriceValue(double value, int denominator) {
        this.value = value;
        this.denominator = denominator;
    }

    public static boolean matchesFirst(boolean minOnBid, boolean minOnAsk, char side) {
        return (side == 'B' && minOnBid) || 'S' == side && minOnAsk;
    }

    public static boolean matchesSecond(boolean maxOnBid, boolean maxOnAsk, char side) {
        return ('S' == side && maxOnBid) || (side == 'B' && maxOnAsk);
    }
}
