package alerts;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import account.AllocationAccount;

import alert.AlertInfo;

import atws.shared.activity.orders.OrderParamBase;

import utils.VectorList;

/**
 * The fields of an alert edit page: name and the subclass's own fields, the condition list and the
 * settings. It fills them from an alert or a preset, tracks user changes and builds the alert to
 * submit. Programmatic fills run with the updating flag set, so they do not count as changes.
 */
public abstract class AlertFieldsPage implements AlertController {

    public final AlertHost host;
    public final List<AlertInputField> fields = new ArrayList<>();
    public final OrderParamBase.ValueListener valueListener = new OrderParamBase.ValueListener() {
        @Override
        public void onValueChanged(Object param, Object value) {
            if (!updating) {
                changed = true;
                host.checkButtons();
            }
        }
    };

    public View root;
    public AlertInputField nameInput;
    public AlertConditionsView conditionsView;
    public ColumnBase column;
    public AlertInfo alert;
    public AlertInfo storedAlert;
    public AllocationAccount account;
    public Boolean repeatable;
    public String tif;
    public Boolean outsideRth;
    public boolean existingAlert;
    public boolean readOnly;
    public boolean updating;
    public boolean changed;

    public AlertFieldsPage(AlertHost host) {
        this.host = host;
        initViews();
        createFields(host, host.getActivity());
        conditionsView = createConditionsView(host);
        registerFields();
        setupColumn(host.getTheSubscription());
    }

    public abstract String getEmailText();

    public abstract String getMessageText();

    public abstract AlertConditionsView createConditionsView(AlertHost alertHost);

    public abstract AlertInputField createNameField(AlertHost alertHost);

    public abstract TextView getSettingsTitle();

    public abstract TextView getConditionTitle();

    public void initViews() {
        root = host.findViewById(android.R.id.content);
    }

    public View rootView() {
        return root;
    }

    public void createFields(AlertHost alertHost, Activity activity) {
        nameInput = createNameField(alertHost);
    }

    public void registerFields() {
        add(nameInput);
    }

    public void add(AlertInputField field) {
        fields.add(field);
    }

    /**
     * The page listens to the column for changes of the alert it edits.
     */
    public void setupColumn(ColumnBase errorColumn) {
        column = errorColumn;
        column.setFormListener(this);
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    @Override
    public void setExistingAlert() {
        existingAlert = true;
    }

    @Override
    public void setAccount(AllocationAccount account) {
        this.account = account;
    }

    /**
     * A preset from the intent is a new, unsaved alert, so it counts as a change.
     */
    @Override
    public void applyAlertData(AlertData alertData) {
        setUpdating(true);
        nameInput.setValue(alertData.getName());
        conditionsView.setConditions(alertData.getConditions());
        repeatable = alertData.isRepeatable();
        tif = alertData.getTif();
        outsideRth = alertData.isOutsideRth();
        setUpdating(false);
        changed = true;
    }

    /**
     * Takes over what the retained page of the previous activity had stored.
     */
    @Override
    public void restoreFrom(ActivityNavigator subscription) {
        AlertController retained = subscription.getRetainedController();
        if (retained instanceof AlertFieldsPage && retained != this) {
            AlertFieldsPage previous = (AlertFieldsPage) retained;
            if (previous.storedAlert != null) {
                fill(previous.storedAlert);
            }
            account = previous.account;
            existingAlert = previous.existingAlert;
            changed = previous.changed;
        }
    }

    @Override
    public void setContentEnabled(boolean enabled) {
        boolean editable = enabled && !readOnly;
        for (AlertInputField field : fields) {
            field.setEditEnabled(editable);
        }
        conditionsView.setEnabled(editable);
        getConditionTitle().setEnabled(editable);
        getSettingsTitle().setEnabled(editable);
    }

    @Override
    public boolean hasChanges() {
        return changed;
    }

    /**
     * The fields take the values of an existing alert only while the user has not changed them.
     */
    @Override
    public void setAlert(AlertInfo alert) {
        this.alert = alert;
        if (alert != null && existingAlert && !changed) {
            fill(alert);
        }
    }

    @Override
    public void refresh() {
        conditionsView.refresh();
        host.checkButtons();
    }

    /**
     * A read-only alert is shown as it is: local edits are dropped and the content is disabled.
     */
    @Override
    public void setReadOnly(AlertInfo alert) {
        readOnly = true;
        changed = false;
        fill(alert);
        setContentEnabled(false);
    }

    /**
     * Settings not given by a preset or an existing alert come from the column's default alert.
     */
    @Override
    public AlertInfo buildAlert() {
        AlertInfo result = new AlertInfo();
        result.setName(nameInput.getStringValue());
        result.setMessage(getMessageText());
        result.setSendMessage(getEmailText());
        VectorList conditions = new VectorList();
        for (AlertCondition condition : conditionsView.getConditions()) {
            conditions.add(condition.getCondition());
        }
        result.setConditions(conditions);
        AlertInfo defaults = column.getDefaultAlert();
        result.setRepeatable(repeatable != null ? repeatable : defaults.getRepeatable());
        result.setTif(tif != null ? tif : defaults.getTif());
        result.setOutsideRth(outsideRth != null ? outsideRth : defaults.getOutsideRth());
        // the flags that the form has no field for are the defaults' (serialize writes each)
        result.setSendMessageAlt(defaults.sendMessageAlt);
        result.setShowPopup(defaults.showPopup);
        result.setNotEditable(defaults.notEditable);
        result.setAccount(account != null ? account.getAccountNumber() : (alert != null ? alert.getAccount() : defaults.getAccount()));
        return result;
    }

    @Override
    public void addCondition(AlertCondition condition, String logicBind) {
        condition.getCondition().setLogicBind(logicBind);
        if (conditionsView.add(condition)) {
            changed = true;
            host.checkButtons();
        }
    }

    /**
     * A negative index (none given) appends the condition.
     */
    @Override
    public void updateCondition(int index, AlertCondition condition) {
        if (index < 0) {
            if (!conditionsView.add(condition)) {
                return;
            }
        } else {
            conditionsView.set(index, condition);
        }
        changed = true;
        host.checkButtons();
    }

    @Override
    public void storeState() {
        storedAlert = buildAlert();
    }

    /**
     * After a submit the fields match the alert again.
     */
    @Override
    public void reload() {
        changed = false;
    }

    public void fill(AlertInfo source) {
        setUpdating(true);
        for (AlertInputField field : fields) {
            field.onExternalValue(source);
        }
        List<AlertCondition> conditions = new ArrayList<>();
        for (Object condition : source.getConditions()) {
            conditions.add(new AlertCondition((AlertInfo.AlertCondition) condition));
        }
        conditionsView.setConditions(conditions);
        repeatable = source.getRepeatable();
        tif = source.getTif();
        outsideRth = source.getOutsideRth();
        setUpdating(false);
    }
}
