package atws.impact.orders;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import app.navigation.AppPlatformHolder;
import atws.activity.base.BaseActivity;
import atws.activity.orders.OrderEditFragment;
import atws.shared.activity.orders.oe2.Oe2EditorBottomSheetDialog;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.TwsToolbar;

/**
 * The order entry fragment of the Impact order screen.
 */
public class ImpactOrderEditFragment extends OrderEditFragment {

    /**
     * The Impact screen is full screen (no window title): the toolbar of the title layout it names
     * goes at the top of the order entry and is the screen's toolbar, on which the order entry
     * builds its title.
     */
    @Override
    public void onBaseCreateViewGuarded(View view, Bundle savedState) {
        super.onBaseCreateViewGuarded(view, savedState);
        BaseActivity activity = activity();
        if (activity != null && activity.getTwsToolbar() == null) {
            TwsToolbar toolbar = (TwsToolbar) getLayoutInflater().inflate(activity.customTitleLayoutId(), (ViewGroup) view, false);
            ((ViewGroup) view).addView(toolbar, 0);
            activity.getTwsToolbars().add(toolbar);
        }
    }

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

    /**
     * The placed order's status: with the post-order status screen on (the display setting), the
     * platform's status sheet follows the order over the order entry, handed the order's id and
     * contract as the swap's preview hands them.
     */
    @Override
    public void onOrderSubmitted(Long orderId) {
        super.onOrderSubmitted(orderId);
        FragmentActivity activity = getActivityIfSafe();
        if (activity != null && !activity.isFinishing() && TwsPersistentSettings.instance.isPostOrderStatusScreen()) {
            Bundle args = new Bundle(requireArguments());
            args.putLong("atws.act.order.orderId", orderId);
            args.putString("atws.activity.conidExchange", record().getContract().getUniqueKey());
            AppPlatformHolder.getSheetFactory().createSheet(args).show(activity.getSupportFragmentManager(), OrderStatusBottomSheetDialogFragment.TAG);
        }
    }
}
