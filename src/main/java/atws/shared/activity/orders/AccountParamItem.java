package atws.shared.activity.orders;

import java.util.ArrayList;
import java.util.List;

import account.AllocationAccount;
import account.AllocationDataHolder;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import app.ids.ViewIds;
import atws.shared.account.AllocationListener;
import atws.shared.account.ExpandableAllocationAdapter;
import atws.shared.account.ExpandableAllocationDialog;
import atws.shared.app.ActivityDialog;
import atws.shared.ui.component.AllocationDialogController;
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
     * A plain list of the accounts of this field, the order's account checked; a picked account
     * other than the order's is reported to the listener (and, as the arguments ask, applied as the
     * app's account like the allocation chooser does).
     */
    public class AccountChooserDialog extends ActivityDialog {
        public final AllocationListener listener;
        public final boolean sendAccountChangeRequest;
        public final boolean changeAccount;
        public final List<AllocationAccount> accounts;

        public AccountChooserDialog(Context context, Bundle args, AllocationListener listener) {
            super(context);
            this.listener = listener;
            sendAccountChangeRequest = args.getBoolean(ExpandableAllocationDialog.sendAccountChangeRequestKey, true);
            changeAccount = args.getBoolean(ExpandableAllocationDialog.changeAccountKey, true);
            accounts = new ArrayList<AllocationAccount>(getItemList() != null ? getItemList() : new ArrayList<AllocationAccount>());
            List<String> names = new ArrayList<String>();
            for (AllocationAccount account : accounts) {
                names.add(formatValue(account));
            }
            ListView listView = new ListView(context);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, names));
            int selected = accounts.indexOf(getValue());
            if (selected >= 0) {
                listView.setItemChecked(selected, true);
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onAccountPicked(accounts.get(position));
                }
            });
            setView(listView);
        }

        public final void onAccountPicked(AllocationAccount account) {
            if (account != null && !CommonUtils2.equalObjects(getValue(), account)) {
                if (changeAccount) {
                    AllocationDialogController.switchToAllocation(account, sendAccountChangeRequest, getContext());
                }
                listener.onAccountChosen(account);
            }
            dismiss();
            listener.onClose();
        }
    }
}
