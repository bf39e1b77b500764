/*
 * Builds the parameter-editing view for one study. It inflates a layout, fills it with one editor
 * row per study parameter (the editor chosen by parameter type) and shows the study description.
 * Editors report edits back through onParameterChanged, which passes the value into the study.
 * hideAll makes every editor apply its value. An optional AlertDialog is held in dialog2 and
 * closed by dismissDialog.
 */
package atws.shared.chart;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.chart.model.StudyParameter;
import app.chart.model.StudySettings;
import app.ids.LayoutIds2;
import app.ids.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class StudyParamsWrapper implements ParameterChangeListener {
    public AlertDialog dialog2;
    public final Dialog dialog;
    public final List<ParameterEditor> items = new ArrayList();
    public final StudySettings study;
    public final String studyName;
    public final ViewGroup view;

    /**
     * Picks the editor by type code: 1 or 4 gives a spinner list, 2 an integer panel, 3 a double
     * field, and any other code the base editor. The casts require the parameter's subclass to
     * match its code; otherwise a ClassCastException is thrown.
     */
    public final ParameterEditor createItem(Context context, View view, StudyParameter studyParameter, StudyParamsWrapper studyParamsWrapper) {
        int type = studyParameter.getType();
        if (type != 1 && type != 4) {
            if (type != 2) {
                return type != 3 ? new ParameterEditor(view, studyParameter, studyParamsWrapper) : new DoubleFieldEditor(context, view, (StudyParameter.StudyParameterDouble) studyParameter, studyParamsWrapper);
            }
            return new EditorPanel(context, view, (StudyParameter.StudyParameterInteger) studyParameter, studyParamsWrapper);
        }
        return new SpinnerListEditor(view, (StudyParameter.StudyParameterChoice) studyParameter, studyParamsWrapper);
    }

    public void dismissDialog() {
        AlertDialog alertDialog = dialog2;
        if (alertDialog != null) {
            alertDialog.dismiss();
            // Cleared after dismissing, so a second call does nothing.
            dialog2 = null;
        }
    }

    public StudyParamsWrapper(Dialog dialog, StudySettings study, String studyName) {
        this.dialog = dialog;
        this.study = study;
        this.studyName = studyName;
        // Inflated without a parent; StudyWrapper.setExpanded attaches it to its container later.
        ViewGroup view = (ViewGroup) LayoutInflater.from(dialog.getContext()).inflate(LayoutIds2.study_params, null);
        this.view = view;
        // Editor rows are built before the description is set, using the dialog's context.
        populate(dialog.getContext());
        String description = study.getDescription();
        TextView descriptionView = (TextView) view.findViewById(ViewIds.study_description);
        descriptionView.setText(description);
    }

    public void populate(Context context) {
        ViewGroup parameterContainer = (ViewGroup) view.findViewById(ViewIds.study_params_container);
        // Existing rows are removed first, so the container shows only rows from this pass.
        parameterContainer.removeAllViews();
        for (StudyParameter parameter : study.getParameters()) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(LayoutIds2.study_param_row, (ViewGroup) null);
            ParameterEditor item = createItem(context, itemView, parameter, this);
            // Each editor starts from the parameter's current value.
            item.setValue(parameter.getValue());
            items.add(item);
            parameterContainer.addView(itemView);
        }
    }

    public View getView() {
        return view;
    }

    /**
     * Asks every editor to apply its value. It always returns true, so callers that check the
     * result always proceed.
     */
    public boolean hideAll() {
        for (ParameterEditor item2 : items) {
            item2.apply();
        }
        return true;
    }

    /** Hands the changed value to the study, which resolves the parameters that depend on it. */
    @Override
    public void onParameterChanged(StudyParameter parameter) {
        study.applyValues(java.util.Collections.singletonMap(parameter.getId(), parameter.getValue()));
    }

    public String getStudyName() {
        return studyName;
    }

    @Override
    public String toString() {
        return "StudyParamsWrapper[study=" + study + "]";
    }
}
