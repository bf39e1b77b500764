package control;

import app.chart.model.ValueFormatter;
import utils.AppSession;
import utils.NumberUtils;
import utils.StringUtils;

import static app.locale.LocalizedStrings.none;
import static app.locale.LocalizedStrings.translate;
import static app.text.CommonUtils2.isEmptyText;
import static java.lang.Double.MAX_VALUE;
import static java.lang.Math.abs;
import static utils.CommonUtils2.equalsIgnoreCaseNullable;
import static utils.CommonUtils2.logErrorWithCause;

/**
 * Price display and parse rule: decimals, a slash denominator, or digits in last position after an
 * apostrophe.
 */
public class PriceRule implements ValueFormatter {
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative number. parseDecimal uses
     * it for "none" or empty input.
     */
    public static final Double MIN_SENTINEL = Double.MIN_VALUE;
    public static final Double MAX_SENTINEL = Double.MAX_VALUE;
    /** The price of a field that holds none, as parseDoubleOrMax reads it. */
    public static final Double NO_PRICE = MAX_SENTINEL;
    /** The price of a field not set: the same "no value" marker. */
    public static final Double UNSET = MAX_SENTINEL;
    /**
     * The price a blank price field takes where it may not stay empty: the value the rules give
     * empty or "none" text (see parseDecimal).
     */
    public static final Double DEFAULT = MIN_SENTINEL;

    public static final String NONE_TEXT = translate(none);

    public String text;
    public Integer type;
    public boolean quiet;
    public boolean forceDecimal = false;
    /** Whether values under this rule are percentages. */
    public boolean percentage;
    public boolean negativeCapable;
    public boolean fractionalSizesAllowed;
    public boolean zeroAllowed;
    /** Whether the rule prices a combo (bag) order. */
    public boolean bag;
    /** Rules are strict unless a caller asks for a lenient copy; nothing reads it yet. */
    public boolean strict = true;
    /** Whether a max limit applies to values under this rule; nothing reads it yet. */
    public boolean maxEnabled;
    /** Whether adaptive prices are offered under this rule; nothing reads it yet. */
    public boolean allowAdaptive;

    public int denominator, decimals, digitsInLastPosition;

    public Integer getType() {
        return type;
    }
    public void setType(Integer type) {
        this.type = type;
    }
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String format(long segmentValue, long totalSize) {
        // Formats the ratio of segment to total as a price.
        return toPriceValue(segmentValue/(double)totalSize).toString();
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    public boolean isQuiet() {
        return quiet;
    }

    /**
     * Wraps a raw numeric value into a {@link PriceValue} using the rule's denominator, decimals and
     * digits in last position.
     *
     * @param value raw numeric price
     * @return price value
     */
    public PriceValue toPriceValue(double value) {
        // Zero settings are not copied, so PriceValue keeps its own default of 2 decimals.
        PriceValue priceValue = denominator == 0 ? new PriceValue(value) : new PriceValue(value, denominator);
        if (decimals != 0) {
            priceValue.setDecimals(decimals);
        }
        if (digitsInLastPosition != 0) {
            priceValue.setDigitsInLastPosition(digitsInLastPosition);
        }
        return priceValue;
    }

    public PriceValue toPriceValueOrNull(Double value) {
        return value == null ? null : toPriceValue(value);
    }

    public PriceValue parse(String string) {
        return parse(string, false);
    }

    /** The value on the rule's grid: whole 1/denominator steps, else the rule's decimals. */
    public PriceValue round(double value) {
        double step = getIncrement();
        return toPriceValue(Math.round(value / step) * step);
    }

    /** The rule's price step: 1/denominator, else one unit of the last decimal. */
    public double getIncrement() {
        return denominator != 0 ? 1.0 / denominator : Math.pow(10, -decimals);
    }

    /**
     * A price level of the rule: the prices from its low edge up to the next level's low edge.
     */
    public static class Level {
        private final double m_lowEdge;

        public Level(double lowEdge) {
            m_lowEdge = lowEdge;
        }

        public double getLowEdge() {
            return m_lowEdge;
        }
    }

    /**
     * The level that a chart names by the price text of its low edge, read under this rule; no
     * or unreadable text gives the first level, at 0.
     */
    public Level getLevel(String name) {
        Double value = parseDoubleOrNull(name);
        return new Level(value == null || isOutOfRange(value) ? 0 : value);
    }

    /**
     * The level that holds the price: its low edge is the price taken down to the rule's step. No
     * price gives the first level, at 0.
     */
    public Level findLevel(String price) {
        Double value = parseDoubleOrNull(price);
        if (value == null || isOutOfRange(value)) {
            return new Level(0);
        }
        double step = getIncrement();
        return new Level(Math.floor(value / step) * step);
    }

    /** Values of the rule looked up by key; no message of the code fills them yet. */
    public final java.util.Map<String, Double> values = new java.util.HashMap<String, Double>();

    /** The value the rule holds under the key; null when it holds none. */
    public Double getValue(String key) {
        return values.get(key);
    }

    /** Whether the rule was filled from a server display rule and its value. */
    public boolean isFilled() {
        return type != null && !isEmptyText(text);
    }

    public void setBag(boolean bag) {
        this.bag = bag;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setMaxEnabled(boolean maxEnabled) {
        this.maxEnabled = maxEnabled;
    }

    public void setAllowAdaptive(boolean allowAdaptive) {
        this.allowAdaptive = allowAdaptive;
    }

    /**
     * Parses textual input according to the rule's precision configuration and returns a {@link PriceValue} instance.
     * <p>
     * When {@link #digitsInLastPosition} is set the parser delegates to {@link #parseFraction(String)}. Else, if a
     * denominator is set, it uses {@link #parseSlashFraction(String)}. Otherwise the text is parsed as decimal by
     * {@link #parseDecimal(String, int)}.
     * </p>
     *
     * @param string input text such as {@code 12.50}, {@code 12 3/8}, or {@code 140'275}
     * @param quiet when {@code true}, suppresses logging of parsing failures
     * @return parsed {@link PriceValue}; {@code null} when input is blank or unparsable
     */
    public PriceValue parse(String string, boolean quiet) {
        if (isEmptyText(string)) return null;
        PriceValue result = null;
        String parsedString = StringUtils.normalizeNumber(string);
        try {
            result = digitsInLastPosition == 0 ? denominator == 0 ? parseDecimal(parsedString, decimals) : parseSlashFraction(parsedString) : parseFraction(parsedString);
        } catch (Exception e) {
            // A lone space fails silently even when not quiet.
            if (!equalsIgnoreCaseNullable(" ", parsedString) && !quiet) {
                logErrorWithCause(String.format("Failed to parse '%s'", parsedString), e);
            }
        }
        return result;
    }

    /**
     * Parses raw text and untangles it to primitive numeric value. When parsing fails
     * {@link Double#MAX_VALUE} is returned to reflect "no value".
     *
     * @param text textual representation of the price
     * @return numeric value or {@link Double#MAX_VALUE} when parsing fails
     */
    public double parseDoubleOrMax(String text) {
        PriceValue priceValue = parse(text);
        return priceValue != null ? priceValue.toDouble() : MAX_VALUE;
    }

    public Double parseDoubleOrNull(String text) {
        PriceValue priceValue = parse(text);
        return priceValue != null ? priceValue.toDouble() : null;
    }

    /**
     * The price a limit text gives (an algo parameter's min or max); a text that gives none yields
     * {@link Double#MAX_VALUE}, the "no value" the callers test for.
     */
    public PriceValue getPriceValue(String text) {
        PriceValue priceValue = parse(text, true);
        return priceValue != null ? priceValue : toPriceValue(MAX_VALUE);
    }

    // text without a slash is parsed as decimal
    public PriceValue parseSlashOrDecimal(String string) {
        return string.indexOf('/') == -1 ? parseDecimal(string, decimals) : parseSlashFraction(string);
    }

    public static boolean isMaxSentinel(Double price) {
        return MAX_SENTINEL.equals(price);
    }

    public static boolean isNone(CharSequence text) {
        return NONE_TEXT.equals(text);
    }

    public static boolean isPriceRuleInvalid(Double price) {
        return isMinSentinel(price);
    }

    public static boolean isMinSentinel(Double price) {
        return MIN_SENTINEL.equals(price);
    }

    /** Whether the price is one of the sentinels at the ends of the range rather than a price. */
    public static boolean isOutOfRange(Double price) {
        return isMinSentinel(price) || isMaxSentinel(price);
    }

    public final PriceValue parseFraction(String string) {
        // format: <integer>'<digits>, e.g. 10'255
        int commaIdx = string.indexOf('\'');

        int length = string.length();

        // check for negative value
        int sign = string.startsWith("-") ? -1 : 1;

        int integer = 0;
        // A leading apostrophe means a zero integer part. Text without an apostrophe is all
        // integer.
        if (commaIdx != 0) {
            String integerText = string.substring(0, commaIdx == -1 ? length : commaIdx);
            integer = new Double(Double.parseDouble(integerText)).intValue();
        }
        double resultDigits = 0;
        if (commaIdx != -1 && commaIdx != length - 1) {
            // The smallest step is 1/(denominator * digitsInLastPosition). Its formatted length
            // decides how many digits to read.
            double precision = 1.0 / (denominator * digitsInLastPosition);
            PriceValue maxFractureNumerator = toPriceValue(precision);
            // number of digits read after the apostrophe
            int digitCount = maxFractureNumerator.fractionPart().replace("'", "").length();
            // Digits are read as tenths of a tick and snapped to the nearest step. The floor of x
            // + 0.5 rounds halves up.
            resultDigits = (int) Math.floor(Integer.parseInt(string.substring(commaIdx + 1, Math.min(commaIdx + digitCount + 1, length))) / 10. / denominator / precision + .5) * precision;
        }

        // Sign is applied to the magnitude, so "-0'..." still comes out negative.
        double value = sign * (abs(integer) + resultDigits);
        PriceValue priceValue = new PriceValue(value, denominator);
        priceValue.setDigitsInLastPosition(digitsInLastPosition);
        return priceValue;
    }

    public void setDenominator(int denominator){
        this.denominator = denominator;
    }

    public int getDenominator(){
        return denominator;
    }

    public int getTickCount() {
        return getDenominator();
    }

    public static PriceValue parseDecimal(String string, int decimals) {
        double value;
        String stringValue = StringUtils.stripNonNumeric(string);
        // Empty numeric text or "none" maps to MIN_SENTINEL, not to null.
        if (string.equalsIgnoreCase("none") || isEmptyText(stringValue)) {
            value = MIN_SENTINEL;
        } else {
            value = NumberUtils.parseDoubleSafe(stringValue);
        }
        PriceValue priceValue = new PriceValue(value);
        priceValue.setDecimals(decimals);
        return priceValue;
    }

    public static PriceRule copyOf(PriceRule seed) {
        PriceRule rule = new PriceRule();
        rule.setType(seed.type);
        rule.setText(seed.text);
        rule.setDecimals(seed.decimals);
        rule.setDenominator(seed.denominator);
        rule.setDigitsInLastPosition(seed.digitsInLastPosition);
        rule.setQuiet(seed.quiet);
        rule.setNegativeCapable(seed.negativeCapable);
        rule.zeroAllowed = seed.zeroAllowed;
        rule.bag = seed.bag;
        rule.setForceDecimal(seed.forceDecimal);
        rule.setPercentage(seed.percentage);
        rule.setFractional(seed.fractionalSizesAllowed);
        return rule;
    }

    public static PriceRule getDefault() {
        return createDefault();
    }

    public static PriceRule createDefault(){
        PriceRule priceRule = new PriceRule();
        priceRule.setDecimals(2);
        return priceRule;
    }

    /**
     * Type 1 sets decimals. Types 2 and 3 set a denominator. Type 4 reads "digits,denominator".
     * Non-numeric text throws NumberFormatException.
     */
    public static PriceRule create(Integer type, String valueText) {
        PriceRule priceRule = new PriceRule();
        priceRule.setType(type);
        priceRule.setText(valueText);
        priceRule.setDecimals(2);
        if (type == null || isEmptyText(valueText)) return priceRule;
        switch (type) {
            case 1:
                priceRule.setDecimals(Integer.parseInt(valueText));
                break;
            case 2:
                priceRule.setDenominator(Integer.parseInt(valueText));
                break;
            case 3:
                priceRule.setDenominator(Integer.parseInt(valueText));
                break;
            case 4:
                int idx = valueText.indexOf(',');
                int digitsInLastPosition = Integer.parseInt(valueText.substring(0, idx));
                priceRule.setDenominator(Integer.parseInt(valueText.substring(idx + 1)));
                priceRule.setDigitsInLastPosition(digitsInLastPosition);
        }
        return priceRule;
    }

    public final PriceValue parseSlashFraction(String string) {
            int spaceIdx = string.indexOf(' ');
            boolean onlyIntegerPart = spaceIdx == -1;
            int fractionIdx = onlyIntegerPart ? 0 : spaceIdx;
            int numeratorIdx = string.indexOf('/', fractionIdx);
            PriceValue value = null;
            // Plain integer text, with no space and no slash.
            if (onlyIntegerPart && numeratorIdx < 0) {
                value = new PriceValue(Integer.parseInt(string), denominator);
            } else {
                int den = denominator;
                if (numeratorIdx == -1) {
                    // no slash: the rest of the text is the numerator over the rule's denominator
                    numeratorIdx = string.length();
                } else {
                    den = Integer.parseInt(string.substring(numeratorIdx + 1));
                }

                int sign = 1;
                if (string.startsWith("-")) {
                    sign = -1;
                }

                String whole = fractionIdx == 0 ? null : string.substring(sign == -1 ? 1 : 0, fractionIdx);
                // With no whole part and no sign, the numerator starts at index 0. Otherwise the
                // space or the minus is skipped.
                int skipSpace = fractionIdx == 0 && sign != -1 ? fractionIdx : fractionIdx + 1;
                String numerator = string.substring(skipSpace, numeratorIdx);
                long integer = isEmptyText(whole) ? 0 : Long.parseLong(whole);
                long num = Long.parseLong(numerator.trim());

                // A slash overrides the rule's denominator for this value, but the result keeps
                // the rule's denominator for display.
                value = new PriceValue(sign * (integer + (num / (double) den)), denominator);
            }
            return value;
    }

    @Override
    public String toString() {
        return "PriceRule[decimals=" + decimals + ", denominator=" + denominator + ", digitsInLastPosition=" + digitsInLastPosition + ']';
    }

    /**
     * @return {@code true} when prices are shown as slash fractions
     */
    public boolean isFractional() {
        return denominator != 0 && !hasDigitsInLastPosition();
    }

    public boolean hasDigitsInLastPosition() {
        return digitsInLastPosition != 0;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public void setDigitsInLastPosition(int digitsInLastPosition) {
        this.digitsInLastPosition = digitsInLastPosition;
    }

    public void setForceDecimal(boolean forceDecimal) {
        this.forceDecimal = forceDecimal;
    }

    public boolean isForceDecimal() {
        return forceDecimal;
    }

    public void setPercentage(boolean percentage) {
        this.percentage = percentage;
    }




    public boolean allowsNegative() {
        return negativeCapable;
    }

    public void setNegativeCapable(boolean negativeCapable) {
        this.negativeCapable = negativeCapable;
    }

    /** Whether the order rules allow fractional sizes (not the slash-fraction display of isFractional). */
    public void setFractional(boolean fractionalSizesAllowed) {
        this.fractionalSizesAllowed = fractionalSizesAllowed;
    }

    public boolean allowsZero() {
        return zeroAllowed;
    }

}
