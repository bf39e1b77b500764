package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import atws.shared.app.ActivityDialog;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;

/**
 * Dialog that belongs to an activity under a dialog id: a message (and optional header) in the
 * view from getLayoutId(), up to three buttons that each run an action, and an action for cancel.
 */
public class MessageDialog extends ActivityDialog {

    public final Activity activity;
    public final int dialogId;
    public final View contentView;
    public final TextView messageView;
    public Runnable cancelAction;
    public Runnable okAction;

    public MessageDialog(Activity activity, int dialogId) {
        this(activity, dialogId, true, false);
    }

    public MessageDialog(Activity activity, int dialogId, boolean cancelable, boolean cancelOnTouchOutside) {
        this(activity, dialogId, cancelable, cancelOnTouchOutside, null);
    }

    /**
     * getLayoutId() is called here, before a subclass's own fields are set.
     */
    public MessageDialog(Activity activity, int dialogId, boolean cancelable, boolean cancelOnTouchOutside, String title) {
        super(activity);
        this.activity = activity;
        this.dialogId = dialogId;
        setOwnerActivity(activity);

        contentView = getLayoutInflater().inflate(getLayoutId(), null);
        setView(contentView);
        messageView = (TextView) contentView.findViewById(ViewIds.label);

        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        if (title != null) {
            setTitle(title);
        }
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                runIfNotNull(cancelAction);
            }
        });
    }

    public static void runIfNotNull(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    public int getLayoutId() {
        return LayoutIds2.message_dialog;
    }

    /** Key that tells this dialog apart from others; the dialog id. */
    public String dialogKey() {
        return String.valueOf(dialogId);
    }

    public TextView getMessageView() {
        return messageView;
    }

    @Override
    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setMessage(int messageRes) {
        setMessage(AndroidResources.getString(messageRes));
    }

    /**
     * Shows the message with a single OK button that runs the action.
     */
    public void setMessage(String message, Runnable okAction) {
        setMessage(message);
        setPositiveButton(AndroidResources.getString(StringIds.ok), okAction);
    }

    /**
     * The header view is optional in the layout; without one the text becomes the title.
     */
    public void setHeaderText(String text) {
        TextView header = (TextView) contentView.findViewById(ViewIds.header);
        if (header != null) {
            header.setText(text);
            header.setVisibility(View.VISIBLE);
        } else {
            setTitle(text);
        }
    }

    public void setHeaderTitle(String title, Drawable icon) {
        setTitle(title);
        setIcon(icon);
    }

    public void setPositiveButton(String text, Runnable action) {
        setActionButton(DialogInterface.BUTTON_POSITIVE, text, action);
    }

    public void setNegativeButton(String text, Runnable action) {
        setActionButton(DialogInterface.BUTTON_NEGATIVE, text, action);
    }

    public void setNeutralButton(String text, Runnable action) {
        setActionButton(DialogInterface.BUTTON_NEUTRAL, text, action);
    }

    /**
     * The positive button runs its own action; when it has none it runs okAction instead.
     */
    public void setActionButton(final int which, String text, final Runnable action) {
        setButton(which, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                if (action != null) {
                    action.run();
                } else if (button == DialogInterface.BUTTON_POSITIVE) {
                    runIfNotNull(okAction);
                }
            }
        });
    }

    public void setOkAction(Runnable okAction) {
        this.okAction = okAction;
    }

    public void setCancelAction(Runnable cancelAction) {
        this.cancelAction = cancelAction;
    }

    /** A negative button that does what cancelling does. */
    public void setCancelAction(String text, Runnable cancelAction) {
        setCancelAction(cancelAction);
        setNegativeButton(text, cancelAction);
    }

    @Override
    public void show() {
        if (isActivityDestroyed()) {
            return;
        }
        if (shouldSkip()) {
            runIfNotNull(getSkipAction());
        } else {
            super.show();
        }
    }
}
