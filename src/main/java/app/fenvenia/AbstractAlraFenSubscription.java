package app.fenvenia;

import atws.activity.alrafen.BaseAlraFenActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.activity.orders.OrderSubscriptionLogic;

import app.resources.AndroidResources;

/**
 * Abstract class for AlraFen order subscriptions.
 */
public abstract class AbstractAlraFenSubscription<T extends BaseAlraFenActivity> extends OrderSubscriptionLogic<T> {

    /**
     * Passes the key straight to the order subscription base; subclasses add their own helpers
     * after this call.
     */
    public AbstractAlraFenSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /** @see StateDialogSubscription.FinishState */
    public StateDialogSubscription<T>.FinishState m_stateHolder = new StateDialogSubscription.FinishState();

    @Override
    public void resetTransmitLock() {
        // Clearing the lock touches the activity, so it is posted to the UI thread. The activity
        // is checked again inside the runnable because it may be unbound by the time the runnable
        // runs.
        runOnUiThread2(new Runnable() {
            @Override public void run() {
                if (activity() != null) {
                    activity().clearTransmitLock();
                }
            }
        });
    }

    /**
     * Called before the screen resumes: a transmit lock left set while the screen was away is
     * released, so the user can transmit again.
     */
    public void prepareForResume() {
        resetTransmitLock();
    }

    /**
     * Once an order round is over, the screen may transmit again.
     */
    @Override
    public void refreshState() {
        resetTransmitLock();
    }

    public boolean isPriceValid(double priceValue) {
        // Only an exact zero is rejected; negative and any other nonzero prices pass. On rejection
        // the lock is also released so the user can transmit again.
        if (priceValue == 0.0) {
            setMessageState(AndroidResources.getString(R.string.INVALID_PRICE));
            resetTransmitLock();
            return false;
        }

        return true;
    }

    @Override public void onSubscribe() {}
    @Override public void onUnsubscribe() {}
    @Override public void onWarningsReceived(Long orderId, Long parentOrderId, boolean carbonCopy) {}
    /**
     * Every pass starts a new action on the shared finish-state holder.
     */
    @Override public void onWarningsPassed(Long orderId, Long parentOrderId) { m_stateHolder.startAction(); }
    @Override public void clearFailedOrderState() {}

}
