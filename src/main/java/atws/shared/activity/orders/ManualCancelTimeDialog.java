/*
 * A dialog fragment for picking a date and a time, each shown as text in its own view, with a
 * clear button and two dialog buttons. Tapping a text view opens a picker. The picker's listener
 * writes formatted text back through setDateEditorValue or setTimeEditorValue, and when the other
 * view still shows its placeholder, each one fills that view with the current moment. The clear
 * button puts both placeholders back. Across recreation both texts are saved as one "date|time"
 * string and split again. getValuesInMilliSeconds parses the two texts back into a Calendar.
 * setInitialArguments must run before the dialog is created, because onCreateDialog reads the
 * title and button caption from the arguments.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import alerts.ManualOrderTimeBase;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;

import atws.shared.app.SafeDialog;
import atws.shared.ui.AlertDialogFragment;
import atws.shared.ui.TimePickerDialog;
import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class ManualCancelTimeDialog extends AlertDialogFragment {
    /**
     * Key under which onSaveInstanceState stores the joined "date|time" text that onCreateDialog
     * splits again.
     */
    private static final String ARGUMENT_DATE_TIME = "ARGUMENT_DATE_TIME";
	
	/**
	 * Package-visible so that TimeEditorClickListener can read the current time text when it opens
	 * its picker.
	 */
	TextView m_timeEditor;
	private TextView m_dateEditor;
	/** Fields keep references to the created dialogs so they can be dismissed when the view is destroyed. **/
	TimePickerDialog m_timePicker;
	private DatePickerDialog m_datePicker;
	/**
	 * Shown while the editors hold a real value and hidden by its own click. After a restore it is
	 * visible exactly when the date text is not the no-date placeholder.
	 */
	private View m_clearButton;

    /**
     * Argument keys read in onCreateDialog and written by setInitialArguments.
     */
    public static final String TITLE = "TITLE";
    public static final String POSITIVE_BUTTON_CAPTION = "POSITIVE_BUTTON_CAPTION";
    public static final String ALLOC_ID = "alloc_id";

    /**
     * Defaults only; onCreateDialog overwrites both from the arguments, using the same ids when a
     * key is missing.
     */
    private int m_title = StringIds.manual_cancel_time_title;
    private int m_positiveButtonCaption = StringIds.manual_cancel_time_positive;

    /**
     * Maps dialog buttons to handlers. The positive handler is run without a null check, so it
     * must be given. The negative and dismiss handlers may be null. Cancel does nothing, and any
     * other button id is only logged.
     */
    public static Listener createOnAlertDialogFragmentListener(final Runnable positiveHandler,
                                                                    final Runnable negativeHandler,
                                                                    final DialogInterface.OnDismissListener dismissHandler) {
        return new Listener() {
            public void onClick2(int index, DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        positiveHandler.run();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (negativeHandler != null) {
                            negativeHandler.run();
                        }
                        break;
                    default:
                        CommonUtils2.logErrorMessage("non supported: " + which);
                        break;
                }
            }

            @Override
            public void onCancel2(int index, DialogInterface dialog) {

            }

            @Override
            public void onDismiss2(int index, DialogInterface dialog) {
                if (dismissHandler != null) {
                    dismissHandler.onDismiss(dialog);
                }
            }
        };
    }

    /**
     * The Date starts as the current moment, so its date part is today; only the hour, minute and
     * second are replaced before setTimeEditorValue formats it with TIME_FORMAT.
     */
    final TimePickerDialog.OnTimeSetListener m_timeListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(int hourOfDay, int minutes, int seconds) {
            //noinspection deprecation
            Date time = new Date();
            time.setHours(hourOfDay);
            time.setMinutes(minutes);
            time.setSeconds(seconds);
            setTimeEditorValue(time);
        }
    };

    /**
     * Combines the texts of the date and time editors into a calendar.
     */
    private Calendar getValue() {
        String date = m_dateEditor.getText().toString();
        String time = m_timeEditor.getText().toString();
        return ManualOrderTimeControl.parseDateTime(date, time);
    }

    private void setDateEditorValue(Date date) {
        // A date that falls on the current day is shown as the "today" string instead of the
        // formatted date.
        if (DateUtils.isToday(date.getTime())) {
            m_dateEditor.setText(StringIds.today);
        } else {
            m_dateEditor.setText(ManualOrderTimeBase.DATE_FORMAT.format(date));
        }
        // The date text is already set before this check, so the nested setTimeEditorValue finds
        // no no-date placeholder and does not call back here, which stops the mutual recursion.
        if (m_timeEditor.getText().equals(AndroidResources.getString(StringIds.no_time))) {
            setTimeEditorValue(Calendar.getInstance().getTime());
            m_clearButton.setVisibility(View.VISIBLE);
        }
    }

    private void setTimeEditorValue(Date date) {
        m_timeEditor.setText(ManualOrderTimeBase.TIME_FORMAT.format(date));
        // The time text is set first for the same reason: the nested setDateEditorValue then sees
        // a real time and does not call back.
        if (m_dateEditor.getText().equals(AndroidResources.getString(StringIds.no_date))) {
            setDateEditorValue(Calendar.getInstance().getTime());
            m_clearButton.setVisibility(View.VISIBLE);
        }
    }

    private final DatePickerDialog.OnDateSetListener m_dateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            //noinspection deprecation
            Date date = new Date();
            // The day is set to 1 before the year and month change so that a current day of, say,
            // 31 cannot roll the date into the following month when the target month is shorter.
            // The real day is set last.
            date.setDate(1);
            // Date counts years from 1900, so a picker year Y is stored as Y - 1900.
            date.setYear(year - 1900);
            date.setMonth(monthOfYear);
            date.setDate(dayOfMonth);
            setDateEditorValue(date);
        }
    };

    public Long getValuesInMilliSeconds() {
        Calendar value = getValue();
        // Epoch milliseconds of the parsed editors, or null when getValue yields null.
        return value == null ? null : value.getTimeInMillis();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        // getArguments() must be non-null here, so setInitialArguments has to be called before the
        // fragment shows its dialog.
        m_title = getArguments().getInt(TITLE, StringIds.manual_cancel_time_title);
        m_positiveButtonCaption = getArguments().getInt(POSITIVE_BUTTON_CAPTION, StringIds.manual_cancel_time_positive);
        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(m_title);
        // Back presses and outside taps do not close the dialog; only its buttons do.
        setCancelable(false);
        // Inflating with the builder's context gives the content the dialog's theme.
        Context context = builder.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutIds2.manual_cancel_time_dialog, null);

        m_clearButton = view.findViewById(ViewIds.clear_button);
        m_clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both editors go back to their placeholder texts. The next date or time picked
                // then fills the other editor with the current moment again.
                m_timeEditor.setText(StringIds.no_time);
                m_dateEditor.setText(StringIds.no_date);
                m_clearButton.setVisibility(View.GONE);
            }
        });

        m_timeEditor = (TextView) view.findViewById(ViewIds.time_editor);
        // The listener creates the time picker and stores it in m_timePicker so onDestroyView can
        // dismiss it.
        m_timeEditor.setOnClickListener(new TimeEditorClickListener(this, context, activity));
        
        m_dateEditor = (TextView) view.findViewById(ViewIds.date_editor);
        m_dateEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dateValue = m_dateEditor.getText().toString();
                Date date = new Date();
                // When the text does not parse, date keeps the current moment and the picker opens
                // there.
                try {
                    date = ManualOrderTimeBase.DATE_FORMAT.parse(dateValue);
                } catch (ParseException ignored) {
                }
                // noinspection deprecation
                m_datePicker = new DatePickerDialog(activity, m_dateListener, date.getYear() + 1900, date.getMonth(), date.getDate()) {
                    // The picker is neither shown nor dismissed once SafeDialog reports the
                    // activity as finished.
                    @Override
                    public void dismiss() {
                        if (SafeDialog.isActivityFinished(activity)) {
                            return;
                        }
                        super.dismiss();
                    }

                    @Override
                    public void show() {
                        if (SafeDialog.isActivityFinished(activity)) {
                            return;
                        }
                        super.show();
                    }
                };

                m_datePicker.show();
            }
        });

        // On recreation both texts come from the saved "date|time" string, and onStart then leaves
        // them alone because they are no longer empty.
        if (savedState != null) {
            String dateTimeArg = savedState.getString(ARGUMENT_DATE_TIME);
            if (dateTimeArg != null) {
                String[] dateTime = ManualOrderTimeControl.splitDateTime(dateTimeArg);
                m_dateEditor.setText(dateTime[0]);
                m_timeEditor.setText(dateTime[1]);
                BaseUIUtil.setVisible(m_clearButton, !AndroidResources.getString(StringIds.no_date).equals(dateTime[0]));
            }
        }

        builder.setView(view);
        // The fragment itself is the click listener for both buttons.
        builder.setPositiveButton(m_positiveButtonCaption, this);
        builder.setNegativeButton(StringIds.cancel, this);

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Open pickers are closed before the view goes away.
        ManualOrderTimeBase.dismissDialogs(m_datePicker, m_timePicker);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "|" separator is what ManualOrderTimeControl.splitDateTime splits on during restore.
        outState.putString(ARGUMENT_DATE_TIME, m_dateEditor.getText().toString() + "|" + m_timeEditor.getText().toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only on a first show with both texts empty. The date is set first; the time text is then
        // still empty rather than the no-time placeholder, so setDateEditorValue does not fill it,
        // and the next line sets it.
        if (CommonUtils2.isEmptyText(m_dateEditor.getText().toString()) && CommonUtils2.isEmptyText(m_timeEditor.getText().toString())) {
            Calendar calendar = Calendar.getInstance();
            setDateEditorValue(calendar.getTime());
            setTimeEditorValue(calendar.getTime());
        }
    }

    public void setInitialArguments() {
        // A fresh bundle with the default title and positive caption.
        setInitialArguments(null, StringIds.manual_cancel_time_title, StringIds.manual_cancel_time_positive);
    }

    public void setInitialArguments(Bundle args, int title, int positiveCaption) {
        // A given bundle is reused, so any extras the caller put in it stay next to the title and
        // caption.
        Bundle resArgs = args != null ? args : new Bundle();
        resArgs.putInt(TITLE, title);
        resArgs.putInt(POSITIVE_BUTTON_CAPTION, positiveCaption);
        setArguments(resArgs);
    }
}
