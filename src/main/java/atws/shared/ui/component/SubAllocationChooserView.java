/*
 * An account chooser limited to the sub-accounts of the current allocation, hidden whenever its
 * adapter holds nothing. createAccountChooserLogic supplies SubAllocationChooserLogic, which reads
 * accounts from AllocationDataHolder. It also marks its saved dialog state as a secondary chooser
 * that does not change the account, and it skips the dialog when that list is empty. onPause
 * clears the selection and onResume refreshes the adapter. updateAdapterSelection picks a listed
 * account, trying the current selection first, then the secondary account and then the first item.
 */
package atws.shared.ui.component;

import account.AllocationAccount;
import account.AllocationDataHolder;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.account.ExpandableAllocationDialog;
import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.util.BaseUIUtil;

import control.Control;

import java.util.List;

import utils.CommonUtils2;

public class SubAllocationChooserView extends AccountChoicerView {

  public static class SubAllocationChooserLogic extends AllocationDialogController {
    public SubAllocationChooserLogic(Context context, View parentView) {
      super(parentView);
    }

    @Override
    public List<AllocationAccount> getAccounts() {
      return AllocationDataHolder.getAllSubAccountsOfCurrent();
    }

    @Override
    public Bundle saveState() {
      Bundle bundleSuper = super.saveState();
      // Adds to the parent's saved state: the display mode is stored by enum name under a string
      // key, and the change-account flag is set to false.
      bundleSuper.putString("expandable_allocation_display_mode", ExpandableAllocationDisplayMode.SECONDARY_CHOOSER_WITH_SUB_ACCOUNTS.name());
      bundleSuper.putBoolean(ExpandableAllocationDialog.changeAccountKey, false);
      return bundleSuper;
    }

    @Override
    public void showDialog() {
        // With an empty sub-account list this only logs an error, and no dialog is opened.
        if (!CommonUtils2.isEmptyCollection(getAccounts()))
        super.showDialog();
        else {
            CommonUtils2.logErrorMessage("SubAllocationChooserView.showAllocationDialog: skipped due empty list");
        }
    }
  }

  public SubAllocationChooserView(Context context) {
    super(context);
    init(context, null);
  }

  public SubAllocationChooserView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public SubAllocationChooserView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  @Override
  public AllocationDialogController createAccountChooserLogic(Context context,View attachView) {
    return new SubAllocationChooserLogic(context, attachView);
  }

  @Override public void onPause() {
    // With the selection null, the next updateAdapterSelection call goes straight to the
    // secondary-account and first-item fallback.
    chooserLogic().setSelectedAccount(null);
  }

  @Override public void onResume() {
    updateAdapter();
  }

  @Override
  public void updateAdapter() {
    super.updateAdapter();
    // Zero accounts hide the view, so no chooser appears for an allocation without sub-accounts.
    BaseUIUtil.setVisible(this, adapter().getCount() > 0);
  }

  @Override
  public void updateAdapterSelection() {
    AccountChoicerView.AccountAdapter adapter = adapter();
    AllocationAccount selectedAccount = selectedAccount();
    if (adapter != null
            && ((selectedAccount == null || adapter.getPosition(selectedAccount) < 0)
    )) {
      // fall back to the secondary account, then to the first listed account
      selectedAccount = Control.getInstance().getSecondaryAccountObject();
      // If the secondary account is missing from the list too, the first item is taken and a
      // warning is logged. With an empty adapter the chooser's selection is cleared instead.
      // selectedAccount then keeps the unlisted or null value, so the block below does nothing.
      if (selectedAccount == null || adapter.getPosition(selectedAccount) < 0) {
        final boolean logWarning = true;
        if (adapter.getCount() > 0) {
          AllocationAccount firstSubAccount = adapter.getItem(0);
          CommonUtils2.logMessageWithFlag(String.format("SubAllocationChooserView.updateAdapterSelection: %s is outside of %s, selecting %s", selectedAccount, adapter.getAccounts(), firstSubAccount), logWarning);
          selectedAccount = firstSubAccount;
        } else {
          chooserLogic().setSelectedAccount(null);
        }
      }
    }

    // Only a listed account is applied. A tracked account is replaced by its first sub-account and
    // an orphan by its first parent, and any other account is selected as it is. For example, a
    // tracked group whose sub-accounts start with A ends up selecting A, and the replacement is
    // logged.
    if (selectedAccount != null && adapter != null && adapter.getPosition(selectedAccount) >= 0) {
      AllocationAccount firstSubAccount = null;
      if (selectedAccount.isTracked()) {
        firstSubAccount = (AllocationAccount) selectedAccount.getSubAccounts().get(0);
      } else if (selectedAccount.isOrphan()) {
        firstSubAccount = (AllocationAccount) selectedAccount.getParentAccounts().get(0);
      } else {
        firstSubAccount = selectedAccount;
      }

      if (!app.text.CommonUtils2.equalObjects(selectedAccount, firstSubAccount)) {
        CommonUtils2.logMessageWithFlag(String.format("SubAllocationChooserView.updateAdapterSelection: default account %s has children, selecting first child %s", selectedAccount, firstSubAccount), true);
      }

      chooserLogic().selectAccount(firstSubAccount);
    }
  }
}
