package atws.shared.activity.orders;

import java.util.ArrayList;
import java.util.List;

import account.AllocationAccount;
import account.AllocationDataHolder;
import android.content.Context;
import android.os.Bundle;
import app.ids.ViewIds;
import atws.shared.account.AllocationListener;
import atws.shared.account.ExpandableAllocationAdapter;
import atws.shared.account.ExpandableAllocationDialog;
import compliance.AccountChooserView;
import orders.Order;
import utils.CommonUtils2;

/**
 * The account of the order entry: a drop-down of the tradable accounts, filled when the controls
 * are registered and refreshed when the accounts change.
 */
public class AccountParamItem extends OrderDropDown<AllocationAccount> {
    public final OrderEntryDataHolder dataHolder;
    public boolean selectionDisabled;

    private static final Config CONFIG = new Config();

    /**
     * How the account field is laid out.
     */
    public static Config getConfig() {
        return CONFIG;
    }

    /**
     * The screen's account holder, which follows the account of the order.
     */
    public AccountChooserView getAccountHolder() {
        return dataHolder.accountChooserView;
    }

    public AccountParamItem(OrderEntryDataHolder dataHolder, OrderEntryCallbacks host, OrderParamBase.ValueListener listener) {
        super(host, new ArrayList<AllocationAccount>(), host.findViewById(ViewIds.account_row), ViewIds.account_row, ViewIds.account_label, ViewIds.account_value, listener);
        this.dataHolder = dataHolder;
    }

    /**
     * Fills the list with the tradable accounts; without a chosen account the master account is
     * taken, or the first one where there is no master (a list of plain accounts).
     */
    public void init() {
        List<AllocationAccount> accounts = new ArrayList<>(AllocationDataHolder.getAccountsByFlags(2L));
        populate(activity, accounts);
        if (getValue() == null) {
            AllocationAccount master = AllocationDataHolder.getFirstAccount();
            setValue(master != null || accounts.isEmpty() ? master : accounts.get(0));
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

    /**
     * Layout settings of the account field; nothing in the code sets them, so they keep their
     * defaults.
     */
    public static class Config {
        private boolean m_needsExtraWidth;

        /** Whether the account field is widened to fit the extra width label. */
        public boolean needsExtraWidth() {
            return m_needsExtraWidth;
        }
    }

    /**
     * The allocation tree chooser with the order's account marked as the selected one.
     */
    public class ExpandableAccountChooserDialog<A extends ExpandableAllocationAdapter> extends ExpandableAllocationDialog<A> {

        public ExpandableAccountChooserDialog(Context context, Bundle args, AllocationListener listener) {
            super(context, args, listener);
        }

        @Override
        public AllocationAccount getSelectedAccount() {
            return getValue();
        }
    }

    /**
     * The chooser opened where AllowedFeatures.isPromoPush() holds: the same allocation tree, the
     * order's account selected.
     */
    public class AccountChooserDialog extends ExpandableAccountChooserDialog<ExpandableAllocationAdapter> {

        public AccountChooserDialog(Context context, Bundle args, AllocationListener listener) {
            super(context, args, listener);
        }
    }
}
