/*
 * Shows order, trade, transaction, recurring and carbon-transaction pages as tabs over a
 * ViewPager2, with page count, order and titles taken from OrdersTradesPageType. The view is built
 * in onViewCreatedGuarded: it reads the page count, sets up the pager and adapter, attaches the
 * tab mediator and chooses the starting page. Child pages are created on first request and cached
 * in fields, and each gets this fragment's arguments. Page changes are written to the instance
 * field and to persistent settings so that a later setCurrentPage can restore them, and account
 * selector buttons exist only between resume and pause.
 */
package atws.impact.transactionhistory;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import account.sheet.AccountSelectorButton;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.BaseFragment;
import atws.activity.cynefen.ImpactCarbonTransactionHistoryFragment;
import atws.activity.jaltavio.OrdersFragment;
import atws.activity.jaltavio.TransactionsContainerFragment;
import atws.activity.recurringinvesttment.BaseTorviTecFragment;
import atws.activity.recurringinvesttment.ImpactTorviTecFragment;
import atws.activity.trades.TradesFragment;
import atws.app.R;
import atws.impact.trades.ImpactTradesFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.PlaceHolderFragment;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import utils.CommonUtils2;


public class ImpactTransactionHistoryFragment extends BaseFragment {
    private TabLayout m_tabs;
    private ViewPager2 m_pager;
    private PageAdapter m_pagerAdapter;
    private TransactionsContainerFragment m_transactionsFragment;
    private OrdersFragment m_ordersFragment;
    private TradesFragment m_tradesFragment;
    private BaseTorviTecFragment m_torviTecFragment;
    private ImpactCarbonTransactionHistoryFragment m_carbonTransactionsFragment;

    /**
     * One selector button per toolbar, added in onResumeGuarded and unregistered and cleared on
     * pause and destroy, so repeated resume cycles do not stack listeners.
     */
    private final List<AccountSelectorButton> m_accountSpinnerHolder = new ArrayList<>();

    /**
     * Code name of the last selected page; it is kept across instance-state saves and checked
     * first when the starting page is chosen.
     */
    private String m_currentSelectedPage;
    /**
     * Page count read once per view creation; getItemCount returns it, so it must be set before
     * the adapter is attached to the pager.
     */
    private int m_pageQty;

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey subscrKey, Object... data) {
        // Returns the shared null subscription, so this container holds no data subscription of
        // its own.
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    private void destroyAccSpinnerHolder() {
        for (AccountSelectorButton accountSelectorButton : m_accountSpinnerHolder) {
            accountSelectorButton.unregisterListener();
        }
        m_accountSpinnerHolder.clear();
    }

    /**
     * Each getOrCreate method builds its page at most once per instance and passes on this
     * fragment's arguments, so every page sees the same launch data as the container, including
     * any destination tab.
     */
    private ImpactCarbonTransactionHistoryFragment getOrCreateCarbonTransactionsFragment() {
        if (m_carbonTransactionsFragment == null) {
            m_carbonTransactionsFragment = new ImpactCarbonTransactionHistoryFragment();
            m_carbonTransactionsFragment.setArguments(getArguments());
        }
        return m_carbonTransactionsFragment;
    }

    private OrdersFragment getOrCreateOrdersFragment() {
        if (m_ordersFragment == null) {
            m_ordersFragment = new ImpactOrdersFragment();
            m_ordersFragment.setArguments(getArguments());
        }
        return m_ordersFragment;
    }

    private BaseTorviTecFragment getOrCreateTorviTecFragment() {
        if (m_torviTecFragment == null) {
            m_torviTecFragment = new ImpactTorviTecFragment();
            m_torviTecFragment.setArguments(getArguments());
        }
        return m_torviTecFragment;
    }

    private TradesFragment getOrCreateTradesFragment() {
        if (m_tradesFragment == null) {
            m_tradesFragment = new ImpactTradesFragment();
            m_tradesFragment.setArguments(getArguments());
        }
        return m_tradesFragment;
    }

    private TransactionsContainerFragment getOrCreateTransactionsFragment() {
        if (m_transactionsFragment == null) {
            m_transactionsFragment = new TransactionsContainerFragment();
            m_transactionsFragment.setArguments(getArguments());
            // Only the transactions page has its subscription created as soon as the page is
            // built.
            m_transactionsFragment.getOrCreateSubscription();
        }
        return m_transactionsFragment;
    }

    private void initPager(View rootView) {
        m_pager = rootView.findViewById(R.id.view_pager);
        m_pager.registerOnPageChangeCallback(new PageChangeListener());
        m_pagerAdapter = new PageAdapter(this);
        // The offscreen limit equals the page count, so pages are kept alive beside the current
        // one instead of being dropped when scrolled away.
        m_pager.setOffscreenPageLimit(m_pagerAdapter.getItemCount());
        m_pager.setAdapter(m_pagerAdapter);
    }

    private void initTabs(final View rootView) {
        m_tabs = rootView.findViewById(R.id.tabs);
        // The mediator needs the pager's adapter already set, which is why initTabs runs after
        // initPager; each tab's text comes from the adapter's page title.
        new TabLayoutMediator(m_tabs, m_pager, (tab, position) -> tab.setText(m_pagerAdapter.getPageTitle(position))).attach();
    }

    @Override
    public Dialog onCreateDialog(int dialogId, Bundle args, Activity owner) {
        // getChildFragmentManager can only be used while the fragment is attached, so a detached
        // fragment searches an empty list. The first added child delegate that returns a dialog
        // wins, and otherwise the base class handles the id.
        for (Fragment f : (isAdded() ? getChildFragmentManager().getFragments() : new ArrayList<Fragment>())) {
            if (f instanceof BaseActivityDelegate && f.isAdded()) {
                Dialog dialog = ((BaseActivityDelegate) f).onCreateDialog(dialogId, args, owner);
                if (dialog != null) {
                    return dialog;
                }
            }
        }
        return super.onCreateDialog(dialogId, args, owner);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.impact_transaction_history, container, false);
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        destroyAccSpinnerHolder();
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        // Unregisters the selector buttons made in onResumeGuarded so that the next resume starts
        // from an empty list.
        destroyAccSpinnerHolder();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            BaseActivity baseActivity = (BaseActivity) activity;
            for (Object toolbar : baseActivity.getTwsToolbars()) {
                // Toolbars are taken as plain Views, and one button is made per toolbar.
                m_accountSpinnerHolder.add(new AccountSelectorButton(activity, (View) toolbar));
            }
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        if (CommonUtils2.isNotEmpty(m_currentSelectedPage)) {
            outState.putString("atws.activity.tabbed.page.name", m_currentSelectedPage);
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Restored before setCurrentPage runs, so a page chosen before the state save takes
        // priority.
        if (savedInstanceState != null) {
            m_currentSelectedPage = savedInstanceState.getString("atws.activity.tabbed.page.name");
        }
        m_pageQty = OrdersTradesPageType.pagesQty();
        initPager(view);
        initTabs(view);
        setCurrentPage();
    }

    /**
     * Picks the starting page in priority order: saved instance state, then the destination tab
     * argument, then the persisted tab name, then page 0. Each name is resolved by
     * OrdersTradesPageType, and a result of -1 means not found and lets the next source try. For
     * example, with no saved state, no argument and a persisted name that no longer resolves, the
     * error is logged and page 0 is shown.
     */
    private void setCurrentPage() {
        int selectPage = -1;

        /*
         * reset page after saveState
         */
        if (CommonUtils2.isNotEmpty(m_currentSelectedPage)) {
            selectPage = OrdersTradesPageType.resolvePageNameToIndex(m_currentSelectedPage);
        }

        Bundle args = getArguments();
        if (args != null && selectPage < 0) {
            String tab = args.getString("atws.activity.orderstrades.destination.tab");
            if (CommonUtils2.isNotEmpty(tab)) {
                selectPage = OrdersTradesPageType.resolvePageNameToIndex(tab);
            }
        }

        if (selectPage < 0) {
            String restored = TwsPersistentSettings.instance.getOrdersTradesTabName();
            if (CommonUtils2.isNotEmpty(restored)) {
                selectPage = OrdersTradesPageType.resolvePageNameToIndex(restored);
                if (selectPage == -1) {
                    CommonUtils2.logErrorMessage("ImpactTransHistoryFragment.setCurrentPage can't restore selected page from persistent. Page not found for code name: " + restored + " or disabled");
                }
            }
        }

        if (selectPage < 0) {
            selectPage = 0;
        }

        // When this moves the pager, PageChangeListener records the selected page's code name.
        m_pager.setCurrentItem(selectPage);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

    }

    public class PageAdapter extends FragmentStateAdapter {
        public PageAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            // A position with no page type throws, as it does in getPageTitle. Types without a
            // case get a placeholder numbered from 1, so position 4 gives placeholder 5.
            OrdersTradesPageType type = OrdersTradesPageType.byPosition(position);
            if (type == null) {
                throw new IllegalStateException("Can't find page for index: " + position);
            }

            switch (type) {
                case ORDERS:
                    return getOrCreateOrdersFragment();
                case TRADES:
                    return getOrCreateTradesFragment();
                case TRANSACTIONS:
                    return getOrCreateTransactionsFragment();
                case RECURRING:
                    return getOrCreateTorviTecFragment();
                case CARBON_TRANSACTIONS:
                    return getOrCreateCarbonTransactionsFragment();
                default:
                    return PlaceHolderFragment.newInstance(position + 1);
            }
        }

        public String getPageTitle(int position) {
            OrdersTradesPageType type = OrdersTradesPageType.byPosition(position);
            if (type == null) {
                throw new IllegalStateException("Can't find page for index: " + position);
            }
            return type.title();
        }

        @Override
        public int getItemCount() {
            return m_pageQty;
        }
    }

    public class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageSelected(int position) {
            OrdersTradesPageType type = OrdersTradesPageType.byPosition(position);
            if (type != null) {
                // The code name is stored rather than the index, and setCurrentPage resolves it
                // back to a position; positions with no page type are only logged and nothing is
                // persisted.
                m_currentSelectedPage = type.codeName();
                TwsPersistentSettings.instance.setOrdersTradesTabName(m_currentSelectedPage);
            } else {
                CommonUtils2.logErrorMessage("ImpactTransactionHistoryFragment.PageChangeListener.onPageSelected can't persist select page. Page not found for index: " + position);
            }
        }
    }

}
