/*
 * Orders section base for contract details, built on ContractOrdersFragment with a
 * ContractDetailsOrderSubscription. The root is inflated once from the subclass layout and reused
 * across onCreateView calls until onDestroyViewGuarded unbinds the table and drops it. The
 * subscription is requested at inflation. After view creation the orders list is bound to the
 * subscription's orders model and the table height is set. Each orders update shows the root only
 * when child orders exist. Editing an order sends unsupported security types to a bottom sheet in
 * impact builds, and otherwise starts the edit screen through the read-only/read-write switch.
 */
package atws.impact.contractdetails3.sections;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.impact.transactionhistory.UnsupportedOrderBottomSheetFragment;
import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.ContractOrdersFragment;
import atws.shared.torvitec.TorviTecManager;
import atws.shared.util.BaseUIUtil;

import app.contract3.SecType;

import control.AllowedFeatures;
import control.Record;

import orders.OrderRecord;

import utils.CommonUtils2;

public abstract class BaseContractDetailsOrdersFragment extends ContractOrdersFragment<ContractDetailsOrderSubscription> {

  /**
   * Stored by setRecord (or directly, being public); subclasses use it as the contract behind the
   * section.
   */
  public Record m_record;
  /**
   * Non-null means a view already exists and onCreateViewGuarded returns it unchanged.
   */
  public View m_rootView;

  @Override
  public boolean activitySupportsWideScreen() {
    return false;
  }

  @Override
  public ActivityStateMask activityStateMask() {
    FragmentActivity activity = getActivity();
    // Null when the host activity is not a BaseActivity.
    return activity instanceof BaseActivity ? ((BaseActivity) activity).states() : null;
  }

  @Override
  public void childNavigation(boolean forward) {

  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflation happens only with no cached root, so repeated onCreateView calls before
    // onDestroyView return the same view.
    if (m_rootView == null) {
      m_rootView = inflater.inflate(getLayoutResId(), container, false);
      getOrCreateSubscription(); // ensure the subscription exists
    }
    return m_rootView;
  }

  @Override
  public void onDestroyViewGuarded() {
    // Unbinding comes before the root is cleared, so the next onCreateView inflates and binds
    // afresh.
    unbindTable();
    m_rootView = null;
    super.onDestroyViewGuarded();
  }

  public abstract int getLayoutResId();

  @Override
  public void notifyRootContainerIfNeeded() {
    // do nothing
  }

  @Override
  public int listId() {
    return R.id.live_orders_list;
  }

  @Override
  public void onResumeGuarded() {
    // Accounts are reloaded before super's resume work runs.
    TorviTecManager.getInstance().reloadAccounts(requireContext());
    super.onResumeGuarded();
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
    super.onViewCreatedGuarded(view, savedInstanceState);
    // Orders are initialised before the list is bound; with no subscription the list stays
    // unbound, but the height is still updated.
    initOrders();
    ContractDetailsOrderSubscription sub = getSubscription();
    if (sub != null) {
      initOrdersList(sub.ordersSubscription());
    }

    updateOrdersTableHeight();
  }

  @Override
  public void openOrderEditActivity(OrderRecord order, Double tws) {
    FragmentActivity activity = getActivityIfSafe();
    if (activity != null) {
      // In impact builds, orders whose security type is outside the tradable set open a bottom
      // sheet instead of the edit screen.
      if (AllowedFeatures.isImpact() && !SecType.isInTradableTypes(SecType.fromCode(order.getSecurityType()))) {
        UnsupportedOrderBottomSheetFragment.newInstance(order).show(getParentFragmentManager());
        return;
      }

      Intent intent = BaseOrderEditFragment.getStartIntent(activity, order, Boolean.TRUE, tws);
      // Started through the read-only/read-write switch rather than launched directly.
      roRwSwitchLogic().startRoRwSwitch(intent);
    } else {
      // Reached when getActivityIfSafe returns null.
      CommonUtils2.logErrorMessage("ContractDetailsOrdersFragment.openOrderEditActivity: failed due none-safe state");
    }
  }

  public void setRecord(Record record) {
    m_record = record;
  }

  @Override
  public void updateContactOrders() {
    // With no child orders the root is hidden and the height is left as it was; it is recomputed
    // only when shown.
    boolean visible = hasChildOrders();
    if (visible) {
      updateOrdersTableHeight();
    }
    BaseUIUtil.setVisible(m_rootView, visible);
  }
}
