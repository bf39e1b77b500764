/*
 * Edits an alert's text and email address for a DialogHost. bindViews fills both fields from the
 * intent extras and applies the isEditable flag, which defaults to true. The back key compares the
 * fields with those extras: a difference shows dialog 4, otherwise the edit is cancelled. Saving
 * returns both strings with RESULT_OK. Cancelling returns RESULT_CANCELED with no data. The host
 * intent must carry extras, because both bindViews and hasChanges read them directly.
 */
package alerts;

import app.resources.AndroidResources;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import app.locale.LocalizedStrings;

import atws.app.R;
import app.ids.StringIds;

import utils.CommonUtils2;

public class AlertTextEditor  {

    public EditText textField;
    public EditText emailField;

    /**
     * These two runnables are shared by the confirmation dialog, the back-key path and the
     * keyboard Done action.
     */
    public Runnable cancelAction = new Runnable() {
        @Override
        public void run() {
            cancelAndClose();
        }
    };

    public Runnable saveAction = new Runnable() {
        @Override
        public void run() {
            saveAndClose();
        }
    };

    public final DialogHost host;

    public AlertTextEditor(DialogHost host) {
        this.host = host;
    }

    public View findView(int id) {
        return host.findViewById(id);
    }

    public final Activity getActivity() {
        return host.getActivity();
    }

    public Intent getHostIntent() {
        return host.getIntent();
    }

    public void finish() {
        getActivity().finish();
    }

    /**
     * Passes saveAction, cancelAction and null as the three actions, next to the positive,
     * negative and neutral labels.
     */
    public final Dialog createConfirmDialog() {
        return BaseUIUtil.createDialogCore(getActivity(),
                AndroidResources.getString(StringIds.unsaved_text_message),
                StringIds.dialog_positive,
                StringIds.dialog_negative,
                StringIds.dialog_neutral,
                saveAction,
                cancelAction,
                null);
    }

    /**
     * Any difference in either field counts as a change. A null extra compared with an empty field
     * is left to CommonUtils2.equalStrings.
     */
    public boolean hasChanges() {
        Bundle params = getHostIntent().getExtras();
        return !CommonUtils2.equalStrings(params.getString("atws.activity.alerts.text"), textField.getText().toString()) ||
                !CommonUtils2.equalStrings(params.getString("atws.activity.alerts.email"), emailField.getText().toString());
    }


    public void bindViews() {
        textField = (EditText) findView(R.id.alert_text_edit);
        emailField = (EditText) findView(R.id.alert_email_edit);

        Bundle params = getHostIntent().getExtras();
        textField.setText(params.getString("atws.activity.alerts.text"));
        emailField.setText(params.getString("atws.activity.alerts.email"));
        // Pressing Done on the email field saves and closes immediately, without asking for
        // confirmation.
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    saveAndClose();
                    return true;
                }
                return false;
            }
        });
        boolean isEditable = params.getBoolean("atws.activity.alerts.isEditable", true);
        emailField.setEnabled(isEditable);
        textField.setEnabled(isEditable);
    }

    /**
     * Id 4 must match the id that handleKeyDown passes to showTheDialog.
     */
    public Dialog createDialog(int id) {
        switch (id) {
        case 4: // confirmation dialog for unsaved changes
            return createConfirmDialog();
        default:
            return null; // unknown dialog id
        }
    }

    /**
     * Back is always consumed, so the host's default back handling never runs.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (hasChanges()) {
                host.showTheDialog(4);
            } else {
                cancelAction.run();
            }
            return true;
        default:
            return false;
        }
    }

    public void saveAndClose() {
        Intent result = new Intent();
        result.putExtra("atws.activity.alerts.text", textField.getText().toString());
        result.putExtra("atws.activity.alerts.email", emailField.getText().toString());
        host.setResult(Activity.RESULT_OK, result);
        finish();
    }

    public void cancelAndClose() {
        host.setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
