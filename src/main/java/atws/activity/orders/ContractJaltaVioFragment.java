/*
 * Drives a price-select chart subscription for one contract and, when the contract supports chart
 * trading, an orders model bound to an account. The constructor configures the chart helper and
 * hangs the orders model on it. onSubscribe and onUnsubscribe then attach and detach the current
 * account, and activity or fragment destruction clears the model's state. currentAccount is shared
 * by subscribeToAccount, unsubscribeFromAccount and setAccount, and is filled from Control on the
 * first attach if it is still null.
 */
package atws.activity.orders;

import android.os.Bundle;

import account.AllocationAccount;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.contractdetails2.ContractDetailsRegistry;
import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;

import control.Control;
import control.Record;

import app.jaltavio.ContractJaltaVioModel;

import app.contract3.ComboContract;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.List;

public class ContractJaltaVioFragment<PA extends BaseActivity> extends AbstractActivityLogic<PA, ComboContract, Record> {

    /**
     * Account for the orders model; null until setAccount stores one or subscribeToAccount fills
     * it from Control.
     */
    public AllocationAccount currentAccount;
    public boolean m_hidden;
    /**
     * Set while the order being edited was started from a price line of the chart.
     */
    public boolean m_orderFromChart;
    public final ContractJaltaVioModel jaltaVioSubscription;

    /**
     * Shared by every instance. Each constructor copies it into a new list, so later changes reach
     * only models built afterwards.
     */
    public static final List<Integer> contractIds = new ArrayList<>();

    public ContractJaltaVioFragment(Record contract, BaseSubscription.SubscriptionKey contractKey) {
        super(contractKey);
        // The helper is cast to ChartSubscription and gets the contract as key and its record as
        // parameter before any orders model is attached.
        ChartSubscription<PA> cs = getSubscriptionView();
        cs.setKeyAndParam(contract.getContract(), contract);
        ContractJaltaVioModel subscription;
        if (ChartTraderModel.isChartTraderSupported(contract)) {
            subscription = new ContractJaltaVioModel(contract.getContract(),
                    new ArrayList<>(contractIds)) {
                @Override
                public long getSeedId() {
                    // ORs a fixed mask onto the inherited seed id, so bits the superclass already
                    // set stay set and the mask bits are always set.
                    return super.getSeedId() | 0x1800000L;
                }

                @Override
                public String getTag() {
                    return "ChartPriceSelectSubscription.ContractJaltaVioTableModel";
                }

                @Override
                public String getFooterText() {
                    return "ps";
                }

            };
            // The footer text above is defined, but the footer itself is hidden.
            subscription.getFooterOptions().setFooterVisible(false);
            cs.setOrdersModel(subscription);
        } else {
            // Without chart-trader support no orders model exists, and every method below that
            // touches jaltaVioSubscription checks for null first.
            subscription = null;
        }
        jaltaVioSubscription = subscription;
    }

    /**
     * Subscription key that carries a partition index next to the chart key; createHelper reads it
     * and treats -1 as no partition.
     */
    public static final class ContractJaltaVioKey extends BaseSubscription.SubscriptionKey {

        public final int partitionIndex;

        public ContractJaltaVioKey(BaseSubscription.SubscriptionKey chartSubscriptionKey, int partitionIndex) {
            super(chartSubscriptionKey);
            this.partitionIndex = partitionIndex;
        }

        public static int getPartitionIndex(ContractJaltaVioKey key) {
            return key.partitionIndex;
        }
    }

    public boolean isOrderFromChart() {
        return m_orderFromChart;
    }

    /**
     * Clears the orders model's state. Both destruction callbacks call it, so it may run twice,
     * and it does nothing when there is no model.
     */
    public final void unsubscribeJaltaVio() {
        if (jaltaVioSubscription != null) {
            jaltaVioSubscription.clearState();
        }
    }

    @Override
    public void onSubscribe() {
        // The account is attached before the superclass subscribes. In onUnsubscribe it is
        // detached only after the superclass unsubscribes, so the two calls nest.
        subscribeToAccount();
        super.onSubscribe();
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        unsubscribeFromAccount();
    }

    public ChartSubscription<PA> getSubscriptionView() {
        return (ChartSubscription<PA>) getHelper();
    }

    @Override
    public KeyedSubscriber<PA, ComboContract, Record> buildHelper() {
        return null;
    }

    @Override
    public KeyedSubscriber<PA, ComboContract, Record> createHelper(BaseSubscription.SubscriptionKey contractKey) {
        // Any other key type fails this cast with ClassCastException.
        ContractJaltaVioKey contractJaltaVioKey = (ContractJaltaVioKey) contractKey;
        int partitionIndex = ContractJaltaVioKey.getPartitionIndex(contractJaltaVioKey);
        Bundle bundle = null;
        // An index of -1 skips the registry lookup. Otherwise the bundle of the chart subscription
        // registered for that partition, when one is found, is applied to the new helper.
        if (partitionIndex != -1) {
            ChartSubscription chartSubscription = ContractDetailsRegistry.findChartSubscription(partitionIndex);
            if (chartSubscription != null) {
                bundle = chartSubscription.getBundle();
            }
        }
        // A fresh helper in price-select mode is always created; the bundle is applied only when
        // one was found.
        ChartSubscription chartSubscription = new ChartSubscription<>(this, true, ChartView.Mode.priceSelect);
        if (bundle != null) {
            chartSubscription.setBundle(bundle);
        }
        return chartSubscription;
    }

    @Override
    public void onActivityDestroyed(PA activity) {
        super.onActivityDestroyed(activity);
        unsubscribeJaltaVio();
    }

    public boolean getHidden() {
        return m_hidden;
    }

    public void setHidden(boolean hidden) {
        m_hidden = hidden;
    }

    public final void subscribeToAccount() {
        // Attaches only when a model exists and is not yet loaded, so a repeated call does not
        // attach again. For example, onSubscribe after setAccount has already loaded the model
        // does nothing.
        if (jaltaVioSubscription != null && !jaltaVioSubscription.isLoaded()) {
            if (currentAccount == null) {
                currentAccount = Control.getInstance().getAccount();
            }
            jaltaVioSubscription.attachAccount(currentAccount);
        }
    }

    public final void unsubscribeFromAccount() {
        // Stops only a loaded model; an unloaded or missing one is left alone.
        if (jaltaVioSubscription != null && jaltaVioSubscription.isLoaded()) {
            jaltaVioSubscription.onStop();
        }
    }

    public void setAccount(AllocationAccount account) {
        // Nothing happens when CommonUtils2.equalObjects finds the account unchanged. Otherwise a
        // loaded model is stopped, the field is swapped and the new account is attached. Passing
        // null clears the field, and subscribeToAccount substitutes Control's account whenever it
        // attaches with a null field.
        if (!CommonUtils2.equalObjects(currentAccount, account)) {
            unsubscribeFromAccount();
            currentAccount = account;
            subscribeToAccount();
        }
    }

    @Override
    public void onFragmentDestroyed(BaseActivityDelegate baseActivityDelegate) {
        super.onFragmentDestroyed(baseActivityDelegate);
        unsubscribeJaltaVio();
    }
}
