package app.alert;

import android.app.Activity;
import android.app.Dialog;

import java.util.HashMap;
import java.util.Map;

import alert.AlertDetailsRequest;
import alert.AlertInfo;

import alerts.AlertController;
import alerts.TifItem;

import app.ids.StringIds;
import app.orders.Contract;
import app.resources.AndroidResources;

import atws.shared.activity.base.BaseActivityLogic;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.util.BaseUIUtil;

/**
 * The model of the alert dialog: the saved alert, the copy that the user edits, the states of the
 * form's options, and the confirmation that saves the edits.
 */
public class AlertSubscription extends TifItem {

    private final AlertDetailsRequest m_request = new AlertDetailsRequest();
    private final Map<Integer, Boolean> m_optionStates = new HashMap<>();
    private AlertInfo m_currentAlert;
    private Contract m_replyContract;
    /** The dialog's form id; no source names it yet. */
    private int m_formId;
    private boolean m_pendingIsNew;
    private Runnable m_pendingAction;

    public AlertSubscription(StateDialogSubscription<?> host) {
        super(host);
    }

    @Override
    public AlertDetailsRequest getAlertController() {
        return m_request;
    }

    @Override
    public int getTitleRes() {
        return StringIds.mta_title;
    }

    @Override
    public int getFormId() {
        return m_formId;
    }

    @Override
    public void onAlertSubmitted() {
        m_currentAlert = getAlert() != null ? getAlert().copy() : null;
        refreshAlertView();
    }

    /** The loaded alert stays as saved; the user edits a copy of it. */
    @Override
    public void onAlertUpdated(AlertInfo alertInfo) {
        m_currentAlert = alertInfo != null ? alertInfo.copy() : null;
        refreshAlertView();
    }

    /** The saved alert. */
    public AlertInfo getAlert() {
        return super.getAlertInfo();
    }

    /** The alert as the user edits it. */
    @Override
    public AlertInfo getAlertInfo() {
        return m_currentAlert;
    }

    /** The contract picked in the contract selector. */
    public void applyReply(Contract contract) {
        m_replyContract = contract;
    }

    public Contract getReplyContract() {
        return m_replyContract;
    }

    /** Tells the form to show the alert again. */
    public void refreshAlertView() {
        AlertController form = getFormListener();
        if (form != null) {
            form.refresh();
        }
    }

    public void setOptionState(int option, Boolean state) {
        m_optionStates.put(option, state);
    }

    public Boolean getOptionState(int option) {
        return m_optionStates.get(option);
    }

    public void handleSubscribe() {
        subscribeForm();
    }

    public void handleUnsubscribe() {
        unsubscribeForm();
    }

    /** Puts the host back in the state it had before a reload. */
    public void setCurrentState(BaseActivityLogic.State state) {
        ((BaseActivityLogic) getHost()).setCurrentStateOf(state);
    }

    /**
     * Asks the user to confirm the edits (dialog 72); once confirmed they are saved and the action
     * runs.
     */
    public void confirmAlert(boolean isNew, Runnable action) {
        m_pendingIsNew = isNew;
        m_pendingAction = action;
        Activity activity = getActivity();
        if (activity != null) {
            activity.showDialog(72);
        }
    }

    public Dialog createDialog() {
        return BaseUIUtil.createDialogDefault(getActivity(), AndroidResources.getString(StringIds.unsaved_alert_message), new Runnable() {
            @Override
            public void run() {
                applySettings(m_pendingIsNew, m_currentAlert, true, null, m_pendingAction);
            }
        }, null);
    }
}
