package atws.shared.activity.orders;

import java.util.ArrayList;

import account.AllocationAccount;
import account.AllocationDataHolder;
import app.ids.ViewIds;
import orders.Order;
import utils.CommonUtils2;

/**
 * The account of the order entry: a drop-down of the tradable accounts, filled when the controls
 * are registered and refreshed when the accounts change.
 */
public class AccountParamItem extends OrderDropDown<AllocationAccount> {
    public final OrderEntryDataHolder dataHolder;
    public boolean selectionDisabled;

    public AccountParamItem(OrderEntryDataHolder dataHolder, OrderEntryCallbacks host, OrderParamBase.ValueListener listener) {
        super(host, new ArrayList<AllocationAccount>(), host.findViewById(ViewIds.account_row), ViewIds.account_row, ViewIds.account_label, ViewIds.account_value, listener);
        this.dataHolder = dataHolder;
    }

    /**
     * Fills the list with the tradable accounts; without a chosen account the first one is taken.
     */
    public void init() {
        populate(activity, new ArrayList<>(AllocationDataHolder.getAccountsByFlags(2L)));
        if (getValue() == null) {
            setValue(AllocationDataHolder.getFirstAccount());
        }
    }

    /**
     * Reloads the accounts and keeps the chosen one.
     */
    public void refresh() {
        AllocationAccount selected = getValue();
        updateItems(new ArrayList<>(AllocationDataHolder.getAccountsByFlags(2L)));
        if (selected != null) {
            setValue(selected);
        }
    }

    /**
     * A read-only account can be shown but not changed.
     */
    public void setSelectionDisabled(boolean disabled) {
        selectionDisabled = disabled;
        setReadOnly(disabled);
    }

    @Override
    public void onExternalValue(Object value) {
        Object account = ((Order) value).getAccount();
        if (account instanceof AllocationAccount) {
            setValue((AllocationAccount) account);
        } else if (account != null) {
            setValue(AllocationDataHolder.getOrCreateAccountByIdOrName(account.toString()));
        }
    }

    @Override
    public AllocationAccount createItem(String text) {
        return AllocationDataHolder.getOrCreateAccountByIdOrName(text);
    }

    @Override
    public AllocationAccount parseValue(String text) {
        return CommonUtils2.isEmptyText(text) ? null : AllocationDataHolder.findAccountByIdOrName(text);
    }

    @Override
    public String formatValue(AllocationAccount account) {
        return account == null ? null : account.getAlias();
    }
}
