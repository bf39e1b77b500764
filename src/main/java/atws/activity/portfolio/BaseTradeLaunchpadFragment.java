/*
 * Bottom sheet offering trade launch actions and a list of recent records taken from a portfolio
 * data subscription. Lifecycle callbacks are forwarded to a FragmentLogic created in onCreate. The
 * subscription is looked up in SubscriptionManager under a key built from the concrete class name,
 * created by the subclass if absent, and then cached. onViewCreated prepares the list before
 * building the adapter, which needs the inflated content. Most actions dismiss the sheet after
 * launching another screen.
 */
package atws.activity.portfolio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.activity.base.FragmentLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.logos.CompanyLogoLoader;
import atws.shared.orderstrades.OrdersTradesPageType;
import atws.shared.torvitec.TorviTecManager;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OrdersTradesIntentBuilder;
import atws.shared.util.ResultCallback;
import atws.shared.util.SelectContractIntents;

import app.alerts.SsoAuthenticator;
import app.jaltavio.columns.TradeLaunchpadClickHandler;
import app.navigation.AppPlatformHolder;
import app.orders.Contract;
import app.platform.SubscriptionManager;

import contract.item.QuotePersistentItem;

import control.Control;
import control.Record;

import java.util.List;

public abstract class BaseTradeLaunchpadFragment<T extends PortfolioDataSubscription> extends TwsBottomSheetDialogFragment implements RecurringPortfolioFragment {

    /**
     * Built from the runtime class name, so each subclass has its own key, shared by all of its
     * instances.
     */
    private final BaseSubscription.SubscriptionKey m_subscriptionKey = new BaseSubscription.SubscriptionKey(getClass().getName());
    public static final String TAG = "trade_launchpad";
    public T m_subscription;
    public View m_content;
    public PortfolioRecordAdapter m_recentsAdapter;
    private FragmentLogic m_logic;
    public static final CompanyLogoLoader.CompanyLogoType RECENT_COMPANY_LOGO_TYPE = CompanyLogoLoader.CompanyLogoType.WHITE;
    private View m_recentPanel;
    private RecyclerView m_recentRecyclerView;

    @Override
    public abstract void updateTorviTecData();

    @Override
    public View findViewById(int id) {
        // Before onCreateViewGuarded has run, m_content is null, so lookups return null and log a
        // stack trace.
        View view = null;
        if (m_content != null) {
            view = m_content.findViewById(id);
        } else {
            logger().err("Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));
        }
        return view;
    }

    @Override
    public String loggerName() {
        return "BaseTradeLaunchpadFragment";
    }

    @Override
    public Activity getActivityIfSafe() {
        // Depends on m_logic, which exists only after onCreate.
        return m_logic.getHostActivity();
    }

    @Override
    public abstract PortfolioDataSubscription.CounterCallback getCounterCallback();


    private void initAdapter() {
        // Without a subscription no adapter is created. updateAdapter and updateFromRecord check
        // for that.
        T subscription = getSubscription();
        if (subscription == null) {
            return;
        }
        List<Record> recentOrders = subscription.getRecords();
        m_recentsAdapter = createRecentAdapter(recentOrders, requireContext(), subscription);
        m_recentRecyclerView.setAdapter(m_recentsAdapter);
        // Tapping a recent row opens its contract details and closes the sheet.
        m_recentsAdapter.setItemClickListener((adapter, linedRecord, view) -> openContractDetails((Record) linedRecord));

        m_recentPanel = m_content.findViewById(R.id.recent_panel);
        // The panel is hidden when there are no records.
        showRecentPanel(recentOrders.size(), false);

    }

    public abstract void startSearchScreenForContractDetails();

    public void initUI() {
        m_recentRecyclerView = (RecyclerView) m_content.findViewById(R.id.recents_list);
        m_recentRecyclerView.setHasFixedSize(true);
        m_recentRecyclerView.setItemAnimator(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so the lifecycle forwards below assume onCreate has already run.
        m_logic = new FragmentLogic(this);
    }


    public abstract int layoutId();

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInst) {
        m_content = inflater.inflate(layoutId(), container, false);
        return m_content;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        m_logic.onFragmentDestroy();
    }

    public abstract BaseSubscription<?> locateSubscription();


    @Override
    public void onPause() {
        super.onPause();
        m_logic.onFragmentPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        m_logic.onFragmentResume();
        // Accounts are reloaded on every resume.
        TorviTecManager.getInstance().reloadAccounts(requireContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        m_logic.onSaveState();
    }

    @Override
    public void onStop() {
        super.onStop();
        m_logic.onFragmentStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initUI must run first, because initAdapter sets the adapter on the list that initUI
        // finds.
        initUI();
        initAdapter();
    }

    public void openContractDetails(Record record) {
        // Builds a contract from the record's conid, security type and underlying symbol. The
        // sheet is dismissed even when no activity is available.
        QuotePersistentItem persistentItem = new QuotePersistentItem(record.getConidEx());
        persistentItem.setSecType(record.getSecType());
        persistentItem.setUnderlying(record.getUnderlyingSymbol());
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, AppPlatformHolder.getActivityRouter().getContractDetailsActivityClass());
            Contract contract = new Contract(persistentItem);
            intent.putExtra("atws.contractdetails.data", contract);
            activity.startActivity(intent);
        } else {
            logger().err(".openContractDetails failed. Activity is null");
        }
        dismiss();
    }

    public abstract PortfolioRecordAdapter createRecentAdapter(List<Record> recentOrders, Context context, T subscription);

    public abstract T createSubscription(BaseSubscription.SubscriptionKey subscriptionKey);

    public void openTransactions(OrdersTradesPageType orderType, BaseActivity activity) {
        // Opened as a transparent screen, not in the root.
        Intent intent = new OrdersTradesIntentBuilder(orderType).setOpenInRoot(false).setTransparent(true).buildIntent(activity);
        activity.startActivity(intent);
    }

    public void ordersAndTradesClickProcessing(OrdersTradesPageType orderType) {
        BaseActivity activity = (BaseActivity) getActivity();
        // A host activity implementing TradeLaunchpadClickHandler can consume the click by
        // returning true; otherwise the transactions screen opens. The sheet is dismissed either
        // way.
        if (!(activity instanceof TradeLaunchpadClickHandler && ((TradeLaunchpadClickHandler) activity).processTradeLaunchpadClick(orderType))) {
            if (activity != null) {
                openTransactions(orderType, activity);
            } else {
                logger().err("Can't open transactions screen, activity is null");
            }
        }
        dismiss();
    }

    public void recurringClickProcessing() {
        // With no investments, the SSO flow is launched instead of the recurring orders page.
        if (TorviTecManager.getInstance().getInvestmentCount() == 0) {
            Activity act = getActivityIfSafe();
            if (act != null) {
                SsoAuthenticator.launchSsoDefault(act, TorviTecManager.createRequest());
                dismiss();
            } else {
                logger().err(".recurringClickProcessing Error occurred. Activity is null");
            }
        } else {
            ordersAndTradesClickProcessing(OrdersTradesPageType.RECURRING);
        }
    }

    public void setSubscription(T subscription) {
        m_subscription = subscription;
    }

    public void startSearchScreenForOrder(char orderSide) {
        // The sheet is dismissed first. In read-only mode the callback goes through
        // RoRwSwitchLogic.startIfLoggedIn; otherwise it starts the order entry screen at once with
        // the given side.
        ResultCallback<Context> callback = context -> {
            if (context != null) {
                context.startActivity(SelectContractIntents.createEditOrderIntent(context, orderSide, null, false));
            }
        };
        dismiss();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (Control.getInstance().getAllowedFeatures().isReadOnly()) {
                RoRwSwitchLogic.startIfLoggedIn(activity, callback);
            } else {
                callback.deliver(activity);
            }
        } else {
            logger().err(".startSearchScreenForOrder failed. Activity is null");
        }
    }

    public BaseSubscription.SubscriptionKey subscriptionKey() {
        return m_subscriptionKey;
    }

    public void updateAdapter() {
        T s = getSubscription();
        // With no subscription the count is 0, which hides the panel.
        int size = s != null ? s.getRecords().size() : 0;
        showRecentPanel(size, false);
        if (m_recentsAdapter != null) {
            m_recentsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        return false;
    }

    @Override
    public void updateFromRecord(Record record) {
        if (m_recentsAdapter != null) {
            m_recentsAdapter.updateFromRecord(record);
        }
    }

    public void showRecentPanel(int recentsCount, boolean animate) {
        // The panel is visible only when the count is non-zero.
        BaseUIUtil.setVisible(m_recentPanel, recentsCount != 0);
    }


    @Override
    public T getSubscription() {
        // Resolved lazily: the cached field first, then the manager lookup by key, then a new
        // subscription from the subclass. The unchecked cast assumes the registered subscription
        // is of type T.
        if (m_subscription == null) {
            m_subscription = (T) SubscriptionManager.getSubscription(subscriptionKey());
            if (m_subscription == null) {
                m_subscription = createSubscription(subscriptionKey());
            }
        }
        return m_subscription;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
