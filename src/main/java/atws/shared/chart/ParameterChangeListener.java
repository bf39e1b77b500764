package atws.shared.chart;

import app.chart.model.StudyParameter;

/**
 * Told when an editor applied a new value to its study parameter.
 */
public interface ParameterChangeListener {
    void onParameterChanged(StudyParameter parameter);
}
