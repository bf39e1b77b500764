package atws.impact.orders;

import androidx.fragment.app.FragmentActivity;

import atws.activity.orders.OrderEditFragment;
import atws.shared.activity.orders.oe2.Oe2EditorBottomSheetDialog;

/**
 * The order entry fragment of the Impact order screen.
 */
public class ImpactOrderEditFragment extends OrderEditFragment {

    /**
     * Back is handled as the back key of the screen: an open editor sheet is closed first, else the
     * order entry navigates away.
     *
     * @return true, the back press is always consumed
     */
    public boolean onBackPressed() {
        FragmentActivity activity = getActivity();
        if (activity == null || !Oe2EditorBottomSheetDialog.dismissEditor(activity)) {
            navigateAway();
        }
        return true;
    }
}
