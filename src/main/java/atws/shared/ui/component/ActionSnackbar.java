/*
 * Builds and shows a custom bottom bar. make inflates one of two layouts, picks which button will
 * carry the main action, tints the icon to match the text, and attaches a scale animation
 * callback. Callers then chain setMessage, setAction, setIconAction and setHelpLink, each of which
 * finds its view in the inflated layout and wires it. Clicks on the action button, the icon and
 * the help link each do their work and then dismiss the bar. show proceeds only when the async
 * toast feature is allowed and the bar has not been silenced through its help key, so setHelpLink
 * must run before show for suppression to apply.
 */
package atws.shared.ui.component;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.ContentViewCallback;

import control.AllowedFeatures;

import app.dialog.ConfirmDialog;

import app.ids.LayoutIds2;
import app.ids.ViewIds;

import utils.CommonUtils2;

public class ActionSnackbar extends BaseTransientBottomBar<ActionSnackbar> {

    /**
     * View id of the button that setAction fills, chosen in make from the displayHelp flag.
     */
    public final int actionId;
    public String helpKey;
    /**
     * When true and helpKey is non-empty, show reads the stored setting for helpKey and skips
     * showing if that setting is enabled.
     */
    public boolean suppressible;

    public ActionSnackbar(ViewGroup parent, View content, ContentViewCallback contentViewCallback, int actionId) {
        super(parent, content, contentViewCallback);
        this.actionId = actionId;
    }

    /**
     * Invokes the caller's listener first and only then dismisses, so the listener runs while the
     * bar is still up.
     */
    private void runAction(View.OnClickListener listener, View v) {
        listener.onClick(v);
        dismiss();
    }

    /**
     * Enables the setting stored under id, which show later reads to skip this bar, then
     * dismisses.
     */
    private void showMessageAndDismiss(String id, View v) {
        ConfirmDialog.setSettingEnabled(id);
        dismiss();
    }

    public static ActionSnackbar make(ViewGroup parent, int duration, final boolean wideCaption, boolean displayHelp) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layout = wideCaption ? LayoutIds2.snackbar_wide : LayoutIds2.snackbar;
        // With displayHelp the main action goes to the alternate button, leaving the regular
        // action button free for setHelpLink.
        int buttonId = displayHelp ? ViewIds.snackbar_alt_action : ViewIds.snackbar_action;
        View wrapper = inflater.inflate(layout, parent, false);
        // Only the narrow layout's icon is tinted, using the text's color state list so the icon
        // and text match.
        if (!wideCaption) {
            ImageView iconView = (ImageView) wrapper.findViewById(ViewIds.snackbar_icon);
            TextView textView = (TextView) wrapper.findViewById(ViewIds.snackbar_text);
            iconView.setImageTintList(textView.getTextColors());
        }
        ContentViewCallback contentViewCallback = new SnackbarContentCallback(wrapper);
        ActionSnackbar result = new ActionSnackbar(parent, wrapper, contentViewCallback, buttonId);
        // Clears padding on the bar's view so only the inflated layout sets the spacing.
        result.getView().setPadding(0, 0, 0, 0);
        result.setDuration(duration);
        return result;
    }

    public ActionSnackbar setAction(CharSequence text, View.OnClickListener listener) {
        Button message = (Button) getView().findViewById(actionId);
        message.setText(text);
        message.setVisibility(View.VISIBLE);
        // Clicking runs the listener and then dismisses the bar.
        message.setOnClickListener(view -> {
            listener.onClick(view);
            dismiss();
        });
        return this;
    }

    public ActionSnackbar setIconAction(View.OnClickListener listener) {
        ImageView icon = (ImageView) getView().findViewById(ViewIds.snackbar_icon);
        icon.setOnClickListener(v -> runAction(listener, v));
        return this;
    }


    public ActionSnackbar setHelpLink(boolean suppressible, String suppressId) {
        this.suppressible = suppressible;
        helpKey = suppressId;
        // This is the regular action button; it stays hidden unless suppressible is true and the
        // layout contains it, and make with displayHelp keeps it apart from the main action
        // button.
        View helpView = getView().findViewById(ViewIds.snackbar_action);
        if (suppressible && helpView != null) {
            helpView.setVisibility(View.VISIBLE);
            helpView.setOnClickListener(wrapper -> showMessageAndDismiss(suppressId, wrapper));
        }
        return this;
    }

    public ActionSnackbar setMessage(CharSequence text) {
        TextView message = (TextView) getView().findViewById(ViewIds.snackbar_text);
        message.setText(text);
        return this;
    }

    @Override
    public void show() {
        // Example: suppressible true, a non-empty helpKey and its setting enabled make all three
        // inner tests false, so nothing is shown; if either of the first two fails, the bar shows
        // whenever the feature check passes.
        if (AllowedFeatures.ASYNC_TOAST.isAllowed(true) && (!suppressible || !CommonUtils2.isNotEmpty(helpKey) || !ConfirmDialog.isSettingEnabled(helpKey))) {
            super.show();
        }
    }

    /**
     * Scales the inflated content vertically from zero to full height on entry and back to zero on
     * exit, with the delay and duration the base bar passes in.
     */
    public static class SnackbarContentCallback implements ContentViewCallback {
        public View contentView;

        public SnackbarContentCallback(View content) {
            contentView = content;
        }

        private void relayout() {
            contentView.requestLayout();
        }

        @Override
        public void animateContentIn(int delay, int duration) {
            ViewCompat.setScaleY(contentView, 0f);
            // After the grow-in finishes, a layout pass is requested on the content.
            ViewCompat.animate(contentView)
                    .scaleY(1f)
                    .setDuration(duration)
                    .setStartDelay(delay)
                    .withEndAction(() -> relayout());
        }

        @Override
        public void animateContentOut(int delay, int duration) {
            ViewCompat.setScaleY(contentView, 1f);
            ViewCompat.animate(contentView)
                    .scaleY(0f)
                    .setDuration(duration)
                    .setStartDelay(delay);
        }
    }

    /**
     * A duration in milliseconds, five seconds, that callers can hand to make.
     */
    public static int defaultDuration = 5000;
}
