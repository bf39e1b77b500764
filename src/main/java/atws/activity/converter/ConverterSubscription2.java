/*
 * Drives the currency converter screen on top of ConverterSubscription: it connects fragment
 * listeners at bind time, passes order preview and transmit outcomes to the fragment, and follows
 * account changes. An account change seen while no fragment is attached is only recorded in
 * accountChangePending; beforeSubscriptionBind then applies it. Chart selection is reported
 * through a ChartListener taken from the fragment and cleared on unbind. Every fragment call is
 * guarded by a null check, because the fragment can be detached whenever a callback arrives.
 */
package atws.activity.converter;

import android.widget.Toast;

import account.AccountSelectionListener;
import account.AllocationAccount;

import app.navigation.AppPlatformHolder;

import orders.Order;
import atws.activity.base.BaseActivityDelegate;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;

import app.ui.amount.ConverterChart;

import control.Control;

import app.currency.CashBalance;
import app.currency.CurrencyPair;

import feedback.state.OrderPreview;

import app.resources.AndroidResources;

import common.StringHelper;

import utils.CommonUtils2;

public class ConverterSubscription2 extends ConverterSubscription<ConverterActivity> {
    public ConverterChart chartModel;
    public ChartListener chartListener;

    // We have to delay data load till the fragment is attached, so store the fact that account change is pending here
    public boolean accountChangePending;

    public ConverterSubscription2(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /**
     * With a fragment present the change is applied at once; otherwise it is flagged for
     * beforeSubscriptionBind. The data is reloaded in both cases.
     */
    public AccountSelectionListener accountListener = new AccountSelectionListener() {
        @Override
        public void accountSelected(AllocationAccount account) {
            ConverterFragment cfragment = getFragment();
            if (cfragment != null) {
                cfragment.accountChanged(account);
                cfragment.reset();
            } else {
                accountChangePending = true;
            }
            reloadData();
        }
    };


    @Override
    public void onTransmitFailed() {
        ConverterFragment cfragment = getFragment();
        if (cfragment != null) {
            cfragment.resetSlider();
        }
    }

    @Override
    public void onPreviewLoaded(OrderPreview.OrderPreviewResponse response) {
        ConverterFragment cfragment = getFragment();
        // The preview is dropped unless the fragment is attached and the selection is still valid,
        // so a late response for a stale pair is never shown.
        if (cfragment != null && cfragment.isAdded() && isValidSelection()) {
            cfragment.showImpactData(response);
        }
    }

    @Override
    public void onPreviewFailed(final String message) {
        // When the message is empty the toast falls back to the generic impact-failure string;
        // runOnUiThread2 posts it rather than showing it directly.
        runOnUiThread2(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppPlatformHolder.getApplicationHolder().getApplication(),
                        StringHelper.isNotEmpty(message)
                                ? message : AndroidResources.getString(atws.app.R.string.FAILED_TO_GET_IMPACT),
                        Toast.LENGTH_LONG).show();
            }
        }
        );
    }

    @Override
    public void onTransmitCancelled() {
        super.onTransmitCancelled();
        // A cancelled transmit resets the slider exactly as a failed one does, after the base
        // class handles the cancel.
        onTransmitFailed();
    }

    @Override
    public void onUnbindSubscription(BaseActivityDelegate order) {
        super.onUnbindSubscription(order);
        // These listeners belong to the fragment being unbound, so the references are dropped and
        // the next bind installs fresh ones.
        m_fromDoneListener = m_toDoneListener = null;
        m_updateListener = null;
        chartListener = null;
    }

    @Override
    public void onSubscribe() {
        // The listener is added before the base subscribe work and removed before the base
        // teardown, so its lifetime always falls inside the subscription's.
        Control.getInstance().addAccountListener(accountListener);
        super.onSubscribe();
    }

    @Override
    public void onUnsubscribe() {
        Control.getInstance().removeAccountListener(accountListener);
        super.onUnsubscribe();
    }

    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate order) {
        super.beforeSubscriptionBind(order);
        final ConverterFragment cfragment = getFragment();
        if (cfragment == null) {
            return;
        }
        chartListener = cfragment.chartListener();
        m_fromDoneListener = cfragment.currencyPairListenerForTo();
        m_toDoneListener = cfragment.currencyPairListenerForFrom();
        m_updateListener = cfragment.currencyPairDataListener();

        // If the pair lists were loaded before this bind, the done listeners fire at once so the
        // new fragment is not left waiting for another load.
        if (!m_baseLongs.isEmpty()) {
            m_toDoneListener.onDone();
        }
        if (!m_counterLongs.isEmpty()) {
            m_fromDoneListener.onDone();
        }

        final OrderPreview.OrderPreviewResponse response = m_orderPreview;
        // A pending account change wins over restoring the cached preview: the fragment is reset
        // for the current account and the old preview is not shown.
        if (accountChangePending) {
            accountChangePending = false;
            cfragment.accountChanged(Control.getInstance().getAccount());
            cfragment.reset();
        } else if (response != null) {
            if (order instanceof ConverterFragment) {
                cfragment.showImpactData(response);
            }
        }
        refreshState();
    }

    @Override
    public ConverterFragment getFragment() {
        return (ConverterFragment) super.getFragment();
    }

    public ConverterChart getChartModel() {
        return chartModel;
    }

    public void setChartModel(ConverterChart cm) {
        chartModel = cm;
        // The chart is also registered as a delegate, so storing it and registering it always
        // happen together.
        addDelegate(cm);
    }

    public void subscribeChart(CashBalance from, CashBalance to) {
        // from and to are only logged; the listener receives m_primaryPair, the pair already held
        // by the base class.
        CommonUtils2.logMessage("ConverterSubscription.subscribeChart: from=" + from + "; to=" + to + " selected=" + m_primaryPair);
        if (chartListener != null) {
            chartListener.onCurrencyPairSelected(m_primaryPair);
        }
    }

    @Override
    public void clearOrderPreview() {
        super.clearOrderPreview();
        ConverterFragment cfragment = getFragment();
        if (cfragment != null) {
            cfragment.clearImpactData();
        }
    }

    public void unsubscribeChart() {
        CommonUtils2.logMessage("ConverterSubscription.unsubscribeChart() selectedCurrencyPair=" + m_primaryPair);
        if (chartListener != null) {
            // Passing null tells the chart listener that no pair is selected.
            chartListener.onCurrencyPairSelected(null);
        }
    }

    @Override
    public void requestCurrencyRate(boolean fromBase) {
        // Sets the chosen side's amount to 1: the base amount when fromBase is true, the counter
        // amount otherwise.
        if (fromBase) {
            setBaseAmount(1d);
        } else {
            setCounterAmount(1d);
        }
    }

    @Override
    public void clearStateAndNotify(StateDialogSubscription<ConverterActivity>.State newState) {
        // When leaving a text dialog state the slider is reset, as after a failed transmit, before
        // the base class swaps in the new state.
        if (getCurrentState() instanceof StateDialogSubscription.TextDialogState) {
            onTransmitFailed();
        }
        super.clearStateAndNotify(newState);
    }

    public interface ChartListener {
        void onCurrencyPairSelected(CurrencyPair cp);
    }
}
