package atws.activity.contractdetails2;

import android.app.Activity;

import account.AllocationAccount;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.melneno.restapiwebapp.RestWebAppSectionSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppSectionView;
import atws.shared.persistent.CdSection;
import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.chart.ChartView;

import app.columnids.FieldBitSet;
import app.columnids.FlagSet;
import app.columnids.MarketField;

import app.contract3.ComboContract;
import app.contract3.ContractDetails;
import app.contract3.RecordListener;
import app.contract3.SecType;

import control.Control;
import control.Record;
import app.jaltavio.ContractJaltaVioModel;
import app.jaltavio.LiveOrderRow;
import atws.impact.contractdetails3.sections.ContractDetailsOrderSubscription;
import orders.OrdersStatusFilter;
import performance.PerformanceSubscription;
import app.fundinfo.MfundsWebCommand;

import app.platform.SubscriptionManager;

import app.records.RecordRouter;
import app.records.RecordUpdater;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;


/**
 * Activity logic that owns one Record and drives its chart through chartController.
 * chartController must be set before subscribe, attach or detach, because those calls use it
 * without a null check.
 */
public class ContractDetailsSubscription<T extends Activity> extends AbstractActivityLogic<T, ComboContract, Record> implements ContractDetailsChartHost {
    public final Record record;
    public RecordRouter chartController;
    public boolean refreshPending;

    public boolean dataReceived = false;
    public LiveOrderRow selectedOrder;
    public String belreLia;
    private final Map<CdSection, RestWebAppSectionSubscription> m_webAppSubscriptions = new HashMap<>();
    /** The performance section's web app; made by the first subscribePerformance. */
    private PerformanceSubscription<BaseActivity> m_performanceSubscription;
    /** The fund section's web app; made by the first subscribeFundDescription. */
    private MfundsWebCommand m_fundDescriptionSubscription;
    /** No reader of these yet; they keep what the screen last set. */
    private boolean m_childNavigation;
    private boolean m_comboSideClosing;
    /** Live orders of this contract, shown by the orders section and drawn on the chart. */
    public final ContractJaltaVioModel ordersSubscription;

    public ContractDetailsSubscription(BaseSubscription.SubscriptionKey key, Record record) {
        super(key);
        this.record = record;
        ordersSubscription = new ContractJaltaVioModel(record.getContract(), new ArrayList<>(ContractDetailsOrderSubscription.ORDER_FIELDS));
        ordersSubscription.getModel().setStatusFilter(OrdersStatusFilter.buildSpecificFilter());
        KeyedSubscriber chart = getChartSubscription();
        if (chart != null) {
            chart.setKeyAndParam(record.getContract(), record);
            getChartSubscription().setOrdersModel(ordersSubscription);
        }
        // A subscription already registered under the same key but for another contract is
        // unsubscribed first, so two records never share one key.
        final ContractDetailsSubscription subscription = (ContractDetailsSubscription) SubscriptionManager.getSubscription(getKey());
        if (subscription != null && !subscription.matchesRecord(record)) {
            subscription.setSubscribed(false);
            CommonUtils2.logWarning("BaseContractDetailsSubscription subscription with same key but different record found!");
        }
    }

    public RecordRouter getChartController() {
        return chartController;
    }

    @Override
    public void onUnbindActivity(T activity) {
        activity.removeDialog(40);
        chartController.setListener(null);
        super.onUnbindActivity(activity);
    }

    @Override
    public void onSubscribe() {
        // The chart controller is subscribed before the base subscribe runs.
        getRecord().subscribeWithFlag(chartController, true);
        super.onSubscribe();
        if (!ordersSubscription.isLoaded()) {
            ordersSubscription.onStart();
        }
        SecType secType = SecType.fromCode(getRecord().getSecType());
        // Bond and bill records request their contract details until a reply or an error arrives.
        if (SecType.isBondOrBill(secType) && !dataReceived) {
            requestDetails();
        }
    }

    @Override
    public void onUnsubscribe() {
        // The pending-refresh flag is passed to the unsubscribe and then reset, so it applies to
        // one unsubscribe only.
        getRecord().unsubscribeWithFlag(chartController, this.refreshPending);
        this.refreshPending = false;
        if (ordersSubscription.isLoaded()) {
            ordersSubscription.onStop();
        }
        super.onUnsubscribe();
    }

    @Override
    public void onSubscribedChanged(boolean subscribed) {
        if (subscribed) {
            Control.getInstance().refreshAccount();
        }
    }

    @Override
    public KeyedSubscriber<T, ComboContract, Record> buildHelper() {
        return new ChartSubscription<>(this, false, getChartMode());
    }

    /**
     * Mode of the chart built by buildHelper.
     */
    public ChartView.Mode getChartMode() {
        return ChartView.Mode.chartTrader;
    }

    public String getBelreLia() {
        return belreLia;
    }

    public ContractJaltaVioModel getOrdersSubscription() {
        return ordersSubscription;
    }

    public LiveOrderRow getSelectedOrder() {
        return selectedOrder;
    }

    public void setSelectedOrder(LiveOrderRow row) {
        selectedOrder = row;
    }

    public void setPendingRefresh(boolean pending) {
        this.refreshPending = pending;
    }

    public ChartSubscription<Activity> getChartSubscription() {
        return (ChartSubscription) getHelper();
    }

    public void attachActivityChart(T activity, RecordUpdater listener) {
        super.beforeBind(activity);
        chartController.setListener(listener);
        chartController.attachRecord(getRecord());
    }

    public void attachTabChart(BaseActivityDelegate delegate, RecordUpdater listener) {
        super.beforeSubscriptionBind(delegate);
        chartController.setListener(listener);
        chartController.attachRecord(getRecord());
    }

    public void setChartController(RecordRouter controller) {
        this.chartController = controller;
    }

    public Record getRecord() {
        return record;
    }

    /**
     * The sec type learned from the contract's details is kept on the record.
     */
    public void updateSecType(SecType secType) {
        getRecord().setSecType(secType.getCode());
    }

    /**
     * The web-app section keeps one subscription per section while this subscription lives: the
     * section view builds it the first time (expanded as the view is), and it is subscribed.
     */
    public void subscribeWebApp(CdSection section, RestWebAppSectionView view) {
        RestWebAppSectionSubscription subscription = m_webAppSubscriptions.get(section);
        if (subscription == null) {
            subscription = view.createSubscription(section, view.isExpanded(), getRecord());
            m_webAppSubscriptions.put(section, subscription);
        }
        subscription.setSubscribed(true);
    }

    /**
     * The performance section's web app is made once, follows this subscription as a delegate, is
     * bound to the screen that shows the section and is subscribed.
     */
    public void subscribePerformance(BaseActivity activity) {
        if (m_performanceSubscription == null) {
            m_performanceSubscription = new PerformanceSubscription<>();
            addDelegate(m_performanceSubscription);
        }
        m_performanceSubscription.bindActivity(activity);
        m_performanceSubscription.setSubscribed(true);
    }

    /**
     * The record changed: the chart controller takes it again, as it does after new contract
     * details arrive.
     */
    public void updateRecordSubscription(Record record) {
        if (chartController != null) {
            chartController.onRecordChanged(record);
        }
    }

    /**
     * The fund section's web app is made once, follows this subscription as a delegate (so it is
     * bound to the screen this subscription is bound to) and is subscribed.
     */
    public void subscribeFundDescription() {
        if (m_fundDescriptionSubscription == null) {
            m_fundDescriptionSubscription = new MfundsWebCommand();
            addDelegate(m_fundDescriptionSubscription);
        }
        m_fundDescriptionSubscription.setSubscribed(true);
    }

    public boolean isChildNavigation() {
        return m_childNavigation;
    }

    public void setChildNavigation(boolean childNavigation) {
        m_childNavigation = childNavigation;
    }

    public boolean isComboSideClosing() {
        return m_comboSideClosing;
    }

    public void setComboSideClosing(boolean comboSideClosing) {
        m_comboSideClosing = comboSideClosing;
    }

    /** The account the screen shows: the one selected in Control. */
    public AllocationAccount currentAccount() {
        return Control.getInstance().getAccount();
    }

    /**
     * @return the web-app subscription of the section, null until subscribeWebApp made it
     */
    public RestWebAppSectionSubscription getSectionSubscription(CdSection section) {
        return m_webAppSubscriptions.get(section);
    }

    /**
     * One section subscription per section name; it is a delegate, so it follows the subscribe,
     * bind and destroy of this subscription.
     */
    public ContractDetailsSectionSubscription createSectionSubscription(Activity activity, String sectionName) {
        for (Object delegate : getDelegates()) {
            if (delegate instanceof ContractDetailsSectionSubscription && sectionName.equals(((ContractDetailsSectionSubscription) delegate).getSectionKey())) {
                return (ContractDetailsSectionSubscription) delegate;
            }
        }
        ContractDetailsSectionSubscription subscription = CdSection.relatedPositions.getId().equals(sectionName)
                ? new PositionsSectionSubscription(activity)
                : CdSection.underlying.getId().equals(sectionName) ? new ContractDetailsFragment2(activity)
                : new ContractDetailsSectionSubscription(activity, sectionName);
        addDelegate(subscription);
        return subscription;
    }

    /**
     * Called once the host holds all its sections: each section subscription takes its section,
     * and a visible one asks for its data.
     */
    public void attachSectionsHost(ContractDetailsActivity2 host) {
        for (Object delegate : getDelegates()) {
            if (delegate instanceof ContractDetailsSectionSubscription) {
                ContractDetailsSectionSubscription subscription = (ContractDetailsSectionSubscription) delegate;
                BaseCdSectionWrapper section = subscription.findSection(host);
                if (section != null) {
                    subscription.setSection(section);
                    subscription.addSectionIfVisible(section);
                }
            }
        }
    }

    /**
     * The host drops its sections: their subscriptions leave the record (the screen stays open)
     * and are removed.
     */
    public void clearSections() {
        for (Object delegate : getDelegates()) {
            if (delegate instanceof ContractDetailsSectionSubscription) {
                ContractDetailsSectionSubscription subscription = (ContractDetailsSectionSubscription) delegate;
                subscription.detachFromRecord(false);
                removeDelegate((BaseSubscription) subscription);
            }
        }
    }

    /**
     * Contract details are forced with a field set holding only MarketField.ID_0. An error also
     * sets dataReceived, which stops later subscribes from requesting again.
     */
    public final void requestDetails() {
        final RecordListener listener = new RecordListener() {
            @Override
            public void onRecord(ContractDetails details) {
                getRecord().setContractDetails(details);
                // The record is re-attached so the chart picks up the new details.
                chartController.attachRecord(getRecord());
                ContractDetailsSubscription.this.dataReceived = true;
            }

            @Override
            public void onError(String error) {
                ContractDetailsSubscription.this.dataReceived = true;
            }
        };
        getRecord().forceContractDetails(listener, FieldBitSet.toBase64(FieldBitSet.fromFieldSet(new FlagSet(MarketField.ID_0))));
    }

    /**
     * Records match by contract key alone; two null keys count as equal only if
     * CommonUtils2.equalStrings treats them so.
     */
    public boolean matchesRecord(Record r) {
        return CommonUtils2.equalStrings(record.getConidEx(), r.getConidEx());
    }

    @Override
    public void onActivityDestroyed(T activity) {
        final ChartSubscription<Activity> helper = getChartSubscription();
        if (helper != null) {
            helper.detachChart();
        }
        super.onActivityDestroyed(activity);
    }
}
