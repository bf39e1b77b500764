package alerts;

import alert.AlertInfo;

/**
 * The subscription behind an alert edit screen: shows its messages and errors, submits the alert
 * and keeps the form controller across a recreated activity.
 */
public interface ActivityNavigator extends ColumnBase {

    void showMessage(String message);

    void showError(String message);

    void applySettings(boolean reset, AlertInfo alert, boolean logOnSubmit, Boolean enabledOnSubmit, Runnable callback);

    void retainController(AlertController controller);

    AlertController getRetainedController();

    /** Acts on the alerts of this screen (cancelling the one edited). */
    default AlertsManager getAlertsManager() {
        return new AlertsManager(this);
    }
}
