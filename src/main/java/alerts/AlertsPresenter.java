/*
 * Drives the alerts list screen: setupView builds the table adapter from the host's model,
 * attaches click and context-menu handling, and then asks the host for the subscription that feeds
 * and changes the orders. Row taps open the order screen, and context-menu items set or clear an
 * order's flag or cancel it through that subscription. The adapter and subscription are only
 * assigned in setupView, so it must run before any list callback or menu action. Rows that report
 * isSelected are treated as auxiliary rows and are skipped for navigation, menus and alert names.
 */
package alerts;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import alert.OrderDetails;
import app.ids.MenuIds;
import app.ids.ViewIds;
import app.navigation.AppPlatformHolder;
import atws.activity.base.BaseActivityDelegate;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.table.TableAdapter2;
import atws.shared.util.BaseUIUtil;
import logic.OrderRow;
import app.alerts2.AlertsListSubscription;
import utils.CommonUtils2;
import orders.OrderRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class AlertsPresenter {

  public final AlertsListHost host;
  public AlertsTableAdapter adapter;
  public AlertsListSubscription subscription;
  public AccountChoicerHolder component;

  /**
   * Opens the router's target activity with the tapped row's order id as an extra; the cast to
   * Serializable selects the object overload of putExtra.
   */
  public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      OrderRow order = (OrderRow) adapter.getItem(position);
      if (order.isSelected()) {
        CommonUtils2.logErrorMessage("Auxiliary (fake) row is clicked in Alerts list, but there should not be any auxiliary row.");
      } else {
        OrderRecord record = order.getOrderRecord();
        Intent intent = new Intent(getHostFragment().getActivity(), AppPlatformHolder.getActivityRouter().getTargetActivityClass());
        intent.putExtra("atws.act.order.orderId", (Serializable) record.getOrderId());
        getHostFragment().getFragment().startActivity(intent);
      }
    }
  };

  /**
   * True when the second flag is unset or false and the third flag is true: second=null with
   * third=true gives true, while second=true gives false whatever the third is. A null status is
   * never pending.
   */
  public static boolean hasPendingFlag(OrderDetails status) {
    return status != null && (status.getSecondFlag() == null || status.getSecondFlag().booleanValue() == false) && status.getThirdFlag() != null && status.getThirdFlag() == true;
  }

  public void updateOrderFlag(Long orderId, Boolean flagStatus) {
    subscription.setOrderFlag(orderId, flagStatus, false);
  }

  public TableAdapter2 getAdapter() {
    return adapter;
  }

  public void cancelOrder(Long orderId) {
    subscription.getOrderController().cancelOrder(orderId, false);
  }

  public final BaseActivityDelegate getHostFragment() {
    return host.fragment();
  }

  public AlertsPresenter(AlertsListHost host) {
    this.host = host;
  }

  public void setupView(View contentView) {
    // The account choicer appears only when the session allows allocations; otherwise component
    // stays null, which pauseAllocations and resumeAllocations check for.
    if (AppPlatformHolder.getSessionController().allowsAllocations()) {
      component = AccountChoicerHolder.createSimple(getHostFragment().getActivity());
      component.getAccountChoicer().showAllocations(4L);
      component.getAccountChoicer().updateAdapter();
      ViewGroup listContainer = (ViewGroup) contentView.findViewById(ViewIds.ACCOUNT_CHOICER_CONTAINER);
      component.attachTo(listContainer);
    }
    AlertsTableModel alertsTableModel = host.getModel();
    ListView orderFlagList = host.getList();
    adapter = new AlertsTableAdapter(getHostFragment(), alertsTableModel);
    orderFlagList.setAdapter(adapter);
    orderFlagList.setOnItemClickListener(itemClickListener);
    getHostFragment().getFragment().registerForContextMenu(orderFlagList);
    BaseUIUtil.setupEmptyView(contentView.findViewById(android.R.id.empty), orderFlagList, adapter);
    // Re-read from the adapter so the subscription is bound to the model instance the adapter
    // actually displays.
    alertsTableModel = adapter.getAlertsModel();
    subscription = host.subscription(alertsTableModel);
  }

  public int getMenuResId() {
    return ViewIds.ALERTS_LIST;
  }

  /**
   * Set and clear share one branch, where the item id decides the new flag: true for set and false
   * for clear. Unhandled ids return false so other handlers can process them.
   */
  public boolean handleContextItem(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    OrderRow order = (OrderRow) adapter.getItem(info.position);
    Long orderId = order.getOrderId();
    if (item.getItemId() == ViewIds.MENU_SET_FLAG || item.getItemId() == ViewIds.MENU_CLEAR_FLAG) {
      updateOrderFlag(orderId, item.getItemId() == ViewIds.MENU_SET_FLAG);
      return true;
    }
    if (item.getItemId() == ViewIds.MENU_CANCEL) {
      cancelOrder(orderId);
      return true;
    }

    return false;
  }

  public void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoObj) {
    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoObj;
    OrderRow order = (OrderRow) adapter.getItem(menuInfo.position);
    // Auxiliary rows get no context menu at all.
    if (!order.isSelected()) {
      Activity activity = getHostFragment().getActivity();
      activity.getMenuInflater().inflate(MenuIds.ALERT_CONTEXT_MENU, menu);
      OrderDetails status = order.getOrder();
      // The set or clear item is revealed only when no flag change is pending; a true first flag
      // shows Clear, otherwise Set.
      if (status != null && !hasPendingFlag(status)) {
        MenuItem item = (MenuItem) menu.findItem(status.getFirstFlag().booleanValue() ? ViewIds.MENU_CLEAR_FLAG : ViewIds.MENU_SET_FLAG);
        item.setVisible(true);
      }
    }
  }

  public void pauseAllocations() {
    if (component != null)
      component.pause();
  }

  public void resumeAllocations() {
    if (component != null)
      component.resume();
  }

  public void openAlertNamesActivity() {
    // Collects the status text of each real row and passes the list to the target activity as a
    // string-list extra.
    Vector<OrderRow> alertLines = adapter.getAlertsModel().getRows();
    ArrayList<String> alertToAddList = new ArrayList<String>();
    for (OrderRow line : alertLines) {
      if (!line.isSelected()) {
        alertToAddList.add(line.getStatusText());
      }
    }

    Intent intent = new Intent(getHostFragment().getActivity(), AppPlatformHolder.getActivityRouter().getTargetActivityClass());
    intent.putStringArrayListExtra("atws.activity.alerts.AlertNames", alertToAddList);
    getHostFragment().getFragment().startActivity(intent);
  }
}
