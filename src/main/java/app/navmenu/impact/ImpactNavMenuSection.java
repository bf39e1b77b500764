/*
 * Builds the navigation drawer menu for the Impact layout from a map of descriptors keyed by id,
 * and keeps two live items current. One is an account summary item, fed by an excess-liquidity
 * account monitor. The other is the CyneFen item, whose offsets are loaded for the current account
 * number and calendar year. subscribe registers the monitor and, when account daily PnL is
 * allowed, an account listener plus a first load; unsubscribe removes both. Every callback is
 * posted through runOnUiThread before it changes an item or the toolbar. The notice for the
 * fieldMinus37 contract decides whether the toolbar is compact and whether an excess liquidity
 * item is added.
 */
package app.navmenu.impact;

import account.AccountConstants;
import account.AccountNotice;
import account.AccountSelectionListener;
import account.AllocationAccount;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.contract3.ComboContract;

import atws.activity.base.BaseActivity;
import atws.activity.navmenu.BaseNavMenuItem;
import atws.activity.navmenu.CompleteApplicationMenuItem;
import atws.activity.navmenu.ExcessLiquidityItem;
import atws.activity.navmenu.NavMenuBase;
import atws.activity.navmenu.NavMenuItem;
import atws.activity.navmenu.NavMenuItemDescriptor;
import atws.app.R;
import atws.shared.ui.LastItemSpacingDecoration;
import atws.shared.ui.TwsToolbar;

import carbon.CarbonOffsetModels;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import utils.Callback;

public class ImpactNavMenuSection extends NavMenuBase {
  /**
   * Reused across menu rebuilds so loaded offsets survive; it is set to null when the descriptor
   * map has no CARBON_OFFSETS_ID, and the offset callbacks then do nothing.
   */
  public CyneFenNavMenuItem cyneFenItem;
  /**
   * Last notice received for the fieldMinus37 contract; it stays null until such an event arrives,
   * and hasMultipleAccounts reads it.
   */
  public AccountNotice selectedAccount;
  /**
   * Created on the first createMenuItems call and then reused, so later field updates land on the
   * instance already in the menu.
   */
  public AccountSummaryMenuItem impactItem;
  public final AccountConstants.ExcessLiquidityMonitor accountSubscription;

  public final AccountSelectionListener onNavigate;
  public final Callback<CarbonOffsetModels.CyneFen> dataCallback;

  public ImpactNavMenuSection(View container, BaseActivity context) {
    super(container, context);
    // The monitor watches the summary item's conidFields; each event carries a balance, which
    // handleAccountEvent ignores.
    accountSubscription = new AccountConstants.ExcessLiquidityMonitor(AccountSummaryMenuItem.conidFields, (combo, accountId, code, balance, notice) -> handleAccountEvent(combo, accountId, code, balance, notice));
    // On an account switch the old offsets are cleared before the reload, so figures for the
    // previous account are not shown while the new request runs.
    onNavigate = account -> onCyneFenChanged(account);
    // onError clears the offsets and onSuccess applies them; both hop to the UI thread and skip
    // when no offsets item exists.
    dataCallback = new Callback<CarbonOffsetModels.CyneFen>() {
      private void applyOffsets(CarbonOffsetModels.CyneFen offsets) {
        if (cyneFenItem != null) {
          cyneFenItem.setOffsets(offsets);
          refreshItem(cyneFenItem);
        }
      }

      private void clearOffsets() {
        if (cyneFenItem != null) {
          cyneFenItem.setOffsets(null);
          refreshItem(cyneFenItem);
        }
      }

      @Override
      public void onError(String errorMessage) {
        hostActivity.runOnUiThread(this::clearOffsets);
      }

      @Override
      public void onSuccess(CarbonOffsetModels.CyneFen data) {
        hostActivity.runOnUiThread(() -> applyOffsets(data));
      }
    };
  }

  private void onCyneFenChanged(AllocationAccount account) {
    if (cyneFenItem != null) {
      cyneFenItem.setOffsets(null);
      refreshItem(cyneFenItem);
    }

    loadCyneFen();
  }

  private void onAccountSelected(ComboContract combo, String accountId, String code, AccountNotice notice) {
    impactItem.updateField(combo, accountId, code, notice);
    refreshItem(impactItem);

    // Only the fieldMinus37 contract updates the selected account; the instanceof guard matters
    // because refreshToolbar casts hostActivity to BaseActivity.
    if (combo.getConId() == AccountConstants.fieldMinus37.getConId() && hostActivity instanceof BaseActivity) {
      selectedAccount = notice;
      refreshToolbar();
    }
  }

  @Override
  public void unsubscribe() {
    super.unsubscribe();
    accountSubscription.unregister();
    Control.getInstance().removeAccountListener(onNavigate);
  }

  @Override
  public void subscribe() {
    super.subscribe();
    accountSubscription.register();

    // With the feature off, no account listener is added and no load runs, so the offsets item
    // keeps whatever it last held.
    if (AllowedFeatures.isAccountDailyPnl()) {
      Control.getInstance().addAccountListener(onNavigate);
      loadCyneFen();
    }
  }

  @Override
  public boolean addPendingTasksItem(Map<String, NavMenuItemDescriptor> descriptorMap, List<NavMenuItem> menu, String id) {
    NavMenuItemDescriptor descriptor = descriptorMap.get(id);

    if (descriptor != null) {
      menu.add(new BaseNavMenuItem(NavMenuItem.Type.PENDING_TASKS_OPEN_URL_IMPACT, descriptor));
      return true;
    }

    return false;
  }

  /**
   * Account monitor events are moved to the UI thread because onAccountSelected changes a menu
   * item and the toolbar.
   */
  public final void handleAccountEvent(ComboContract combo, String accountId, String code, String balance, AccountNotice notice) {
    hostActivity.runOnUiThread(() -> onAccountSelected(combo, accountId, code, notice));
  }

  public final void loadCyneFen() {
    // The year comes from the device calendar at call time; the result reaches dataCallback.
    CarbonOffsetModels.loader.load(hostActivity, Control.getInstance().getAccount().getAccountNumber(), Calendar.getInstance().get(Calendar.YEAR), dataCallback);
  }

  public final boolean hasMultipleAccounts() {
    // A condition of 2 or more, for example 2, gives true, which makes the toolbar compact and
    // adds an excess liquidity item; a null notice gives false.
    return selectedAccount != null && selectedAccount.getCondition() > 1;
  }

  /**
   * A plain Impact menu item for the descriptor of that id, when the descriptor map has one.
   */
  public final void addItem(Map<String, NavMenuItemDescriptor> descriptorMap, List<NavMenuItem> menu, String id) {
    addItemOfType(descriptorMap, menu, id, NavMenuItem.Type.BASIC_IMPACT);
  }

  public final void addItemOfType(Map<String, NavMenuItemDescriptor> descriptorMap, List<NavMenuItem> menu, String id, NavMenuItem.Type type) {
    NavMenuItemDescriptor descriptor = descriptorMap.get(id);

    if (descriptor != null) {
      // The descriptor is cast to IntentMenuItem, so any id passed here must map to one, or the
      // cast throws ClassCastException.
      menu.add(new BasicNavMenuItem((IntentMenuItem) descriptor, type));
    }
  }

  public final void addFriendReferral(Map<String, NavMenuItemDescriptor> descriptorMap, List<NavMenuItem> menu, String id) {
    NavMenuItemDescriptor descriptor = descriptorMap.get(id);

    if (descriptor != null) {
      menu.add(new BaseNavMenuItem(NavMenuItem.Type.IMPACT_FRIEND_REFERRAL, descriptor));
    }
  }

  @Override
  public void refreshToolbar() {
    super.refreshToolbar();
    BaseActivity activity = (BaseActivity) hostActivity;
    // Every toolbar gets the same compact flag, derived from the selected account's condition.
    for (TwsToolbar toolbar : (List<TwsToolbar>) activity.getTwsToolbars()) {
      toolbar.setCompact(hasMultipleAccounts());
      BaseActivity.updateToolbarNavigationView(activity);
    }
  }

  @Override
  public List<NavMenuItem> createMenuItems(Activity activity, boolean forceDescriptorUpdate) {
    if (impactItem == null) {
      impactItem = new AccountSummaryMenuItem();
    }

    Map<String, NavMenuItemDescriptor> descriptorMap = ImpactNavMenuItemFactory.INSTANCE.getMenuItems(activity, forceDescriptorUpdate);

    List<NavMenuItem> menu = new ArrayList<>();

    // Menu order is fixed: log out, account summary, the optional items below, then the descriptor
    // items in the listed order; an id with no descriptor is silently skipped.
    menu.add(new BaseNavMenuItem(NavMenuItem.Type.LOG_OUT, null));
    menu.add(impactItem);

    if (Control.getInstance().getAllowedFeatures().isApplicationIncomplete() && AllowedFeatures.isNotWhiteLabelAccess()) {
      menu.add(new CompleteApplicationMenuItem());
    }

    if (hasMultipleAccounts()) {
      menu.add(new ExcessLiquidityItem(selectedAccount));
    }

    IntentMenuItem cyneFen = (IntentMenuItem) descriptorMap.get("CARBON_OFFSETS_ID");

    if (cyneFen != null) {
      if (cyneFenItem == null) {
        cyneFenItem = new CyneFenNavMenuItem(cyneFen);
      }

      menu.add(cyneFenItem);
    } else {
      cyneFenItem = null;
    }

    addPendingTasksItem(descriptorMap, menu, "PENDING_PORTAL_TASKS");
    addItem(descriptorMap, menu, "INTERACTIVE_ADVISORS_ID");
    addItem(descriptorMap, menu, "ACCOUNT");
    addItem(descriptorMap, menu, "ORDERS_TRADES");
    addItem(descriptorMap, menu, "HELP");
    addItem(descriptorMap, menu, "LEGAL_ID");
    addItem(descriptorMap, menu, "CONFIG");
    addItem(descriptorMap, menu, "FEEDBACK");
    addItemOfType(descriptorMap, menu, "LORVAVIA_TWO_FACTOR", NavMenuItem.Type.TWO_FACTOR_IMPACT);
    addFriendReferral(descriptorMap, menu, "FRIEND_REFERRAL");

    return menu;
  }

  @Override
  public int getLayoutId() {
    return R.layout.impact_drawer_layout;
  }

  @Override
  public void initFooterViews() {
  }

  @Override
  public void initHeaderViews() {
  }

  @Override
  public void initExtraViews() {
  }

  @Override
  public void addItemDecorations(Context context, RecyclerView recyclerView) {
    // Only extra spacing after the last row is added, sized by the nav_m dimension.
    recyclerView.addItemDecoration(new LastItemSpacingDecoration(context, R.dimen.nav_m));
  }
}
