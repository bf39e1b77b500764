package alerts;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import atws.shared.activity.orders.OrderParamBase;
import atws.shared.ui.TimePickerDialog;
import utils.CommonUtils2;

/**
 * A date and a time picked in two fields of a row (each opens its picker when tapped), as one
 * calendar value. The value's text, as the server takes it, is VALUE_FORMAT.
 */
public abstract class ManualOrderTimeBase extends OrderParamBase<Calendar> {
    /** The texts of the date and time fields. */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /** The date and time as written in messages to the user. */
    public static final SimpleDateFormat MESSAGE_DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
    public static final SimpleDateFormat MESSAGE_TIME_FORMAT = new SimpleDateFormat("h:mm a", Locale.getDefault());
    /** The value as the server sends and takes it, e.g. 20240131-16:30:00. */
    public static final SimpleDateFormat VALUE_FORMAT = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US);

    private final TextView m_dateField;
    private final TextView m_timeField;
    private final int m_maxDays;

    public ManualOrderTimeBase(Activity activity, View row, int dateFieldId, int timeFieldId, int maxDays, ValueListener listener) {
        super(activity, listener, null);
        m_maxDays = maxDays;
        m_dateField = row.findViewById(dateFieldId);
        m_timeField = row.findViewById(timeFieldId);
        m_dateField.setOnClickListener(v -> showDatePicker());
        m_timeField.setOnClickListener(v -> showTimePicker());
    }

    /** Reads a value in VALUE_FORMAT; null when the text is empty or does not parse. */
    public static Calendar parseDateTime(String value) {
        if (CommonUtils2.isEmptyText(value)) {
            return null;
        }
        try {
            Date date;
            synchronized (VALUE_FORMAT) {
                date = VALUE_FORMAT.parse(value.trim());
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar;
        } catch (ParseException e) {
            CommonUtils2.logErrorMessage("ManualOrderTimeBase.parseDateTime: can't parse '" + value + "'");
            return null;
        }
    }

    /** Closes the pickers that are still showing. */
    public static void dismissDialogs(Dialog... dialogs) {
        for (Dialog dialog : dialogs) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /** Shows the current value in the fields again. */
    public void refresh() {
        applyValue(getValue());
    }

    private Calendar valueOrNow() {
        Calendar value = getValue();
        return value != null ? (Calendar) value.clone() : Calendar.getInstance();
    }

    private void showDatePicker() {
        Calendar current = valueOrNow();
        DatePickerDialog datePicker = new DatePickerDialog(activity, (picker, year, month, day) -> {
            Calendar picked = valueOrNow();
            picked.set(year, month, day);
            setModified(true);
            setValueAndNotify(picked);
        }, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
        long now = System.currentTimeMillis();
        datePicker.getDatePicker().setMinDate(now - DateUtils.DAY_IN_MILLIS);
        datePicker.getDatePicker().setMaxDate(now + m_maxDays * DateUtils.DAY_IN_MILLIS);
        datePicker.show();
    }

    private void showTimePicker() {
        Calendar current = valueOrNow();
        TimePickerDialog timePicker = new TimePickerDialog(activity, (hour, minute, second) -> {
            Calendar picked = valueOrNow();
            picked.set(Calendar.HOUR_OF_DAY, hour);
            picked.set(Calendar.MINUTE, minute);
            picked.set(Calendar.SECOND, second);
            setModified(true);
            setValueAndNotify(picked);
        }, current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE), current.get(Calendar.SECOND),
                android.text.format.DateFormat.is24HourFormat(activity));
        timePicker.show();
    }

    /** The fields show the date and the time apart. */
    @Override
    public void updateText(Calendar value) {
        Date date = value != null ? value.getTime() : null;
        m_dateField.setText(date != null ? DATE_FORMAT.format(date) : "");
        m_timeField.setText(date != null ? TIME_FORMAT.format(date) : "");
    }

    @Override
    public void onExternalValue(Object value) {
        if (value instanceof Calendar) {
            setValue((Calendar) value);
        } else {
            setValue(value != null ? parseValue(value.toString()) : null);
        }
    }

    @Override
    public Calendar parseValue(String inputString) {
        return parseDateTime(inputString);
    }

    @Override
    public String formatValue(Calendar value) {
        synchronized (VALUE_FORMAT) {
            return VALUE_FORMAT.format(value.getTime());
        }
    }

    @Override
    public Calendar readValue() {
        return getValue();
    }

    @Override
    public void applyValueToView(Calendar value) {
        updateText(value);
    }
}
