/*
 * Picks and applies text formats for fixed-point values, whose real number is value / scale.
 * chooseFormatter and chooseCompactFormatter compare that ratio to thresholds. They return a K, M,
 * B or T formatter for large numbers, the given PriceRule when one is passed, and otherwise a
 * decimal formatter. formatSigned puts the sign on the side that the layout direction needs. The
 * suffixed and whole formatters truncate with long division, and a zero scale makes those
 * divisions throw ArithmeticException.
 */
package app.chart.model;

import atws.shared.util.BaseUIUtil;

import control.PriceRule;

public class NumberFormats {

    public static final ValueFormatter fourDecimals = new ValueFormatter() {
        @Override
        public String format(long value, long scale) {
            return formatFourDecimals(value, scale);
        }
    };

    public static final ValueFormatter threeDecimals = new ValueFormatter() {
        @Override
        public String format(long value, long scale) {
            return formatThreeDecimals(value, scale);
        }
    };

    public static final ValueFormatter twoDecimals = new ValueFormatter() {
        @Override
        public String format(long value, long scale) {
            return formatTwoDecimals(value, scale);
        }
    };

    public static final ValueFormatter wholeNumber = new ValueFormatter() {
        @Override
        public String format(long value, long scale) {
            return formatWhole(value, scale);
        }
    };

    public static final ValueFormatter thousands = new ValueFormatter() {
        @Override
        public String format(long value, long scale) {
            return formatThousands(value, scale);
        }
    };

    public static final ValueFormatter millions = new ValueFormatter() {
        @Override
        public String format(long value, long scale) {
            return formatMillions(value, scale);
        }
    };

    public static final ValueFormatter billions = new ValueFormatter() {
        @Override
        public String format(long value, long scale) {
            return formatBillions(value, scale);
        }
    };

    public static final ValueFormatter trillions = new ValueFormatter() {
        @Override
        public String format(long value, long scale) {
            return formatTrillions(value, scale);
        }
    };

    /**
     * Thresholds are: above 1e12 trillions, from 1e9 billions, from 1e6 millions, from 1000
     * thousands. For example, value 250000 at scale 100 is 2500, which prints as 2K. After that a
     * non-null settings wins over the decimal formats, and four decimals need a ratio of at most
     * .01 with a scale of at least 10000. Negative ratios pass all the large thresholds.
     */
    public static ValueFormatter chooseFormatter(long value, long scale, PriceRule settings) {
        double ratio = (double) value / (double) scale;
        if (ratio > 1e12)
            return trillions;
        if (ratio >= 1e9)
            return billions;
        if (ratio >= 1e6)
            return millions;
        if (ratio >= 1000)
            return thousands;

        if (settings != null) {
            return settings;
        }

        if (ratio <= .01 && scale >= 10 * 1000)
            return fourDecimals;
        if (ratio <= .1 && scale >= 1000)
            return threeDecimals;
        if (ratio <= 1)
            return twoDecimals;

        return wholeNumber;
    }

    /**
     * Uses the same order with thresholds a hundredfold higher, and > instead of >=. A ratio of
     * 50000 with no settings therefore prints in full as wholeNumber rather than as 50K.
     */
    public static ValueFormatter chooseCompactFormatter(long value, long scale, PriceRule settings) {
        double ratio = (double) value / (double) scale;
        if (ratio > 1e13)
            return trillions;
        if (ratio > 1e10)
            return billions;
        if (ratio > 1e7)
            return millions;
        if (ratio > 1e5)
            return thousands;

        if (settings != null) {
            return settings;
        }

        if (ratio < 100 && scale >= 1000)
            return threeDecimals;

        if (ratio < 1000)
            return twoDecimals;

        return wholeNumber;
    }

    /**
     * Writes the sign, the whole part of the absolute value and a point. Then it writes the
     * fraction times mult, left-padded with zeros to the number of decimals. Value 1 at scale 16
     * with 4 decimals gives 0.0625, and value -1250 at scale 100 with 2 decimals gives -12.50.
     */
    public static String formatFraction(int decimals, int mult, long value, long scale) {
        long prevResult = Math.abs(value);
        StringBuilder buf = new StringBuilder();
        if (value < 0)
            buf.append('-');
        buf.append(prevResult / scale);

        buf.append('.');

        String f = Long.toString(((long) (((float) prevResult / scale) * mult)) % mult);

        int cnt = decimals - f.length();

        for (int i = 0; i < cnt; i++)
            buf.append('0');
        buf.append(f);
        return buf.toString();
    }

    public static String formatWhole(long value, long scale) {
        long result = value / scale;
        return Long.toString(result);
    }

    public static String formatTwoDecimals(long value, long scale) {
        return formatFraction(2, 100, value, scale);
    }

    public static String formatThreeDecimals(long value, long scale) {
        return formatFraction(3, 1000, value, scale);
    }

    public static String formatFourDecimals(long value, long scale) {
        return formatFraction(4, 10000, value, scale);
    }

    public static String formatBillions(long value, long scale) {
        long result = value / scale;
        result /= 1000 * 1000 * 1000;
        return String.valueOf(result) + "B";
    }

    /**
     * Both divisions truncate: value 2500000 at scale 100 is 25000, which gives 25K.
     */
    public static String formatThousands(long value, long scale) {
        long result = value / scale;
        result /= 1000;
        return String.valueOf(result) + "K";
    }

    public static String formatMillions(long value, long scale) {
        long result = value / scale;
        result /= 1000 * 1000;
        return String.valueOf(result) + "M";
    }

    public static String formatTrillions(long value, long scale) {
        long result = value / scale;
        result /= 1000L * 1000 * 1000 * 1000;
        return String.valueOf(result) + "T";
    }

    /**
     * Formats the absolute value with the compact chooser. For a negative value, the minus sign
     * goes after the number when BaseUIUtil.isRtl() is true and before it otherwise.
     */
    public static String formatSigned(long value, long scale, PriceRule settings) {
        if (value < 0) {
            value = Math.abs(value);
            return BaseUIUtil.isRtl() ? chooseCompactFormatter(value, scale, settings).format(value, scale) + "-" : "-" + chooseCompactFormatter(value, scale, settings).format(value, scale);
        }
        return chooseCompactFormatter(value, scale, settings).format(value, scale);
    }
}
