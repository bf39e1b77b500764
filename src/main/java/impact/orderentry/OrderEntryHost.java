package impact.orderentry;

import androidx.fragment.app.Fragment;

import atws.shared.activity.orders.OrderEntryCallbacks;
import atws.shared.activity.orders.oe2.Oe2OrderType;

import account.AllocationAccount;

import orders.OrderRulesType;

/**
 * The screen that holds the impact order entry editors: ImpactOrderEntryDataHolder reads its state
 * and reports the edits back through it.
 */
public interface OrderEntryHost extends OrderEntryCallbacks {

    Fragment getFragment();

    void setAccount(AllocationAccount account);

    /** The account or allocation chosen on the screen; null when none is chosen yet. */
    AllocationAccount getAllocation();

    void requestOrderRules(OrderRulesType type);

    void setOrderValue(String orderValue);

    boolean isOrderLocked();

    boolean isEditable();

    String getDescription();

    void onOrderParamsChanged();

    void onOrderTypeChanged(Oe2OrderType orderType);
}
