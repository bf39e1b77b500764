/*
 * Order entry subscription that attaches a record listener asking for option performance market
 * fields when the order allows them. The record comes either from the order's preferred display
 * name inside subscribeRecord or from loadRecord, and is kept once set. subscribeRecord attaches
 * conditionsProvider to the held record and resubscribeRecord detaches it before the base class
 * resubscribes. onResume first points the listener at the panel's listenable and replays the held
 * record, then lets the base class resume. Preview availability depends only on the order's market
 * data availability.
 */
package orderentry.editors;

import atws.activity.base.BaseActivityDelegate;
import atws.impact.options.details.ImpactOptPerfDetailFragment;
import atws.shared.activity.orders.BaseOrderSubscriptionLogic;
import atws.shared.activity.orders.OrderEntrySubscription;
import atws.shared.activity.orders.OrderRequestBuilder;

import control.MarketDataAvailability;
import control.Record;

import app.contract3.SecType;

import app.records.RecordRouter;

import java.util.Arrays;
import java.util.List;

import account.AllocationAccount;


import app.columnids.FlagSet;
import app.columnids.MarketField;

import orders.OrderRulesResponse;

import impact.orderentry.OrderEntryHost;

import utils.CommonUtils2;

public class ImpactOptPerfFragment extends OrderEntrySubscription {

    public Record record;

    /**
     * Returns an empty flag set unless the order's option performance flag is true (null counts as
     * false) and allowForSecType accepts the security type built from the order's code. In that
     * case all three option performance fields are requested.
     */
    public final RecordRouter conditionsProvider = new RecordRouter() {
        @Override
        public FlagSet getContract() {
            FlagSet flags = new FlagSet();
            if (CommonUtils2.booleanOrDefault(getOrder().getOptPerfEnabled(), false)) {
                boolean allowProp = ImpactOptPerfDetailFragment.allowForSecType(SecType.fromCode(getOrder().getSecTypeCode()));
                if (allowProp) {
                    flags.addAll(Arrays.asList(MarketField.OPTION_PERFORMANCE, MarketField.OPTION_PERFORMANCE_RANGE, MarketField.OPTION_PERFORMANCE_DETAILS));
                }
            }
            return flags;
        }
    };

    public ImpactOptPerfFragment(OrderRequestBuilder b_, OrderEntryHost host_) {
        super(b_, host_);
    }

    @Override
    public void onResume(BaseActivityDelegate activityDelegate_) {
        // Runs before super.onResume, so the listener already targets the current panel and has
        // seen the held record when the base class resumes.
        refreshRecord();
        super.onResume(activityDelegate_);
    }

    @Override
    public List<AllocationAccount> mapAccountsForResponse(OrderRulesResponse response) {
        return OrderEntrySubscription.filterAccountsBasic(response);
    }

    @Override
    public void subscribeRecord() {
        super.subscribeRecord();
        // The record is fetched here only when the preferred display name is not empty, and only once.
        if (record == null && CommonUtils2.isNotEmpty(getOrder().getPreferredDisplayName())) {
            // The preferred display name is used as the conidEx lookup key.
            record = BaseOrderSubscriptionLogic.getControl().getRecordByConidEx(getOrder().getPreferredDisplayName());
        }
        // Attaches the listener whether the record was fetched just now, on an earlier call, or
        // through loadRecord.
        if (record != null) {
            record.subscribeRecordListener(conditionsProvider);
        }
    }

    @Override
    public void resubscribeRecord() {
        // Only the listener is detached; the record field is kept, so a following subscribeRecord
        // reuses it instead of fetching again.
        if (record != null) {
            record.unsubscribeListener(conditionsProvider);
        }
        super.resubscribeRecord();
    }

    public final void refreshRecord() {
        // panel comes from the base class. The listener target is reset on every call, even when
        // no record is held yet.
        conditionsProvider.setListener(panel.listenable());
        if (record != null) {
            conditionsProvider.onRecordChanged(record);
        }
    }

    /**
     * Loads a record by a string conid value.
     */
    public void loadRecord(final String conid_) {
        // A no-op once any record is held, so the first conid loaded wins until the record field
        // changes.
        if (record != null) {
            return;
        }
        record = BaseOrderSubscriptionLogic.getControl().getRecordByConidEx(conid_);
        // When the host is not subscribed, only the record is stored, and a later subscribeRecord
        // attaches the listener to it.
        if (host.isSubscribed()) {
            record.subscribeRecordListener(conditionsProvider);
        }
    }

    @Override
    public boolean isPreviewAvailable() {
        // Preview is offered only when availability is partial.
        return MarketDataAvailability.isPartial(getOrder().getMarketDataAvailability());
    }
}
