/*
 * Receives either the error text or the estimated minimum and maximum price strings from
 * EstimatedPriceHandler.
 */
package app.chart.model;

public interface EstimatedPriceListener {
    void onError(String error);

    void onRange(String min, String max);
}
