package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.ids.ResourceIds;
import app.resources.AndroidResources;

import control.Record;

import java.util.List;
import java.util.Set;

import orders.FieldKey;
import orders.IndexedValue;

import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;

import utils.CommonUtils2;

/**
 * Base class for order parameters implementation, including basic controls and behavior
 */

public abstract class OrderParamBase<T> {

    public final Activity activity;
    public ValueListener callback;
    public OrderFieldsPanel<T> viewBinder;
    public T currentValue;
    public OrderRulesResponse orderRules;
    public T previousValue;
    public boolean forced;
    public boolean modified;
    public boolean readOnly;
    public boolean locked;
    public boolean active = true;
    public boolean visible;
    public boolean enabled;
    public boolean ignoreRules;
    public String summary;
    public final Record record;
    public OrderEntryView dataSource;

    /**
     * Creates a binder and attaches it only when createBinder returns one. Subclasses may return
     * null and then have no viewBinder, so the view accessors in this class would throw.
     */
    public OrderParamBase(OrderFieldsBuilder<T> builder) {
        this(builder.getActivity(), builder.getListener(), builder.getOrderHandler());
        OrderFieldsPanel<T> binder = createBinder(builder);
        if (binder != null) {
            attachBinder(binder, builder.getItems());
        }
    }

    public OrderParamBase(Activity activity, ValueListener callback, OrderEntryView dataSource) {
        this.activity = activity;
        this.dataSource = dataSource;
        // Only data sources that implement OrderEntryCallbacks supply a record; all others get
        // Record.EMPTY.
        this.record = dataSource instanceof OrderEntryCallbacks ? ((OrderEntryCallbacks) dataSource).getRecord() : Record.EMPTY_RECORD;
        this.callback = callback;
    }

    /**
     * Null or empty text becomes "". A single space is returned as it is; anything else is
     * trimmed.
     */
    public static String trimValue(String value) {
        if (CommonUtils2.isNotEmpty(value)) {
            // a single space is kept as is
            if (!CommonUtils2.equalStrings(" ", value)) {
                value = value.trim();
            }
        } else {
            value = "";
        }
        return value;
    }

    public OrderFieldsPanel<T> createBinder(OrderFieldsBuilder<T> builder) {
        return new OrderFieldsPanel<T>(this, builder);
    }

    public ValueListener getCallback() {
        return callback;
    }

    public abstract void onExternalValue(Object value);

    /**
     * Parses the value from its text form
     */
    public abstract T parseValue(String inputString);

    /**
     * Transform structured value to UI presentation
     */
    public abstract String formatValue(T structuredValue);

    public abstract T readValue();

    public abstract void applyValueToView(T structuredValue);

    public T getValue() {
        return currentValue;
    }

    /**
     * Stores the value and then pushes it to both the text and the edit view.
     */
    public void setValue(T value) {
        currentValue = value;
        applyValue(value);
    }

    public boolean isSupported2(OrderRulesType type) {
        return false;
    }

    /**
     * A fixed param keeps the user's value whatever rules arrive; none is fixed unless a subclass
     * says so.
     */
    public boolean isFixed() {
        return false;
    }

    /**
     * Whether the param keeps its value when rules of the given type arrive; by default every
     * rules update refreshes it.
     */
    public boolean keepsValueOn(OrderRulesType type) {
        return false;
    }

    /**
     * Whether rules of the given type refresh the param even where it would keep its value.
     */
    public boolean forceUpdateOn(OrderRulesType type) {
        return false;
    }

    public void onBind() {}

    public void onUnbind() {}

    public void onCreate() {}

    public T getPreviousValue() {
        return previousValue;
    }

    public IndexedValue getDefaultType() {
        return BaseOrderEntryDataHolder.dropDownType0;
    }

    public void setCurrentValue(T value) {
        currentValue = value;
    }

    public void setPreviousValue(T value) {
        previousValue = value;
    }

    public String getDisplayWarning() {
        return null;
    }

    public String getWarningText() {
        return null;
    }

    public String getValueText() {
        T structuredValue = readValue();
        return structuredValue != null ? formatValue(structuredValue) : null;
    }

    public boolean isReadOnly() {
        return isReadOnlyState();
    }

    public boolean isReadOnlyState() {
        return readOnly;
    }

    public boolean isValid() {
        return isValueValid(readValue());
    }

    public boolean isValueValid(T txt) {
        return true;
    }

    public OrderPreviewHeaderBase getDialogs() {
        return viewBinder.getPopup();
    }

    /**
     * Defaults to the largest value for sort order and priority, so parameters that do not
     * override these come last.
     */
    public int getSortOrder() {
        return Integer.MAX_VALUE;
    }

    public int getPriority() {
        return Integer.MAX_VALUE;
    }

    public Dialog getDialog() {
        return getDialogs().getDialog();
    }

    public void setDialog(Dialog dialog) {
        getDialogs().attachDialog(dialog);
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDisplayOnly() {
        return enabled;
    }

    /** The key of the order field this param edits; null for a param that edits none. */
    public FieldKey getFieldKey() {
        return null;
    }

    /** The name of the order field this param edits, as the order's locked fields list it. */
    public String getFieldName() {
        FieldKey key = getFieldKey();
        return key != null ? key.getName() : null;
    }

    /** The id of the row view that holds this param in the screen, Integer.MAX_VALUE for none. */
    public int getRowId() {
        return Integer.MAX_VALUE;
    }

    /** The id of the view that takes the focus for this param, Integer.MAX_VALUE for none. */

    public int getFocusId() {
        return Integer.MAX_VALUE;
    }

    public int getHintResId() {
        return AndroidResources.getDimensionPixels(ResourceIds.order_param_hint);
    }

    public View getLabelView() {
        return viewBinder.getFocusView();
    }

    public OrderFieldsPanel.FieldView getViewListener() {
        return viewBinder.getValueField();
    }

    public TextView getTitleView() {
        return viewBinder.getValueView();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        refreshState();
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    public void setOrderRules(OrderRulesResponse rules) {
        orderRules = rules;
    }

    public View getContentView() {
        return viewBinder.getEditView();
    }

    public View getContainer() {
        return viewBinder.getRoot();
    }

    public void dismissDialog() {
        viewBinder.dismissPopup();
    }

    /**
     * Called when the screen holding the control goes away: an open popup is closed.
     */
    public void destroy() {
        dismissDialog();
    }

    public boolean isForced() {
        return forced;
    }

    public int getTitleResId() {
        return AndroidResources.getDimensionPixels(ResourceIds.order_param_title);
    }

    public String getSummary() {
        return summary;
    }

    public boolean isModified() {
        return modified;
    }

    public OrderFieldsPanel getBinder() {
        return viewBinder;
    }

    public OrderEntryView getDataSource() {
        return dataSource;
    }

    public Record getRecord3() {
        return record;
    }

    /*
     * Sets the text shown for the value as given.
     */
    public void setText2(String textToDisplay) {
        viewBinder.setValueText(textToDisplay);
    }

    /*
     * Shows the formatted value, or an empty text for null.
     */
    public void updateText(T value) {
        String displayText = value != null ? formatValue(value) : "";
        setText2(displayText);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        viewBinder.setRootVisible(readOnly);
    }

    public void setActive(boolean active) {
        this.active = active;
        viewBinder.setEditEnabled(active);
    }

    public boolean isVisibleFor(OrderRulesType type) {
        return visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Whether the param follows the order price; the plain param does not. */
    public boolean isLinkedToPrice() {
        return false;
    }

    /** Whether the param takes its value from the applied preset; the plain param does not. */
    public boolean isPresetEnabled() {
        return false;
    }

    /** Whether changes of the param are tracked; a param is tracked unless it says otherwise. */
    public boolean isTracked() {
        return true;
    }

    /** Whether the param is a price of an attached order; the plain param is not. */
    public boolean isAttachedPrice() {
        return false;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        viewBinder.setRootVisible(visible);
    }

    /**
     * Simplified mode was switched on or off: the param recomputes whether it is shown.
     */
    public void setSimplifiedMode(boolean simplified) {
        updateVisibility();
    }

    /**
     * Recomputes whether the row is shown; the base shows the row exactly while the param is
     * visible.
     */
    public void updateVisibility() {
        viewBinder.setRootVisible(isVisible());
    }


    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Recomputes enabled and read-only state from the data holder; called on every state refresh.
     */
    public void refreshEnabled() {
    }

    public void refreshState() {
        refreshEnabled();
        viewBinder.updateVisibility(enabled, locked);
    }

    public void setValidity(boolean valid) {
        viewBinder.applyState(valid);
    }

    public void setIgnoreRules(boolean ignoreRules) {
        this.ignoreRules = ignoreRules;
    }

    public boolean isIgnoreRules() {
        return ignoreRules;
    }

    /**
     * A change counts only while the parameter is visible.
     */
    public boolean isChanged() {
        return isVisible() && isModified();
    }

    public void refreshView() {
        viewBinder.requestFocusOnEdit();
    }

    /**
     * Reports the current value to the listener again, e.g. after it was set programmatically.
     */
    public void notifyChanged() {
        ValueListener listener = getCallback();
        if (listener != null) {
            listener.onValueChanged(this, getValue());
        }
    }

    /**
     * Sets the value and reports it to the listener, as an edit by the user would.
     */
    public void setValueAndNotify(T value) {
        setValue(value);
        notifyChanged();
    }

    public void refreshValidity() {
        setValidity(isValueValid(readValue()));
    }

    public boolean isTypeAllowedForValue() {
        return isTypeAllowed(isValueValid(readValue()));
    }

    /**
     * A valid value always returns false. For an invalid value, returns true only if the increment
     * rule marks this parameter's default type index as an invalid field. Missing rules, presets
     * or sets give false.
     */
    public boolean isTypeAllowed(boolean valueValid) {
        if (valueValid) {
            return false;
        }
        OrderRulesResponse rules = getOrderRules();
        OrderPresets presets = rules != null ? rules.getIncrementRule() : null;
        Set<Integer> invalids = presets != null ? presets.getInvalidFields() : null;
        return invalids != null && invalids.contains(getDefaultType().getIndex());
    }

    public void applyValue(T value) {
        updateText(value);
        applyValueToView(value);
    }

    /**
     * The order matters: init and padding run before onBind, and items are populated last, once
     * the binder is ready.
     */
    public final void attachBinder(OrderFieldsPanel<T> binder, List<T> items) {
        viewBinder = binder;
        viewBinder.init();
        viewBinder.applyPadding();
        onBind();
        populate(activity, items);
    }

    public void populate(Activity activity, List<T> items) {
        viewBinder.setItems(activity, items);
    }

    public static interface ValueListener {
        void onValueChanged(Object param, Object value);

        ValueListener NO_OP = new ValueListener() {

            @Override
            public void onValueChanged(Object param, Object value) {
            }
        };
    }

    public static interface TripleCallback extends ValueListener {
        void onValuesChanged(Object field1, Object field2, Object field3);
    }

    /**
     * Listener with an on/off switch that subclasses can check before they react. It starts
     * enabled.
     */
    public static abstract class EnableToggle implements ValueListener {
        public boolean enabled = true;

        public boolean isEnabled() {
            return enabled;
        }

        public void enable() {
            enabled = true;
        }

        public void disable() {
            enabled = false;
        }
    }
}
