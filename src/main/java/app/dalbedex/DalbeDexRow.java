/*
 * Models one choosable value inside a group and builds its view. Checkbox rows use a checkbox
 * layout and other rows use a radio-button layout; enabled rows also get a text editor for a
 * custom value. User actions on the view (enter key, focus change, click) call back into the
 * parent group through applyValue, resetRows and updateRowSelection, while refresh pushes the
 * active flag and raw value back into the widgets. createView must run before refresh or
 * updateValueText, because those read the views it looks up.
 */
package app.dalbedex;

import android.app.Activity;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.AuthEntry;
import atws.shared.persistent.DalbeDexRowData;
import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

/**
 * Option chain settings row.
 * Used for generic parameter manipulation in the OC settings page.
 */
public class DalbeDexRow extends AuthEntry {
    /**
     * View for the row which should be displayed inside the section
     */
    public ViewGroup rowView;

    /**
     * The view where the value is displayed
     */
    public TextView valueText;

    /**
     * Checkbox for boolean rows
     */
    public CheckBox expiryCheckBox;

    /**
     * Text field for input rows
     */
    public EditText valueEditor;

    /**
     * Looked up only for non-checkbox rows; for checkbox rows it stays null.
     */
    public RadioButton radioButton;

    /**
     * Looked up only for non-checkbox rows, like radioButton.
     */
    public View invalidIndicator;

    /**
     * Hidden view that takes focus when a row is clicked or editing ends, so any focused editor
     * loses focus and stores its text.
     */
    public View focusRequester;

    /**
     * Is checkbox for cases when settings are boolean.
     */
    public boolean checkbox = false;

    /**
     * Input type. This value is only used if row is an input field
     */
    public int inputType;

    /**
     * Input value validator
     */
    public InputValidator validator;

    /**
     * Parent section
     */
    public DalbeDexGroup section;

    /**
     * Row selection flag
     */
    public boolean active;

    /**
     * A row without a validator accepts every value in isValid.
     */
    public interface InputValidator {
        /**
         * Checks if given value is valid or not.
         * @param value to validate
         * @return true if the value could be accepted as valid.
         */
        public boolean validate(String value);
    }

    /**
     * Uses the row data id as the stored value and its translated text as the displayed value.
     */
    public DalbeDexRow(DalbeDexRowData row) {
        this(row.id(), row.translatedValue());
    }

    /**
     * Convenience constructor when value and displayed value are the same
     */
    public DalbeDexRow(String value) {
        this(value, value);
    }

    /**
     * Builds a plain, non-editable row with no validator that is not a checkbox.
     */
    public DalbeDexRow(String value, String displayedValue) {
        this(value, displayedValue, false, InputType.TYPE_CLASS_TEXT, null, false);
    }

    /**
     * Convenience constructor for checkboxes
     */
    public DalbeDexRow(String value, boolean checked) {
        // The checked argument becomes both the displayed text ("true" or "false") and the
        // checkbox flag.
        this(value, String.valueOf(checked), false, InputType.TYPE_CLASS_TEXT, null, checked);
    }

    /**
     * The enabled flag goes to the base entry; in createView it decides whether the row gets an
     * editor.
     */
    public DalbeDexRow(String value, String displayedValue, boolean enabled, int inputType, InputValidator validator, boolean checkbox) {
        super(value, displayedValue, enabled);
        this.inputType = inputType;
        this.validator = validator;
        this.checkbox = checkbox;
    }

    /**
     * Keeps the typed value and shows it in the editor, if the row has one.
     */
    public void setValue(String value) {
        // Before createView the editor is null, so only the raw value is stored.
        setRawValue(value);
        if (valueEditor != null) {
            valueEditor.setText(value);
        }
    }

    public ViewGroup getRowView() {
        return rowView;
    }

    public void setRowView(ViewGroup rowView) {
        this.rowView = rowView;
    }

    public EditText getValueEditor() {
        return valueEditor;
    }

    public View getFocusRequester() {
        return focusRequester;
    }

    public void setFocusRequester(View focusRequester) {
        this.focusRequester = focusRequester;
    }

    /**
     * The indicator is shown when the argument is false and hidden when it is true; refresh passes
     * true for empty or valid values.
     */
    public final void updateInvalidIndicator(boolean visible) {
        BaseUIUtil.setVisible(invalidIndicator, !visible);
    }

    public View createView(final Activity activity, final DalbeDexGroup parentSection) {
        section = parentSection;
        ViewGroup rowView = (ViewGroup) activity.getLayoutInflater().inflate(getLayoutId(), null, false);
        setRowView(rowView);
        // Enabled rows show their value inside the editor, so valueText and valueEditor are the
        // same view for them.
        valueText = rowView.findViewById(isEnabled() ? R.id.valueEditor : R.id.value);
        setFocusRequester(rowView.findViewById(R.id.hidden_focus_requester));
        if (checkbox) {
            expiryCheckBox = rowView.findViewById(R.id.expiry_checkbox);
        } else {
            radioButton = rowView.findViewById(R.id.radioButton);
            invalidIndicator = rowView.findViewById(R.id.invalid_indicator);
        }

        if (isEnabled()) {
            valueEditor = rowView.findViewById(R.id.valueEditor);
            valueEditor.setInputType(inputType);
            // Pressing enter applies the typed text to the group and then resets its rows.
            BaseUIUtil.setupEnterKeyAction(valueEditor, new BaseUIUtil.EditDoneListener() {
                @Override
                public void onEditDone(EditText valueEntryView) {
                    section.applyValue(DalbeDexRow.this, valueEntryView.getText().toString());
                    section.resetRows();
                }
            }, R.id.valueEditor, rowView.findViewById(R.id.hidden_focus_requester));

            final EditText finalValueEditor = valueEditor;
            // On gaining focus, non-empty valid text makes this the group's chosen value;
            // otherwise the row only updates its selection with false. On losing focus, the text
            // is kept as the raw value and the keyboard is hidden.
            valueEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    String value = finalValueEditor.getText().toString();
                    if (hasFocus) {
                        if (CommonUtils2.isNotEmpty(value) && isValid(value)) {
                            section.applyValue(DalbeDexRow.this, value);
                        } else {
                            section.updateRowSelection(DalbeDexRow.this, false);
                        }
                        // the selection is applied after the focus change has been handled
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Editable text = finalValueEditor.getText();
                                if (text.length() > 0) {
                                    // Rewrites the first character with itself, leaving the text
                                    // unchanged, before selecting all so typing replaces the whole
                                    // entry.
                                    text.replace(0, 1, text.subSequence(0, 1), 0, 1);
                                    finalValueEditor.selectAll();
                                }
                            }
                        });
                    } else {
                        setRawValue(value);
                        BaseUIUtil.hideKeyboardFromBinder(activity, finalValueEditor.getWindowToken());
                    }
                }
            });

            final RadioButton finalRadioButton = radioButton;
            // Touches on the editor also reach the radio button.
            BaseUIUtil.forwardTouchEvents(valueEditor, finalRadioButton);
        } else {
            // Rows without an editor react to clicks. A checkbox row flips its box and applies
            // "true" or "false"; a radio row applies its raw value and resets the group's rows.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getFocusRequester().requestFocus();
                    if (checkbox) {
                        boolean checked = !expiryCheckBox.isChecked();
                        expiryCheckBox.setChecked(checked);
                        section.applyValue(DalbeDexRow.this, String.valueOf(checked));
                    } else {
                        section.applyValue(DalbeDexRow.this, getRawValue());
                        section.resetRows();
                    }
                }
            });
        }
        // Syncs the new widgets with the current active flag and raw value before the view is
        // returned.
        refresh();
        return rowView;
    }

    public boolean isCheckbox() {
        return checkbox;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isValueValid() {
        return isValid(getRawValue());
    }

    public boolean isValid(String value) {
        return validator == null || validator.validate(value);
    }

    public int getLayoutId() {
        return checkbox ? R.layout.chain_settings_checkbox_row : R.layout.chain_settings_row;
    }

    /**
     * Updates row state inside it view.
     */
    public void refresh() {
        // The checkbox or radio button mirrors the active flag. The invalid indicator stays hidden
        // for an empty or valid raw value; for example, a custom strikes row holding "0" shows it,
        // while an empty one does not.
        boolean isActive = isActive();

        if (checkbox) {
            expiryCheckBox.setChecked(isActive);
        } else {
            radioButton.setChecked(isActive);
        }

        updateValueText();
        updateInvalidIndicator(CommonUtils2.isEmptyText(getRawValue()) || isValueValid());
    }

    /**
     * Editor rows show the raw text, checkbox rows show getValue, and other rows show the display
     * name. Editor and checkbox rows keep their old text while the raw value is null, and the text
     * view is made visible in every case.
     */
    public final void updateValueText() {
        if (isEnabled()) {
            if (getRawValue() != null) {
                valueText.setText(getRawValue());
            }
        } else {
            if (checkbox) {
                if (getRawValue() != null) {
                    valueText.setText(getValue());
                }
            } else {
                valueText.setText(getDisplayName());
            }
        }
        valueText.setVisibility(View.VISIBLE);
    }
}
