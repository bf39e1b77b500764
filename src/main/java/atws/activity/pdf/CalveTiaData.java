/*
 * Parses a space-separated list of bar tokens into PdfBar objects. Each bar holds a strike text
 * plus market and custom values, divided by a power of ten and multiplied by finalValue. The
 * constructor then runs two passes in a fixed order. First, fillMissingStrikes extrapolates blank
 * strike texts from the spacing of earlier strikes. Only then does computeBounds parse those
 * strikes, record the strike range in minValue and maxValue, and give each bar a delta to the next
 * strike. Callers get the same bars array through getBars, and every strike and value parse uses
 * the one static US-locale NumberFormat.
 */
package atws.activity.pdf;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Plain data model for the chart
 */
public class CalveTiaData {
    public final double upperBound;
    public final PdfBar[] bars;
    public final double finalValue;
    public double maxValue;
    public double minValue;
    /**
     * The US locale fixes '.' as the decimal separator whatever the device settings are.
     */
    public final static NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    public CalveTiaData(String data, int decimals, double finalValue, double upperBound) {
        this.finalValue = finalValue;
        this.upperBound = upperBound;
        // Example: decimals 2 gives a multiplier of 100, so a pdf field "1234" becomes 12.34.
        double multiplier = Math.pow(10, decimals);
        // Tokens are split on single spaces, so an empty token between two adjacent spaces cannot
        // be split into three fields and makes PdfBar throw.
        final String[] tokens = data.split(" ");
        bars = new PdfBar[tokens.length];
        for (int i = 0, s = bars.length; i < s; i++) {
            bars[i] = new PdfBar(tokens[i], multiplier, finalValue);
        }
        // This must run before computeBounds, because getStrike caches its parsed value on first
        // call and would not see strike texts filled in afterwards.
        fillMissingStrikes(data);
        computeBounds();
    }

    public static NumberFormat getNumberFormat() {
        return numberFormat;
    }

    /**
     * Counts the characters after the first '.' in each strike text. For example, "12.375" gives 3
     * and "100" gives 0; null or empty texts are skipped.
     */
    public static int maxDecimalPlaces(PdfBar[] bars) {
        int max = 0;
        for (PdfBar bar : bars) {
            String strike = bar.getStrikeText();
            if (isNotEmpty(strike)) {
                final int digIndex = strike.indexOf('.');
                if (digIndex != -1) {
                    max = Math.max(max, strike.length() - digIndex - 1);
                }
            }
        }
        return max;
    }

    public static void logError(String message) {
        Log.e("CalveTiaData", message);
    }

    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public PdfBar[] getBars() {
        return bars;
    }

    public void fillMissingStrikes(String data) {
        // define decimal places for strike
        int decimals = maxDecimalPlaces(bars);
        // The pattern is decimals characters long. With no fractional strike it is "0" (integers
        // only); with d decimals it takes d+2 characters, i.e. "0." plus d zeros, so d=1 gives
        // "0.0".
        if (decimals == 0) {
            decimals = 1;
        } else {
            decimals += 2;
        }
        final String pattern = "0.000000000000000000".substring(0, decimals);
        final DecimalFormat strikeFormat = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US));

        // fill missing strikes
        double delta = 0;
        String lastStrike = null;
        // Worked case: strikes "10", "12.5", "", "" give delta 2.5, so the blanks become "15.0"
        // and then "17.5", each filled value serving as lastStrike for the next bar. Blanks before
        // the first known strike stay empty. A blank after only one known strike copies it,
        // because delta is still 0.
        for (int i = 0, s = bars.length; i < s; i++) {
            PdfBar bar = bars[i];
            String currentStrike = bar.getStrikeText();
            // Delta is refreshed only between two consecutive non-empty strikes, so the last real
            // spacing carries across a whole run of blanks.
            if (isNotEmpty(lastStrike) && isNotEmpty(currentStrike)) {
                final Number lastNumber;
                try {
                    lastNumber = numberFormat.parse(lastStrike);
                } catch (Exception e) {
                    logError("error parsing lastStrike '" + lastStrike + "'; i='" + i + "'; props='" + data + "'");
                    // The continue also skips the lastStrike update at the end of the loop, so the
                    // next bar is compared with the older strike.
                    continue;
                }
                final Number currentNumber;
                try {
                    currentNumber = numberFormat.parse(currentStrike);
                } catch (Exception e) {
                    logError("error parsing strike '" + currentStrike + "'; i='" + i + "'; props='" + data + "'");
                    continue;
                }
                delta = currentNumber.doubleValue() - lastNumber.doubleValue();
            }
            if (isEmpty(currentStrike) && isNotEmpty(lastStrike)) {
                final Number lastNumber;
                try {
                    lastNumber = numberFormat.parse(lastStrike);
                } catch (Exception e) {
                    logError("error parsing lastStrike '" + lastStrike + "'; i='" + i + "'; props='" + data + "'");
                    continue;
                }
                // Formatting with strikeFormat gives the filled text as many decimals as the most
                // precise strike in the list.
                currentStrike = strikeFormat.format(lastNumber.doubleValue() + delta);
                bar.setStrikeText(currentStrike);
            }
            lastStrike = currentStrike;
        }
    }

    public double getMaxPdf() {
        return computeMaxPdf(bars);
    }

    /**
     * The maximum starts at 0, so no bars or only null values give 0. Both the scaled market and
     * the scaled custom values are compared.
     */
    public static double computeMaxPdf(PdfBar[] bars) {
        double max = 0;
        for (PdfBar bar : bars) {
            Double marctPdf = bar.getMarketPdfScaled();
            if (marctPdf != null) {
                max = Math.max(max, marctPdf);
            }
            Double customPdf = bar.getCustomPdfScaled();
            if (customPdf != null) {
                max = Math.max(max, customPdf);
            }
        }
        return max;
    }

    /**
     * With no parsable strike, minValue stays Double.MAX_VALUE and maxValue stays 0.
     */
    public final void computeBounds() {
        double maxStrike = 0;
        double minStrike = Double.MAX_VALUE;
        double maxPdf = 0;
        double minPdf = Double.MAX_VALUE;
        double scaledMaxPdf = 0,
                scaledMinPdf = Double.MAX_VALUE;
        for (int i = 0, s = bars.length; i < s; i++) {
            PdfBar bar = bars[i];
            // pdf
            final Double marctPdf = bar.getMarketPdf();
            if (marctPdf != null) {
                minPdf = Math.min(minPdf, marctPdf);
                maxPdf = Math.max(maxPdf, marctPdf);
            }
            // scaled pdf
            final Double marctPdfScaled = bar.getMarketPdfScaled();
            if (marctPdfScaled != null) {
                scaledMinPdf = Math.min(scaledMinPdf, marctPdfScaled);
                scaledMaxPdf = Math.max(scaledMaxPdf, marctPdfScaled);
            }
            // strike
            final Double strike = bar.getStrike();
            if (strike != null) {
                minStrike = Math.min(minStrike, strike);
                maxStrike = Math.max(maxStrike, strike);
                // A bar's delta is the gap up to the next bar's strike, set when that next bar is
                // visited; e.g. strikes 10 and 12.5 give the first bar delta 2.5. A bar whose own
                // strike or next strike does not parse gets no delta here.
                if (i > 0) { // compute delta for previous bar
                    final PdfBar prevBar = bars[i - 1];
                    final Double prevStrike = prevBar.getStrike();
                    if (prevStrike != null) {
                        double delta = strike - prevStrike;
                        prevBar.setDelta(delta);
                    }
                }
            }
        }
        // the last bar takes the final value as its delta
        if (bars.length > 0) {
            bars[bars.length - 1].setDelta(finalValue);
        }
        minValue = minStrike;
        this.maxValue = maxStrike;
    }

    public double getFinalValue() {
        return finalValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getUpperBound() {
        return upperBound;
    }

    /**
     * Contains data for strike and corresponding probabilities.
     */
    public static class PdfBar {
        public String strikeText;
        public final String marketPdfText;
        public final String customPdfText;
        public Double strike;
        public final Double marketPdf;
        public Double marketPdfScaled;
        public final Double customPdf;
        public Double delta;
        public Double customPdfScaled;

        /**
         * The token has the form strike|market|custom. String.split drops trailing empty fields,
         * so the custom field must be non-empty, or reading element 2 throws
         * ArrayIndexOutOfBoundsException.
         */
        public PdfBar(String token, double decimalsMultiplier, double finalValue) {
            final String[] strikeAndValue = token.split("\\|");
            strikeText = strikeAndValue[0];
            marketPdfText = strikeAndValue[1];
            customPdfText = strikeAndValue[2];
            marketPdf = parsePdf(marketPdfText, "marketPdf", decimalsMultiplier, token);
            if (marketPdf != null) {
                // Scaled values stay null when parsing gave null, and computeMaxPdf and
                // computeBounds skip them.
                marketPdfScaled = marketPdf * finalValue;
            }
            customPdf = parsePdf(customPdfText, "customPdf", decimalsMultiplier, token);
            if (customPdf != null) {
                customPdfScaled = customPdf * finalValue;
            }
        }

        public Double getCustomPdfScaled() {
            return customPdfScaled;
        }

        /**
         * Returns null for null or empty text, and also, after logging, for text the NumberFormat
         * cannot parse. Otherwise it returns the parsed number divided by decimalsMultiplier.
         */
        public static Double parsePdf(String text, String message, double decimalsMultiplier, String token) {
            if (text != null && text.length() > 0) {
                try {
                    final Number p = getNumberFormat().parse(text);
                    return new Double(p.doubleValue() / decimalsMultiplier);
                } catch (Exception e) {
                    logError("error parsing " + message + " '" + text + "; prop='" + token + "'");
                }
            }
            return null;
        }

        public Double getStrike() {
            // The strike is parsed lazily and cached. A failed parse is swallowed and leaves
            // strike null, so the next call tries again.
            if( strike == null ) {
                try {
                    strike = getNumberFormat().parse(strikeText).doubleValue();
                } catch (Exception e) {}
            }
            return strike;
        }

        public Double getMarketPdf() {
            return marketPdf;
        }

        public Double getMarketPdfScaled() {
            return marketPdfScaled;
        }

        public String getStrikeText() {
            return strikeText;
        }

        public void setStrikeText(String strikeText) {
            this.strikeText = strikeText;
        }

        public Double getDelta() {
            return delta;
        }

        public void setDelta(double delta) {
            this.delta = delta;
        }

        @Override
        public String toString() {
            // Prints the cached strike, which is null until getStrike has parsed it.
            return "PdfBar[strike=" + strike + "; marketPdf=" + marketPdfScaled + "; customPdf=" + customPdfScaled + "]";
        }
    }
}
