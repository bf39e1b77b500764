/*
 * Reads an optional confirmation prompt from JSON shaped as
 * {"confirm":{"title","msg","pos_action","neg_action"}} and turns it into an Android alert dialog
 * whose positive button runs a Runnable supplied by the caller. parse always returns an instance
 * and falls back to the shared EMPTY sentinel. isValid gates both dialog helpers, so a prompt
 * missing any of its four texts produces no dialog. showConfirmDialog builds a new dialog, while
 * applyToDialog rewrites an existing one.
 */
package confirm;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.text.CommonUtils2;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmDialogInfo {
    /**
     * Shared sentinel for absent or unreadable prompts; its isValid is forced to false, so callers
     * can test validity without null checks.
     */
    public static final ConfirmDialogInfo EMPTY = new ConfirmDialogInfo(){

        @Override
        public boolean isValid() {
            return false;
        }
    };
    public String message;
    public String negativeAction;
    public String positiveAction;
    public String title;

    public ConfirmDialogInfo() {
    }

    /**
     * Keys missing inside confirm become empty strings through optString, and isValid then rejects
     * them; a null or confirm-less object leaves all four fields null.
     */
    public ConfirmDialogInfo(JSONObject jsonObject) {
        if (jsonObject != null && jsonObject.has("confirm")) {
            JSONObject confirm = jsonObject.optJSONObject("confirm");
            this.title = confirm.optString("title");
            this.message = confirm.optString("msg");
            this.positiveAction = confirm.optString("pos_action");
            this.negativeAction = confirm.optString("neg_action");
        }
    }

    /**
     * Returns the dialog created but not yet shown, or null when the JSON holds no valid prompt;
     * the negative button has no listener, so it only closes the dialog.
     */
    public static AlertDialog showConfirmDialog(Activity activity, final Runnable runnable, String json) {
        ConfirmDialogInfo info = ConfirmDialogInfo.parse(json);
        if (info.isValid()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true).setTitle(info.title).setMessage(info.message).setPositiveButton(info.positiveAction, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    runnable.run();
                }
            }).setNegativeButton(info.negativeAction, null);
            return builder.create();
        }
        return null;
    }

    /**
     * Example: null or empty text, malformed JSON or {"x":1} all return EMPTY; only an object that
     * has a confirm key is parsed into fields.
     */
    public static ConfirmDialogInfo parse(String json) {
        if (CommonUtils2.isEmptyText(json)) {
            return EMPTY;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("confirm")) {
                return new ConfirmDialogInfo(jsonObject);
            }
        }
        catch (JSONException jsonException) {
            return EMPTY;
        }
        return EMPTY;
    }

    /**
     * Reads the top-level message key, not the nested prompt; a missing key yields an empty string
     * and unparsable input yields null.
     */
    public static String extractMessage(String json) {
        try {
            return new JSONObject(json).optString("message");
        }
        catch (Exception exception) {
            return null;
        }
    }

    public static boolean hasConfirm(JSONObject jsonObject) {
        return jsonObject != null && jsonObject.has("confirm");
    }

    public static boolean applyToDialog(AlertDialog alertDialog, final Runnable runnable, String json) {
        ConfirmDialogInfo info = ConfirmDialogInfo.parse(json);
        if (info.isValid()) {
            alertDialog.setTitle(info.title);
            alertDialog.setMessage(info.message);
            // -1 and -2 are the platform's positive and negative button identifiers.
            alertDialog.setButton(-1, info.positiveAction, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    runnable.run();
                }
            });
            alertDialog.setButton(-2, info.negativeAction, (DialogInterface.OnClickListener) null);
            return true;
        }
        return false;
    }

    /**
     * All four texts must be non-empty; one blank button label is enough to suppress the dialog.
     */
    public boolean isValid() {
        return CommonUtils2.isNotEmpty(this.title) && CommonUtils2.isNotEmpty(this.message) && CommonUtils2.isNotEmpty(this.positiveAction) && CommonUtils2.isNotEmpty(this.negativeAction);
    }

}
