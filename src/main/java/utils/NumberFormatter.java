package utils;

import java.text.ParseException;

/**
 * Parses and formats numbers by a DecimalFormat pattern, in the app's number locale.
 */
public class NumberFormatter {
    private static final NumberFormatter INSTANCE = new NumberFormatter();

    public static NumberFormatter getInstance() {
        return INSTANCE;
    }

    public double parse(String pattern, String text) throws ParseException {
        return NumberUtils.createPatternFormat(pattern).parse(text).doubleValue();
    }

    public String format(String pattern, double value) {
        return NumberUtils.createPatternFormat(pattern).format(value);
    }
}
