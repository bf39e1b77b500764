/*
 * Base for a picker that pairs an optional text field with a row of wheel views inside a given
 * container. The constructor finds the field and the wheel row and makes Enter or the Done action
 * hide the keyboard and pass the field's text to onSubmit. setupWheels detaches the field through
 * the subclass, labels and wires the cancel and OK buttons, and rebuilds one wheel per adapter,
 * each of whose selections calls onWheelChanged. A button press first submits the typed text and
 * then calls onConfirm or onCancel, so subclasses receive the typed value before confirming.
 */
package atws.shared.ui.component;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import app.ids.ViewIds;

public abstract class PickerPanel<T> {

    /**
     * May be null when the layout has no text field; every use in this class checks for that.
     */
    public EditText editText;
    public ViewGroup wheelContainer;
    public final ViewGroup container;
    /**
     * Shared buffer handed out by getBuffer; this class itself never writes to it.
     */
    public final StringBuffer buffer = new StringBuffer();

    public PickerPanel(ViewGroup container) {
        this.container = container;
        editText = (EditText) container.findViewById(ViewIds.picker_edit_text);
        wheelContainer = (ViewGroup) container.findViewById(ViewIds.picker_wheels);
        if (editText != null) {
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View val, int keyCode, KeyEvent event) {
                    // Only the key-down of Enter counts, so one key press submits once.
                    if ((val.getId() == ViewIds.picker_edit_text) && (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        BaseUIUtil.hideKeyboardFromBinder(PickerPanel.this.container.getContext(), editText.getWindowToken());
                        submitInput();
                        return true;
                    }
                    return false;
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView val, int actionId, KeyEvent event) {
                    // Handles the soft keyboard's Done action; other editor actions return false
                    // and keep their default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        BaseUIUtil.hideKeyboardFromBinder(PickerPanel.this.container.getContext(), editText.getWindowToken());
                        submitInput();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Assumes every child of the wheel row is a WheelView, as setupWheels builds it; any other
     * child type would throw ClassCastException.
     */
    public void resetWheels() {
        for (int i = 0; i < wheelContainer.getChildCount(); i++) {
            ((WheelView) wheelContainer.getChildAt(i)).stopScrolling();
        }
    }

    public abstract void detachEditText(EditText editText);

    public abstract void onSubmit(CharSequence text);

    public abstract void onConfirm();

    public abstract void onCancel();

    public abstract void onWheelChanged();

    public abstract T getResult();

    /**
     * Passes the field's current Editable to onSubmit; without a field nothing happens.
     */
    public void submitInput() {
        if (editText != null) {
            onSubmit(editText.getText());
        }
    }

    public ViewGroup getContainer() {
        return container;
    }

    public WheelView createWheel() {
        return new WheelView(container.getContext());
    }

    public StringBuffer getBuffer() {
        return buffer;
    }

    public View findChildView(int id) {
        return container.findViewById(id);
    }

    /**
     * Removes previous wheels before adding new ones, so calling it again replaces the set; wheels
     * appear in the order of wheelAdapters, and passing none leaves the row empty.
     */
    public void setupWheels(PickerConfig config, WheelAdapter... wheelAdapters) {
        if (editText != null) {
            detachEditText(editText);
        }
        // Left text goes on cancel and right text on OK; setupButton skips buttons absent from the
        // layout.
        setupButton(config.getLeftButtonText(), ViewIds.picker_cancel);
        setupButton(config.getRightButtonText(), ViewIds.picker_ok);
        wheelContainer.removeAllViews();
        for (WheelAdapter adapter : wheelAdapters) {
            WheelView wheelView = createWheel();
            wheelView.setAdapter(adapter);
            wheelView.setVisibleItems(config.getVisibleItems());
            wheelView.addScrollListener(wheelListener);
            wheelContainer.addView(wheelView);
        }
    }

    public void refreshWheels() {
        for (int i = 0; i < wheelContainer.getChildCount(); i++) {
            ((WheelView) wheelContainer.getChildAt(i)).stopScrolling();
        }
    }

    /**
     * Shows or hides only the wheel row; the text field and buttons are left as they are.
     */
    public void setPanelVisible(boolean value) {
        BaseUIUtil.setVisible(getWheelContainer(), value);
    }

    public final void setupButton(String text, int buttonId) {
        Button button = (Button) container.findViewById(buttonId);
        if (button != null) {
            button.setText(text);
            button.setOnClickListener(buttonClickListener);
        }
    }

    public void setInputText(CharSequence charSequence) {
        if (editText != null) {
            editText.setText(charSequence);
        }
    }

    public ViewGroup getWheelContainer() {
        return wheelContainer;
    }

    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View val) {
            // Submitting runs on every click, before the id chooses between confirm and cancel; a
            // view with another id only submits.
            submitInput();
            if (val.getId() == ViewIds.picker_ok) {
                onConfirm();
            } else if (val.getId() == ViewIds.picker_cancel) {
                onCancel();
            }
        }
    };

    /**
     * The wheel, index and value are dropped; onWheelChanged takes no arguments.
     */
    public final OnValueSelectedListener wheelListener = new OnValueSelectedListener() {
        @Override
        public void onValueSelected(WheelView wheel, int index, int val) {
            onWheelChanged();
        }
    };

    /**
     * Immutable settings for setupWheels: the two button captions and how many items each wheel
     * shows.
     */
    public static class PickerConfig {
        public final String leftButtonText;
        public final String rightButtonText;
        public final int visibleItems;

        public PickerConfig(String leftButtonText,
                            String rightButtonText,
                            int visibleItems) {
            this.leftButtonText = leftButtonText;
            this.rightButtonText = rightButtonText;
            this.visibleItems = visibleItems;
        }

        public String getLeftButtonText() {
            return leftButtonText;
        }

        public String getRightButtonText() {
            return rightButtonText;
        }

        public int getVisibleItems() {
            return visibleItems;
        }
    }
}
