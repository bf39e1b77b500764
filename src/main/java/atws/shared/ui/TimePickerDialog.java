/*
 * A dialog that wraps a TimePickerController and reports hour, minute and second through
 * OnTimeSetListener when the positive button is pressed. The negative button cancels without
 * calling the listener. The theme comes from the context's timePickerDialogTheme attribute. The
 * three values are saved in the instance-state bundle under "hour", "minute" and "second", so a
 * recreated dialog shows the same time.
 */
package atws.shared.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;

import app.ids.StringIds;

import app.resources.AndroidResources;

public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Built in the constructor with this dialog passed in; it holds the values that are read on a
     * positive click and on state save.
     */
    public final TimePickerController picker;
    public final OnTimeSetListener listener;


    public interface OnTimeSetListener {
        /**
         * @param hour
         *            The hour that was set.
         * @param minute
         *            The minute that was set.
         * @param second
         *            The second that was set.
         */
        void onTimeSet(int hour, int minute, int second);
    }


    public TimePickerDialog(Context context, OnTimeSetListener listener, int hour, int minute, int second,
            boolean is24HourView) {
        // resolveThemeId is static, so it can run before super() while the instance is not yet
        // usable.
        super(context, resolveThemeId(context));
        this.listener = listener;

        picker = new TimePickerController(context, is24HourView, this);
        picker.setHour(hour);
        picker.setMinute(minute);
        picker.setSecond(second);

        // Both buttons route to this dialog's onClick, which tells them apart by the which code.
        setButton(BUTTON_POSITIVE, AndroidResources.getString(StringIds.POSITIVE_BUTTON), this);
        setButton(BUTTON_NEGATIVE, AndroidResources.getString(StringIds.NEGATIVE_BUTTON), this);
    }

    /**
     * Returns the resourceId of the resolved attribute; if the theme does not define
     * timePickerDialogTheme, the TypedValue keeps its default of 0.
     */
    public static int resolveThemeId(Context context) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.timePickerDialogTheme, outValue, true);
        return outValue.resourceId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                // Focus is cleared first, and only then are the three getters read and passed to
                // the listener.
                picker.clearPickerFocus();
                listener.onTimeSet(picker.getHour(), picker.getMinute(), picker.getSecond());
                break;
            case BUTTON_NEGATIVE:
                // Cancel runs the dialog's cancel path, so onTimeSet is not called.
                cancel();
                break;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Bundle.getInt returns 0 for a missing key, and these keys must match the ones written in
        // onSaveInstanceState.
        int hour = state.getInt("hour");
        int minute = state.getInt("minute");
        int second = state.getInt("second");
        picker.setHour(hour);
        picker.setMinute(minute);
        picker.setSecond(second);
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Adds to the super bundle, so the dialog's own saved state is kept alongside the time.
        Bundle state = super.onSaveInstanceState();
        state.putInt("hour", picker.getHour());
        state.putInt("minute", picker.getMinute());
        state.putInt("second", picker.getSecond());
        return state;
    }
}
