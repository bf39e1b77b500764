/*
 * Base for order-entry editors that keep a typed value in memory, bind it to an ImpactQuantityRow
 * panel and report changes to the listener returned by getCallback. External orders enter through
 * onExternalValue, which hands them to the subclass's applyOrderParam. Values reach the editor
 * through setValueIfChanged or updateValue; both store the value, make the editor visible, notify
 * the listener and refresh validity. Order rules are held in rulesResponse and replaced by a
 * default object while unset, and the anchor view's visibility doubles as the read-only flag.
 */
package orderentry.editors;

import android.view.View;

import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderFieldsPanel;
import atws.shared.activity.orders.OrderParamBase;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.util.Action;

import orders.editor.OrderEditorState;

import java.util.Collections;
import java.util.List;

import utils.StringUtils;

import orders.Order;
import orders.OrderPresets;
import orders.OrderRulesResponse;

import utils.CommonUtils2;

public abstract class AbstractOrderEditor<T> extends OrderParamBase<T> implements Action {

    /**
     * Choice list that subclasses fill through setHolders; it stays null until one does, and
     * getHolders returns it as is.
     */
    public List<T> holders;
    public OrderRulesResponse rulesResponse;
    public T value;
    public final OrderEditorState context;
    public final View view;

    /**
     * The instanceof test also filters out a null binder, so the editor state is handed only to a
     * binder that exists.
     */
    public AbstractOrderEditor(OrderEditorState context, OrderFieldsBuilder<T> builder) {
        super(builder);
        this.context = context;
        view = builder.getAnchor();
        ImpactQuantityRow binder = getBinder();
        if (binder instanceof ImpactQuantityRow<?>) {
            binder.setEditorState(context);
        }
    }

    @Override
    public OrderFieldsPanel<T> createBinder(OrderFieldsBuilder<T> builder) {
        return new ImpactQuantityRow<>(null, this, builder);
    }

    @Override
    public void onExternalValue(Object param) {
        applyOrderParam((Order) param);
    }

    public abstract void applyOrderParam(Order order);

    /**
     * Empty by default, which keeps the single-option case in setEnabled from applying unless a
     * subclass overrides this.
     */
    public List getOptions() {
        return Collections.emptyList();
    }

    public void applyIncrement(boolean increment) {
        CommonUtils2.logWarning(getClass().getName() + " doesn't support applyIncrement");
    }

    /**
     * Does nothing when the new value equals the current one by StringUtils.objectsEqual, so
     * repeating a value neither redraws the panel nor fires the listener.
     */
    public void setValueIfChanged(T value) {
        if (!StringUtils.objectsEqual(value, readValue())) {
            applyValueToView(value);
            setVisible(true);
            notifyListener(value);
        }
    }

    /**
     * Unlike setValueIfChanged, this stores the value directly without applyValueToView, so
     * subclass overrides that write text into the panel are not run, and it notifies even when the
     * value is unchanged.
     */
    public final void updateValue(T value) {
        this.value = value;
        setVisible(true);
        notifyListener(value);
        refreshValidity();
    }

    public final void notifyListener(T value) {
        OrderParamBase.ValueListener listener = getCallback();
        if (listener != null) {
            listener.onValueChanged(this, value);
        }
    }

    public List<T> getHolders() {
        return holders;
    }

    public OrderEditorState getContext() {
        return context;
    }

    /**
     * Null, empty or blank text such as "  " yields 0.0 without parsing; any other text goes to
     * OrderUtils.parsePrice with the given rules.
     */
    public Double parseAmount(String text, OrderRulesResponse rules) {
        if (StringUtils.isEmptyText(StringUtils.nullToEmpty(text).trim())) {
            return 0.0;
        }
        return OrderUtils.parsePrice(StringUtils.nullToEmpty(text), rules);
    }

    public void setHolders(List<T> holders) {
        this.holders = holders;
    }

    public void setControlValue(T holder) {
        getBinder().setModelValue(holder);
    }

    @Override
    public ImpactQuantityRow getBinder() {
        return (ImpactQuantityRow) super.getBinder();
    }

    @Override
    public T readValue() {
        return value;
    }

    @Override
    public T parseValue(final String text) {
        return null;
    }

    @Override
    public String formatValue(final T holder) {
        return null;
    }

    @Override
    public void applyValueToView(T v) {
        this.value = v;
        refreshValidity();
    }

    @Override
    public void refreshValidity() {
        // A locked order is always marked valid; otherwise the value is checked.
        setValidity(getContext().isOrderLocked() || isValueValid(readValue()));
    }

    /**
     * Prefers the increment rule's error message; when there is no increment rule or its message
     * is empty, the base warning text is used.
     */
    @Override
    public String getWarningText() {
        OrderRulesResponse rules = getOrderRules();
        OrderPresets presets = rules.getIncrementRule();
        String warning = presets != null ? presets.getErrorMessage() : null;
        return StringUtils.isNotEmpty(warning) ? warning : super.getWarningText();
    }

    /**
     * A request to disable is overridden when exactly one option exists and the current value is
     * valid.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled || (getOptions().size() == 1 && isValid()));
    }

    @Override
    public void run2() {
        OrderFieldsPanel binder = getBinder();
        if (binder != null) {
            binder.onResume();
        }
    }

    /**
     * Read-only is encoded in the anchor view: setReadOnly(true) makes it VISIBLE, and this
     * returns true only while it is VISIBLE.
     */
    @Override
    public boolean isReadOnlyState() {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Callers never get null: until setOrderRules supplies rules, a fresh default is built on each
     * call.
     */
    @Override
    public OrderRulesResponse getOrderRules() {
        return rulesResponse == null ? OrderRulesResponse.createDefault() : rulesResponse;
    }

    @Override
    public void setOrderRules(OrderRulesResponse rules) {
        rulesResponse = rules;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        view.setVisibility(readOnly ? View.VISIBLE : View.GONE);
    }

}
