/*
 * Edits a double study parameter with a step spinner built from the parameter's default, minimum
 * and maximum. When changes are applied, it writes the chosen text back to the parameter.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.View;

import atws.shared.ui.editor.DoubleStepAdapter;
import atws.shared.ui.editor.AlertController;

import app.chart.model.StudyParameter;

import utils.CommonUtils2;

public class DoubleFieldEditor extends SpinnerFieldEditor {
    public final StudyParameter.StudyParameterDouble valueHolder;

    public DoubleFieldEditor(Context context, View root, StudyParameter.StudyParameterDouble parameter, ParameterChangeListener changeListener) {
        super(root, parameter, changeListener);
        this.valueHolder = parameter;
        double val = parameter.getDefaultValue();
        double min = parameter.getMin();
        double max = parameter.getMax();
        // A negative minimum selects AlertController, otherwise a plain DoubleStepAdapter; both
        // get the same range, start value and 2.
        DoubleStepAdapter adapter =  min < 0
                ? new AlertController(context, min, max, val, 2)
                : new DoubleStepAdapter(context, min, max, val, 2);
        getEditor().setAdapter(adapter);
    }

    @Override
    public void applyValue(String s) {
        // A parse failure is logged, not rethrown, so applying changes carries on. The text is
        // null when nothing is selected.
        try {
            valueHolder.setValue(s);
        }
        catch (Exception e) {
            CommonUtils2.logErrorWithCause("unable to parse Double value '" + s + "' : " + e, e);
        }
    }
}
