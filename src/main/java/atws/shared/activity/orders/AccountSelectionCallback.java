package atws.shared.activity.orders;

import account.AllocationAccount;
import atws.shared.account.AllocationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener of the account chooser opened by an {@link AccountChooserItem}: the chosen account
 * becomes the order's account; the chooser offers the accounts of the order's account field.
 */
public class AccountSelectionCallback implements AllocationListener {
    public final AccountChooserItem item;

    public AccountSelectionCallback(AccountChooserItem item) {
        this.item = item;
    }

    @Override
    public void onAccountChosen(AllocationAccount selectedAccount) {
        AccountChooserItem.access$000(item, selectedAccount);
    }

    @Override
    public void onClose() {
    }

    @Override
    public List<String> getAccountFilter() {
        List<String> accounts = new ArrayList<String>();
        List<AllocationAccount> items = item.owner.getItemList();
        if (items != null) {
            for (AllocationAccount account : items) {
                accounts.add(account.getDisplayId());
            }
        }
        return accounts;
    }
}
