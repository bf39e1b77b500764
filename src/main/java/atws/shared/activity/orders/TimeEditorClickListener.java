/*
 * Handles a tap on the date-time dialog's time editor by opening a SafeTimePickerDialog at the
 * time the editor shows. The picker's result goes to the dialog's m_timeListener, and the picker
 * is stored in the dialog's m_timePicker so the dialog can dismiss it when its view is destroyed.
 * The 24-hour display follows the device setting read from the context.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;

import java.text.ParseException;
import java.util.Date;

import alerts.ManualOrderTimeBase;

public class TimeEditorClickListener implements View.OnClickListener {
    public final ManualCancelTimeDialog dialog;
    public final Context context;
    public final Activity activity;

    public TimeEditorClickListener(ManualCancelTimeDialog dialog, Context context, Activity activity) {
        this.dialog = dialog;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String timeValue = dialog.m_timeEditor.getText().toString();
        // The picker uses the device's 24-hour setting rather than the editor's text format.
        boolean is24HourFormat = DateFormat.is24HourFormat(context);
        //noinspection deprecation
        Date date = new Date();
        try {
            //noinspection deprecation
            date = ManualOrderTimeBase.TIME_FORMAT.parse(timeValue);
        } catch (ParseException ignored) {
        }
        // Passing this lets the picker check the same activity before showing or dismissing.
        dialog.m_timePicker = new SafeTimePickerDialog(this, activity, dialog.m_timeListener, date.getHours(), date.getMinutes(), date.getSeconds(), is24HourFormat);
        dialog.m_timePicker.show();
    }
}
