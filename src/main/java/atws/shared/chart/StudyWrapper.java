/*
 * Binds one study's row in the chart settings: title, value summary, enabled checkbox, parameters
 * link and an expandable panel that hosts the view built by StudyParamsWrapper. Each click handler
 * first tells the host to clear selections, then reports the action to it. The parameters link
 * works in two steps: the first click marks the row pending and notifies the host, and a second
 * click while pending opens the study dialog. setExpanded shows or hides the parameter editors and
 * refreshes the summary when they close.
 */
package atws.shared.chart;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.chart.model.StudySettings;
import app.ids.StringIds;
import app.ids.ViewIds;

import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;

public class StudyWrapper {
    public final CheckBox enabledCheck;
    public final ViewGroup panel;
    public final ChevronView chevron;
    public final View divider;
    public final StudySettings study;
    public final StudyParamsWrapper paramsWrapper;
    public final TextView summaryView;
    public final ViewGroup contentContainer;
    public final TextView resetLink;
    /**
     * Set by the first click on the parameters link and cleared by resetState.
     */
    public boolean selectionPending = false;

    /**
     * Static accessors used by the anonymous listeners in the constructor.
     */
    public static CheckBox getEnabledCheck(StudyWrapper wrapper) {
        return wrapper.enabledCheck;
    }

    public static boolean isSelectionPending(StudyWrapper wrapper) {
        return wrapper.selectionPending;
    }

    /**
     * Returns the value it was given.
     */
    public static boolean setSelectionPending(StudyWrapper wrapper, boolean selectionPending) {
        wrapper.selectionPending = selectionPending;
        return selectionPending;
    }

    public static TextView getResetLink(StudyWrapper wrapper) {
        return wrapper.resetLink;
    }

    /**
     * Restores the link's idle text and clears the pending flag, so the next click starts the
     * two-step sequence again.
     */
    public void resetState() {
        resetLink.setText(StringIds.study_params_link_idle);
        selectionPending = false;
    }

    public void dismissParams() {
        paramsWrapper.dismissDialog();
    }

    /**
     * Wires every listener to the host. host.getHost() is cast to ChartSettingsDialog by the
     * title-row handler and also used as the Dialog for StudyParamsWrapper, so it must be a
     * ChartSettingsDialog. Clicking the title row checks this study, turns the dialog's trading
     * option on and reports the study as selected.
     */
    public StudyWrapper(View view, final StudySettings study, final ComponentLogger host) {
        this.study = study;
        view.findViewById(ViewIds.study_title_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.clearSelections();
                StudyWrapper.getEnabledCheck(StudyWrapper.this).setChecked(true);
                ((ChartSettingsDialog) host.getHost()).setTradingChecked(true);
                host.onStudySelected(StudyWrapper.this);
            }
        });
        TextView nameView = (TextView) view.findViewById(ViewIds.study_name);
        this.summaryView = (TextView) view.findViewById(ViewIds.study_summary);
        nameView.setText(study.getName());
        this.summaryView.setText(study.getValueSummary());
        this.enabledCheck = (CheckBox) view.findViewById(ViewIds.study_enabled);
        // The checkbox can be changed only while the chart studies setting is on; updateEnabled
        // applies that setting again later.
        this.enabledCheck.setEnabled(TwsPersistentSettings.instance.isChartStudies());
        // The initial state is set before the listener is attached, so loading it does not count
        // as a user toggle.
        this.enabledCheck.setChecked(study.isEnabled());
        this.enabledCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                host.clearSelections();
                study.setEnabled(checked);
                host.onStudyToggled();
            }
        });
        this.resetLink = (TextView) view.findViewById(ViewIds.study_params_link);
        this.resetLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // a second click on the pending link opens the study dialog
                if (StudyWrapper.isSelectionPending(StudyWrapper.this)) {
                    host.openStudyDialog(study);
                    return;
                }
                host.clearSelections();
                StudyWrapper.getResetLink(StudyWrapper.this).setText(StringIds.study_params_link_pending);
                StudyWrapper.setSelectionPending(StudyWrapper.this, true);
                host.onParamsRequested(StudyWrapper.this);
            }
        });
        this.contentContainer = (ViewGroup) view.findViewById(ViewIds.study_params_container);
        this.panel = (ViewGroup) view.findViewById(ViewIds.study_params_area);
        this.divider = view.findViewById(ViewIds.study_divider);
        // The parameter view is built eagerly, with the host's title passed as the study name.
        this.paramsWrapper = new StudyParamsWrapper(host.getHost(), study, host.getTitle());
        this.chevron = (ChevronView) view.findViewById(ViewIds.study_chevron);
    }

    /**
     * Collapsing first asks the editors to apply their values and stays open if that fails. It
     * then empties the container, hides the panel and divider (8 is View.GONE) and shows the
     * updated summary. Expanding adds the parameter view (0 is View.VISIBLE). Expand only while
     * collapsed, because the parameter view cannot be added while it already has a parent.
     */
    public boolean setExpanded(boolean expand) {
        if (!expand) {
            if (!this.paramsWrapper.hideAll()) {
                return false;
            }
            this.contentContainer.removeAllViews();
            this.panel.setVisibility(8);
            this.summaryView.setText(this.study.getValueSummary());
            this.chevron.setDirection(Chevron.Direction.DOWN);
            this.divider.setVisibility(8);
            return true;
        }
        this.contentContainer.addView(this.paramsWrapper.getView());
        this.panel.setVisibility(0);
        this.panel.requestFocus();
        // The summary is blanked while the editors are visible and rebuilt from the new values on
        // collapse.
        this.summaryView.setText("");
        this.chevron.setDirection(Chevron.Direction.UP);
        this.divider.setVisibility(0);
        return true;
    }

    /**
     * The row counts as expanded exactly when the container holds the parameter view.
     */
    public boolean hasExpandedContent() {
        return this.contentContainer.getChildCount() != 0;
    }

    public void updateEnabled() {
        this.enabledCheck.setEnabled(TwsPersistentSettings.instance.isChartStudies());
    }

    @Override
    public String toString() {
        return "StudyWrapper[study=" + this.study + "]";
    }
}
