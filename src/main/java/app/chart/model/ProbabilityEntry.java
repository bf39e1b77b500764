/*
 * Holds one parsed probability and its label. On first request it formats the probability as a
 * percent with exactly two decimals and caches the text.
 */
package app.chart.model;

import java.text.NumberFormat;

import app.text.tags.FixTags;
import app.message.FixFieldMap;
import utils.NumberUtils;

public class ProbabilityEntry {

    public static final NumberFormat percentFormat = NumberFormat.getPercentInstance(NumberUtils.locale);

    static {
        percentFormat.setMaximumFractionDigits(2);
        percentFormat.setMinimumFractionDigits(2);
    }

    public final double probability;
    public final String label;
    public String formatted;

    public ProbabilityEntry(FixFieldMap field) {
        // Non-numeric text throws NumberFormatException, which ProbabilityHandler catches for each
        // entry.
        probability = Double.parseDouble(FixTags.PROBABILITY.readFrom2(field));
        label = FixTags.PROBABILITY_LABEL.readFrom2(field);
    }

    /**
     * The percent format multiplies by 100, so 0.1234 shows as 12.34 percent in the locale's
     * style.
     */
    public String getFormattedProbability() {
        if (formatted == null) {
            formatted = percentFormat.format(probability);
        }
        return formatted;
    }
}
