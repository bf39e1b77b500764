/*
 * Turns a fixed-point value and its scale into display text.
 */
package app.chart.model;

public interface ValueFormatter {
    String format(long value, long scale);
}
