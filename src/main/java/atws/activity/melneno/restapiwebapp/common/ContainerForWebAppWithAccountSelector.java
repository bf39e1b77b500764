/*
 * Adds an account chooser view to the container. After the view is created it inflates the chooser
 * into the panel and keeps the holder; on resume it sets the chooser's account and registers the
 * shared account listener, and on pause it removes that listener. The listener goes on the
 * app-wide Control when changeAccountInApp is true and on the chooser view otherwise. Accounts
 * that are chosen are checked against the chooser's allocation flags, and an initial account that
 * is not an allocation-type account falls back according to those flags.
 */
package atws.activity.melneno.restapiwebapp.common;

import account.AllocationAccount;
import account.AllocationDataHolder;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import atws.activity.melneno.WebDrivenFragment;
import atws.app.R;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.util.BaseUIUtil;

import control.Control;

import java.util.List;

import common.StringHelper;

/**
 * Extends container to setup Account chooser view.
 */
public abstract class ContainerForWebAppWithAccountSelector<ChildFragmentType extends WebDrivenFragment> extends BaseContainerForWebAppWithAccountSelector<ChildFragmentType> {

  /**
   * Set in setupAccountChooser and cleared in onDestroyViewGuarded, so it is null when no view
   * exists or when the chooser is disabled.
   */
  private AccountChoicerHolder m_accountChooserAdapter;

  /**
   * Runs on every resume, once a child exists, so each listener added here is removed in
   * onPauseGuarded to avoid stacking registrations.
   */
  private void initAccountChooser() {
    boolean changeAccount = changeAccountInApp();
    AllocationAccount account = initialAccountValue();
    if (m_accountChooserAdapter != null) {
      AccountChoicerView accChoicer = m_accountChooserAdapter.getAccountChoicer();
      if (accChoicer != null) {
        accChoicer.changeAccount(changeAccount);
        accChoicer.selectedAccount(account);
        m_accountChooserAdapter.resume();
        // The chooser view drives the selection only when the page does not follow the app-wide
        // account.
        if (!changeAccount) {
          accChoicer.addAccounListener(accountListener());
        }
      } else {
        logger().err(".initAccountChooser can't setup choicer view. View not found");
      }
    }
    if (changeAccount) {
      Control.getInstance().addAccountListener(accountListener());
    }
  }

  private void setupAccountChooser(View view) {
    FrameLayout holder = view.findViewById(R.id.acc_chooser_panel);
    AccountChoicerHolder holderAdaptet = AccountChoicerHolder.createSimple(view.getContext());
    AccountChoicerView chooser = holderAdaptet.getAccountChoicer();
    if (chooser != null) {
      chooser.showAllocations(accountChooserAllocations());
      chooser.respectPrivacyMode(accountChooserRespectPrivacyMode());
    } else {
      logger().err(".setupAccountChooser can't setup choicer view. View not found");
    }

    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    holder.addView(holderAdaptet.getView(), layoutParams);
    TextView watermark = BaseUIUtil.findTextView(holderAdaptet.getView(), R.id.watermark_text);
    BaseUIUtil.setVisible(watermark, showWaterMark());

    m_accountChooserAdapter = holderAdaptet;
  }

  public boolean accountAcceptable(AllocationAccount account) {
    return account.isAccountAllocationType();
  }

  @Override
  public AllocationAccount initialAccountValue() {
    AllocationAccount initalAccount = super.initialAccountValue();
    if (initalAccount != null && accountAcceptable(initalAccount)) {
      return initalAccount;
    } else {
      // Example: the default 130 has bit 0x80, so the all-accounts entry is returned; a value with
      // only bit 2 returns the first account with flag 2, or the original account if there is
      // none; a value like 4 returns the original account, which may be null.
      long allocations = accountChooserAllocations();
      if ((allocations & 0x80L) > 0) {
        return AllocationAccount.allAccount;
      } else if ((allocations & 2L) > 0) {
        List<AllocationAccount> list = AllocationDataHolder.getAccountsByFlags(2L);
        AllocationAccount allocationAccount = !list.isEmpty() ? list.get(0) : null;
        return allocationAccount != null ? allocationAccount : initalAccount;
      } else {
        return initalAccount;
      }
    }
  }

  @Override
  public void onAccountUpdated(AllocationAccount accChooserAccount) {
    // Moved to the UI thread whichever thread delivered the account; the chooser is reset and
    // resumed only when its selection actually differs.
    runOnUiThread(() -> {
      if (m_accountChooserAdapter != null) {
        AccountChoicerView choicerView = m_accountChooserAdapter.getAccountChoicer();
        if (choicerView != null && !accChooserAccount.equals(choicerView.selectedAccount())) {
          choicerView.selectedAccount(accChooserAccount);
          m_accountChooserAdapter.resume();
        }
      }
    });
  }

  @Override
  public void onDestroyViewGuarded() {
    // With the holder cleared, showOrHideAccountSelector logs an error and onAccountUpdated does
    // nothing until a new view sets it up again.
    m_accountChooserAdapter = null;
    super.onDestroyViewGuarded();
  }

  @Override
  public void onPauseGuarded() {
    if (m_accountChooserAdapter != null) {
      m_accountChooserAdapter.pause();
      if (accountChooserEnabled()) {
        if (!changeAccountInApp()) {
          AccountChoicerView chooser = m_accountChooserAdapter.getAccountChoicer();
          if (chooser != null) {
            chooser.removeAccounListener(accountListener());
          }
        }
      }
    }
    // Removed whether or not a holder exists, matching the registration in initAccountChooser.
    if (changeAccountInApp()) {
      Control.getInstance().removeAccountListener(accountListener());
    }
    super.onPauseGuarded();
  }

  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    if (m_childFragment != null) {
      initAccountChooser();
    }
  }

  @Override
  public void postOnViewCreatedGuarded(View view, Bundle savedInstanceState) {
    super.postOnViewCreatedGuarded(view, savedInstanceState);
    // The chooser needs the finished view, because setupAccountChooser looks up the panel with
    // acc_chooser_panel inside it.
    if (accountChooserEnabled()) {
      // setup choicer adapter and pass new arguments
      setupAccountChooser(view);
    }
  }

  public boolean accountChooserEnabled() {
    return true;
  }

  /**
   * @return allocations for account chooser
   */
  public long accountChooserAllocations() {
    return 130L; // 0x80 | 2
  }

  @Override
  public void showOrHideAccountSelector(boolean visible) {
    View root = getView();
    AccountChoicerHolder choicerHolder = m_accountChooserAdapter;
    if (root == null || choicerHolder == null) {
      logger().err(".showOrHideAccountSelector can't show/hide account selector");
    } else {
      View viewSpacer = root.findViewById(R.id.acc_chooser_separator);
      // The same flag toggles the holder's progress and the separator, so both always show or hide
      // together.
      choicerHolder.setProgressVisible(visible);
      BaseUIUtil.setVisible(viewSpacer, visible);
    }
  }

  public boolean showWaterMark() {
    // The watermark is shown only when Control has no override text, which counts as blank.
    return StringHelper.isBlank(Control.getInstance().watermarkOverrideText());
  }

  /**
   * Allows to check account in AccountSelectionListener if it allowed in accountChooserAllocations()
   */
  @Override public AllocationAccount supportedAllocation(AllocationAccount account) {
    // Returns the account only if the chooser's flags list it; otherwise it returns
    // initialAccountValue, and it returns the account unchanged only when that is null. Example:
    // with flags 4, an account missing from that list reverts to the initial account.
    List<AllocationAccount> accList = AllocationDataHolder.getAccountsByFlags(accountChooserAllocations());
    AllocationAccount prevValue = initialAccountValue();
    if (!accList.contains(account)) {
      if (prevValue != null) {
        return prevValue;
      }
    } else {
      return account;
    }
    return super.supportedAllocation(account);
  }
}
