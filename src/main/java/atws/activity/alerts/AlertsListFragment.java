/*
 * Lists alerts in a table fragment, with an AlertsPresenter created in onViewCreatedGuarded. The
 * presenter supplies the adapter, the list menu id and the context menu, and it pauses and resumes
 * allocations. The config menu actions act on the list's selected row; onPrepareDialog decides
 * which of them to show, and the floating add button opens the alert creation flow. Most overrides
 * check the presenter for null, because Android can call them before the view exists.
 */
package atws.activity.alerts;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import alerts.AlertsListHost;
import alerts.AlertsPresenter;
import alerts.AlertsTableModel;

import app.resources.AndroidResources;
import app.alerts2.AlertsListSubscription;

import alert.OrderDetails;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.configmenu.PageConfigListener;
import atws.shared.ui.table.TableAdapter2;
import atws.ui.table.TableListFragment;

import logic.OrderRow;

import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;

public class AlertsListFragment extends TableListFragment<AlertsListSubscription> implements AlertsListHost,
    RootContainerActivity.RootFragment, ConfigMenuHost {

  private AlertsPresenter m_logic;

  @Override
  public List<PageConfigContext<?>> configItemsList() {
    List<PageConfigContext<?>> res = new ArrayList<>();
    res.add(
        new PageConfigContext<>(
            AndroidResources.getString(R.string.CREATE_ALERT),
            PageConfigContext.PageConfigType.ACTION,
            m_logic::openAlertNamesActivity,
            null,
            "CreateAlert"
        )
    );
    // Reads the selected list position, where a negative value means no selection, and flips that
    // row's first flag. Example: the selected row has getFirstFlag true, so updateOrderFlag(id,
    // false) is called. With no row selected it only logs an error.
    final Runnable activateOrDeactivateRunnable = () -> {
      int selIndex = getList().getSelectedItemPosition();
      OrderRow selectedRow = selIndex >= 0 ? ((OrderRow) m_logic.getAdapter().getItem(selIndex)) : null;
      if (selectedRow != null) {
        OrderDetails orderDetails = selectedRow.getOrder();
        boolean flag = !orderDetails.getFirstFlag();
        m_logic.updateOrderFlag(selectedRow.getOrderId(), flag);
      } else {
        CommonUtils2.logErrorMessage("Failed to activate/deactivate alert since to found alert for position=" + selIndex);
      }
    };
    // Deactivate and Activate share one toggle; onPrepareDialog shows only the one that matches
    // the row's flag.
    res.add(
        new PageConfigContext<>(
            AndroidResources.getString(R.string.DEACTIVATE),
            PageConfigContext.PageConfigType.ACTION,
            activateOrDeactivateRunnable,
            null,
            "Deactivate"
        )
    );
    res.add(
        new PageConfigContext<>(
            AndroidResources.getString(R.string.ACTIVATE),
            PageConfigContext.PageConfigType.ACTION,
            activateOrDeactivateRunnable,
            null,
            "Activate"
        )
    );
    // Deletes the selected row's alert by order id through cancelOrder; with no selection it only
    // logs.
    final Runnable deleteRunnable = () -> {
      int selIndex = getList().getSelectedItemPosition();
      OrderRow selectedRow = selIndex >= 0 ? ((OrderRow) m_logic.getAdapter().getItem(selIndex)) : null;
      if (selectedRow != null) {
        m_logic.cancelOrder(selectedRow.getOrderId());
      } else {
        CommonUtils2.logErrorMessage("Failed to delete alert since to found alert for position=" + selIndex);
      }
    };
    res.add(
        new PageConfigContext<>(
            AndroidResources.getString(R.string.DELETE),
            PageConfigContext.PageConfigType.ACTION,
            deleteRunnable,
            null,
            "Delete"
        )
    );
    return res;
  }

  @Override
  public AlertsTableModel getModel() {
    // The model comes from an existing subscription only, and is null when none is found.
    AlertsListSubscription alertsListSubscription = locateSubscription();
    return alertsListSubscription != null ? alertsListSubscription.getController() : null;
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
  }

  @Override
  public boolean supportsWideScreen() {
    return false;
  }

  @Override
  public AlertsListSubscription subscription(AlertsTableModel model) {
    return getOrCreateSubscription(model);
  }

  @Override
  public String getTitle() {
    return AndroidResources.getString(R.string.ALERTS);
  }

  @Override
  public TableAdapter2 adapter() {
    // Null until onViewCreatedGuarded creates the presenter.
    return m_logic != null ? m_logic.getAdapter() : null;
  }

  @Override
  public int listId() {
    // -1 while there is no presenter.
    return (m_logic != null) ? m_logic.getMenuResId() : -1;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Returns true when the presenter handled the item; otherwise the base class decides.
    boolean b = m_logic != null && m_logic.handleContextItem(item);
    return b ? b : super.onContextItemSelected(item);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Uses m_logic without a null check, so it must run after the view is created.
    m_logic.buildContextMenu(menu, v, menuInfo);
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.alerts, container, false);
  }

  @Override
  public AlertsListSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... extra) {
    // extra[0] must be the AlertsTableModel; subscription(model) passes it through
    // getOrCreateSubscription.
    return new AlertsListSubscription((AlertsTableModel) extra[0], key);
  }

  @Override
  public void onPauseGuarded() {
    if (m_logic != null) {
      // Allocations pause before the base pause and resume after the presenter check on resume,
      // ahead of the base resume.
      m_logic.pauseAllocations();
    }
    super.onPauseGuarded();
  }

  @Override
  public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
    if (id == 82 && dialog instanceof PageConfigListener) {
      int selIndex = getList().getSelectedItemPosition();
      OrderRow selectedRow = selIndex >= 0 ? ((OrderRow) m_logic.getAdapter().getItem(selIndex)) : null;
      OrderDetails selOrder = selectedRow != null ? selectedRow.getOrder() : null;
      // The actions apply only to a selected row that has an order, is not marked selected itself,
      // and carries no pending flag. Example: a row whose flag is false shows Activate and Delete.
      // Any row failing a check hides all three.
      boolean isDefined = selectedRow != null && !selectedRow.isSelected() && selOrder != null && !AlertsPresenter.hasPendingFlag(selOrder);
      PageConfigListener configListener = (PageConfigListener) dialog;
      ArrayList<Pair<String, Boolean>> itemConfig = new ArrayList<>();
      itemConfig.add(new Pair<>(AndroidResources.getString(R.string.ACTIVATE), isDefined && !selOrder.getFirstFlag()));
      itemConfig.add(new Pair<>(AndroidResources.getString(R.string.DEACTIVATE), isDefined && selOrder.getFirstFlag()));
      itemConfig.add(new Pair<>(AndroidResources.getString(R.string.DELETE), isDefined));
      configListener.onConfigItems(itemConfig);
      // Returns true only for dialog 82 when it is a PageConfigListener.
      return true;
    }
    return false;
  }

  @Override
  public void onResumeGuarded() {
    if (m_logic != null) {
      m_logic.resumeAllocations();
    }
    super.onResumeGuarded();
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
    // The presenter is created before setupView and the button listener use it; earlier callbacks
    // see null.
    m_logic = new AlertsPresenter(this);
    view.findViewById(R.id.addFAB).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            m_logic.openAlertNamesActivity();
          }
        }
    );
    m_logic.setupView(view);
  }

  @Override
  public BaseActivityDelegate fragment() {
    return this;
  }
}
