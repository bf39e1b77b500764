package atws.shared.activity.orders;

import android.content.Context;

import atws.shared.app.SafeDialog;
import atws.shared.ui.TimePickerDialog;

/**
 * A TimePickerDialog whose show and dismiss do nothing once SafeDialog reports the activity held
 * by the given TimeEditorClickListener as finished. The listener passes itself when it creates the
 * picker.
 */
public class SafeTimePickerDialog extends TimePickerDialog {
    /**
     * Only its activity is read, by both guards.
     */
    public final TimeEditorClickListener clickListener;

    public SafeTimePickerDialog(TimeEditorClickListener clickListener, Context context, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute, int second, boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, second, is24HourView);
        this.clickListener = clickListener;
    }

    @Override
    public void dismiss() {
        if (SafeDialog.isActivityFinished(clickListener.activity))
            return;
        super.dismiss();
    }

    @Override
    public void show() {
        if (SafeDialog.isActivityFinished(clickListener.activity))
            return;
        super.show();
    }
}
