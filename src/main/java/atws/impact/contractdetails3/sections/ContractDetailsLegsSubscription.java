/*
 * Keeps a combo contract's detail section in step with market data for each of its legs.
 * onSubscribe attaches one shared RecordSource to every related record of comboRecord and asks
 * Control for market data, and onUnsubscribe detaches it the same way. A change on any leg is
 * posted to the platform and redraws the bound fragment from the combo record.
 * beforeSubscriptionBind sets the fragment reference that these redraws use, and
 * onUnbindSubscription clears it.
 */
package atws.impact.contractdetails3.sections;

import android.app.Activity;

import atws.activity.base.BaseActivityDelegate;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.app.BaseTwsPlatform;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import control.Control;
import control.Record;
import control.RecordSource;

public class ContractDetailsLegsSubscription extends StateDialogSubscription<Activity> {
    public final Record comboRecord;
    /**
     * Set in beforeSubscriptionBind and nulled in onUnbindSubscription, so it is null while no
     * section is bound.
     */
    public BaseMarketDataFragment fragment;
    /**
     * A single listener instance is shared by all legs, so the unsubscribe calls must pass this
     * same object to detach it.
     */
    public final RecordSource listener = new RecordSource() {

        private void updateFragment() {
            // Checked when the posted task runs, not when it was posted, because an unbind can
            // clear the field in between.
            if (fragment != null) {
                fragment.updateUiFromRecordImpl(comboRecord);
            }
        }

        @Override
        public void onRecordChanged(Record record) {
            // Leg records can change off the UI path, so the redraw is posted through the platform
            // rather than run inline.
            BaseTwsPlatform.post(this::updateFragment);
        }

        @Override
        public FlagSet getContract() {
            return new FlagSet(MarketField.SEC_TYPE, MarketField.EXCHANGE, MarketField.CURRENCY, MarketField.LISTING_EXCHANGE,
                    MarketField.CONTRACT_DESCRIPTION, MarketField.SYMBOL);
        }
    };

    public ContractDetailsLegsSubscription(Record record, BaseSubscription.SubscriptionKey key) {
        super(key);
        comboRecord = record;
    }

    @Override
    public void onUnbindSubscription(BaseActivityDelegate activityDelegate) {
        fragment = null;
        super.onUnbindSubscription(activityDelegate);
    }

    @Override
    public void onSubscribe() {
        for (Record relatedRecord : comboRecord.getRelatedRecords()) {
            // requestMarketData is called only for legs where subscribeWithFlag returned true.
            boolean subscribed = relatedRecord.subscribeWithFlag(listener, true);
            if (subscribed) {
                Control.getInstance().requestMarketData(relatedRecord);
            }
        }
    }

    @Override
    public void onUnsubscribe() {
        for (Record relatedRecord : comboRecord.getRelatedRecords()) {
            // Mirrors onSubscribe: only legs whose unsubscribeWithFlag call returned true get a
            // requestMarketData call.
            boolean unsubscribed = relatedRecord.unsubscribeWithFlag(listener, true);
            if (unsubscribed) {
                Control.getInstance().requestMarketData(relatedRecord);
            }
        }
    }

    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate baseActivityDelegate) {
        super.beforeSubscriptionBind(baseActivityDelegate);
        // The cast throws ClassCastException if the delegate is not a BaseMarketDataFragment. The
        // immediate redraw shows the current combo values without waiting for the next leg change.
        fragment = (BaseMarketDataFragment) baseActivityDelegate;
        fragment.updateUiFromRecordImpl(comboRecord);
    }

    @Override
    public String loggerName() {
        return "ContractDetailsLegsSubscription";
    }
}
