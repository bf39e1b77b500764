/*
 * A pending-tasks bottom sheet whose layout and review button text follow the legacy-menu setting.
 * The legacy menu uses pending_tasks_layout and the base text; otherwise the account-menu layout
 * and REVIEW_TASKS are used.
 */
package atws.activity.base;

import atws.app.R;
import atws.shared.cqe.BaseCqePendingTasksBottomSheetFragment;
import atws.shared.persistent.TwsPersistentSettings;

import app.resources.AndroidResources;

public class CqePendingTasksBottomSheetFragment extends BaseCqePendingTasksBottomSheetFragment {
    @Override
    public int layoutId() {
        return TwsPersistentSettings.instance.isShowLegacyMenu() ? R.layout.pending_tasks_layout : R.layout.pending_tasks_layout_account_menu;
    }

    @Override
    public String getReviewTasksButtonText() {
        return TwsPersistentSettings.instance.isShowLegacyMenu()
                ? super.getReviewTasksButtonText()
                : AndroidResources.getString(R.string.REVIEW_TASKS);
    }
}
