/*
 * Receives either the error text or the parsed entries, which may include nulls, from
 * ProbabilityHandler.
 */
package app.chart.model;

import java.util.List;

public interface ProbabilityListener {

    void onError(String error);

    void onResult(List<ProbabilityEntry> result);
}
