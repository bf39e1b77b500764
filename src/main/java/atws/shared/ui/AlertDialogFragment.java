/*
 * Shows an alert dialog described by an arguments bundle that createFragmentBundle builds, and
 * forwards cancel, dismiss and button clicks to an optional Listener. The caller sets the bundle
 * as arguments and registers the listener. onCreateGuarded then reads the id, and onCreateDialog
 * builds the dialog with an HTML message, an optional title and optional buttons. Each callback
 * passes the id so one listener can tell several dialogs apart. onStart makes links in the message
 * clickable.
 */
package atws.shared.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import atws.shared.activity.launcher.BaseDialogFragment;

public class AlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    private static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String POSITIVE_BUTTON = "positiveButton";
    public static final String NEGATIVE_BUTTON = "negativeButton";
    private static final String ID = "id";

    /**
     * Read from the arguments in onCreateGuarded; it stays 0 until then, so callbacks before that
     * would report 0.
     */
    private int m_id;
    /**
     * Kept only in this field and not in the arguments bundle, so it must be set again on any new
     * instance; every callback skips it when null.
     */
    private Listener m_listener;

    public interface Listener {
        void onDismiss2(int id, DialogInterface dialog);

        void onCancel2(int id, DialogInterface dialog);

        void onClick2(int id, DialogInterface dialog, int which);
    }

    public void setOnAlertDialogFragmentListener(Listener listener) {
        m_listener = listener;
    }

    /**
     * A null button label is not stored, so its key is absent when onCreateDialog reads it and
     * that button is not added.
     */
    public static Bundle createFragmentBundle(int id, String title, String message, String positiveButton,
                                              String negativeButton) {
        Bundle bundle = new Bundle();
        bundle.putInt(ID, id);
        bundle.putString(TITLE, title);
        bundle.putString(MESSAGE, message);
        if (positiveButton != null) {
            bundle.putString(POSITIVE_BUTTON, positiveButton);
        }
        if (negativeButton != null) {
            bundle.putString(NEGATIVE_BUTTON, negativeButton);
        }
        return bundle;
    }

    @Override public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (m_listener != null) {
            m_listener.onCancel2(m_id, dialog);
        }
    }

    /**
     * Both buttons share this listener, so which is the DialogInterface button constant that tells
     * positive from negative.
     */
    @Override public void onClick(DialogInterface dialog, int which) {
        if (m_listener != null) {
            m_listener.onClick2(m_id, dialog, which);
        }
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(TITLE);

        String message = getArguments().getString(MESSAGE);
        String positiveButton = getArguments().getString(POSITIVE_BUTTON);
        String negativeButton = getArguments().getString(NEGATIVE_BUTTON);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The message is parsed as HTML, so tags in it are rendered and anchors become links.
        builder.setMessage(Html.fromHtml(message));

        if (title != null) {
            builder.setTitle(title);
        }

        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, this);
        }

        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, this);
        }
        return builder.create();
    }

    @Override public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        m_id = getArguments().getInt(ID);
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (m_listener != null) {
            m_listener.onDismiss2(m_id, dialog);
        }
    }

    /**
     * Runs after the dialog exists, so the message TextView can be found; LinkMovementMethod lets
     * the links from the HTML message respond to taps.
     */
    @Override public void onStart() {
        super.onStart();
        ((TextView) getDialog().findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public String logPrefix() {
        return "Alert Dialog";
    }
}
