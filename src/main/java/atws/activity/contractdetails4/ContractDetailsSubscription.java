package atws.activity.contractdetails4;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails.SubscriptionHost;
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.persistent.TwsPersistentSettings;

import control.Record;

import app.contract3.ContractDetailsLauncher;

/**
 * Subscription of the contract details page: it feeds the page with its record and keeps the tabs
 * that the page shows. What changed while the page was not bound is queued in the pending flags,
 * which the page applies (and clears) when it is active again.
 */
public class ContractDetailsSubscription extends StateDialogSubscription<Activity> {
    private final ContractDetailsModel m_model;
    private final RecordFragmentBinder m_recordBinder;
    private final AtomicBoolean m_pendingTabsRefresh = new AtomicBoolean();
    private final AtomicBoolean m_pendingTabsUpdate = new AtomicBoolean();
    private final AtomicBoolean m_pendingButtonsRefresh = new AtomicBoolean();
    private List<ContractDetails4TabDescriptor> m_tabs;
    private boolean m_sellFirst;

    public ContractDetailsSubscription(SubscriptionKey key, ContractDetails4SectionFragLogic fragmentLogic, ContractDetailsModel model) {
        super(key);
        m_model = model;
        m_recordBinder = new RecordFragmentBinder(model.getRecord(), ContractDetailsLauncher.buildAttributes());
        m_tabs = ContractDetails4TabDescriptor.getTabs(model);
        m_sellFirst = TwsPersistentSettings.instance.isTradeButtonSellBuy();
        SubscriptionHost host = fragmentLogic.getSubscriptionManager();
        if (host != null) {
            host.registerSubscription(this, fragmentLogic.getCarouselIdx());
        } else {
            getLogger().err(".constructor can't register subscription. CD subscription manager was not found");
        }
    }

    public AtomicBoolean pendingTabsRefresh() {
        return m_pendingTabsRefresh;
    }

    public AtomicBoolean pendingTabsUpdate() {
        return m_pendingTabsUpdate;
    }

    public AtomicBoolean pendingButtonsRefresh() {
        return m_pendingButtonsRefresh;
    }

    /**
     * The record is the one of the page's model: the tabs need a rebuild when the tabs allowed
     * for it are no longer those shown (a tab came or went).
     */
    public boolean needsTabsRefresh(Record r) {
        List<ContractDetails4TabDescriptor> tabs = ContractDetails4TabDescriptor.getTabs(m_model);
        return r == m_model.getRecord() && !(tabs.containsAll(m_tabs) && m_tabs.containsAll(tabs));
    }

    /**
     * The page rebuilds its tabs: they are taken again from the model and the stored order.
     */
    public void reloadTabs() {
        m_tabs = ContractDetails4TabDescriptor.getTabs(m_model);
    }

    @Override
    public void onSubscribe() {
        m_recordBinder.subscribe();
    }

    @Override
    public void onUnsubscribe() {
        m_recordBinder.unsubscribe();
    }

    /**
     * The page is bound again: the changes made while it was away are queued for it, and the
     * record binder fills it at once.
     */
    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate delegate) {
        if (needsTabsRefresh(m_model.getRecord())) {
            m_pendingTabsRefresh.set(true);
        } else if (!ContractDetails4TabDescriptor.getTabs(m_model).equals(m_tabs)) {
            // same tabs in another order (the tabs editor)
            m_pendingTabsUpdate.set(true);
        }
        boolean sellFirst = TwsPersistentSettings.instance.isTradeButtonSellBuy();
        if (sellFirst != m_sellFirst) {
            m_sellFirst = sellFirst;
            m_pendingButtonsRefresh.set(true);
        }
        if (delegate instanceof RecordFragment) {
            m_recordBinder.attachFragment((RecordFragment) delegate);
        }
    }

    @Override
    public void onUnbindSubscription(BaseActivityDelegate delegate) {
        m_recordBinder.clearFragment();
    }

    @Override
    public String loggerName() {
        return "ContractDetailsSubscription4";
    }
}
