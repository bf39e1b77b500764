/*
 * Requests a P&L computation for one symbol, exchange and currency, and drives a bottom-sheet
 * fragment through two states. Subscribing enters the loading state, which turns on the fragment's
 * loading display, and sends a DisplayPropertiesRequest through Control. A successful reply stores
 * its StyledMessageList and enters the result state, which hands the items to the fragment. An
 * error clears the state and gives the fragment the error text or a fallback string.
 */
package atws.activity.contractdetails2;

import atws.activity.base.BaseActivityDelegate;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;

import app.contract3.DisplayPropertiesRequest;
import app.contract3.OptionListener;
import app.contract3.PnlResponseHandler;
import app.contract3.StyledMessageList;
import app.message.FixMessage;
import app.resources.AndroidResources;

import control.Control;

import utils.CommonUtils2;

public class PnlComputationSubscription extends StateDialogSubscription {

    private final State loadingState = new PnlLoadingState();
    private final State computedState = new PnlResultState();

    private String pnlSymbol;
    private String pnlExchange;
    private String pnlCurrency;

    /**
     * Null until the first successful reply; read by PnlResultState and by beforeSubscriptionBind.
     */
    private StyledMessageList pnlResult;

    public PnlComputationSubscription(final BaseSubscription.SubscriptionKey subscriptionKey, String symbol, String exchange, String currency) {
        super(subscriptionKey);
        pnlSymbol = symbol;
        pnlExchange = exchange;
        pnlCurrency = currency;
    }

    @Override public void onSubscribe() {
        requestPnlComputation(pnlSymbol, pnlExchange, pnlCurrency);
    }

    @Override public void beforeSubscriptionBind(final BaseActivityDelegate baseActivity) {
        // an already received result is shown again unless the result state is current
        State currentState = getCurrentState();
        if (currentState != computedState && pnlResult != null) {
            computedState.onResume();
        }
    }

    @Override public void onUnsubscribe() {
    }

    @Override public PnLComputationBottomSheetFragment getFragment() {
        return (PnLComputationBottomSheetFragment) super.getFragment();
    }

    private void requestPnlComputation(String symbol, String exchange, String currency) {
        // The loading state is entered before the request is sent, so a reply's switch to the
        // result state always comes after it.
        loadingState.startAction();

        final FixMessage pnlRequest = DisplayPropertiesRequest.withDetails(exchange, symbol, currency);
        final PnlResponseHandler pnlResponseHandler = new PnlResponseHandler(new OptionListener() {
            @Override public void onOption(StyledMessageList msg) {
                pnlResult = msg;
                computedState.startAction();
            }

            @Override public void onError(String error) {
                CommonUtils2.logErrorMessage("Pnl computation request fail: " + error);
                clearStateAndNotify(null);
                // The fragment may be absent when no view is bound; the failure is then only
                // logged.
                PnLComputationBottomSheetFragment fragment = getFragment();
                if (fragment != null) {
                    // A null error falls back to the NO_ITEMS_TO_DISPLAY string.
                    fragment.pnlComputationDisplayFailed(error != null ? error : AndroidResources.getString(R.string.NO_ITEMS_TO_DISPLAY));
                }
            }
        });

        Control.getInstance().sendMessage(pnlRequest, pnlResponseHandler);
    }

    private class PnlResultState extends State {

        @Override public void onRun() {}
        @Override public void onStop() {}

        /**
         * pnlResult is non-null here: this state starts only from onOption after the result is
         * stored, and beforeSubscriptionBind checks it before resuming.
         */
        @Override public void onResume() {
            PnLComputationBottomSheetFragment fragment = getFragment();
            if (fragment != null) {
                fragment.displayPnlComputation(pnlResult.getItems());
            }
        }

        @Override public boolean isStale() {
            return true;
        }
    }

    private class PnlLoadingState extends State {

        @Override public void onRun() {}

        /**
         * Leaving the loading state switches the fragment's loading display off, and resuming
         * turns it back on.
         */
        @Override public void onStop() {
            setLoading(false);
        }

        @Override public void onResume() {
            setLoading(true);
        }

        private void setLoading(final boolean aIsLoading) {
            PnLComputationBottomSheetFragment fragment = getFragment();
            if (fragment != null) {
                fragment.loading(aIsLoading);
            }
        }

        @Override public boolean isStale() {
            return true;
        }
    }
}
