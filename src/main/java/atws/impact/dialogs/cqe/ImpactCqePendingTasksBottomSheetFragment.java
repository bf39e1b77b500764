/*
 * A pending-tasks bottom sheet that gives the base fragment its own layout resource; onDestroyView
 * only delegates to the base class.
 */
package atws.impact.dialogs.cqe;

import atws.app.R;
import atws.shared.cqe.BaseCqePendingTasksBottomSheetFragment;

public final class ImpactCqePendingTasksBottomSheetFragment extends BaseCqePendingTasksBottomSheetFragment {
    @Override
    public int layoutId() {
        return R.layout.impact_pending_tasks_bottom_sheet;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
