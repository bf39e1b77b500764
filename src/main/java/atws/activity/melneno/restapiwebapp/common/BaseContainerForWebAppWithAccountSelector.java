/*
 * Hosts one web-driven child fragment inside this fragment's layout and forwards most toolbar,
 * menu, dialog, back-press and result callbacks to it, falling back to base behavior while no
 * child is attached. When the view is created it reuses a child already registered under a fixed
 * tag or creates and adds a new one, then writes the initial account into the child's arguments.
 * An AccountSubscription stores the selected account and a LiveData flag for selector visibility.
 * The account listener updates that subscription, the child and the onAccountUpdated hook, in that
 * order.
 */
package atws.activity.melneno.restapiwebapp.common;

import account.AccountSelectionListener;
import account.AllocationAccount;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import atws.activity.base.BaseFragment;
import atws.activity.base.PageMode;
import atws.activity.base.BaseFragmentActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebRequestParams;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import utils.CommonUtils2;
import utils.Optional2;

/**
 * Contains <ChildFragmentType> WebDrivenFragment and host this fragment inside itself.
 * Provides options to hide/show account selecor and other point of customization.
 * Dynamically creates new instance of <ChildFragmentType> and options section on that fragment
 * based on custom options provided by implementation.
 *
 * Fragment Manager will manage lifecycle methods for  <ChildFragmentType> fragment instance
 */
public abstract class BaseContainerForWebAppWithAccountSelector<ChildFragmentType extends WebDrivenFragment> extends BaseFragment<BaseContainerForWebAppWithAccountSelector.AccountSubscription> implements ConfigMenuHost, RootContainerActivity.RootFragment {
  /**
   * onViewCreatedGuarded looks this tag up first, so a child the FragmentManager restored after
   * recreation is reused rather than added a second time.
   */
  public static final String WEBAPP_FRAGMENT_TAG = "childWebappFragment";

  /**
   * Stays null until onViewCreatedGuarded runs, which is why each delegating method checks it and
   * otherwise falls back to the super or interface default.
   */
  public ChildFragmentType m_childFragment;

  /**
   * The account is passed through supportedAllocation first, so the subscription, the child and
   * onAccountUpdated all get the same, possibly substituted, account; a missing subscription is
   * only logged and the other two are still notified.
   */
  private final AccountSelectionListener m_accountListener = account -> {
    AllocationAccount allocationAccount = supportedAllocation(account);
    AccountSubscription subscription = getSubscription();
    if (subscription != null) {
      subscription.setSelectedAccount(allocationAccount);
    } else {
      CommonUtils2.logErrorMessage("BaseContainerForWebAppWithAccountSelector.m_accountListener can't set new account due subscription is null");
    }
    ChildFragmentType childFragmentType = m_childFragment;
    if (childFragmentType != null) {
      childFragmentType.accountSelected(allocationAccount);
    }
    onAccountUpdated(allocationAccount);
  };

  @Override public boolean accountChooserRespectPrivacyMode() {
    return m_childFragment != null ? m_childFragment.accountChooserRespectPrivacyMode() : super.accountChooserRespectPrivacyMode();
  }

  public final AccountSelectionListener accountListener() {
    return m_accountListener;
  }

  @Override public boolean allowGlobalSearch() {
    return m_childFragment != null ? m_childFragment.allowGlobalSearch() : super.allowGlobalSearch();
  }

  @Override public boolean allowNotificationsOnToolbar() {
    return m_childFragment != null ? m_childFragment.allowNotificationsOnToolbar() : super.allowNotificationsOnToolbar();
  }

  @Override public boolean allowThreeDotMenu() {
    return m_childFragment != null ? m_childFragment.allowThreeDotMenu() : super.allowThreeDotMenu();
  }

  @Override public void beforeThreeDotMenuAction() {
    if (m_childFragment != null) {
      m_childFragment.beforeThreeDotMenuAction();
    }
  }

  public ChildFragmentType childWebAppFragment() {
    return m_childFragment;
  }

  /**
   * Returns a new list each time, so callers can add to it without changing the child's list; with
   * no child, or a null list from the child, the result is empty rather than null.
   */
  @Override public List<PageConfigContext<?>> configItemsList() {
    List<PageConfigContext<?>> result = new ArrayList<>();
    List<PageConfigContext<?>> childItems = m_childFragment != null ? m_childFragment.configItemsList() : null;
    if (childItems != null) {
      result.addAll(childItems);
    }
    return result;
  }

  /**
   * Answers false when there is no child, as supportsBottomSheetConfigMenu does, instead of
   * falling back to base behavior.
   */
  @Override public boolean configItemsPresent() {
    return m_childFragment != null && m_childFragment.configItemsPresent();
  }

  @Override public void creatorActivity(Activity a) {
    super.creatorActivity(a);
    if (m_childFragment != null) {
      m_childFragment.creatorActivity(a);
    }
  }

  /**
   * A RestWebAppFragment child supplies its own rules; any other child uses the rules parsed from
   * this container's arguments; with no child, or no parsable params, the result is null.
   */
  public List<String> displayRules() {
    if (m_childFragment instanceof RestWebAppFragment) {
      RestWebAppFragment childRestWebAppFragment = (RestWebAppFragment) m_childFragment;
      return childRestWebAppFragment.displayRules();
    } else if (m_childFragment != null) {
      WebRequestParams params = WebHtmlUtil.getWebAppUrlData(getArguments());
      return params != null ? params.getDisplayRules() : null;
    } else {
      return null;
    }
  }

  /**
   * Searches this fragment's view first and then the child's, so a view from either layout can be
   * found through the container.
   */
  @Override
  public View findViewById(int id) {
    View result = super.findViewById(id);
    if (result == null && m_childFragment != null) {
      result = m_childFragment.findViewById(id);
    }
    return result;
  }

  public Optional2<PageMode> getChildBackPressAction() {
    return m_childFragment != null ? m_childFragment.backPressAction() : Optional2.empty();
  }

  /**
   * Returns an empty string, not null, before a child exists; getTitleView returns 0 in the same
   * case.
   */
  @Override
  public String getTitle() {
    return m_childFragment != null ? m_childFragment.getTitle() : "";
  }

  public int getTitleView() {
    return m_childFragment != null ? m_childFragment.getTitleView() : 0;
  }

  /**
   * Picks the account the child and chooser start with. Example: stored A and app-wide B gives B
   * when changeAccountInApp is true and A when it is false; with nothing stored the result is B
   * either way.
   */
  public AllocationAccount initialAccountValue() {
    AccountSubscription subscription = getSubscription();
    AllocationAccount subscriptionAccount = subscription != null
        ? subscription.getSelectedAccount() : null;
    AllocationAccount appGlobalAccount = Control.getInstance().getAccount();
    // The comparison is by reference, so a different object for the same account also counts as a
    // change.
    if (changeAccountInApp() && appGlobalAccount != subscriptionAccount) {
      return appGlobalAccount;
    }
    if (subscriptionAccount != null) {
      return subscriptionAccount;
    }
    return appGlobalAccount;
  }

  @Override public boolean isNavigationRoot() {
    return m_childFragment != null ? m_childFragment.isNavigationRoot() : RootContainerActivity.RootFragment.super.isNavigationRoot();
  }

  @Override public boolean isPrivacyModeToggleEnabled() {
    return m_childFragment != null ? m_childFragment.isPrivacyModeToggleEnabled() : RootContainerActivity.RootFragment.super.isPrivacyModeToggleEnabled();
  }

  @Override public BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
    return m_childFragment != null ? m_childFragment.toolbarBehavior() : RootContainerActivity.RootFragment.super.toolbarBehavior();
  }

  @Override public TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar toolbar) {
    return m_childFragment != null ? m_childFragment.navigationType(toolbar) : super.navigationType(toolbar);
  }

  @Override
  public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    super.onActivityResultGuarded(requestCode, resultCode, data);
    if (m_childFragment != null) {
      m_childFragment.onActivityResultGuarded(requestCode, resultCode, data);
    }
  }

  @Override public boolean onBackPressed() {
    return m_childFragment != null ? m_childFragment.onBackPressed() : RootContainerActivity.RootFragment.super.onBackPressed();
  }

  @Override public Dialog onCreateDialog(int id, Bundle args, Activity a) {
    return m_childFragment != null ? m_childFragment.onCreateDialog(id, args, a) : super.onCreateDialog(id, args, a);
  }

  /**
   * Creates the subscription before any view exists, so the account listener and
   * initialAccountValue can find it.
   */
  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    getOrCreateSubscription();
  }

  /**
   * Inflates layout() only when rootView() returns null; that layout must contain the
   * fragmentHolderId view that receives the child.
   */
  @Override public View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    View rootView = rootView();
    return rootView != null ? rootView : inflater.inflate(layout(), container, false);
  }

  public void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    if (m_childFragment != null) {
      m_childFragment.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    }
  }

  @Override public Boolean onNavMenuClick(View v) {
    return m_childFragment != null ? m_childFragment.onNavMenuClick(v) : RootContainerActivity.RootFragment.super.onNavMenuClick(v);
  }

  public void onNewIntent(Intent intent) {
    if (m_childFragment != null) {
      m_childFragment.onNewIntent(intent);
    }
  }

  @Override public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
    return m_childFragment != null ? m_childFragment.onPrepareDialog(id, dialog, args) : super.onPrepareDialog(id, dialog, args);
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
    super.onViewCreatedGuarded(view, savedInstanceState);
    // The new child is added with commitNowAllowingStateLoss, which runs synchronously, so it is
    // attached before its arguments are changed below.
    Fragment fragment = getChildFragmentManager().findFragmentByTag(WEBAPP_FRAGMENT_TAG);
    if (fragment != null) {
      m_childFragment = (ChildFragmentType) fragment;
    } else {
      m_childFragment = createChildWebAppFragment();
      m_childFragment.creatorActivity(getActivity());
      getChildFragmentManager().beginTransaction()
          .add(fragmentHolderId(), m_childFragment, WEBAPP_FRAGMENT_TAG)
          .commitNowAllowingStateLoss();
    }
    // Both branches reach this point, so a reused child also gets the current initial account and
    // the changeAccountInApp flag; when no account is known the allocation id is stored as null.
    Bundle bundle = m_childFragment.getArguments();
    bundle = bundle != null ? bundle : new Bundle();
    AllocationAccount account = initialAccountValue();
    bundle.putString("account.selected.allocation", account != null ? account.getAllocationId() : null);
    bundle.putBoolean("account.app.change", changeAccountInApp());
    m_childFragment.setArguments(bundle);

    // listen for visible status
    getOrCreateSubscription().observeAccountSelectorVisible(getViewLifecycleOwner(), this::showOrHideAccountSelector);
    // Runs last, after the child exists and the visibility observer is registered; the observer is
    // tied to the view lifecycle, so it stops when the view is destroyed.
    postOnViewCreatedGuarded(view, savedInstanceState);
  }

  @Override public boolean reconfigureIfNeeded(Bundle arg) {
    return m_childFragment != null ? m_childFragment.reconfigureIfNeeded(arg) : super.reconfigureIfNeeded(arg);
  }

  /**
   * Unlike most delegating methods here, super runs only when there is no child, never in addition
   * to it.
   */
  @Override public void storagePermissionsChanged(boolean granted) {
    if (m_childFragment != null) {
      m_childFragment.storagePermissionsChanged(granted);
    } else {
      super.storagePermissionsChanged(granted);
    }
  }

  @Override public boolean supportsBottomSheetConfigMenu() {
    return m_childFragment != null && m_childFragment.supportsBottomSheetConfigMenu();
  }

  @Override public AccountSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
    return new AccountSubscription(key);
  }

  public abstract ChildFragmentType createChildWebAppFragment();

  /**
   * When true, initialAccountValue prefers the app-wide account and
   * ContainerForWebAppWithAccountSelector registers the listener with Control; when false, that
   * subclass registers it on the chooser view instead.
   */
  public boolean changeAccountInApp() {
    return true;
  }

  /**
   * @return Allows override entire layout.
   * If this value is default, then fragment will crash while content view will not contain fragment view with id {@link #fragmentHolderId()}
   */
  public int layout() {
    return R.layout.imp_dashboard;
  }

  /**
   * Can be used in case if choicer view defined in container and we want only control its visibility
   */
  public abstract void showOrHideAccountSelector(boolean visible);

  /**
   * Overriding layout() requires a view with this id in the new layout.
   */
  public int fragmentHolderId() {
    return R.id.web_app_fragment_holder;
  }

  /**
   * Called on every account selection, after the subscription and the child have been given the
   * account.
   */
  public void onAccountUpdated(AllocationAccount account) {
    // empty by default
  }

  public void postOnViewCreatedGuarded(View view, Bundle savedInstanceState) {
  }

  /**
   * Returns the account unchanged by default; ContainerForWebAppWithAccountSelector limits it to
   * accounts its chooser allows.
   */
  public AllocationAccount supportedAllocation(AllocationAccount account) {
    return account;
  }

  /**
   * Holds the account chosen on this page and the selector visibility flag; its subscribe and
   * activity callbacks do nothing.
   */
  public static class AccountSubscription extends atws.shared.activity.base.BaseSubscription {
    public AllocationAccount selectedAccount;
    /**
     * Starts from Control's allocation-display flag, so an observer receives that value as soon as
     * it becomes active.
     */
    public final MutableLiveData<Boolean> accountSelectorVisible = new MutableLiveData<>(Control.getInstance().isAllocationDisplayed());

    public AccountSubscription(SubscriptionKey key) {
      super(key, true);
    }

    public AllocationAccount getSelectedAccount() {
      return selectedAccount;
    }

    public final void observeAccountSelectorVisible(final LifecycleOwner owner, final Observer<Boolean> observer) {
      accountSelectorVisible.observe(owner, observer);
    }

    public void setSelectedAccount(AllocationAccount selectedAccount) {
      this.selectedAccount = selectedAccount;
    }

    /**
     * Example: stored true and fromView false sets false; stored false and fromView true sets true
     * only when allocations are displayed; equal values leave the flag unchanged.
     */
    public void updateAccountSelectorVisible(boolean fromView) {
      boolean oldVisible = CommonUtils2.booleanOrDefault(accountSelectorVisible.getValue(), fromView);
      if (oldVisible != fromView) {
        // update visibility if changed from view and only if potentially account selector can be visible
        accountSelectorVisible.setValue(fromView && Control.getInstance().isAllocationDisplayed());
      }
    }


    @Override public void onSubscribe() {
    }

    @Override public void onUnsubscribe() {
    }

    @Override public void onActivityBound(Activity activity) {
    }

    @Override public void onActivityUnbound(Activity activity) {
    }
  }
}
