package atws.shared.activity.orders;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import account.AllocationAccount;
import alerts.ManualOrderTimeBase;
import app.ids.StringIds;
import app.resources.AndroidResources;
import utils.CommonUtils2;

/**
 * The 'Manual Order Time' order param: the time the order is stated to be placed at, for the
 * accounts that must report it. Until the user picks a time the notice is shown instead of a time.
 * Dates and times are written in the formats of {@link ManualOrderTimeBase}.
 */
public class ManualOrderTimeControl extends OrderParamBase<Calendar> {
    private static final String DATE_TIME_SEPARATOR = "|";

    private final OrderCapabilities m_capabilities;
    private final TextView m_timeView;
    private final TextView m_notifyView;
    private AllocationAccount m_account;

    public ManualOrderTimeControl(OrderCapabilities capabilities, Activity activity, View orderView, int timeTextResId, int notifyTextResId,
            ValueListener listener) {
        super(new OrderFieldsBuilder<Calendar>()
                .setActivity(activity)
                .setItems(new ArrayList<Calendar>())
                .setAnchor(orderView)
                .setValueViewId(timeTextResId)
                .setListener(listener));
        m_capabilities = capabilities;
        m_timeView = (TextView) orderView.findViewById(timeTextResId);
        m_notifyView = (TextView) orderView.findViewById(notifyTextResId);
        if (m_timeView != null) {
            m_timeView.setOnClickListener(v -> showTimePicker());
        }
        if (m_notifyView != null) {
            m_notifyView.setOnClickListener(v -> showTimePicker());
        }
    }

    /**
     * Reads the texts of a date and a time editor; the "today" label stands for the current day.
     *
     * @return null when either text is a placeholder or does not parse
     */
    public static Calendar parseDateTime(String date, String time) {
        if (CommonUtils2.isEmptyText(date) || CommonUtils2.isEmptyText(time)
                || date.equals(AndroidResources.getString(StringIds.no_date)) || time.equals(AndroidResources.getString(StringIds.no_time))) {
            return null;
        }
        try {
            Calendar day = Calendar.getInstance();
            if (!date.equals(AndroidResources.getString(StringIds.today))) {
                day.setTime(ManualOrderTimeBase.DATE_FORMAT.parse(date));
            }
            Calendar clock = Calendar.getInstance();
            clock.setTime(ManualOrderTimeBase.TIME_FORMAT.parse(time));
            day.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
            day.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
            day.set(Calendar.SECOND, clock.get(Calendar.SECOND));
            day.set(Calendar.MILLISECOND, 0);
            return day;
        } catch (ParseException e) {
            CommonUtils2.logErrorMessage("ManualOrderTimeControl.parseDateTime: can't parse '" + date + "' '" + time + "'");
            return null;
        }
    }

    /**
     * Splits a saved "date|time" text into its date and time texts; a text without the separator
     * is all date.
     */
    public static String[] splitDateTime(String dateTime) {
        int index = dateTime.indexOf(DATE_TIME_SEPARATOR);
        return index < 0 ? new String[]{dateTime, ""}
                : new String[]{dateTime.substring(0, index), dateTime.substring(index + DATE_TIME_SEPARATOR.length())};
    }

    public TextView getTimeView() {
        return m_timeView;
    }

    /** The picked time in milliseconds, null when none is picked. */
    public Long getTime() {
        Calendar value = getValue();
        return value == null ? null : value.getTimeInMillis();
    }

    /** A time picked for one account is not kept for another. */
    public void setAccount(AllocationAccount account) {
        if (!CommonUtils2.equalObjects(m_account, account)) {
            m_account = account;
            reset();
        }
    }

    /** When the order becomes editable, a time the user did not pick starts at the current time. */
    public void onInteractive() {
        if (!isModified()) {
            setValue(Calendar.getInstance());
        }
    }

    public void reset() {
        setValue(null);
        setModified(false);
    }

    /** The time is shown once there is one; the notice takes its place before. */
    public void updateTimeVisibility() {
        boolean hasTime = getValue() != null;
        if (m_timeView != null) {
            m_timeView.setVisibility(hasTime ? View.VISIBLE : View.GONE);
        }
        if (m_notifyView != null) {
            m_notifyView.setVisibility(hasTime ? View.GONE : View.VISIBLE);
        }
    }

    public void onTimeChanged() {
        if (m_timeView != null) {
            Calendar value = getValue();
            m_timeView.setText(value == null ? "" : formatValue(value));
        }
        updateTimeVisibility();
    }

    private void showTimePicker() {
        if (!isVisible() || isReadOnly()) {
            return;
        }
        Calendar current = getValue() != null ? getValue() : Calendar.getInstance();
        new TimePickerDialog(activity, (picker, hourOfDay, minute) -> {
            Calendar picked = (Calendar) current.clone();
            picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
            picked.set(Calendar.MINUTE, minute);
            picked.set(Calendar.SECOND, 0);
            picked.set(Calendar.MILLISECOND, 0);
            setModified(true);
            setValueAndNotify(picked);
        }, current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(activity)).show();
    }

    @Override
    public void onExternalValue(Object value) {
        if (value instanceof Calendar) {
            setValue((Calendar) value);
        } else if (value instanceof Number) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(((Number) value).longValue());
            setValue(calendar);
        } else {
            setValue(value != null ? parseValue(value.toString()) : null);
        }
    }

    /** Reads the "date time" text that formatValue writes; other text gives null. */
    @Override
    public Calendar parseValue(String inputString) {
        String text = trimValue(inputString);
        int index = text.indexOf(' ');
        return index < 0 ? null : parseDateTime(text.substring(0, index), text.substring(index + 1));
    }

    @Override
    public String formatValue(Calendar value) {
        if (value == null) {
            return "";
        }
        Date date = value.getTime();
        return ManualOrderTimeBase.DATE_FORMAT.format(date) + " " + ManualOrderTimeBase.TIME_FORMAT.format(date);
    }

    @Override
    public Calendar readValue() {
        return getValue();
    }

    @Override
    public void applyValueToView(Calendar value) {
        updateTimeVisibility();
    }

    @Override
    public void updateVisibility() {
        setVisible(m_capabilities.isManualOrderTimeSupported());
        super.updateVisibility();
    }
}
