package compliance;

import account.AccountGroupInfo.AccountEntry;
import account.AllocationAccount;

import amc.table.ListState;

import app.accountdata.AccountDataHost;
import app.accountdata.AccountDataManager;
import app.accountdata.AccountDataType;
import app.accountdata.AccountRecord;
import app.model.DataModel;
import app.model.ListModel;
import app.model.RowList;

import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.TableCallbacks;

import java.util.List;

import utils.CommonUtils2;

/**
 * Model of the account pages, shared by all of them: one store keeps a data set per account data
 * type, the manager loads the data of the current type, and the rows shown are those of the
 * selected column of the current set.
 */
public class AccountModel extends RowSelection<AccountRecord> implements AccountDataHost {
    private final AccountDataManager.AccountDataStore m_store;
    private final AccountDataManager m_manager;

    public AccountModel(TableCallbacks<AccountRecord> owner) {
        super(owner);
        m_store = new AccountDataManager.AccountDataStore(getInitialType());
        m_manager = new AccountDataManager(this, true);
    }

    /** The type of the tab saved last, else the first type. */
    public AccountDataType getInitialType() {
        final String code = TwsPersistentSettings.instance.getAccountTabName();
        for (AccountDataType type : AccountDataType.ALL_TYPES) {
            if (CommonUtils2.equalStrings(type.getCode(), code)) {
                return type;
            }
        }
        return AccountDataType.ALL_TYPES[0];
    }

    /** Starts loading the data of the initial type. */
    public void activate() {
        m_manager.load(getInitialType());
    }

    public void deactivate() {
        m_manager.unsubscribe();
    }

    public AccountDataType getCurrentType() {
        return m_manager.getCurrentType();
    }

    /** Switches to the type and loads its data. */
    public void setCurrentType(AccountDataType type) {
        m_manager.load(type);
    }

    public void addListener(AccountDataManager.AccountDataListener listener) {
        m_manager.addListener(listener);
    }

    public void removeListener(AccountDataManager.AccountDataListener listener) {
        m_manager.removeListener(listener);
    }

    public List<AccountEntry> getFooterEntries() {
        return m_manager.getCurrentItems();
    }

    public String getSubtitle() {
        return m_manager.getCurrentName();
    }

    /** The data set of the current type; its columns are the accounts (and the total) it holds data of. */
    public AccountDataManager.AccountDataSet getCurrentDataSet() {
        return m_store.getCurrentDataSet();
    }

    /** The account whose data is loaded; null while none is. */
    public AllocationAccount getSelectedAccount() {
        return m_manager.m_currentAccount;
    }

    @Override
    public RowList getRows() {
        return m_store.getRows();
    }

    @Override
    public void runOnUiThread(Runnable r) {
        post(r);
    }

    @Override
    public DataModel getStore() {
        return m_store;
    }

    @Override
    public ListModel getView() {
        return this;
    }

    @Override
    public void showError(String msg) {
        setListState(ListState.ERROR, msg);
    }
}
