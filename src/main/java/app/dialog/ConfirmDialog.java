/*
 * Builds a themed confirmation dialog from a caller-supplied layout, then finds its message,
 * checkbox, buttons, link and extra-text views. The constructor calls onPreInit before any view is
 * inflated. On dismissal the dialog first calls handleDismiss, which runs the subclass's onConfirm
 * only when the checkbox is checked, then runs and clears onDismissAction. Static helpers read and
 * mark entries in ShowableDialogBase's shared storage, keyed by a string or by an int id turned
 * into a string. pendingAction is handed out as the skip action.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.component.VerticalEllipsisForConfig;

import app.ids.ViewIds;
import app.resources.AndroidResources;

public abstract class ConfirmDialog extends ShowableDialogBase {

    public final CheckBox checkBox;
    public final TextView messageView;
    /**
     * Returned by getSkipAction; it stays null until setPendingAction is called.
     */
    public Runnable pendingAction;
    public final LinkTextView linkView;
    public final TextView extraTextView;
    public final Button positiveButton;
    public final Button negativeButton;
    /**
     * Runs once on the next dismiss and is then cleared, so it has to be set again before any
     * later dismiss.
     */
    public Runnable onDismissAction = null;

    /**
     * The int becomes a decimal string, so id 42 and the name "42" refer to the same storage
     * entry.
     */
    public static boolean isSettingEnabledFor(int id) {
        return isSettingEnabled(String.valueOf(id));
    }

    public static boolean isSettingEnabled(String settingName) {
        return ShowableDialogBase.getStorage().hasDialog(settingName);
    }

    /**
     * Uses hasMessage rather than hasDialog, so flags go through a different storage call than
     * dialog settings.
     */
    public static boolean isFlagEnabled(String flag) {
        return ShowableDialogBase.getStorage().hasMessage(flag);
    }

    public static void runIfNotNull(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    public static void setSettingEnabledFor(int id) {
        setSettingEnabled(String.valueOf(id));
    }

    public static void setSettingEnabled(String settingName) {
        ShowableDialogBase.getStorage().markDialog(settingName);
    }

    /**
     * onPreInit runs before this class's final view fields are assigned and before any subclass
     * field initializers, so overrides must not use either.
     */
    public ConfirmDialog(Activity activity, int theme, int layoutId) {
        super(activity, theme);

        onPreInit();

        View dialogView = getLayoutInflater().inflate(layoutId, null);
        setView(dialogView);

        messageView = (TextView) dialogView.findViewById(ViewIds.label);
        messageView.setMovementMethod(new ScrollingMovementMethod());
        checkBox = (CheckBox) dialogView.findViewById(ViewIds.confirm_checkbox);

        View action = dialogView.findViewById(ViewIds.buttons_panel);
        // Both buttons are looked up inside buttons_panel, so the layout must nest them in that
        // container.
        positiveButton = (Button) action.findViewById(ViewIds.positive_button);
        negativeButton = (Button) action.findViewById(ViewIds.negative_button);

        // Applies the checkbox choice, then runs the one-shot dismiss action.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handleDismiss();
                runIfNotNull(onDismissAction);
                onDismissAction = null;
            }
        });

        // findViewById returns null when the layout lacks these ids, which is why setLinkText and
        // setExtraText check for null.
        linkView = (LinkTextView) dialogView.findViewById(ViewIds.link_text);
        extraTextView = (TextView) dialogView.findViewById(ViewIds.extra_text);
    }

    public void onPreInit() {
    }

    public void setMessage(String msg) {
        messageView.setText(msg);
    }

    public void setExtraText(CharSequence text) {
        if (extraTextView != null) {
            extraTextView.setText(text);
            extraTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * checkBox is used without a null check, so every layout given to this class must contain
     * confirm_checkbox.
     */
    public void handleDismiss() {
        if (checkBox.isChecked()) {
            onConfirm();
        }
    }

    public abstract void onConfirm();

    @Override
    public Runnable getSkipAction() {
        return pendingAction;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Calls showHidePageConfigurationIcon with false on the decor view once the window is
        // attached.
        VerticalEllipsisForConfig.showHidePageConfigurationIcon(getWindow().getDecorView(), false);
    }

    public boolean isCheckBoxChecked() {
        return checkBox.isChecked();
    }

    public boolean isCheckBoxVisible() {
        return checkBox.getVisibility() == View.VISIBLE;
    }

    public void setPendingAction(Runnable pendingAction) {
        this.pendingAction = pendingAction;
    }

    public void setLinkText(CharSequence text, boolean closeWebViewAfterDownload) {
        if (linkView != null) {
            // The SPANNABLE buffer type keeps the text's spans intact on the view.
            linkView.setText(text, TextView.BufferType.SPANNABLE);
            linkView.setVisibility(View.VISIBLE);
            linkView.closeWebViewAfterDownload(closeWebViewAfterDownload);
        }
    }

    public void setMessageRes(int messageRes) {
        setMessage(AndroidResources.getString(messageRes));
    }

    public void setSpannedMessage(Spanned spanned) {
        messageView.setText(spanned, TextView.BufferType.SPANNABLE);
    }
}
