package atws.shared.chart;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.chart.model.StudyParameter;
import app.ids.ViewIds;

/**
 * One row of the study parameters dialog: the parameter's label and an editor of its value. This
 * plain editor is a text field; the spinner and number editors extend it.
 */
public class ParameterEditor {
    private final View m_root;
    private final StudyParameter m_parameter;
    private final ParameterChangeListener m_changeListener;
    private EditText m_textField;

    public ParameterEditor(View root, StudyParameter parameter, ParameterChangeListener changeListener) {
        m_root = root;
        m_parameter = parameter;
        m_changeListener = changeListener;
        TextView label = root.findViewById(ViewIds.label);
        if (label != null) {
            label.setText(parameter.getLabel());
        }
    }

    public View getRoot() {
        return m_root;
    }

    public StudyParameter getParameter() {
        return m_parameter;
    }

    public String getCurrentValue() {
        return m_parameter.getValue();
    }

    /** Puts the editor's content into the row's container (or the row itself without one). */
    public void addContent(ViewGroup container, View content) {
        ViewGroup target = container != null ? container : (ViewGroup) m_root;
        target.addView(content);
    }

    /** Shows the value in the editor. */
    public void setValue(String value) {
        showValue(value);
    }

    /** Writes the edited value into the parameter and tells the listener when it changed. */
    public void apply() {
        String before = m_parameter.getValue();
        applyChanges();
        String after = m_parameter.getValue();
        if (before == null ? after != null : !before.equals(after)) {
            m_changeListener.onParameterChanged(m_parameter);
        }
    }

    public void showValue(String value) {
        textField().setText(value);
    }

    public void applyChanges() {
        m_parameter.setValue(textField().getText().toString().trim());
    }

    private EditText textField() {
        if (m_textField == null) {
            m_textField = new EditText(m_root.getContext());
            m_textField.setInputType(InputType.TYPE_CLASS_TEXT);
            m_textField.setSingleLine(true);
            addContent(m_root.findViewById(ViewIds.editor_container), m_textField);
        }
        return m_textField;
    }
}
