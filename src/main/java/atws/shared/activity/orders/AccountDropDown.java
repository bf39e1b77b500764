/*
 * Spinner control for picking an allocation account, paired with an AccountChoicerHolder whose
 * view shows the same selection. create configures the choicer view, attaches it to the container
 * and builds the control with a no-op listener. External values from orders and alerts are mapped
 * to accounts by alias, or else looked up or created by name. setValue pushes each selection to
 * the choicer view, and a private adapter highlights each drop-down row through
 * AccountHighlighter.
 */
package atws.shared.activity.orders;

import account.AllocationAccount;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;

import alert.AlertInfo;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.ids.LayoutIds2;
import app.ids.ViewIds;

import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountHighlighter;

import java.util.ArrayList;
import java.util.List;

import orders.Order;

public class AccountDropDown extends SpinnerParamControl<AllocationAccount> {
    public final AccountChoicerHolder accountChoicer;

    public AccountDropDown(Activity ctx, ArrayList<AllocationAccount> items, View container, int spinnerId, int valueViewId, OrderParamBase.ValueListener cb,
            AccountChoicerHolder accountChoicer) {
        super(ctx, items, container, spinnerId, valueViewId, cb);
        this.accountChoicer = accountChoicer;
    }

    public static AccountDropDown create(Activity context, ArrayList<AllocationAccount> list, ViewGroup container) {
        AccountChoicerHolder accountChoicer = AccountChoicerHolder.createSimple(context);

        AccountChoicerView choicer = accountChoicer.getAccountChoicer();
        choicer.showAllocations(20L);
        choicer.changeAccount(false);
        choicer.respectPrivacyMode(false);
        choicer.updateAdapter();

        // The choicer is attached to the same container that is passed to the control below.
        accountChoicer.attachTo(container);

        // With the NO_OP listener, value changes aren't reported to any callback.
        return new AccountDropDown(context, list, container, ViewIds.accountSpinner, ViewIds.accountValue, OrderParamBase.ValueListener.NO_OP, accountChoicer);
    }

    @Override
    public void onExternalValue(Object value) {
        Object accountInfo = null;

        // Only orders and alerts carry an account. Any other value leaves accountInfo null, and
        // the selection is kept.
        if (value instanceof Order) {
            accountInfo = ((Order) value).getAccount();
        } else if (value instanceof AlertInfo) {
            accountInfo = ((AlertInfo) value).getAccount();
        }

        // An account object is used directly. Any other account info is matched by its string form
        // against item aliases; if no alias matches, the account is fetched or created by name.
        if (accountInfo instanceof AllocationAccount) {
            setValue((AllocationAccount) accountInfo);
        } else if (accountInfo != null) {
            String text = accountInfo.toString();
            AllocationAccount account = parseValue(text);
            if (account == null) {
                account = AllocationDataHolder.getOrCreateAccountBy(text, AllocationDetailsHolder.SearchBy.NAME);
            }
            setValue(account);
        }
    }

    @Override
    public SpinnerParamControl<AllocationAccount>.SpinnerItemAdapter createSpinnerAdapter(Activity activity, List<AllocationAccount> items) {
        AccountDropDownAdapter dropDownAdapter = new AccountDropDownAdapter(activity, LayoutIds2.accountSpinnerItem, ViewIds.accountItemText, items, activity);
        dropDownAdapter.setDropDownViewResource(LayoutIds2.accountDropDownItem);
        return dropDownAdapter;
    }

    @Override
    public AllocationAccount parseValue(String text) {
        // Linear scan in list order: the first item whose alias equals the text wins, and null
        // means no match.
        for (AllocationAccount a : getItems()) {
            if (a.getAlias().equals(text)) {
                return a;
            }
        }
        return null;
    }

    @Override
    public String formatValue(AllocationAccount item) {
        return item.getAlias();
    }

    @Override
    public void setValue(AllocationAccount value) {
        // The base value is set first. The content view is then cast to AccountChoicerView, so it
        // must be one, and its selection and adapter are updated.
        super.setValue(value);
        ((AccountChoicerView) getContentView()).selectedAccount(value);
        ((AccountChoicerView) getContentView()).updateAdapter();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling refreshes the choicer; disabling only updates its visibility.
        if (enabled) {
            accountChoicer.refresh();
        } else {
            AccountChoicerHolder.updateVisibility(accountChoicer.getAccountChoicer());
        }
    }

    private class AccountDropDownAdapter extends SpinnerItemAdapter {
        private final AccountHighlighter itemBinder;
        private final Activity activity;

        public AccountDropDownAdapter(
                Context context, int resource, int textViewResourceId, List<AllocationAccount> slice, Activity activity) {
            super(context, resource, textViewResourceId, slice);
            this.activity = activity;
            itemBinder = new AccountHighlighter(activity);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The base adapter builds or reuses the row, then the highlighter styles it for that
            // position's account.
            View dropDownView = super.getDropDownView(position, convertView, parent);
            itemBinder.bind(dropDownView, (AllocationAccount) getItem(position));
            return dropDownView;
        }
    }
}
