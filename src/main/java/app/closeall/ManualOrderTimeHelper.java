package app.closeall;

import account.AllocationAccount;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import app.ids.ViewIds;

import atws.shared.activity.orders.OrderCapabilities;
import atws.shared.activity.orders.OrderParamBase;

import utils.CommonUtils2;

import java.util.Calendar;
import java.util.Objects;

/**
 * The manual order time row: shown only where the capabilities and the account allow a manual
 * order time; a click picks a date and then a time. The value is the picked time in milliseconds,
 * or null while none is picked.
 */
public class ManualOrderTimeHelper {
    public final OrderCapabilities capabilities;
    public final Activity activity;
    public final View view;
    public final TextView valueView;
    public final OrderParamBase.ValueListener listener;
    public Long time;
    public boolean visible;
    public Dialog picker;

    public ManualOrderTimeHelper(OrderCapabilities capabilities, Activity activity, View view, OrderParamBase.ValueListener listener) {
        this.capabilities = capabilities;
        this.activity = activity;
        this.view = view;
        this.listener = listener;
        valueView = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(ViewIds.row_value);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });
        updateText();
    }

    /**
     * The row is shown for an account that takes a manual order time; a new account starts with
     * no time picked.
     */
    public void setAccount(AllocationAccount account) {
        visible = account != null && capabilities.isManualOrderTimeSupported();
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        setTime(null);
    }

    /**
     * The picked time, or null when none is picked or the row is hidden.
     */
    public Long getValue() {
        return visible ? time : null;
    }

    /**
     * The value as kept in a saved state: the time in milliseconds, or null.
     */
    public String getSavedValue() {
        return time != null ? String.valueOf(time) : null;
    }

    /**
     * Takes back a value from getSavedValue; the row is then shown.
     */
    public void restoreValue(String savedValue) {
        visible = true;
        view.setVisibility(View.VISIBLE);
        Long restored = null;
        if (CommonUtils2.isNotEmpty(savedValue)) {
            try {
                restored = Long.valueOf(savedValue);
            } catch (NumberFormatException e) {
                CommonUtils2.logErrorWithCause("ManualOrderTimeHelper: bad saved time " + savedValue, e);
            }
        }
        setTime(restored);
    }

    /**
     * Closes a picker that is still open.
     */
    public void release() {
        if (picker != null && picker.isShowing()) {
            picker.dismiss();
        }
        picker = null;
    }

    public void setTime(Long newTime) {
        Long oldTime = time;
        time = newTime;
        updateText();
        if (!Objects.equals(oldTime, newTime)) {
            listener.onValueChanged(this, newTime);
        }
    }

    public void updateText() {
        if (valueView != null) {
            valueView.setText(formatTime(time));
        }
    }

    /**
     * The date and time in the device's formats; empty for no time.
     */
    public String formatTime(Long value) {
        return value != null
                ? DateFormat.getMediumDateFormat(activity).format(value) + " " + DateFormat.getTimeFormat(activity).format(value)
                : "";
    }

    public void pickDate() {
        final Calendar calendar = Calendar.getInstance();
        if (time != null) {
            calendar.setTimeInMillis(time);
        }
        picker = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker datePicker, int year, int month, int day) {
                calendar.set(year, month, day);
                pickTime(calendar);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.show();
    }

    public void pickTime(final Calendar calendar) {
        picker = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(android.widget.TimePicker timePicker, int hour, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                setTime(calendar.getTimeInMillis());
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity));
        picker.show();
    }
}
