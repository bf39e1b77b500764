/*
 * Keeps an option analysis web app subscription in step with one native market data Record. A
 * "native_header" custom message is cached and parsed on the UI thread by subscriptionListener.
 * That listener calls updateSubscription for quote details and addHeaderButton for right items.
 * updateSubscription subscribes recordListener, whose field set is analysisState, to the record
 * for the conid. Record changes reach the activity on the UI thread if the activity is a
 * RecordUpdater. Unsubscribe and reload drop or restore that record subscription, and
 * requestMarketData is called only when the flagged call returns true.
 */
package app.options2;

import app.contract3.ComboContract;
import android.app.Activity;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.melneno.restapiwebapp.InitialDataRestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebRequestParams;

import app.columnids.FlagSet;
import app.columnids.MarketField;
import app.quote2.QuoteResponseParser;
import app.records.RecordUpdater;

import control.Control;
import control.Record;
import control.RecordSource;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;

import melneno.RestWebAppType;

public class OptionAnalysisSubscription extends RestWebAppSubscription {

    /**
     * Holds the latest header so beforeSubscriptionBind can replay it to a newly bound activity.
     */
    public JSONObject pendingHeader;

    public Record currentRecord;

    /**
     * Market fields requested for currentRecord; recordListener.getContract() hands this set out.
     */
    public final FlagSet analysisState = new FlagSet();

    public final RecordSource recordListener = new RecordSource() {

        private void updateActivity(Record currentRecord) {
            Activity activity = activity();
            if (activity instanceof RecordUpdater) {
                ((RecordUpdater) activity).updateFromRecord(currentRecord);
            }
        }

        // The update is posted with runOnUi and calls activity() only when it runs, so it reaches
        // whichever activity is bound at that moment.
        public void onRecordChanged(Record rec) {
            runOnUi(() -> updateActivity(rec));
        }

        public FlagSet getContract() {
            return analysisState;
        }
    };

    public final QuoteResponseParser subscriptionListener = new QuoteResponseParser() {
        @Override
        public void onQuoteDetails(String conid, String exchangeId, FlagSet modifiedFields) {
            updateSubscription(conid, exchangeId, modifiedFields);
        }

        @Override
        public void onRightItem(String label, String conid, String exchangeId) {
            addHeaderButton(conid, label, exchangeId);
        }
    };

    public OptionAnalysisSubscription(BaseSubscription.SubscriptionKey key, WebRequestParams params) {
        super(key, params);
    }

    private void sendHeader(final JSONObject header) {
        subscriptionListener.parseResponse(header);
    }

    @Override
    public String handleCustomMessage(JSONObject root, String target) throws JSONException {
        // Only the "native_header" target, compared ignoring case, is intercepted; every message
        // still goes on to the superclass handler.
        if (CommonUtils2.equalsIgnoreCaseNullable("native_header", target)) {
            pendingHeader = root;
            runOnUi(() -> sendHeader(root));
        }
        return super.handleCustomMessage(root, target);
    }

    @Override
    public void onUnsubscribe() {
        if (currentRecord != null) {
            if (currentRecord.unsubscribeWithFlag(recordListener, true)) {
                Control.getInstance().requestMarketData(currentRecord);
            }
        }
        super.onUnsubscribe();
    }

    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate delegate) {
        super.beforeSubscriptionBind(delegate);
        // Replays the cached header only while subscribed, so the parser's callbacks run again for
        // the new activity.
        if (isSubscribed() && pendingHeader != null) {
            subscriptionListener.parseResponse(pendingHeader);
        }
    }

    @Override
    public void reloadData() {
        super.reloadData();
        // Reload restores the record subscription that onUnsubscribe dropped, if a record has been
        // chosen.
        if (currentRecord != null && currentRecord.subscribeWithFlag(recordListener, true)) {
            Control.getInstance().requestMarketData(currentRecord);
        }
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new OptionAnalysisUrlLogic(this, RestWebAppType.OPTION_ANALISYS, getRawUrlBuilder());
    }

    // Switches to the record of the given conid, or re-subscribes when the requested fields changed.
    public final synchronized void updateSubscription(String conid, String exchangeId, FlagSet modifiedFields) {
        // Synchronized because it changes both currentRecord and analysisState. The conid is
        // turned into a Record through Control before it is compared with the current one.
        Control control = Control.getInstance();
        Record record = control.getRecord(new ComboContract(conid));
        boolean requirewsubscription = false;
        // A conid change, compared by getConidEx, unsubscribes the old record and merges the new
        // fields into analysisState without clearing it. For the same record, the set is cleared
        // and refilled only when MarketField.fieldIdsDiffer reports a difference; otherwise
        // nothing is re-subscribed.
        if (currentRecord == null || !currentRecord.getConidEx().equals(record.getConidEx())) {
            if (currentRecord != null) {
                if (currentRecord.unsubscribeWithFlag(recordListener, true)) {
                    Control.getInstance().requestMarketData(currentRecord);
                }
            }
            currentRecord = record;
            analysisState.merge(modifiedFields);
            requirewsubscription = true;
        } else if (MarketField.fieldIdsDiffer(recordListener.getContract(), modifiedFields)) {
            analysisState.clear();
            analysisState.merge(modifiedFields);
            requirewsubscription = true;
        }
        // Subscribes with the updated field set; market data is requested only when
        // subscribeWithFlag returns true.
        if (requirewsubscription) {
            if (currentRecord.subscribeWithFlag(recordListener, true)) {
                Control.getInstance().requestMarketData(currentRecord);
            }
        }
    }

    @Override
    public String loggerName() {
        return "OptAnalysisSubscription";
    }

    /**
     * URL logic for the embedded page with no toolbar, no loading indicator and no reload.
     * getConid returns null when there is no web app data.
     */
    public static class OptionAnalysisUrlLogic extends InitialDataRestWebAppUrlLogic {

        public OptionAnalysisUrlLogic(RestWebAppUrlLogic.WebAppContainer webAppSubscription, RestWebAppType webAppType, WebRequestParams data) {
            super(webAppSubscription, webAppType, data);
        }

        public Integer getConid() {
            return webAppData != null ? webAppData.getConid() : null;
        }

        @Override
        public boolean needsToolbar() {
            return false;
        }

        @Override
        public boolean showsLoading() {
            return false;
        }

        @Override
        public boolean allowsReload() {
            return false;
        }
    }
}
