/*
 * Connects an order-entry edit text and two optional touch views to an EditTextHost. The edit text
 * is reached through getEditText and the touch views through getTouchView and getSelectAllView. A
 * touch or accessibility click saves the current text and passes a flag to setKeyboardHidden.
 * Losing focus reports the edited text and may hide the keyboard, and gaining focus reloads and
 * selects the text. All text moves through the host callbacks, and the controller's own state is
 * the shouldHideKeyboard flag. setupListeners has to run once the host's views exist, or nothing
 * gets wired.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import atws.shared.ui.component.EnhancedEditText;
import atws.shared.util.BaseUIUtil;

public class OrderEditTextController extends OrderPreviewHeaderBase implements SpinnerRepeatTouchListener.StepListener {

    public interface EditTextHost extends HeaderHost {

        void setKeyboardHidden(boolean hidden);

        void refreshText(String ruleValue);

        EditText getEditText();

        View getActionView();

        View getSelectAllView();

        View getTouchView();

        String getCurrentText();

        void onTextSaved(String text);

        void onTextEdited(String ruleValue);

        void onFocusLost();
    }

    /**
     * Attached to the touch view by setupListeners and stopped in dismissDialog. It is built with
     * false and with this controller as its step listener.
     */
    public final SpinnerRepeatTouchListener touchHandler = new SpinnerRepeatTouchListener(false, this);
    public final SpinnerRepeatTouchListener touchHandlerSelectAll = new SpinnerRepeatTouchListener(true, this);
    public final FocusChangeHandler focusHandler = new FocusChangeHandler();
    public final EditTextHost host3;
    /**
     * disableKeyboardHide clears this flag, and every focus loss sets it back to true. A single
     * disable therefore skips the keyboard hide only on the next focus loss.
     */
    public boolean shouldHideKeyboard = true;

    public OrderEditTextController(EditTextHost host) {
        super(host);
        host3 = host;
    }

    /**
     * Accessibility click on the select-all view goes through onStep(true), so it saves the text
     * and passes true to setKeyboardHidden. Returning true marks the action as handled.
     */
    private boolean onAccessibilityShow(View host, AccessibilityViewCommand.CommandArguments arguments) {
        onStep(true);
        return true;
    }

    /**
     * Accessibility click on the touch view goes through onStep(false), which saves the text and
     * passes false to setKeyboardHidden.
     */
    private boolean onAccessibilityHide(View host, AccessibilityViewCommand.CommandArguments arguments) {
        onStep(false);
        return true;
    }


    @Override
    public void onStep(boolean increment) {
        EditText view = host3.getEditText();
        focusHandler.saveText(view);
        host3.setKeyboardHidden(increment);
    }

    @Override
    public void dismissDialog() {
        super.dismissDialog();

        // Both repeat-touch listeners are stopped after the base dismissal.
        touchHandler.stop();
        touchHandlerSelectAll.stop();
    }

    @Override
    public void openDialog(Activity context, View anchor) {
        EditText edit = host3.getEditText();
        if (edit != null) {
            focusHandler.saveText(edit);
        }

        if (getDialog() == null) {
            onViewReady(context, anchor);
        }
    }

    /**
     * Empty hook that openDialog calls the first time a dialog is needed; subclasses fill it in.
     */
    public void onViewReady(Activity context, View anchor) {
    }

    /** Shows the current text of the field in its edit text. */
    public void initialize() {
        host3.refreshText(host3.getCurrentText());
    }

    public void disableKeyboardHide() {
        shouldHideKeyboard = false;
    }

    /**
     * Each view is optional, and a null view is skipped. ACTION_CLICK is replaced with a null
     * label, so accessibility clicks go to the onAccessibility handlers instead of the default
     * click.
     */
    public void setupListeners() {
        View v = host3.getTouchView();
        if (v != null) {
            v.setOnTouchListener(touchHandler);
            ViewCompat.replaceAccessibilityAction(v, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, this::onAccessibilityHide);
        }

        v = host3.getSelectAllView();
        if (v != null) {
            v.setOnTouchListener(touchHandlerSelectAll);
            ViewCompat.replaceAccessibilityAction(v, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, this::onAccessibilityShow);
        }

        EditText view = host3.getEditText();
        if (view != null) {
            // Works together with the selectAll call on focus gain, so the whole value is replaced
            // on typing.
            view.setSelectAllOnFocus(true);
            // The enter-key action is routed to focusHandler as its EditDoneListener, which ends
            // in onEditDone and host.onTextEdited.
            BaseUIUtil.setupEnterKeyAction(view, focusHandler, view.getId(), host3.getActionView());
            view.setOnFocusChangeListener(focusHandler);
        }
    }

    @Override
    public void onDialogOptionSelected(int which) {

    }

    /**
     * Serves as both the focus listener and the enter-key listener of the edit text, so both paths
     * report text through the same host calls.
     */
    public class FocusChangeHandler implements BaseUIUtil.EditDoneListener, View.OnFocusChangeListener {

        /**
         * Created on the thread that builds the controller and used only to defer the
         * keyboard-hide check.
         */
        public final Handler handler = new Handler();

        @Override
        public void onEditDone(EditText v) {
            host3.onTextEdited(v.getText().toString());
        }

        public final void saveText(EditText v) {
            host3.onTextSaved(v.getText().toString());
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            final EditText view = (EditText) v;
            if (!hasFocus) {
                if (shouldHideKeyboard) {
                    // The hide is posted so it runs after focus has moved. If the new focus is an
                    // EnhancedEditText, the keyboard is left open for it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = host3.context();
                            if (activity != null && !(activity.getCurrentFocus() instanceof EnhancedEditText)) {
                                BaseUIUtil.hideKeyboardFromBinder(host3.getSelectedView().getContext(), view.getWindowToken());
                            }
                        }
                    });
                }
                // Reset to true before the edit is reported, so a disableKeyboardHide call covers
                // only this one focus loss.
                shouldHideKeyboard = true;
                onEditDone(view);
                host3.onFocusLost();
            } else {
                // On focus gain the host's current text is reloaded first, and then all of it is
                // selected for replacement.
                host3.refreshText(host3.getCurrentText());
                view.selectAll();
            }
        }
    }
}
