/*
 * Base for study parameter editors that show a spinner. The constructor inflates the spinner
 * layout into the editor container. applyChanges hands the selected text to the subclass's
 * applyValue, and showValue selects a value.
 */
package atws.shared.chart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.editor.TwsSpinnerEditor;

import app.chart.model.StudyParameter;
import app.ids.LayoutIds2;
import app.ids.ViewIds;

public abstract class SpinnerFieldEditor extends StudyParameterEditor {

    public final TwsSpinnerEditor editor;

    public SpinnerFieldEditor(View root, StudyParameter parameter, ParameterChangeListener changeListener) {
        super(root, parameter, changeListener);
        ViewGroup container = getRoot().findViewById(ViewIds.editor_container);
        View content = LayoutInflater.from(root.getContext()).inflate(LayoutIds2.spinner_field_editor, container, false);
        addContent(container, content);
        // Looked up from the root after the content is added, so the inflated spinner must already
        // be in the view tree.
        editor = (TwsSpinnerEditor) root.findViewById(ViewIds.spinner);
    }

    public TwsSpinnerEditor getEditor() {
        return editor;
    }

    @Override
    public void applyChanges() {
        applyValue(getSelectedText());
    }

    public abstract void applyValue(String s);

    public String getSelectedText() {
        Object value = editor.getSelection();
        // Null when nothing is selected, and applyValue then receives null.
        return  value == null ? null : value.toString();
    }

    @Override
    public void showValue(String value) {
        editor.setSelection(value);
    }
}
