package atws.shared.chart;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.chart.model.StudyParameter;
import app.ids.ViewIds;

/**
 * Edits an integer study parameter; a value outside the parameter's range is brought back into
 * it when applied.
 */
public class EditorPanel extends StudyParameterEditor {
    private final StudyParameter.StudyParameterInteger m_parameter;
    private final EditText m_field;

    public EditorPanel(Context context, View root, StudyParameter.StudyParameterInteger parameter, ParameterChangeListener changeListener) {
        super(root, parameter, changeListener);
        m_parameter = parameter;
        m_field = new EditText(context);
        m_field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        m_field.setSingleLine(true);
        addContent((ViewGroup) root.findViewById(ViewIds.editor_container), m_field);
        m_field.setText(getCurrentValue());
    }

    @Override
    public void showValue(String value) {
        m_field.setText(value);
    }

    @Override
    public void applyChanges() {
        String text = m_field.getText().toString().trim();
        try {
            int value = Integer.parseInt(text);
            value = Math.max(m_parameter.min, Math.min(m_parameter.max, value));
            m_parameter.setValue(String.valueOf(value));
        } catch (NumberFormatException e) {
            // Not a number: the parameter keeps its value, and the field shows it again.
            m_field.setText(getCurrentValue());
        }
    }
}
