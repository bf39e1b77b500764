package alerts;

import account.AllocationAccount;

import alert.AlertInfo;

/**
 * The fields of an alert form, as the alert screen logic drives them: filled from an alert, the
 * intent's preset or a retained form, and read back into an alert to submit.
 */
public interface AlertController {

    void setExistingAlert();

    void setMessageAndDestination(String completeStructuredText, String destination, boolean isSubmit);

    void setAccount(AllocationAccount account);

    void applyAlertData(AlertData alertData);

    void restoreFrom(ActivityNavigator subscription);

    void setContentEnabled(boolean enabled);

    boolean hasChanges();

    void setAlert(AlertInfo alert);

    void refresh();

    void setReadOnly(AlertInfo alert);

    AlertInfo buildAlert();

    void addCondition(AlertCondition condition, String logicBind);

    void updateCondition(int index, AlertCondition condition);

    void storeState();

    void reload();
}
