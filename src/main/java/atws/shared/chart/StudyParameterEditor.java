package atws.shared.chart;

import android.view.View;

import app.chart.model.StudyParameter;

/**
 * Base of the parameter editors that bring their own widget (spinners, number fields): they show
 * and apply the value themselves.
 */
public abstract class StudyParameterEditor extends ParameterEditor {

    public StudyParameterEditor(View root, StudyParameter parameter, ParameterChangeListener changeListener) {
        super(root, parameter, changeListener);
    }

    @Override
    public abstract void applyChanges();

    @Override
    public abstract void showValue(String value);
}
