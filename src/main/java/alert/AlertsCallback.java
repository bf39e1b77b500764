/*
 * Receives an alerts request's outcome: an error text, or the parsed batch.
 */
package alert;

public interface AlertsCallback {
    public void onFailure(String error);

    public void onAlertsReceived(AlertBatch results);
}
