package app.closeall;

import account.AllocationAccount;

import android.app.Activity;
import android.view.View;

import atws.shared.activity.orders.OrderCapabilities;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderParamBase;

/**
 * A manual order time of the close-all request: picked through a ManualOrderTimeHelper on the row
 * and stored as milliseconds. The row is active only where the capabilities allow a manual order
 * time.
 */
public class SpecialOrderField extends ValueHolder<Long> {
    public final OrderCapabilities capabilities;
    public final ManualOrderTimeHelper timeHelper;

    public SpecialOrderField(OrderCapabilities capabilities, Activity activity, View rowView, OrderParamBase.ValueListener listener) {
        super(new OrderFieldsBuilder<Long>()
                .setActivity(activity)
                .setListener(listener)
                .setAnchor(rowView));
        this.capabilities = capabilities;
        timeHelper = new ManualOrderTimeHelper(capabilities, activity, rowView, new OrderParamBase.ValueListener() {
            @Override
            public void onValueChanged(Object param, Object value) {
                setCurrentValue((Long) value);
                notifyChanged();
            }
        });
    }

    /**
     * A new account starts with no time picked.
     */
    public void setAccount(AllocationAccount account) {
        timeHelper.setAccount(account);
    }

    @Override
    public void onCreate() {
        setReadOnly(capabilities.isManualOrderTimeSupported());
    }

    @Override
    public void onStart() {
        super.onStart();
        timeHelper.release();
    }

    @Override
    public void applyValueToView(Long value) {
        timeHelper.setTime(value);
    }

    @Override
    public Long parseValue(String text) {
        try {
            return text != null ? Long.valueOf(text) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String formatValue(Long value) {
        return timeHelper.formatTime(value);
    }

    @Override
    public String getStatus() {
        Long value = getValue();
        return value != null ? String.valueOf(value) : null;
    }
}
