/*
 * Subscription logic for the scanner quote screen. It owns a ScannerQuoteTableModel and starts and
 * stops it with the subscription. It registers itself with SubscriptionManager when built and
 * again on every subscribe. Its helper is an ExpandedRowSubscription, which getActivityHost hands
 * to the adapter. Table binding on the activity is wrapped around the base bind steps, and reloads
 * and failures go to the bound activity when one exists.
 */
package scanners.quotes;

import atws.activity.scanners.ScannerActivity;
import atws.shared.activity.base.AbstractActivityLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyedSubscriber;

import app.contract3.ComboContract;
import app.platform.SubscriptionManager;
import app.scanner.ScannerQuoteTableModel;
import app.scanner.ScannerSubscriptionHost;

import portfoliodata.ItemInfo;

import java.util.Arrays;

import utils.CommonUtils2;

public class ScannerQuotesSubscription extends AbstractActivityLogic  <ScannerActivity, ComboContract, ItemInfo> implements ScannerSubscriptionHost {
    public ScannerQuoteTableModel quotes;


    public ScannerQuotesSubscription(ScannerQuoteTableModel quotes, BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        this.quotes = quotes;
        SubscriptionManager.setSubscription(this);
    }

    @Override
    public ExpandedRowSubscription<ScannerActivity> getActivityHost() {
        // The cast matches the helper type that buildHelper creates.
        return (ExpandedRowSubscription<ScannerActivity>) getHelper();
    }

    @Override
    public ScannerQuoteTableModel getScannerModel() {
        return quotes;
    }

    @Override
    public void onSubscribe() {
        // The model starts before the base subscribe and stops after the base unsubscribe, so it
        // is running for the whole subscribed span.
        quotes.onStart();
        super.onSubscribe();
        SubscriptionManager.setSubscription(this);
        CommonUtils2.logMessageWithFlag("Scanner quotes subscribed", true);
    }


    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        quotes.onStop();
        CommonUtils2.logMessageWithFlag("Scanner quotes unsubscribed", true);
    }

    @Override
    public KeyedSubscriber<ScannerActivity, ComboContract, ItemInfo> buildHelper() {
        return new ExpandedRowSubscription<ScannerActivity>(this);
    }

    @Override
    public void reloadData() {
        super.reloadData();
        ScannerActivity activity = activity();
        if (activity != null) {
            activity.resubscribed();
        }
    }

    @Override
    public void onActivityDestroyed(ScannerActivity activity) {
        super.onActivityDestroyed(activity);
        // Stops the model on activity destruction even when no unsubscribe happened.
        if (quotes != null) {
            quotes.onStop();
        }
    }


    @Override
    public void onUnbindActivity(ScannerActivity activity) {
        // The table is unbound before the base unbind and bound before the base bind, so the base
        // steps see the table state they expect.
        activity.unbindTable();
        super.onUnbindActivity(activity);
    }

    @Override
    public void beforeBind(ScannerActivity activity) {
        activity.bindTable();
        super.beforeBind(activity);
    }


    @Override
    public void setSubscribedFields(String messages[]) {
        CommonUtils2.logErrorMessage("Failed to receive scanner quotes!" + Arrays.toString(messages));
        ScannerActivity activity = activity();
        if (activity != null) {
            activity.requestFail(messages);
        }
    }

}
