package alerts;

import android.app.Activity;

import java.util.List;

import account.AllocationAccount;

import alert.AlertActivateRequest;
import alert.AlertCallback;
import alert.AlertDetailsRequest;
import alert.AlertInfo;
import alert.RequestListener;
import alert.SendAlertRequest;

import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.persistent.TwsPersistentSettings;

import control.Control;

import utils.CommonUtils2;

/**
 * The model of an alert form: loads the alert being edited, hands it to the form, and sends the
 * edited alert; a subclass names its form and its details request and hears the results.
 */
public abstract class BaseAlertFormActivity extends AlertsController {

    private AlertInfo m_alertInfo;
    private AlertController m_formListener;
    private boolean m_subscribed;
    /** The form's enabled flags and sections; no message carries them yet. */
    private boolean[] m_enabledFlags;
    private List<Integer> m_sectionIds;

    public BaseAlertFormActivity(StateDialogSubscription<?> host) {
        super(host);
    }

    public abstract AlertDetailsRequest getAlertController();

    public abstract int getTitleRes();

    public abstract int getFormId();

    public abstract void onAlertSubmitted();

    public abstract void onAlertUpdated(AlertInfo alertInfo);

    public Activity getActivity() {
        return getHost().activity();
    }

    public AlertInfo getAlertInfo() {
        return m_alertInfo;
    }

    public boolean[] getEnabledFlags() {
        return m_enabledFlags;
    }

    public List<Integer> getSectionIdList() {
        return m_sectionIds;
    }

    /** A new alert to the stored e-mail address, for the selected account. */
    public AlertInfo createDefaultAlert() {
        AllocationAccount account = Control.getInstance().getAccount();
        return AlertInfo.create(TwsPersistentSettings.instance.getEmail(), account);
    }

    /**
     * Loads the alert of the id; without an id the form edits a new alert.
     */
    public void selectContract(Long alertId) {
        if (alertId == null) {
            updateAlert(createDefaultAlert());
            return;
        }
        final AlertDetailsRequest request = getAlertController();
        request.requestDetails(alertId, new RequestListener() {
            @Override
            public void onRequestSucceeded() {
                if (request.found) {
                    updateAlert(request.getInfo());
                } else {
                    CommonUtils2.logErrorMessage("Alert " + alertId + " was not found");
                }
            }

            @Override
            public void onRequestFailed() {
                CommonUtils2.logErrorMessage("Alert " + alertId + " failed to load: " + request.getError());
            }
        }, false);
    }

    protected void updateAlert(AlertInfo alert) {
        m_alertInfo = alert;
        if (m_subscribed) {
            onAlertUpdated(alert);
        }
    }

    public void applyFilter(String query) {
        setQuery(query, null);
    }

    public void bindListener(AlertController listener) {
        m_formListener = listener;
    }

    public AlertController getFormListener() {
        return m_formListener;
    }

    /** The form shows the alert loaded so far. */
    public void subscribeForm() {
        m_subscribed = true;
        if (m_alertInfo != null) {
            onAlertUpdated(m_alertInfo);
        }
    }

    public void unsubscribeForm() {
        m_subscribed = false;
    }

    /** Drops the alert and the form. */
    public void reset() {
        m_alertInfo = null;
        m_formListener = null;
    }

    /**
     * Sends the alert (a new one when isNew), then sets it active or not when asked; the callback
     * runs once the alert is sent.
     */
    public void applySettings(final boolean isNew, final AlertInfo alert, final boolean logOnSubmit, final Boolean enabledOnSubmit, final Runnable callback) {
        final SendAlertRequest request = new SendAlertRequest();
        request.sendAlert(isNew, alert, new AlertCallback() {
            @Override
            public void onSuccess() {
                if (alert.getId() == null) {
                    alert.setId(request.getAlertId());
                }
                if (logOnSubmit) {
                    CommonUtils2.logMessage("[alertId=" + alert.getId() + "] Alert sent");
                }
                m_alertInfo = alert;
                if (enabledOnSubmit != null) {
                    new AlertActivateRequest().activate(alert.getId(), enabledOnSubmit, null);
                }
                onAlertSubmitted();
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onFailure() {
                CommonUtils2.logErrorMessage("Alert send failed: " + request.getError());
            }
        });
    }
}
