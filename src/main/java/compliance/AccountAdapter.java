package compliance;

import android.view.View;

import app.accountdata.AccountRecord;

import atws.activity.account.AccountFragment;
import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.TableAdapter2;

/**
 * Table of one account page. All pages share one AccountModel; the page that is selected owns it
 * and shows its rows, the others keep showing the rows they had.
 */
public class AccountAdapter extends TableAdapter2<AccountRecord> {

    public AccountAdapter(AccountFragment fragment, View root, AccountModel model, AccountRowDelegate rowDelegate, int rowLayoutId) {
        super(fragment, model, rowLayoutId, rowDelegate);
    }

    /** A page given no model makes the one that the later pages share. */
    @Override
    public RowSelection createRowSelection(TableAdapter2 owner) {
        return new AccountModel(owner);
    }

    public AccountModel getAccountModel() {
        return (AccountModel) getModel();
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
