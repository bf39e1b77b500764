/*
 * Host of the order entry screen: content root, activity access, view lookup and account-selection
 * callback.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import account.AllocationAccount;

public interface OrderEntryView {

    ViewGroup contentView();

    Activity getActivity();

    Activity getActivityIfSafe();

    View findViewById(int id);

    void onAccountSelected(AllocationAccount account);
}
