/*
 * Subscription for the contract details screen. It registers itself with SubscriptionManager when
 * constructed and routes an underlying record to the screen through a RecordRouter. When the
 * record is set but no fragment host exists at subscribe time, awaitingFragment defers the binding
 * to beforeSubscriptionBind. That method consumes the flag once and binds to the fragment's
 * underlying record listenable. refresh asks the options helper for trading permissions and hands
 * it the actions of the three dialog states defined at the end, which show promo or fallback
 * sheets on a FragmentActivity.
 */
package v3;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.contractdetails2.ContractDetailsSubscription;
import atws.impact.contractdetails3.ContractDetailsFragment;
import atws.impact.promo.ImpactPromoWebAppType;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.KeyedSubscriber;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.chart.ChartView;

import app.platform.SubscriptionManager;

import control.Control;
import control.Record;

import app.navigation.Reloadable;

import app.contract3.ComboContract;

import app.records.PortfolioRecordUpdater;
import app.records.RecordRouter;

import java.util.concurrent.atomic.AtomicBoolean;

import app.bottomsheet.OptionsUserCapabilitiesHelper;

public class ImpactContractDetailsSubscription extends ContractDetailsSubscription<Activity> implements Reloadable {
    /**
     * Single router kept for the whole subscription life: bindRecordAndListener changes only its
     * source, and onUnsubscribe detaches it from the record.
     */
    public final RecordRouter recordUpdateListener = new RecordRouter();
    /**
     * Set when onSubscribe finds no fragment host; atomic so the deferred binding runs at most
     * once.
     */
    public final AtomicBoolean awaitingFragment = new AtomicBoolean(false);
    /**
     * Underlying record bound to the router, separate from the record the base class holds and
     * returns from getRecord().
     */
    public Record record;

    public ImpactContractDetailsSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Record record) {
        super(subscriptionKey, record);
        SubscriptionManager.setSubscription(this);
    }

    @Override
    public KeyedSubscriber<Activity, ComboContract, Record> buildHelper() {
        return new ChartSubscription<>(this, false, ChartView.Mode.impactApp);
    }

    @Override
    public void onSubscribe() {
        // When the host exists but its fragment is not a ContractDetailsFragment, nothing is bound
        // and the flag stays unset.
        if (record != null) {
            BaseActivityDelegate fragment = getFragment();
            if (fragment != null) {
                Fragment contractFragment = fragment.getFragment();
                if (contractFragment instanceof ContractDetailsFragment) {
                    bindRecordAndListener(record, ((ContractDetailsFragment) contractFragment).getUnderLyingRecordListenable(), false);
                }
            } else {
                awaitingFragment.set(true);
            }
        }
        // Base subscription runs after the underlying record is bound or deferred.
        super.onSubscribe();
        // the base subscribed the details' record without a request (countBelowMonitor): its fields are asked here
        Control.getInstance().requestMarketData(getRecord());
    }

    @Override
    public void onUnsubscribe() {
        // The router is unsubscribed from the underlying record before the base teardown.
        Record r = getUnderlyingRecord();
        if (r != null) {
            if (recordUpdateListener != null) {
                r.unsubscribeWithFlag(recordUpdateListener, true);
            }
        }
        super.onUnsubscribe();
    }

    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate host) {
        Fragment fragment = host.getFragment();
        if (fragment instanceof ContractDetailsFragment) {
            ContractDetailsFragment contractDetailsFragment = (ContractDetailsFragment) fragment;
            // The tab chart is attached to the fragment's record listenable before any deferred
            // binding.
            super.attachTabChart(host, contractDetailsFragment.getRecordListenable());
            // getAndSet clears the flag while reading it, so a second bind pass does not bind
            // again.
            if (awaitingFragment.getAndSet(false)) {
                bindRecordAndListener(this.record, contractDetailsFragment.getUnderLyingRecordListenable(), false);
            }
        } else {
            super.beforeSubscriptionBind(host);
        }
    }

    @Override
    public void refresh() {
        // getFragment() may be null, and that case is caught as a NullPointerException below.
        try {
            AppCompatActivity activity = (AppCompatActivity) getFragment().getActivityIfSafe();
            if (activity != null) {
                // The three actions are passed to the helper in order: options request promo,
                // options pending promo, and the generic fallback.
                OptionsUserCapabilitiesHelper.Companion.requestOptionsTradingPermissions(activity, new OptionsUserCapabilitiesHelper.Callbacks(
                        new OptionPermissionsState(ImpactPromoWebAppType.OPTIONS_REQUEST)::startAction,
                        new OptionPermissionsState(ImpactPromoWebAppType.OPTIONS_PENDING)::startAction,
                        new PromoFallbackState()::startAction
                ));
            }
        } catch (NullPointerException e) {
            getLogger().err("ContractDetailsSubscription3.requestOptionsPermissionsWithAccountSelectionIfNeeded can not get " +
                    "UI fragment");
        }
    }

    @Override
    public String loggerName() {
        return "ContractDetailsSubscription3";
    }

    /**
     * Stores the record, points the router at listenable and subscribes it. Market data is
     * requested only when the subscription call returns true and force is set. In every other case
     * the router gets the current record at once. Every call in this class passes force false.
     */
    public void bindRecordAndListener(Record newRecord, PortfolioRecordUpdater listenable, boolean force) {
        this.record = newRecord;
        this.recordUpdateListener.setSource(listenable);
        if (this.record.subscribeWithFlag(this.recordUpdateListener, true) && force) {
            Control.getInstance().requestMarketData(this.record);
        } else {
            this.recordUpdateListener.onRecordChanged(this.record);
        }
    }

    public Record getUnderlyingRecord() {
        return this.record;
    }

    //region Dialogs
    public class PromoFallbackState extends StateDialogSubscription<Activity>.ActivityState {

        public PromoFallbackState() {
            super();
        }

        @Override
        public void runOnActivity(Activity activity) {
            if (activity instanceof FragmentActivity) {
                OptionsUserCapabilitiesHelper.showOptionsAdDialog(((FragmentActivity) activity).getSupportFragmentManager());
            } else {
                ImpactContractDetailsSubscription.this.getLogger().err("PromoFallbackState.showImpl can't show bottom sheet" +
                        " activity is not instance of FragmentActivity. Activity: " + activity);
            }
        }
    }

    /**
     * Shows the promo sheet for the stored promo type, under the same FragmentActivity requirement
     * as the fallback state.
     */
    public class OptionPermissionsState extends StateDialogSubscription<Activity>.ActivityState {
        public final ImpactPromoWebAppType promoType;

        public OptionPermissionsState(ImpactPromoWebAppType promo) {
            super();
            this.promoType = promo;
        }

        @Override
        public void runOnActivity(Activity activity) {
            if (activity instanceof FragmentActivity) {
                OptionsUserCapabilitiesHelper.showPromoDialog(((FragmentActivity) activity).getSupportFragmentManager(),
                        promoType);
            } else {
                ImpactContractDetailsSubscription.this.getLogger().err("OptionPermissionsShowState.showImpl can't show bottom sheet" +
                        " activity is not instance of FragmentActivity. Activity: " + activity);
            }
        }
    }
    //endregion
}
