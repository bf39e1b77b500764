/*
 * Edits a choice study parameter with a spinner whose items are the parameter's choices for its
 * current value. showValue selects an item, and applyChanges writes the selected item back to the
 * parameter.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.chart.model.StudyParameter;
import app.ids.LayoutIds2;
import app.ids.ViewIds;

import java.util.Arrays;
import java.util.List;

public class SpinnerListEditor extends StudyParameterEditor {

    public final Spinner spinner;
    public final StudyParameter.StudyParameterChoice choices;
    public ArrayAdapter<String> adapter;

    public SpinnerListEditor(View root, StudyParameter.StudyParameterChoice parameter, ParameterChangeListener changeListener) {
        super(root, parameter, changeListener);
        this.choices = parameter;
        Context context = root.getContext();
        ViewGroup container = getRoot().findViewById(ViewIds.editor_container);
        View content = LayoutInflater.from(context).inflate(LayoutIds2.spinner_list_editor, container, false);
        addContent(container, content);
        spinner = (Spinner) content.findViewById(ViewIds.spinner);
        String currentValue = getCurrentValue();
        // The item list is fixed at construction, for the value that is current then.
        List<String> items = Arrays.asList(parameter.getChoicesFor(currentValue).toStringArray());
        adapter = new ArrayAdapter<String>(context, LayoutIds2.spinner_list_item, items);
        spinner.setAdapter(adapter);
        int selectedIndex = parameter.indexOfValue(currentValue);
        // A value that is not found gives -1, so the first item is selected instead.
        spinner.setSelection(selectedIndex != -1 ? selectedIndex : 0);
    }

    @Override
    public void showValue(String value) {
        int index = choices.indexOfValue(value);
        // Same fallback as the constructor: an unknown value selects the first item.
        spinner.setSelection(index != -1 ? index : 0);
    }

    @Override
    public void applyChanges() {
        // Items are strings, so the cast holds; with no selection, null is passed on.
        String selected = (String) spinner.getSelectedItem();
        choices.setValue(selected);
    }
}
