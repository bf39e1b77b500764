package compliance;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import app.accountdata.AccountDataManager;
import app.accountdata.AccountRecord;

import atws.activity.account.AccountFragment;
import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.TableAdapter2;
import atws.shared.util.BaseUIUtil;

/**
 * Table of one account page. All pages share one AccountModel; the page that is selected owns it
 * and shows its rows, the others keep showing the rows they had.
 */
public class AccountAdapter extends TableAdapter2<AccountRecord> {

    public AccountAdapter(AccountFragment fragment, View root, AccountModel model, AccountRowDelegate rowDelegate, int rowLayoutId) {
        super(fragment, model, rowLayoutId, rowDelegate);
        m_accountChooser = new AccountChooserView(root, null);
    }

    /** Follows the account that this page's screen shows, on the page's root view. */
    private final AccountChooserView m_accountChooser;

    public AccountChooserView getAccountChooser() {
        return m_accountChooser;
    }

    /** A page given no model makes the one that the later pages share. */
    @Override
    public RowSelection createRowSelection(TableAdapter2 owner) {
        return new AccountModel(owner);
    }

    public AccountModel getAccountModel() {
        return (AccountModel) getModel();
    }

    /** The position of this page, as the subscription finds it for the page's type. */
    private int m_pageIndex;
    private ViewSwitcher m_viewSwitcher;
    private LinearLayout m_multiColumnContainer;
    private View m_singleColumn;

    /** The columns of the shown data: one per account, and the total. */
    public AccountDataManager.AccountDataSet getAccountsList() {
        return getAccountModel().getCurrentDataSet();
    }

    /** Index of the account (column) shown. */
    public int getSelectedIndex() {
        return getAccountsList().getSelectedIndex();
    }

    /** Shows the column of the account; an unknown name leaves the shown column. */
    public void selectAccount(String account) {
        if (getAccountsList().selectColumn(account)) {
            invalidateRows();
        }
    }

    /** The name of the shown column; null while the data has no column. */
    public String getColumnNames() {
        AccountDataManager.AccountDataSet set = getAccountsList();
        return set.getColumnNames().size() > 0 ? set.getCurrentColumn() : null;
    }

    /** A click on the column header shows the next account's column, after the last the first. */
    public void onColumnClick() {
        AccountDataManager.AccountDataSet set = getAccountsList();
        int count = set.getColumnNames().size();
        if (count > 1) {
            set.setSelectedIndex((set.getSelectedIndex() + 1) % count);
            invalidateRows();
        }
    }

    public void setPageIndex(int pageIndex) {
        m_pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return m_pageIndex;
    }

    /** The page is bound: it shows the rows of the shown column. */
    public void prepareData() {
        invalidateRows();
    }

    /** Takes the column header views of the page it is bound to and shows the right one. */
    public void attachViews(ViewSwitcher viewSwitcher, LinearLayout multiColumnContainer, View singleColumn) {
        m_viewSwitcher = viewSwitcher;
        m_multiColumnContainer = multiColumnContainer;
        m_singleColumn = singleColumn;
        refreshColumns();
    }

    /** With more than one account the header that switches columns is shown, else the single one. */
    public void refreshColumns() {
        boolean multiple = getAccountsList().getColumnNames().size() > 1;
        View shown = multiple ? m_multiColumnContainer : m_singleColumn;
        int child = m_viewSwitcher != null && shown != null ? m_viewSwitcher.indexOfChild(shown) : -1;
        if (child >= 0) {
            m_viewSwitcher.setDisplayedChild(child);
        } else {
            BaseUIUtil.setVisible(m_multiColumnContainer, multiple);
            BaseUIUtil.setVisible(m_singleColumn, !multiple);
        }
    }

    /** The page is shown: it takes the shared model and shows its rows. */
    public void onSelected() {
        invalidateRows();
    }

    /** The page is left: it gives the shared model up to the next page. */
    public void onDeselected() {
        hideProgress();
    }
}
