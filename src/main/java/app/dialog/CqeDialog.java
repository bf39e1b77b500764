package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import app.ids.StringIds;
import app.remote.CqeServiceResponse;
import app.resources.AndroidResources;

import atws.shared.activity.orders.OrderFailResponse;

/**
 * Shows an error message and, once the CQE service has answered, its explanation under it.
 */
public class CqeDialog extends MessageDialog {
    public final String message;
    public final OrderFailResponse orderKey;
    public CqeServiceResponse response;
    public boolean plainMessage;

    public CqeDialog(Activity activity, String message, OrderFailResponse orderKey) {
        super(activity, -1);
        this.message = message;
        this.orderKey = orderKey;
        setMessage(message);
    }

    public static CqeDialog create(Activity activity, String message, CqeServiceResponse response, Runnable onDismiss) {
        return create(activity, message, response, onDismiss, null);
    }

    public static CqeDialog create(Activity activity, String message, CqeServiceResponse response, final Runnable onDismiss, OrderFailResponse orderKey) {
        CqeDialog dialog = new CqeDialog(activity, message, orderKey);
        dialog.setPositiveButton(AndroidResources.getString(StringIds.ok), null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                runIfNotNull(onDismiss);
            }
        });
        dialog.setResponse(response);
        return dialog;
    }

    /**
     * Shows the message alone; a response that arrives later no longer adds its explanation.
     */
    public void showPlainMessage() {
        plainMessage = true;
        setMessage(message);
    }

    public void setResponse(CqeServiceResponse response) {
        this.response = response;
        if (!plainMessage && response != null && !TextUtils.isEmpty(response.m_text)) {
            setMessage(message + "\n\n" + response.m_text);
        } else {
            setMessage(message);
        }
    }
}
