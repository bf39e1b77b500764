/*
 * Section base that shows the record's tooltip text in a zigzag tooltip view. Tapping the tooltip
 * switches it between one line and all lines.
 */
package atws.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.util.OptionExerciseUtil;

import app.contract3.ContractDescription2;

import control.Record;

import utils.CommonUtils2;

public abstract class TooltipSectionWrapper extends BaseCdSectionWrapper {
    public TextView tooltipText;
    public View tooltipView;
    public Record record;

    public TooltipSectionWrapper(String tableName, ViewGroup root, SectionHost section, ContractDescription2 cd2, int layoutId, String title, boolean expanded) {
        super(tableName, root, section, cd2, layoutId, title, expanded);
    }

    private void toggleMaxLines(View view) {
        // Toggles only when the record has tooltip text. For example, 1 line becomes
        // Integer.MAX_VALUE, and any other count goes back to 1.
        if (CommonUtils2.isNotEmpty(record != null ? record.getTooltipText() : null)) {
            int maxLines = 1;
            if (tooltipText.getMaxLines() == 1) {
                maxLines = Integer.MAX_VALUE;
            }
            tooltipText.setMaxLines(maxLines);
        }
    }

    public final void setupTooltip() {
        tooltipView = getSectionRoot().findViewById(R.id.zigzagTooltip);
        tooltipText = (TextView) tooltipView.findViewById(R.id.tooltip);
        // Must run after the content is inflated, since the views are looked up under the section
        // root.
        tooltipView.setOnClickListener(v -> toggleMaxLines(v));
    }

    public void setRecord(Record r) {
        record = r;
    }

    public void updateTooltipText() {
        if (record != null) {
            String text = record.getTooltipText();
            // The text is set only when showIfEnabled returns true; a null record leaves the view
            // as it is.
            if (OptionExerciseUtil.showIfEnabled(tooltipView, text)) {
                tooltipText.setText(text);
            }
        }
    }

    @Override
    public void onContentInflated() {
        setupTooltip();
        // Filled right after setup, so a record set before inflation is shown.
        updateTooltipText();
    }
}
