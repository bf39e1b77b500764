/*
 * Loads per-type account data for the current account and keeps an AccountDataStore in step with
 * the host's list view. loadData switches the store to the requested type, shows a loading state,
 * and then runs or delays the request so it starts at least 500 ms after the last accepted query.
 * The request passes through loadWhenReady to loadAccount, which subscribes to account changes and
 * sends the query. Results that belong to the still-current account are built into an
 * AccountDataSet and registered on the UI thread. The store keeps one data set per type plus the
 * current one, and tells its listeners about type and data-state changes.
 */
package app.accountdata;

import account.AccountErrorListener;
import account.AccountGroupInfo;
import account.AccountGroupInfo.AccountEntry;
import account.AccountGroupNode;
import account.AccountNotice;
import account.AccountSelectionListener;
import account.AllocationAccount;

import amc.table.ListState;

import app.locale.LocalizedStrings;
import app.message.FixMessage;
import app.model.DataModel;
import app.model.ListModel;
import app.model.RowList;
import app.text.tags.FixTags;

import atws.shared.app.BaseTwsPlatform;

import control.Control;
import control.LoginTelemetryManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import utils.CommonUtils2;
import utils.StringList;
import utils.VectorList;

public class AccountDataManager {
  /**
   * When true, a refresh reuses the previous column index if it is still in range, and the Total
   * auto-select is skipped once earlier data exists.
   */
  public final boolean m_keepSelection;
  /**
   * Time of the last query that requestAccountQuery accepted; unsubscribe sets it to 0, so the
   * next load runs without delay.
   */
  public final AtomicLong m_lastLoadTime = new AtomicLong();
  public final AccountDataHost m_host;
  /**
   * The load most recently created by loadData; it is removed from the platform queue before a new
   * one is made, so rapid switches leave only the newest delayed load.
   */
  public Runnable m_pendingLoad;
  /**
   * Account of the active query; callbacks carrying any other account are dropped.
   */
  public AllocationAccount m_currentAccount;
  /**
   * The host's store cast to AccountDataStore, so the host must return that subclass.
   */
  public final AccountDataStore m_store;
  public final ListModel m_view;
  /**
   * The column name is read before resetStore because the reset replaces the current set with an
   * empty one titled unknown; the reload then keeps the same type and reselects that column.
   */
  public final AccountSelectionListener m_accountListener = new AccountSelectionListener() {
    private void runSelection() {
      final String currentName = AccountDataStore.currentOf(m_store).getCurrentColumn();
      resetStore();
      loadData(m_store.getCurrentType(), currentName);
    }

    // Account changes may be reported off the UI thread, so the reload is posted to it.
    @Override public void accountSelected(AllocationAccount account) { m_host.runOnUiThread(this::runSelection); }
  };

  public final Control getController() { return Control.getInstance(); }

  public AccountDataManager(AccountDataHost holder, boolean keepSelection) {
    m_keepSelection = keepSelection;
    m_host = holder;
    m_store = (AccountDataStore)holder.getStore();
    m_view = holder.getView();
  }

  public void load(AccountDataType type) { loadData(type, null); }

  /**
   * Prefers the secondary account and falls back to the primary one; if both are null it only
   * logs, and the view stays in its loading state.
   */
  private void loadWhenReady(String selectedColName, AccountDataType type) {
    final Control ctl = getController();
    AllocationAccount currentAccount = ctl.getSecondaryAccountObject();
    if (currentAccount == null) {
      currentAccount = ctl.getAccount();
    }
    if (currentAccount != null) {
      loadAccount(selectedColName, currentAccount);
    } else {
      CommonUtils2.logErrorMessage(String.format("AccountDataLogic.subscribeForAccountData for [%s, %s] since account is null.", type != null ? type.getLabel() : "", selectedColName));
    }
  }

  /**
   * type must not be null, because its display title is read right after the switch.
   */
  public void loadData(AccountDataType type, String selectedColName) {
    m_store.switchTo(type);
    // Cancels an earlier delayed load, so only the latest type and column get requested.
    if (m_pendingLoad != null) {
      BaseTwsPlatform.removeCallbacks(m_pendingLoad);
    }
    m_view.setState(ListState.LOADING, type.getDisplayTitle());
    m_view.notifySizeChanged();
    m_pendingLoad = () -> loadWhenReady(selectedColName, type);
    long diff = System.currentTimeMillis() - m_lastLoadTime.get();
    // Example: a last accepted query 200 ms ago gives diff 200, so the load is posted with a 300
    // ms delay; after unsubscribe the stored time is 0, diff is large, and the load runs at once.
    if (diff < 500L) {
      BaseTwsPlatform.postDelayed(m_pendingLoad, 500L - diff);
    } else {
      m_pendingLoad.run();
    }
  }

  /**
   * Replaces any previous subscription, records the account that callbacks must match, and queries
   * for the store's current type; only a non-empty reply from requestAccountQuery counts as an
   * accepted query.
   */
  public void loadAccount(String selectedCol, AllocationAccount account) {
    if (m_currentAccount != null) {
      // Clears the listener and load time; the listener is added back below for the new account.
      unsubscribe();
    }
    getController().addAccountListener(m_accountListener);
    final Control ctl = Control.getInstance();
    m_currentAccount = account;
    final AccountDataType type = m_store.getCurrentType();
    if (account != null && CommonUtils2.isNotEmpty(ctl.requestAccountQuery(account, type.getCode(), new AccountErrorListener() {
      private void applyDataSet(AccountDataSet dataSet) {
        // register returns true only if the set's type is still the store's current type;
        // otherwise the set is stored for later and the view is left alone.
        if (m_store.register(dataSet)) {
          m_store.notifyStateChanged(true);
          m_view.notifySizeChanged();
          LoginTelemetryManager.getInstance().setScreen("account");
        }
      }

      private void handleFailure(String error) {
        m_view.setState(ListState.ERROR, null);
        m_view.notifySizeChanged();
        m_host.showError(error);
      }

      @Override public void onError(String error) {
        // Drops replies for an account that has since been replaced or unsubscribed.
        if (account != m_currentAccount) {
          return;
        }

        CommonUtils2.logErrorMessage("AccountScreen.fail(): " + error);
        m_host.runOnUiThread(() -> handleFailure(error));
      }

      @Override public void onAccountData(AccountGroupInfo parent) {
        if (account != m_currentAccount) {
          return;
        }
        final Vector groups = parent.getChildren();
        // With no groups, an error set holding the view's empty text is registered and the view
        // shows EMPTY, but only if that type is still current.
        if (groups.isEmpty()) {
          CommonUtils2.logErrorMessage("Account data colums are empty for type=" + type.getCode());
          m_host.runOnUiThread(() -> {
            final String emptyText = m_view.getEmptyText();
            if (m_store.register(AccountDataStore.createErrorDataSet(type, emptyText))) {
              m_view.setState(ListState.EMPTY, null);
              m_view.notifySizeChanged();
              m_store.notifyStateChanged(false);
            }
          });
          return;
        }

        // Builds the set and hands it to the UI thread, which reports data present once it is
        // shown, since this callback may run elsewhere.
        //this is refresh, copy selected index if such exists
        final AccountDataSet currentDataSet = AccountDataStore.findDataSet(m_store, type);
        // One column per group; the selected index starts at 0.
        final AccountDataSet dataSet = new AccountDataSet(groups.size(), type);
        // Example: a previous index of 3 with 5 groups is kept; a previous index of 5 with 5
        // groups is out of range, so the index stays 0.
        if (m_keepSelection && currentDataSet != null && currentDataSet.getSelectedIndex() < groups.size()) {
          dataSet.setSelectedIndex(currentDataSet.getSelectedIndex());
        }
        // Each group becomes a column, and each FIX message in it becomes one AccountRecord row.
        for (int i = 0; i < groups.size(); i++) {
          final AccountGroupNode group = (AccountGroupNode)groups.elementAt(i);
          final Vector children = group.getChildren();
          final RowList groupItems = new RowList(children.size());
          for (int j = 0; j < children.size(); j++) {
            final FixMessage message = (FixMessage)children.elementAt(j);
            final String name = FixTags.ACCOUNT_ITEM_NAME.getFrom(message);
            final String key = FixTags.ACCOUNT_ITEM_KEY.getFrom(message);
            final AccountNotice notice = AccountNotice.findNotice(message);
            groupItems.add(new AccountRecord(name, key, notice));
          }
          final String columnName = group.getFirstTitle();
          dataSet.addColumn(columnName, groupItems);
          //if this is first loading or empty data - select Total source
          if ((!m_keepSelection || currentDataSet == null || currentDataSet.getRows().isEmpty()) &&
              dataSet.getSelectedIndex() == 0 && CommonUtils2.isNotEmpty(columnName) && columnName.indexOf("Total") > -1) {
            // Applies only while the index is still 0. With titles A, Total X, Total Y, the index
            // ends at 1, because after that the check fails.
            dataSet.setSelectedIndex(i);
          }
        }

        // A matching column name overrides the chosen index; an unmatched name leaves it as is.
        if (selectedCol != null) {
          dataSet.selectColumn(selectedCol);
        }

        dataSet.setItems(parent.getAccounts());
        // The stored selected column is the parent's name, not one of the column titles.
        dataSet.setSelectedColumn(parent.getName());

        // The set is fully built here and is only registered and shown on the UI thread.
        m_host.runOnUiThread(() -> applyDataSet(dataSet));
      }
    }))) {
      m_lastLoadTime.set(System.currentTimeMillis());
    }
  }

  /**
   * Puts an empty set back for every default type; the current set becomes the empty set of its
   * type.
   */
  public void resetStore() {
    AccountDataStore.resetStore(m_store);
  }

  /**
   * These accessors read the store's current data set, which switchTo and register replace.
   */
  public StringList getColumnNames() {
    return AccountDataStore.currentOf(m_store).getColumnNames();
  }

  public AccountDataType getCurrentType() { return AccountDataStore.currentOf(m_store).getType(); }

  public int getCurrentIndex() {
    return AccountDataStore.currentOf(m_store).getSelectedIndex();
  }

  /**
   * Only stores the index; listeners are not notified and the view is not refreshed.
   */
  public void setCurrentIndex(int index) {
    AccountDataStore.currentOf(m_store).setSelectedIndex(index);
  }

  public String getCurrentName() {
    return AccountDataStore.currentOf(m_store).getSelectedColumn();
  }

  public List<AccountEntry> getCurrentItems() { return AccountDataStore.currentOf(m_store).getItems(); }

  /**
   * Holds parallel lists of column titles and row lists that share indexes, so selectedIndex picks
   * both a title and its rows.
   */
  public static class AccountDataSet extends DataModel {
    public final AccountDataType type;
    public final VectorList rows;
    public final StringList columnNames;
    public final List<AccountEntry> items = new ArrayList<>();
    public int selectedIndex = 0;
    /**
     * Set separately from columnNames; it may match none of the titles.
     */
    public String selectedColumn;

    public AccountDataSet(int size, AccountDataType type) {
      this.type = type;
      columnNames = new StringList(size);
      rows = new VectorList(size);
    }

    public String getSelectedColumn() { return selectedColumn; }

    public void setSelectedColumn(String selectedColumn) { this.selectedColumn = selectedColumn; }

    public AccountDataType getType() {
      return type;
    }

    public List<AccountEntry> getItems() { return items; }

    /**
     * Copies the entries into this set's own list instead of keeping the caller's list.
     */
    public void setItems(List<AccountEntry> items) {
      this.items.clear();
      this.items.addAll(items);
    }

    /**
     * Adds to both lists together so their indexes stay aligned.
     */
    public void addColumn(String colName, RowList items) {
      columnNames.add(colName);
      rows.add(items);
    }

    public StringList getColumnNames() {
      return columnNames;
    }

    public int getSelectedIndex() {
      return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
      this.selectedIndex = selectedIndex;
    }

    public String getCurrentColumn() {
      return columnNames.getString(selectedIndex);
    }

    @Override public RowList getRows() {
      return (RowList)rows.get(selectedIndex);
    }

    /**
     * Selects the first title that matches exactly; returns false and keeps the index when none
     * match.
     */
    public boolean selectColumn(String colName) {
      for (int i = 0; i < columnNames.size(); i++) {
        if (columnNames.getString(i).equals(colName)) {
          selectedIndex = i;
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Keeps one AccountDataSet per type in a Hashtable, the current set whose rows the view shows,
   * and the listeners for type and state changes.
   */
  public static class AccountDataStore extends DataModel {
    /**
     * Shared by every empty default set, which holds no rows of its own.
     */
    public static final RowList EMPTY_ROWS = new RowList();
    public final Hashtable datasetsByType = new Hashtable();
    public AccountDataSet current;
    public final List<AccountDataListener> listeners = new ArrayList<>();

    /**
     * While current is null, the first default registered, BALANCE_DATA, becomes current; the
     * given type's set then replaces it.
     */
    public AccountDataStore(AccountDataType type) {
      initDefaults();
      current = getDataSetFor(type);
    }

    @Override public RowList getRows() {
      return current.getRows();
    }

    public static AccountDataSet findDataSet(AccountDataStore store, AccountDataType type) {
      return store.getDataSetFor(type);
    }

    public static AccountDataSet currentOf(AccountDataStore store) {
      return store.getCurrentDataSet();
    }

    public static List<AccountDataListener> getListeners(AccountDataStore store) {
      return store.listeners;
    }

    public static void resetStore(AccountDataStore store) {
      store.initDefaults();
    }

    public static AccountDataSet createEmptyDataSet(AccountDataType type) {
      final AccountDataSet res = new AccountDataSet(1, type);
      res.addColumn(LocalizedStrings.translate(LocalizedStrings.unknown), EMPTY_ROWS);
      return res;
    }

    /**
     * A single row whose name and key both carry the message and which has no notice.
     */
    public static AccountDataSet createErrorDataSet(AccountDataType type, String err) {
      final AccountDataSet res = new AccountDataSet(1, type);
      RowList items = new RowList();
      items.add(new AccountRecord(err, err, null));
      res.addColumn(LocalizedStrings.translate(LocalizedStrings.unknown), items);
      return res;
    }

    public final void initDefaults() {
      register(createEmptyDataSet(AccountDataType.BALANCE_DATA));
      register(createEmptyDataSet(AccountDataType.FUTURES_DATA));
      register(createEmptyDataSet(AccountDataType.MARKET_DATA));
      register(createEmptyDataSet(AccountDataType.KEY_DATA));
    }

    public AccountDataType getCurrentType() {
      return current.getType();
    }

    /**
     * Listeners are told whether real data is now shown: true after applyDataSet, false for the
     * empty-groups case.
     */
    public void notifyStateChanged(boolean hasData) {
      for (AccountDataListener listener : listeners) {
        listener.onStateChanged(hasData);
      }
    }

    public void notifyTypeChanged(AccountDataType type) {
      for (AccountDataListener listener : listeners) {
        listener.onTypeChanged(type);
      }
    }

    public final AccountDataSet getCurrentDataSet() {
      return current;
    }

    /**
     * AccountDataType does not override equals or hashCode, so lookups work only with the shared
     * type instances.
     */
    public final AccountDataSet getDataSetFor(AccountDataType type) { return (AccountDataSet)datasetsByType.get(type); }

    public void switchTo(AccountDataType type) {
      current = getDataSetFor(type);
      // Listeners are notified even when the type does not change.
      notifyTypeChanged(type);
    }

    /**
     * Always stores the set for its type, but makes it current only if there is no current set or
     * its type is the same instance; the result tells callers whether the visible data changed.
     */
    public boolean register(AccountDataSet set) {
      datasetsByType.put(set.getType(), set);
      if (current == null || current.getType() == set.getType()) {
        current = set;
        return true;
      }
      return false;
    }
  }

  public interface AccountDataListener {
    void onTypeChanged(AccountDataType type);
    void onStateChanged(boolean b);
  }

  public void addListener(AccountDataListener l) {
    AccountDataStore.getListeners(m_store).add(l);
  }

  public void removeListener(AccountDataListener l) {
    AccountDataStore.getListeners(m_store).remove(l);
  }

  /**
   * Clearing the account makes late replies stale, and zeroing the load time lets the next load
   * run at once.
   */
  public void unsubscribe() {
    getController().removeAccountListener(m_accountListener);
    m_currentAccount = null;
    m_lastLoadTime.set(0);
  }
}
