/*
 * Formats numbers for display and parses user or server text into numbers. The locale field is
 * initialised before the static block, so the four shared formats use its English symbols;
 * changing locale later affects only formats created afterwards and formatFixed. Large magnitudes
 * are shortened to K, M or B through formatAbbreviated and formatTenths, and parseAmount strips
 * currency signs, suffixes and separators before handing fractions to PriceRule.
 */
package utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import utils.CommonUtils2;
import control.PriceRule;
import control.PriceValue;

public class NumberUtils {

    /**
     * Read at call time by createFormat, createPatternFormat and formatFixed.
     */
    public static Locale locale = Locale.ENGLISH;

    public static final NumberFormat defaultFormat;
    public static final NumberFormat wholeFormat;
    public static final NumberFormat fourDecimalFormat;
    public static final NumberFormat oneDecimalFormat;

    static {
        defaultFormat = NumberUtils.createFormat();
        defaultFormat.setMaximumFractionDigits(2);
        defaultFormat.setMinimumIntegerDigits(1);
        // The "#" pattern sets no grouping and no minimum integer digits; up to 2 fraction digits
        // are then allowed.
        wholeFormat = NumberUtils.createPatternFormat("#");
        wholeFormat.setMaximumFractionDigits(2);
        fourDecimalFormat = NumberUtils.createFormat();
        fourDecimalFormat.setMaximumFractionDigits(4);
        fourDecimalFormat.setMinimumIntegerDigits(1);
        oneDecimalFormat = NumberUtils.createFormat();
        oneDecimalFormat.setMaximumFractionDigits(1);
    }

    public static String format(double i_toFormat) {
        return formatOrAbbreviate(i_toFormat, defaultFormat);
    }

    public static String formatOrAbbreviate(double i_toFormat, NumberFormat i_format) {
        // Below 1000 in magnitude the given format, or Double.toString when it is null, is used;
        // larger values are cast to long, dropping the fraction, and abbreviated, e.g. 1234.9
        // becomes 1234 and then "1.2K".
        if (Math.abs(i_toFormat) < 1000) {
            return i_format != null ? i_format.format(i_toFormat) : Double.toString(i_toFormat);
        } else {
            return formatAbbreviated((long) i_toFormat);
        }
    }

    public static String formatWithSuffix(double i_toFormat, NumberFormat i_format) {
        // Unlike formatOrAbbreviate there is no K step: values under a million use the given
        // format, while 2,345,678 becomes 2.345678 and then "2.3M" through oneDecimalFormat.
        if (Math.abs(i_toFormat) < 1000000) {
            return i_format == null ? "" + i_toFormat : i_format.format(i_toFormat);
        } else if (Math.abs(i_toFormat) < 1000000000) {
            return oneDecimalFormat.format(i_toFormat / 1000000) + "M";
        } else {
            return oneDecimalFormat.format(i_toFormat / 1000000000) + "B";
        }
    }

    /**
     * The last two digits only round the rest, and the last remaining digit becomes the tenth.
     * Example: 1250 gives remainder 50, rounded 13, text "1.3"; 64000 gives 640, whose trailing 0
     * is dropped, giving "64". Callers here pass at least 1000 in magnitude, so the rounded text
     * has two or more digits.
     */
    public static String formatTenths(long i_quantity) {
        int tenths = (int) (i_quantity % 100L);
        long hundeds = i_quantity / 100L;
        long rounded = (tenths >= 50) ? (hundeds + 1) : (hundeds);
        String text = Long.toString(rounded);
        int length = text.length();
        int lastDigit = length - 1;
        if (text.charAt(lastDigit) == '0') {
            return text.substring(0, lastDigit);
        } else {
            return text.substring(0, lastDigit) + "." + text.substring(lastDigit);
        }
    }

    public static String formatAbbreviated(long i_quantity) {

        // Thousands pass the raw value, millions are first divided by 1000 and billions by
        // 1,000,000, so formatTenths sees a value of 1000 or more; callers in this file reach this
        // only with magnitudes of at least 1000.
        long absValue = Math.abs(i_quantity);
        String text;
        if (absValue >= 1000 && absValue < 1000000) {
            text = formatTenths(i_quantity); // 64K
            text += "K";
        } else if (absValue < 1000000000) {
            text = formatTenths(i_quantity / 1000); // 16.4M
            text += "M";
        } else {
            text = formatTenths(i_quantity / 1000000); // 4.4B
            text += "B";
        }
        return text;
    }

    public static String formatLong(long i_quantity) {
        // Small values keep every digit, e.g. 999 stays "999"; 1000 and above are abbreviated,
        // e.g. 16,400,000 is divided to 16400 and gives "16.4M".
        if (Math.abs(i_quantity) < 1000) {
            return Long.toString(i_quantity);
        } else {
            return formatAbbreviated(i_quantity);
        }
    }

    public static DecimalFormat createFormat() {
        DecimalFormat r_result = new DecimalFormat();
        r_result.setDecimalFormatSymbols(new DecimalFormatSymbols(locale));
        return r_result;
    }

    public static DecimalFormat createPatternFormat(String i_pattern) {
        return new DecimalFormat(i_pattern, new DecimalFormatSymbols(locale));
    }

    public static boolean isNearZero(String i_number) {
        Double number = null;
        if (CommonUtils2.isNotBlank(i_number)) {
            try {
                number = Double.parseDouble(i_number);
            } catch (NumberFormatException e) {
                CommonUtils2.logErrorMessage("NumberUtils. Can't parse data as Double. Data: " + i_number);
            }
        }
        // Blank or unparseable text is not near zero; otherwise a magnitude below 0.01 counts, so
        // "0.009" is true and "-0.01" is false.
        return number != null && Math.abs(number) < 0.01;
    }

    public static String formatPair(int i_a, int i_b) {
        return CommonUtils2.padLeft(i_a, i_b);
    }

    public static int clamp(int i_val, int i_min, int i_max) {
        // When i_min exceeds i_max the result is i_min.
        return Math.max(i_min, Math.min(i_val, i_max));
    }

    public static boolean isNullOrNotPositive(Integer i_val) {
        return i_val == null || i_val <= 0;
    }

    public static Double parseDoubleSafe(String i_number) {
        try {
            // Commas are taken as grouping separators and removed, e.g. "1,234.5" parses as
            // 1234.5. A null argument throws inside contains and, like any parse error, yields
            // null.
            if (i_number.contains(",")) {
                StringBuffer buf = new StringBuffer(i_number);
                StringUtils.removeAllInBuffer(buf, ",");
                i_number = buf.toString();
            }
            return Double.parseDouble(CommonUtils2.nullToEmpty(i_number));
        } catch (Exception e) {
            return null;
        }
    }

    public static long parseLongRounded(final String i_string) {
        return parseLongWithMode(i_string, ParseLongRoundType.APPLY_ROUND);
    }

    public static long parseLongWithMode(final String i_string, final ParseLongRoundType i_roundType) {
        Double doubleVal = parseDoubleSafe(i_string);
        // Unparseable text gives Long.MAX_VALUE. APPLY_FLOOR uses longValue, which truncates
        // toward zero (2.7 gives 2, -2.7 gives -2); APPLY_ROUND uses Math.round (2.5 gives 3).
        return doubleVal != null ? (i_roundType == ParseLongRoundType.APPLY_FLOOR ? doubleVal.longValue() : Math.round(doubleVal)
            ) : Long.MAX_VALUE;
    }

    public static double parseDoubleStrict(String i_number) {
        // Unlike parseDoubleSafe, this throws on bad input and does not strip commas.
        return Double.parseDouble(i_number);
    }

    // Rounds half away from zero; Math.round(double) rounds negative halves towards zero (e.g. -256.5 -> -256)
    public static double roundHalfUp(double val) {
        // Example: -2.5 gives floor(3.0) = 3, returned as -3.
        double result = Math.floor(Math.abs(val) + 0.5);
        if (val < 0) {
            return -result;
        }
        return result;
    }

    /**
     * Converts string to Double.
     * Supports the following forms:
     *
     * <ul>
     *     <li>Plain value, e.g. "123.123", "+0.004", "-12302.1"</li>
     *     <li>K - thousands, e.g. "1.12K", "+1K", "-2K"</li>
     *     <li>M - millions, e.g. "1.12M", "+1M", "-2M"</li>
     *     <li>B - billions, e.g. "1.12B", "+1B", "-2B"</li>
     *     <li>% value, e.g. "+-1.23%", "1%"</li>
     *     <li>USD value, e.g. "$1.123", "+$123.123", "-$0.123"</li>
     *     <li>USD and thousand value, e.g. "$1K", "+$0.5K", "-$1.2K"</li>
     *     <li>Fraction, e.g. "100/200", "123.5/200", "1000/1,200"</li>
     * </ul>
     *
     * @param i_number - number as a string.
     * @return result as double or null if failed to parse.
     */
    public static Double parseAmount(String i_number) {
        if (CommonUtils2.isEmptyText(i_number)) {
            return null;
        }
        if (CommonUtils2.equalStrings(i_number, "n/a")) {
            return null;
        }

        try {
            double multiplier = 1;

            // Strip '$' prefix or another leading symbol if any.
            char firstChar = i_number.charAt(0);
            // A first character that is neither a digit nor a sign is dropped, so "$1.5" becomes
            // "1.5"; a sign followed by '$' keeps the sign, so "-$0.123" becomes "-0.123".
            if (!Character.isDigit(firstChar) && (firstChar != '+') && (firstChar != '-')) {
                i_number = i_number.substring(1);
            } else if (!Character.isDigit(firstChar) && i_number.length() > 1 && i_number.charAt(1) == '$') {
                i_number = firstChar + i_number.substring(2);
            }

            // Convert '%', 'K', 'M', 'B' suffixes into multiplier.
            char lastChar = i_number.charAt(i_number.length() - 1);
            // '%' is removed without scaling, so "1%" parses as 1.0; K, M and B set a multiplier,
            // e.g. "+$0.5K" becomes "+0.5" times 1000, giving 500.0.
            if (!Character.isDigit(lastChar)) {
                if (lastChar == '%') {
                    i_number = i_number.substring(0, i_number.length() - 1);
                } else if (lastChar == 'k' || lastChar == 'K') {
                    multiplier = 1000;
                    i_number = i_number.substring(0, i_number.length() - 1);
                } else if (lastChar == 'm' || lastChar == 'M') {
                    multiplier = 1000000;
                    i_number = i_number.substring(0, i_number.length() - 1);
                } else if (lastChar == 'b' || lastChar == 'B') {
                    multiplier = 1000000000;
                    i_number = i_number.substring(0, i_number.length() - 1);
                }
            }

            // Remove thousand separators.
            i_number = i_number.replace(",", "");

            int slashPos = i_number.indexOf('/');
            // With no '/' and no tick mark the text is parsed directly and scaled by the
            // multiplier; a tick mark goes to a fixed PriceRule.
            if (slashPos == -1) {
                if (i_number.indexOf('\'') == -1) {
                    // We've just a number here.
                    try {
                        return multiplier * Double.parseDouble(i_number);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                } else {
                    // We've got a fraction with a tick mark here, e.g. "3'4".
                    PriceRule priceRule = PriceRule.create(4, "4,64");
                    PriceValue priceValue = priceRule.parse(i_number);
                    return priceValue == null ? null : (multiplier * priceValue.toDouble());
                }
            } else {
                // We've got a fraction here; the denominator defines the price rule.
                String number = i_number.substring(slashPos + 1);
                // Commas are already gone here, so "1000/1,200" passes "1200" as the rule's
                // denominator text.
                PriceRule priceRule = PriceRule.create(2, number);
                PriceValue priceValue = priceRule.parse(i_number);
                return priceValue == null ? null : multiplier * priceValue.toDouble();
            }
        } catch (Exception e) {
            // Any runtime error gives null, e.g. "$" is empty after stripping and charAt then
            // throws.
            return null;
        }
    }

    public static String formatFixed(double value, int fractionCount) {
        // Double.MAX_VALUE and Double.MIN_VALUE give an empty string instead of a number; a
        // negative fractionCount is treated as 0, and a formatting error is logged and also gives
        // "". Example: formatFixed(3.14159, 2) gives "3.14" with the locale's decimal separator.
        if (CommonUtils2.equalObjects(value, Double.MAX_VALUE) || CommonUtils2.equalObjects(value, Double.MIN_VALUE)) {
            return "";
        }
        String result = "";
        try {
            result = String.format(locale, "%." + (fractionCount < 0 ? 0 : fractionCount) + "f", value);
        } catch (Exception e) {
            CommonUtils2.logException(e);
        }
        return result;
    }

    /**
     * Formats number with the full precision of its shortest decimal representation.
     */
    public static String formatPlain(Double value) {
        if (value == null) {
            return null;
        }
        BigDecimal bd = BigDecimal.valueOf(value);    // the number of decimal places is defined by the shortest precise string representation
        DecimalFormat df = NumberUtils.createFormat();
        // Example: 0.125 has scale 3, so all three fraction digits are printed instead of being
        // rounded to a preset count.
        df.setMaximumFractionDigits(bd.scale());
        return df.format(bd);
    }

    public enum ParseLongRoundType{
        APPLY_ROUND,
        APPLY_FLOOR;
    }
}
