/*
 * Order field row with an editable value and optional increment and decrement buttons that repeat
 * steps while held. Typed text reaches the presenter through InputWatcher, which parses and
 * applies it only while enabled. setModelValue disables the watcher around applyValueToView, so
 * values pushed into the view are not parsed back. Each button step calls applyIncrement and
 * resets the editor state for this editor type. Accessibility clicks post a single repeater step.
 * The constructor looks up views and init wires the listeners. setEditorState must be called
 * before focus, step or visibility handling, which all read the editor state.
 */
package orderentry.editors;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import atws.app.R;
import atws.shared.activity.orders.OrderFieldsBuilder;
import atws.shared.activity.orders.OrderFieldsPanel;
import atws.shared.activity.orders.SpinnerRepeatTouchListener;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.BaseUIUtil;
import orders.editor.OrderEditorState;
import app.resources.AndroidResources;
import utils.CommonUtils2;

public class ImpactQuantityRow<T> extends OrderFieldsPanel<T> implements SpinnerRepeatTouchListener.StepListener {
    public final Oe2EditorType editorType;
    public OrderEditorState editorState;
    public final View decrementButton;
    public final View incrementButton;
    public final SpinnerRepeatTouchListener incrementRepeater;
    public final SpinnerRepeatTouchListener decrementRepeater;
    public final InputWatcher<T> textWatcher;
    public final Drawable activeBackground;
    public final Drawable invalidBackground;
    public final View plusMinusContainer;
    public final View editorContainer;

    /**
     * Creates view with edit text and +/- buttons.
     */
    public ImpactQuantityRow(Oe2EditorType t, AbstractOrderEditor<T> pres_, OrderFieldsBuilder<T> b_) {
        super(pres_, b_);
        editorType = t;

        View root = getRoot();
        // The button is looked up only when isZeroOrMaxInt is false for the id; otherwise it stays
        // null and every later use is guarded, except updateAccessibilityLabels.
        decrementButton = !CommonUtils2.isZeroOrMaxInt(b_.getIconViewId()) ? root.findViewById(b_.getIconViewId()) : null;
        // The increment button's id comes from the builder's text view id, while the decrement
        // button's id comes from its icon view id.
        incrementButton = !CommonUtils2.isZeroOrMaxInt(b_.getTextViewId()) ? root.findViewById(b_.getTextViewId()) : null;
        // A repeater exists only for a found button. init registers runIncrement and runDecrement,
        // which use the repeaters unchecked, only when the matching button exists.
        incrementRepeater = incrementButton != null ? new SpinnerRepeatTouchListener(true, this) : null;
        decrementRepeater = decrementButton != null ? new SpinnerRepeatTouchListener(false, this) : null;
        // Null without an edit view, which is why enableTextWatcher and disableTextWatcher check
        // it.
        textWatcher = getEditView() != null ? new InputWatcher<T>(pres_) : null;
        activeBackground = AppCompatResources.getDrawable(b_.getActivity(), R.drawable.impact_order_edit_row_background);
        // The two backgrounds that setBackgroundForState switches between.
        invalidBackground = new ColorDrawable(AndroidResources.getColor(R.color.order_entry_invalid_row_background));
        plusMinusContainer = root.findViewById(R.id.impact_plus_minus_container);
        editorContainer = root.findViewById(R.id.impact_editor_component_container);

        View focusView = getFocusView();
        if (focusView != null) {
            // A View keeps a single focus listener. If the focus view is also the edit view,
            // whichever of this call and the one in init runs last replaces the other.
            focusView.setOnFocusChangeListener(this::onFocusChanged);
        }
    }

    /**
     * Returning true hides plusMinusContainer in updateVisibility even when the row is editable.
     */
    public boolean showsPlusMinus() {
        return false;
    }

    /**
     * Posts one repeater step for an accessibility click in place of a touch hold. Returns true to
     * report the action as handled.
     */
    private boolean runIncrement(View view, AccessibilityViewCommand.CommandArguments arguments) {
        incrementRepeater.postCallback();
        return true;
    }

    private boolean runDecrement(View view, AccessibilityViewCommand.CommandArguments arguments) {
        decrementRepeater.postCallback();
        return true;
    }

    /**
     * On gaining focus it re-applies the host's value with the watcher off, selects all text, and
     * records this editor type in the editor state. On losing focus it only re-applies the host's
     * value, so the text shows the host's current value.
     */
    private void onTextFocusChanged(EditText editText, View view, boolean hasFocus) {
        if (hasFocus) {
            setModelValue(getHost().readValue());
            editText.selectAll();
            getEditorState().setEditorType(getEditorType());
        } else {
            setModelValue(getHost().readValue());
        }
    }

    /**
     * Only focus gain is forwarded. onFocusGained does nothing here.
     */
    private void onFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            onFocusGained();
        }
    }

    public void onFocusGained() {
    }

    public void updateAccessibilityLabels(boolean cashMode) {
        decrementButton.setContentDescription(AndroidResources.getString(cashMode ?
                R.string.DECREMENT_AMOUNT : R.string.DECREMENT_QUANTITY));
        incrementButton.setContentDescription(AndroidResources.getString(cashMode ?
                R.string.INCREMENT_AMOUNT : R.string.INCREMENT_QUANTITY));
        // Announces the switch from the old mode to the new one. For example, cashMode true gives
        // the amount descriptions and the format arguments (quantity mode, cash mode); false
        // reverses them.
        editorContainer.announceForAccessibility(AndroidResources.getFormattedString(
                R.string.ACCESSIBILITY_QUANTITY_CASH_MODE_CHANGED,
                AndroidResources.getString(cashMode ? R.string.ACCESSIBILITY_QUANTITY_MODE :
                        R.string.ACCESSIBILITY_CASH_MODE),
                AndroidResources.getString(cashMode ? R.string.ACCESSIBILITY_CASH_MODE :
                        R.string.ACCESSIBILITY_QUANTITY_MODE)));
    }

    public void enableTextWatcher() {
        if (textWatcher != null) {
            textWatcher.enable();
        }
    }

    public InputWatcher getTextWatcher() {
        return textWatcher;
    }

    public Oe2EditorType getEditorType() {
        return editorType;
    }

    public OrderEditorState getEditorState() {
        return editorState;
    }

    public void setEditorState(OrderEditorState s) {
        editorState = s;
    }

    @Override
    public AbstractOrderEditor<T> getHost() {
        return (AbstractOrderEditor<T>) super.getHost();
    }

    /**
     * Applies the value with the watcher off so the resulting text change is not parsed back into
     * the presenter. The watcher is enabled afterwards regardless of its earlier state.
     */
    public void setModelValue(T val) {
        disableTextWatcher();
        getHost().applyValueToView(val);
        enableTextWatcher();
    }

    /**
     * Marks the root as selected and lets the value field restyle itself for the same state.
     */
    public void setSelectedState(boolean state) {
        getRoot().setSelected(state);
        getValueField().applyStyle(state);
    }

    public void disableTextWatcher() {
        if (textWatcher != null) {
            textWatcher.disable();
        }
    }

    @Override
    public OrderFieldsPanel<T>.FieldView createValueField(TextView tv) {
        // Gives the value field the error-aware text coloring of LabelColorHolder.
        return new LabelColorHolder(tv);
    }

    /**
     * While the watcher is enabled, setting the edit text fires onTextChanged and pushes the
     * parsed text to the presenter. setModelValue avoids this.
     */
    public void setText(String text) {
        EditText til = (EditText) getEditView();
        if (til != null) {
            til.setText(text);
        }
        TextView vw = getValueView();
        if (vw != null) {
            vw.setText(text);
        }
    }

    @Override
    public void onStep(boolean up) {
        // up is true for steps from incrementRepeater and false for decrementRepeater, as each is
        // constructed.
        getHost().applyIncrement(up);
        getEditorState().reset(getEditorType());
    }

    @Override
    public void onResume() {
        // Stops both repeaters when the row resumes. Each is null-checked because it exists only
        // with its button.
        if (decrementRepeater != null) {
            decrementRepeater.stop();
        }
        if (incrementRepeater != null) {
            incrementRepeater.stop();
        }
    }

    @Override
    public void init() {
        super.init();
        if (incrementButton != null) {
            incrementButton.setOnTouchListener(incrementRepeater);
            ViewCompat.replaceAccessibilityAction(incrementButton,
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                    null, (view, arguments) -> runIncrement(view, arguments));
        }
        if (decrementButton != null) {
            decrementButton.setOnTouchListener(decrementRepeater);
            ViewCompat.replaceAccessibilityAction(decrementButton,
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                    null, (view, arguments) -> runDecrement(view, arguments));
        }
        if (getEditView() instanceof EditText) {
            EditText editView = (EditText) getEditView();
            // The soft keyboard is not shown on focus. The watcher added below starts disabled, so
            // typing has no effect until it is enabled.
            editView.setShowSoftInputOnFocus(false);
            editView.setSelectAllOnFocus(true);
            editView.setOnFocusChangeListener(
                    (view, hasFocus) -> onTextFocusChanged(editView, view, hasFocus));
            editView.addTextChangedListener(getTextWatcher());
        }
    }

    @Override
    public void updateVisibility(boolean ro, boolean ignoreFiled) {
        super.updateVisibility(ro, ignoreFiled);
        if (incrementButton != null) {
            BaseUIUtil.setVisible(incrementButton, !ro);
        }
        if (decrementButton != null) {
            BaseUIUtil.setVisible(decrementButton, !ro);
        }
        if (getInfoView() != null) {
            BaseUIUtil.setVisible(getInfoView(), !ro);
        }
        if (plusMinusContainer != null) {
            BaseUIUtil.setVisible(plusMinusContainer, !ro && !showsPlusMinus());
        }
        if (editorContainer != null) {
            BaseUIUtil.setVisible(editorContainer, !ro);
        }
        TextView tview = getValueView();
        if (tview != null) {
            // A locked order keeps the value view enabled even in read-only mode.
            tview.setEnabled(getEditorState().isOrderLocked() || !ro);
        }
    }

    @Override
    public void setBackgroundForState(boolean active, View v) {
        // An inactive row gets the plain invalid color instead of the row drawable.
        v.setBackground(active ? activeBackground : invalidBackground);
    }

    static public class InputWatcher<T> extends SimpleTextWatcher {
        public AbstractOrderEditor<T> presenter;
        /**
         * Starts false, so text changes are ignored until enable is called.
         */
        public boolean enabled = false;

        public InputWatcher(AbstractOrderEditor<T> pres_) {
            presenter = pres_;
        }

        public void enable() {
            enabled = true;
        }

        public void disable() {
            enabled = false;
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            if (enabled) {
                T val = presenter.parseValue(s.toString());
                presenter.updateValue(val);
            }
        }
    }

    public class LabelColorHolder extends OrderFieldsPanel<T>.FieldView {

        /**
         * negativeColor is a single fixed color, while labelColor is a state list that can vary
         * with view state.
         */
        public final ColorStateList negativeColor, labelColor;

        public LabelColorHolder(TextView v_) {
            super(v_);

            negativeColor = ColorStateList.valueOf(ContextCompat.getColor(v_.getContext(), R.color.impact_negative_100));
            labelColor = AppCompatResources.getColorStateList(v_.getContext(), R.color.oe2_param_label_color);
        }

        @Override
        public void applyTextColor(TextView fld, boolean tryInvertIfError) {
            boolean invert = tryInvertIfError;
            if (invert) {
                fld.setTextColor(negativeColor);
            } else {
                fld.setTextColor(labelColor);
            }
        }

    }

}
