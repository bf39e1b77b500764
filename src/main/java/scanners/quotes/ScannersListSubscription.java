/*
 * Subscription for the scanners list screen. It owns a ScannersListTableModel, starts and stops it
 * with the subscription, and listens to ScannerRepository while scanners are available. The start
 * of a cloud load shows progress through cloudLoader. A failed scanner request shows a message
 * with a finish action through errorHandler. Scanner updates, table binding and failed loads all
 * restart the model loader's listening. resubscribe enqueues refreshTask on the BackgroundWorker,
 * which clears the cloud loader state and posts a state check.
 */
package scanners.quotes;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.scanners.ScannersListActivity;
import atws.activity.scanners.ScannersListFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;

import app.platform.SubscriptionManager;
import app.scanner.ScannerManager;
import app.scanner.ScannerRepository;
import app.scanner.ScannersListTableModel;
import app.scanner.SubscriptionHost;
import app.store.ScannerListener;

import atws.shared.app.BackgroundWorker;

import utils.CommonUtils2;

public class ScannersListSubscription extends StateDialogSubscription<ScannersListActivity>
        implements SubscriptionHost, ScannerListener {

    public ScannersListTableModel scanners;
    public String symbol;

    /**
     * Runs on the background worker. It clears the progress state before postCheckStates so the
     * check does not see a stale cloud load.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            getCloudLoader(ScannersListSubscription.this).clearCurrentState();
            ScannersListSubscription.this.postCheckStates();
        }
    };


    /**
     * Shows request failures together with finishAction.
     */
    public StateDialogSubscription<ScannersListActivity>.MessageState errorHandler = new MessageState();

    public ScannersListSubscription(ScannersListTableModel scanners, BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        this.scanners = scanners;
        SubscriptionManager.setSubscription(this);
    }

    /**
     * Reloads through the background task instead of a direct unsubscribe and subscribe.
     */
    @Override
    public void resubscribe() {
        BackgroundWorker.getInstance().enqueue(refreshTask);
    }


    @Override
    public void onScannersUpdated() {
        ScannersListTableModel model = scanners;
        if (model != null) {
            model.getLoader().startListening();
        }
    }


    /**
     * Progress state started by onCloudLoadStarted and cleared by refreshTask.
     */
    public StateDialogSubscription<ScannersListActivity>.DefaultProgressState cloudLoader = new DefaultProgressState();

    public static StateDialogSubscription<ScannersListActivity>.DefaultProgressState getCloudLoader(ScannersListSubscription subscription) {
        return subscription.cloudLoader;
    }

    @Override
    public void onUnbindSubscription(BaseActivityDelegate fragment) {
        // The cast assumes the delegate is a ScannersListFragment; the same holds in
        // beforeSubscriptionBind.
        ScannersListFragment scannersFragment =  (ScannersListFragment) fragment;
        scannersFragment.unbindTable();
    }

    @Override
    public void onSubscribe() {
        if (scanners != null) {
            scanners.onStart();
        }
        SubscriptionManager.setSubscription(this);
        CommonUtils2.logMessageWithFlag("Scanners list subscribed", true);
        // Loading starts under the same availability check that guards removeListener in
        // onUnsubscribe, so the listener is added and removed under the same condition.
        if (ScannerManager.isScannerAvailable()) {
            ScannerRepository.getInstance().startLoading(this);
        }
    }

    @Override
    public void onUnsubscribe() {
        if (scanners != null) {
            scanners.onStop();
        }
        CommonUtils2.logMessageWithFlag("Scanners list unsubscribed", true);
        if (ScannerManager.isScannerAvailable()) {
            ScannerRepository.getInstance().removeListener(this);
        }
    }


    @Override
    public void beforeSubscriptionBind(BaseActivityDelegate fragment) {
       ScannersListFragment scannersFragment = (ScannersListFragment) fragment;
       // The table is bound before the loader starts listening, so loaded data has a table to
       // fill.
       scannersFragment.bindTable();
       ScannersListTableModel model = scanners;
       if (model != null) {
           model.getLoader().startListening();
       }
    }


    @Override
    public void onScannersRequestFailed(String message) {
        CommonUtils2.logErrorMessage("Failed to receive scanners!" + message);
        errorHandler.showMessageWithAction(message, finishAction);
    }

    @Override
    public void setSymbol(String symbol) {
        // Only stored; nothing in this class reads it.
        this.symbol = symbol;
    }

    @Override
    public ScannersListTableModel getQuoteModel() {
        return scanners;
    }

    @Override
    public void onActivityDestroyed(ScannersListActivity activity) {
        super.onActivityDestroyed(activity);
        if (scanners != null) {
            scanners.onStop();
        }
    }

    @Override
    public void onCloudLoadStarted() {
        cloudLoader.startAction();
    }

    @Override
    public void onLoadFailed() {
        CommonUtils2.logErrorMessage("Failed loading cloud scanners");
        ScannersListTableModel model = scanners;
        if (model != null) {
            model.getLoader().startListening();
        }
    }

    @Override
    public void setQuoteModel(ScannersListTableModel model) {
        // The model must be non-null because its loader is used right away.
        scanners = model;
        model.getLoader().startListening();
        // A model set while already subscribed is started at once, since onSubscribe has already
        // run.
        if (isSubscribed()) {
            scanners.onStart();
        }
    }

}
