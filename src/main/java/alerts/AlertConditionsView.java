package alerts;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import alert.AlertInfo;
import atws.activity.alerts.ConditionEditActivity;
import atws.shared.util.RequestCodes;

/**
 * The list of an alert's conditions, one text row per condition inside the holder view; it holds
 * at most maxCount conditions.
 */
public class AlertConditionsView {

    public final AlertHost host;
    public final List<AlertCondition> conditions;
    public final ViewGroup holder;
    public final int maxCount;
    public boolean enabled = true;

    public AlertConditionsView(AlertHost host, List<AlertCondition> conditions, View holder, int maxCount) {
        this.host = host;
        this.conditions = conditions;
        this.holder = (ViewGroup) holder;
        this.maxCount = maxCount;
    }

    public List<AlertCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<AlertCondition> newConditions) {
        conditions.clear();
        for (AlertCondition condition : newConditions) {
            if (conditions.size() < maxCount) {
                conditions.add(condition);
            }
        }
        refresh();
    }

    /**
     * @return false when the view already holds maxCount conditions; the condition is then dropped.
     */
    public boolean add(AlertCondition condition) {
        if (conditions.size() >= maxCount) {
            return false;
        }
        conditions.add(condition);
        refresh();
        return true;
    }

    public void set(int index, AlertCondition condition) {
        conditions.set(index, condition);
        refresh();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        holder.setEnabled(enabled);
        for (int i = 0; i < holder.getChildCount(); i++) {
            holder.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Rebuilds the rows from the conditions.
     */
    public void refresh() {
        holder.removeAllViews();
        for (AlertCondition condition : conditions) {
            TextView row = new TextView(host.getActivity());
            row.setText(AlertInfo.describeCondition(condition.getCondition()));
            row.setEnabled(enabled);
            // a tap on a row edits its condition in the condition editor, whose result comes back
            // to onActivityResult (EDIT_CONDITION) with the row's index
            Intent edit = new Intent(host.getActivity(), ConditionEditActivity.class)
                    .putExtra("CONDITION_PARCELABLE", condition).putExtra("CONDITION_INDEX", holder.getChildCount());
            row.setOnClickListener(v -> host.getActivity().startActivityForResult(edit, RequestCodes.EDIT_CONDITION));
            holder.addView(row);
        }
    }
}
