/*
 * Shows account data as pages in a ViewPager2 with tabs, each page backed by an AccountAdapter
 * from AccountPagerAdapter; table, column and account-switch calls act on the adapter of the page
 * currently shown. onViewCreatedGuarded builds the pager, tabs and account and sub-allocation
 * choosers, registers a listener on the pager adapter's AccountModel (removed again in onDestroy)
 * and only then creates the subscription, because createSubscription reads that model. The
 * selected tab's type code is saved in TwsPersistentSettings and restored when the view is
 * created. A config menu list, built once, offers Manage, Switch To and further page actions.
 */
package atws.activity.account;

import account.AccountSelectionListener;
import account.AllocationAccount;
import account.AllocationDataHolder;

import app.accountdata.AccountDataManager;
import app.accountdata.AccountDataType;

import app.alerts.SsoAuthenticator;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.BaseActivity;
import atws.activity.main.RootContainerActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.configmenu.PageConfigListener;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.SubAllocationChooserView;
import atws.shared.ui.component.ToggleButtonGroup;
import atws.shared.ui.table.TableAdapter2;
import atws.shared.ui.table.TableCallbacks;
import atws.shared.util.BaseUIUtil;
import atws.ui.table.TableListFragment;

import com.google.android.material.tabs.TabLayoutMediator;

import compliance.AccountAdapter;
import compliance.AccountChooserView;
import compliance.AccountModel;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import app.platform.ClientController;

import app.resources.AndroidResources;

import ssoserver.SsoAction;

import utils.CommonUtils2;
import app.ui.AppUiUtil;

import utils.StringList;
import utils.TwsLocalBroadcastObserver;

public class AccountFragment extends TableListFragment<AccountSubscription> implements ToggleButtonGroup.ToggleHost<String>, RootContainerActivity.RootFragment, ConfigMenuHost
{
    /**
     * Main account selector; it is null until onViewCreatedGuarded runs, which is why pause and
     * resume check it.
     */
    private AccountChoicerHolder m_accountChooser;
    /**
     * Registered on the pager adapter's model in onViewCreatedGuarded and removed in onDestroy;
     * only state changes are handled, and type changes are ignored.
     */
    private final AccountDataManager.AccountDataListener m_accountDataTypeChangeListener;
    /**
     * Time in milliseconds of the last accepted Manage tap, used to throttle the browser launch;
     * it starts at 0, so the first tap passes.
     */
    private long m_lastTimeOpenBrowser;
    private AccountPagerAdapter m_pageAdapter;
    /**
     * Built lazily by configItemsList and then reused on every later call.
     */
    private List<PageConfigContext<? extends Object>> m_pageConfigContexts;
    private AccountChoicerHolder m_subAllocationChooser;
    /**
     * Open Switch To dialog, kept so that both the choice handler and onDestroy can dismiss it.
     */
    private Dialog m_switchToDialog;
    private ViewPager2 m_viewPager;
    
    public AccountFragment() {
        m_accountDataTypeChangeListener = new AccountDataManager.AccountDataListener() {
            @Override
            public void onStateChanged(final boolean b) {
                // The adapter is looked up when the event arrives, so the page visible at that
                // moment is updated. runOnUiThread moves the selection update onto the UI thread
                // whichever thread delivers the event.
                final AccountChooserView accountChooser = accountAdapter().getAccountChooser();
                if (accountChooser != null) {
                    AccountFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            accountChooser.updateSelection(AccountFragment.this.getSubscription().getModel().getSelectedAccount(), b);
                        }
                    });
                }
            }
            
            @Override
            public void onTypeChanged(final AccountDataType accountDataType) {
            }
        };
    }
    
    /**
     * Requires m_pageAdapter and m_viewPager, so it may only be called after onViewCreatedGuarded;
     * the result changes whenever the user switches tabs.
     */
    private AccountAdapter accountAdapter() {
        return m_pageAdapter.getPageAdapter(m_viewPager.getCurrentItem());
    }
    
    /**
     * True only when connected with a single account that also has models for it, sub-accounts, or
     * sub-accounts of the current account. onViewCreatedGuarded passes its negation to the
     * chooser, and updateSubAllocationChooser refreshes the main chooser only when it is true.
     */
    private static boolean displayAccLabelForSingleUser() {
        final control.Control instance = control.Control.getInstance();
        final AllocationDataHolder allocationDataHolder = control.Control.getInstance().getAllocationDataHolder();
        return instance.getAllowedFeatures().isConnected() && allocationDataHolder.isSingleAccount() && (allocationDataHolder.hasModelsForSingleAccount() || allocationDataHolder.isSingleAccountWithSubAccounts() || allocationDataHolder.hasSubAccounts(instance.getAccount()));
    }
    
    /**
     * Linear scan comparing labels exactly; it returns null when nothing matches, and onToggle
     * passes that null on to the subscription.
     */
    private static AccountDataType findById(final String anObject) {
        for (final AccountDataType accountDataType : AccountDataType.ALL_TYPES) {
            if (accountDataType.getLabel().equals(anObject)) {
                return accountDataType;
            }
        }
        return null;
    }
    
    /**
     * An empty stored name, or a name the adapter cannot find (-1), leaves the pager on its
     * default page.
     */
    private void setCurrentPage() {
        final String accountTabName = TwsPersistentSettings.instance.getAccountTabName();
        if (CommonUtils2.isNotEmpty(accountTabName)) {
            final int pageIndex = m_pageAdapter.indexOfType(accountTabName);
            if (pageIndex != -1) {
                // Passing false switches pages without the smooth-scroll animation.
                m_viewPager.setCurrentItem(pageIndex, false);
            }
        }
    }
    
    /**
     * Requires m_subAllocationChooser from onViewCreatedGuarded. The listener is added before
     * selecting, then updateAdapterSelection pushes the new selection into the chooser's adapter.
     */
    public void addSubAllocationListener(final AccountSelectionListener accountSelectionListener, final AllocationAccount accountToSelect) {
        final AccountChoicerView accountChoicer = m_subAllocationChooser.getAccountChoicer();
        accountChoicer.addAccounListener(accountSelectionListener);
        accountChoicer.selectedAccount(accountToSelect);
        accountChoicer.updateAdapterSelection();
    }
    
    @Override
    public void bindTable(final ListView list, final TableCallbacks tableCallbacks) {
        // Binding only asks the callbacks to invalidate their rows, so the table redraws from the
        // current adapter.
        tableCallbacks.invalidateRows();
    }
    
    @Override
    public List<PageConfigContext<?>> configItemsList() {
        // Built only on the first call; each later call returns the same list without rebuilding
        // it.
        if (m_pageConfigContexts == null) {
            m_pageConfigContexts = new ArrayList<PageConfigContext<? extends Object>>();
            final FragmentActivity activity = this.getActivity();
            // Without a BaseActivity host the list stays empty, and because the field is already
            // set, later calls keep returning that empty list.
            if (!(activity instanceof BaseActivity)) {
                return (List<PageConfigContext<? extends Object>>)m_pageConfigContexts;
            }
            final BaseActivity baseActivity = (BaseActivity)activity;
            // The Manage entry is left out when AllowedFeatures.isCnBuild() is true.
            if (!AllowedFeatures.isCnBuild()) {
                this.m_pageConfigContexts.add(new PageConfigContext<Object>(AndroidResources.getString(R.string.MANAGE), PageConfigContext.PageConfigType.ACTION, () -> {
                    // Ignore repeated taps within three seconds
                    final long currentTimeMillis = System.currentTimeMillis();
                    // Example: a tap at 10,000 ms is accepted and stored. A tap at 12,000 ms fails
                    // 10,000 < 9,000 and is ignored, while a tap at 13,001 ms passes 10,000 <
                    // 10,001.
                    if (this.m_lastTimeOpenBrowser < currentTimeMillis - 3000L) {
                        this.m_lastTimeOpenBrowser = currentTimeMillis;
                        SsoAuthenticator.launchSsoDefault(baseActivity, SsoAction.accountSettings);
                    }
                }, null, "Manage"));
            }
            this.m_pageConfigContexts.add(new PageConfigContext<Object>(AndroidResources.getString(R.string.SWITCH_TO), PageConfigContext.PageConfigType.ACTION, () -> {
                final AlertDialog.Builder alertBuilder = BaseUIUtil.createAlertBuilder(this.getContext());
                alertBuilder.setCancelable(true).setTitle(AndroidResources.getString(R.string.SWITCH_TO));
                // The choices are the current page adapter's account column names, and the
                // preselected row is that adapter's selected index.
                final StringList accountNames = this.accountAdapter().getAccountsList().getColumnNames();
                alertBuilder.setSingleChoiceItems(accountNames.toStringArray(), this.accountAdapter().getSelectedIndex(), (dialogInterface, n) -> {
                    // The chosen name is upper-cased before selection, and notifyColumnChange then
                    // refreshes the columns and label before the dialog closes.
                    final String upperCase = accountNames.getString(n).toUpperCase();
                    this.accountAdapter().selectAccount(upperCase);
                    this.notifyColumnChange();
                    this.m_switchToDialog.dismiss();
                    this.m_switchToDialog = null;
                });
                (this.m_switchToDialog = alertBuilder.create()).setCanceledOnTouchOutside(true);
                this.m_switchToDialog.show();
            }, null, "SwitchTo"));
            // The remaining entries come from AppUiUtil helpers in a fixed order, with a separator
            // placed before the privacy entry.
            AppUiUtil.addConvertCurrencyConfig(baseActivity, this.m_pageConfigContexts);
            AppUiUtil.addCloseCashConfig(baseActivity, this.m_pageConfigContexts, "clsacsh");
            AppUiUtil.addCloseAllPositionsConfig(baseActivity, this.m_pageConfigContexts, false);
            this.m_pageConfigContexts.add(new PageConfigContext<Object>(PageConfigContext.PageConfigType.SEPARATOR));
            AppUiUtil.addPrivacyConfig(baseActivity, this.m_pageConfigContexts);
        }
        return (List<PageConfigContext<?>>)this.m_pageConfigContexts;
    }
    
    @Override
    public Context context() {
        return this.getContext();
    }
    
    @Override
    public String getTitle() {
        return AndroidResources.getString(R.string.ACCOUNT);
    }
    
    /**
     * The order matters: the columns are refreshed first, so the subscription label and the change
     * notification both see the new column names.
     */
    public void notifyColumnChange() {
        final AccountAdapter accountAdapter = this.accountAdapter();
        accountAdapter.refreshColumns();
        this.getSubscription().setLabel(accountAdapter.getColumnNames());
        accountAdapter.notifyChange();
    }
    
    @Override
    public View onCreateViewGuarded(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // An existing root view is returned as-is, so the layout is inflated only when none exists
        // yet.
        final View rootView = this.rootView();
        if (rootView == null) {
            return layoutInflater.inflate(R.layout.account_fl, viewGroup, false);
        }
        return rootView;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The Switch To dialog is dismissed here so it is not left showing after the fragment is
        // destroyed.
        final Dialog mSwitchToDialog = m_switchToDialog;
        if (mSwitchToDialog != null) {
            mSwitchToDialog.dismiss();
            m_switchToDialog = null;
        }
        final AccountPagerAdapter mPageAdapter = m_pageAdapter;
        if (mPageAdapter != null) {
            // Unhooks the listener added in onViewCreatedGuarded before all pages are refreshed.
            mPageAdapter.getModel().removeListener(m_accountDataTypeChangeListener);
            m_pageAdapter.refreshAllPages();
        }
    }
    
    @Override
    public void onPauseGuarded() {
        final AccountChoicerHolder mAccountChooser = m_accountChooser;
        if (mAccountChooser != null) {
            mAccountChooser.pause();
        }
        final AccountChoicerHolder mSubAllocationChooser = m_subAllocationChooser;
        if (mSubAllocationChooser != null) {
            mSubAllocationChooser.pause();
        }
        super.onPauseGuarded();
    }
    
    @Override
    public boolean onPrepareDialog(final int n, final Dialog dialog, final Bundle bundle) {
        // Only dialog id 82 is handled, and any other id returns false. The dialog must implement
        // PageConfigListener, otherwise the cast throws ClassCastException.
        if (n != 82) {
            return false;
        }
        final PageConfigListener pageConfigListener = (PageConfigListener)dialog;
        final ArrayList list = new ArrayList();
        list.add(new Pair(AndroidResources.getString(R.string.MANAGE), ClientController.getInstance().isManageAllowed()));
        // Switch To is enabled only with more than one account column: two names give true, one
        // gives false.
        final boolean b2 = accountAdapter().getAccountsList().getColumnNames().size() > 1;
        list.add(new Pair(AndroidResources.getString(R.string.SWITCH_TO), b2));
        pageConfigListener.onConfigItems((List<Pair<String, Boolean>>)list);
        return true;
    }
    
    @Override
    public void onResumeGuarded() {
        // Both choosers may still be null if the view was never created, and they are resumed
        // before the superclass.
        final AccountChoicerHolder mAccountChooser = m_accountChooser;
        if (mAccountChooser != null) {
            mAccountChooser.resume();
        }
        final AccountChoicerHolder mSubAllocationChooser = m_subAllocationChooser;
        if (mSubAllocationChooser != null) {
            mSubAllocationChooser.resume();
        }
        super.onResumeGuarded();
    }
    
    @Override
    public void onViewCreatedGuarded(final View view, final Bundle bundle) {
        // The subscription may not exist yet on first creation, in which case a null model is
        // passed to the pager adapter.
        final AccountSubscription accountSubscription = this.locateSubscription();
        AccountModel model;
        if (accountSubscription != null) {
            model = accountSubscription.getModel();
        }
        else {
            model = null;
        }
        m_viewPager = view.findViewById(R.id.viewPager);
        (m_pageAdapter = new AccountPagerAdapter(this, view, model)).bindPager(m_viewPager);
        // Each tab's title is taken from the pager adapter for its position, and attach() links
        // the tab layout to the pager.
        new TabLayoutMediator(this.rootView().findViewById(R.id.tabLayout), m_viewPager, (tab, n) -> tab.setText(m_pageAdapter.getPageTitle(n))).attach();
        this.setCurrentPage();
        final AccountModel model2 = m_pageAdapter.getModel();
        m_viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            public void onPageScrollStateChanged(final int n) {
            }
            
            public void onPageScrolled(final int n, final float n2, final int n3) {
            }
            
            @Override
            public void onPageSelected(final int n) {
                // Saves the selected page's type code so that setCurrentPage can reopen this tab
                // next time.
                TwsPersistentSettings.instance.setAccountTabName(m_pageAdapter.getPageType(n).getCode());
                super.onPageSelected(n);
            }
        });
        m_accountChooser = AccountChoicerHolder.createWithOptions(this.getContext(), true, displayAccLabelForSingleUser() ^ true);
        m_accountChooser.attachTo((ViewGroup)this.rootView().findViewById(R.id.account_selector_container));
        // The sub-allocation chooser uses its own layout and is attached to a separate container
        // from the main chooser.
        m_subAllocationChooser = AccountChoicerHolder.createWithTrailing(this.getContext(), R.layout.suballocation_selector, false, true, null, true);
        m_subAllocationChooser.attachTo((ViewGroup)this.rootView().findViewById(R.id.subAllocation_selector_container));
        // The listener goes on the same adapter model that onDestroy later removes it from.
        model2.addListener(m_accountDataTypeChangeListener);
        // Must run after the pager adapter exists, because createSubscription reads
        // m_pageAdapter.getModel().
        this.getOrCreateSubscription();
        // The observer is tied to the view lifecycle. On the scroll-up broadcast it scrolls the
        // account list if that list is present in the view.
        this.getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("atws.SCROLL_UP_ACTION"), (context, intent) -> {
            final ListView list = (ListView)view.findViewById(this.listId());
            if (list != null) {
                list.smoothScrollToPosition(-10);
            }
            return Unit.INSTANCE;
        }));
    }
    
    /**
     * Both updates are posted with BaseTwsPlatform.post instead of being run inline. The main
     * chooser's null check happens when the posted task runs, not when it is posted.
     */
    public void updateSubAllocationChooser() {
        if (displayAccLabelForSingleUser()) {
            BaseTwsPlatform.post(() -> {
                if (this.m_accountChooser != null) {
                    this.m_accountChooser.refresh();
                }
            });
        }
        if (m_subAllocationChooser != null) {
            // The cast assumes the holder built in onViewCreatedGuarded contains a
            // SubAllocationChooserView; it is made before posting, so a wrong type fails here.
            final SubAllocationChooserView subAllocationChooserView = (SubAllocationChooserView)m_subAllocationChooser.getAccountChoicer();
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    subAllocationChooserView.updateAdapter();
                }
            });
        }
    }
    
    @Override
    public TableAdapter2 adapter() {
        // The table adapter follows the visible page, so it changes each time the user switches
        // tabs.
        return accountAdapter();
    }
    
    @Override
    public void bindTable() {
        this.bindTable(this.getList(), this.adapter());
    }
    
    @Override
    public AccountSubscription createSubscription(final BaseSubscription.SubscriptionKey key, final Object... array) {
        // The subscription shares the pager adapter's model, so m_pageAdapter must already be set
        // by onViewCreatedGuarded.
        return new AccountSubscription(key, m_pageAdapter.getModel());
    }
    
    @Override
    public int listId() {
        return R.id.account_list;
    }
    
    @Override
    public void onCreateGuarded(final Bundle bundle) {
    }
    
    @Override
    public void onToggle(final String anObject) {
        // The toggle label is mapped back to a data type. The chooser selection is updated with
        // false before the subscription switches its page type.
        final AccountDataType value = findById(anObject);
        m_accountDataTypeChangeListener.onStateChanged(false);
        this.getSubscription().setSelectedPageType(value);
    }
    
    @Override
    public boolean supportsWideScreen() {
        return false;
    }
}
