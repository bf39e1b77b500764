package alerts;

import java.util.List;

import alert.AlertInfo;

/**
 * The data side of an alert form, as the form page sees it: the alert being edited, its defaults
 * and the listener that is told about changes.
 */
public interface ColumnBase {

    boolean isLoggedIn2();

    void onDiscard();

    AlertInfo getAlertInfo();

    boolean[] getEnabledFlags();

    AlertInfo getDefaultAlert();

    void setFormListener(AlertController listener);

    List<Integer> getSectionIds();
}
