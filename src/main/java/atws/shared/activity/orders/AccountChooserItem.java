/*
 * Lets the user pick an allocation account for an order by opening a chooser dialog and pushing
 * the choice back into the owning AccountParamItem. onShow fills a Bundle of dialog options, picks
 * one of two dialog classes from a feature flag, attaches the dialog and shows it. The dialog
 * callback and onItemSelected both end in selectAccount, which updates the owner's account holder
 * and value before reporting the change.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import account.AllocationAccount;
import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.account.ExpandableAllocationDialog;
import atws.shared.app.ActivityDialog;
import atws.shared.util.TouchDelegateGroup;
import app.resources.AndroidResources;
import app.ids.StringIds;
import control.AllowedFeatures;
import utils.CommonUtils2;

/**
 * Part of OrderParamsFragment.
 *
 * Account chooser.
 */

public class AccountChooserItem extends ItemAdapterCallback<AllocationAccount> {
    public final AccountParamItem owner;

    public AccountChooserItem(AccountParamItem owner, ItemAdapterCallback.ItemCallbacks<AllocationAccount> changeListener) {
        super(changeListener);
        this.owner = owner;
    }

    // Accessor used by AccountSelectionCallback
    public static void access$000(AccountChooserItem item, AllocationAccount account) {
        item.selectAccount(account);
    }

    @Override
    public TouchDelegateGroup updateTouchDelegate() {
        return null;
    }

    @Override
    public void onShow(Activity activity, View menuAnchor) {
        Bundle params = new Bundle();
        // Account-change requests, account changing and privacy mode are all switched off, and the
        // dialog is asked for the order-placement primary chooser mode.
        params.putBoolean(ExpandableAllocationDialog.sendAccountChangeRequestKey, false);
        params.putBoolean(ExpandableAllocationDialog.changeAccountKey, false);
        params.putString("expandable_allocation_display_mode", ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT.name());
        params.putBoolean(ExpandableAllocationDialog.respectPrivacyModeKey, false);

        AccountSelectionCallback c = new AccountSelectionCallback(this);
        // Both dialog classes are inner classes of owner, so the chosen dialog works against the
        // same AccountParamItem state.
        ActivityDialog dlg = AllowedFeatures.isPromoPush() ?
                owner.new AccountChooserDialog(activity, params, c) :
                owner.new ExpandableAccountChooserDialog<>(activity, params, c);
        attachDialog(dlg);
        dlg.show();
    }

    @Override
    public void onItemSelected(AllocationAccount oldAccount, AllocationAccount newAccount) {
        selectAccount(newAccount);
    }

    @Override
    public int getPreferredWidth() {
        int w = super.getPreferredWidth();
        if (AccountParamItem.getConfig().needsExtraWidth()) {
            // If the label measures 100 pixels, 80 is added; the compound assignment truncates the
            // double sum back to int.
            w += (0.8 * getPaint().measureText(AndroidResources.getString(StringIds.extraWidthLabel)));
        }
        return w;
    }

    public final void selectAccount(AllocationAccount na) {
        // The old value must be read before setValue so that onItemChanged receives the previous
        // and the new account rather than the new one twice.
        AllocationAccount oa = owner.getValue();
        owner.getAccountHolder().setAccount(na);
        owner.setValue(na);
        owner.onItemChanged(oa, na);
        CommonUtils2.logMessage("OrderParamItemAccount.onAccountSelected " + na);
    }
}
