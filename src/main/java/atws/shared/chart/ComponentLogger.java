package atws.shared.chart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.chart.model.StudyConfigs;
import app.chart.model.StudySettings;
import app.ids.StringIds;

import atws.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The studies panel of the chart settings dialog (shown while trading is enabled): one row
 * (StudyWrapper) per selected study of the chart's symbol. Changes made in the rows are reported
 * to the listener, which resubscribes the chart, unless updates are suspended.
 */
public class ComponentLogger {

    private final ChartSettingsDialog m_host;
    private final String m_title;
    private final ChartSettingsHelper.ChangeListener m_listener;
    private final LinearLayout m_view;
    private final List<StudyWrapper> m_rows = new ArrayList<>();
    private boolean m_suspended;

    public ComponentLogger(ChartSettingsDialog host, String title, ChartSettingsHelper.ChangeListener listener) {
        m_host = host;
        m_title = title;
        m_listener = listener;
        m_view = new LinearLayout(host.getContext());
        m_view.setOrientation(LinearLayout.VERTICAL);
        refreshView();
    }

    public View getView() {
        return m_view;
    }

    public ChartSettingsDialog getHost() {
        return m_host;
    }

    public String getTitle() {
        return m_title;
    }

    /** Builds the rows again from the selected studies; updates flow again afterwards. */
    public void refreshView() {
        close();
        m_view.removeAllViews();
        m_rows.clear();
        LayoutInflater inflater = LayoutInflater.from(m_host.getContext());
        for (StudySettings study : StudyConfigs.getSelectedStudies()) {
            View row = inflater.inflate(R.layout.chart_study_row, m_view, false);
            m_rows.add(new StudyWrapper(row, study, this));
            m_view.addView(row);
        }
        // the last row opens the add-study sheet
        TextView addStudy = new TextView(m_host.getContext());
        addStudy.setText(R.string.ADD_STUDY);
        addStudy.setOnClickListener(v -> openAddStudyDialog());
        m_view.addView(addStudy);
        resumeUpdates();
    }

    /** The add-study sheet; a study added there shows as a row and the chart is asked again. */
    public void openAddStudyDialog() {
        AddStudyDialog dialog = new AddStudyDialog(m_host.getOwnerActivity(), m_host.record.getSecType(), m_host.isDarkTheme());
        dialog.setOnDismissListener(d -> {
            refreshView();
            onStudyToggled();
        });
        dialog.show();
    }

    public void suspendUpdates() {
        m_suspended = true;
    }

    /** The rows' enable boxes follow the chart studies setting again (StudyWrapper.updateEnabled). */
    public void resumeUpdates() {
        m_suspended = false;
        for (StudyWrapper row : m_rows) {
            row.updateEnabled();
        }
    }

    public void clearSelections() {
        for (StudyWrapper row : m_rows) {
            row.resetState();
        }
    }

    public void onStudyToggled() {
        if (!m_suspended) {
            m_listener.onChanged();
        }
    }

    /** The tapped study (now enabled) is the only one with its parameters open. */
    public void onStudySelected(StudyWrapper selected) {
        expandOnly(selected);
        onStudyToggled();
    }

    public void onParamsRequested(StudyWrapper wrapper) {
        expandOnly(wrapper);
    }

    /** Shows the study's parameters in a dialog; OK applies them and reports the change. */
    public void openStudyDialog(StudySettings study) {
        for (final StudyWrapper row : m_rows) {
            if (row.study == study && row.setExpanded(false)) {
                row.resetState();
                row.paramsWrapper.dialog2 = new AlertDialog.Builder(m_host.getContext())
                        .setTitle(study.getName())
                        .setView(row.paramsWrapper.getView())
                        .setPositiveButton(StringIds.OK, (dialog, which) -> {
                            row.paramsWrapper.hideAll();
                            row.summaryView.setText(study.getValueSummary());
                            onStudyToggled();
                        })
                        .setOnDismissListener(dialog -> {
                            // The params view goes back to its row, which shows it when expanded.
                            View view = row.paramsWrapper.getView();
                            if (view.getParent() instanceof ViewGroup) {
                                ((ViewGroup) view.getParent()).removeView(view);
                            }
                        })
                        .show();
                return;
            }
        }
    }

    /** Closes every parameters dialog that is open. */
    public void close() {
        for (StudyWrapper row : m_rows) {
            row.dismissParams();
        }
    }

    private void expandOnly(StudyWrapper wrapper) {
        for (StudyWrapper row : m_rows) {
            if (row != wrapper && row.hasExpandedContent()) {
                row.setExpanded(false);
            }
        }
        if (!wrapper.hasExpandedContent()) {
            wrapper.setExpanded(true);
        }
    }
}
