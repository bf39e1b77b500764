package atws.activity.lorvavia.debitcard;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaFragmentController;

import app.payment.CardAccount;
import app.payment.CardActionController;
import app.payment.LockDebitCardAction.LockDebitCardResult;
import app.payment.PaymentDetails;
import app.payment.PreauthorizeAction.PreauthorizeResult;
import app.resources.AndroidResources;

/**
 * Base of the debit card controllers: keeps the selected card and the pending payment, runs the
 * pre-authorization after the PIN (request code 1) and the card lock, and shows their results.
 */
public abstract class LorvaViaDebitCardBaseController<M extends CardActionController<?>> extends LorvaViaFragmentController<M>
        implements CardActionController.CardActionListener {

    private static final String SAVED_STATUS_KEY = "LorvaViaDebitCardBaseController.status";

    public CardAccount m_status;
    public PaymentDetails m_paymentDetails;

    public LorvaViaDebitCardBaseController(Bundle savedState, LorvaViaActivity activity, int containerId, Bundle args) {
        super(savedState, activity, containerId, args);
        if (savedState != null) {
            m_status = savedState.getParcelable(SAVED_STATUS_KEY);
        }
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }

    /**
     * @return the selected card, null until one is selected
     */
    public CardAccount getStatus() {
        return m_status;
    }

    public void setSelectedAccount(CardAccount account) {
        m_status = account;
    }

    public PaymentDetails getPaymentDetails() {
        return m_paymentDetails;
    }

    public void setPaymentDetails(PaymentDetails paymentDetails) {
        m_paymentDetails = paymentDetails;
    }

    /**
     * Hides the PIN screen but keeps its back stack entry, so a later pop of that entry still
     * removes it.
     */
    public void hidePinFragment() {
        if (m_pinFragment != null && m_pinFragment.isVisible()) {
            getFragmentManager().beginTransaction().hide(m_pinFragment).commit();
        }
    }

    /**
     * Locks (true) or unlocks (false) the selected card; onLockResult reports the outcome.
     */
    public void setCardEnabled(boolean lock) {
        if (showProgress()) {
            getModel().startLock(m_status.getId(), m_status.getId(), lock);
        } else {
            logger.warning(getLogTag() + ".setCardEnabled(" + lock + ") ignored - progress is shown already");
        }
    }

    @Override
    public void onPinResult(int requestCode, int backstackId, String pin) {
        // 1: PIN confirming the pre-authorization of the payment set by setPaymentDetails
        if (requestCode == 1) {
            if (showProgress()) {
                hidePinFragment();
                getModel().startPreauthorize(m_status.getId(), m_paymentDetails, pin);
            } else {
                logger.warning(getLogTag() + ".onPinResult() for pre-authorization ignored - progress is shown already");
            }
        } else {
            super.onPinResult(requestCode, backstackId, pin);
        }
    }

    @Override
    public void onPreauthResult(PreauthorizeResult result) {
        // A null result means nothing is pending; the progress stays as it is.
        if (result == null) {
            return;
        }
        dismissProgress();
        // Alert 11 is the result screen of the pre-authorization; back from it returns to the
        // screen before amount selection.
        if (result.hasError()) {
            handleError(result.getError(), 11, true);
        } else {
            showAlertFragment(11, true, AndroidResources.getString(getReceivedMessageResId()), formatSuccessMessage(result.getExpiration()), 0, 0, 0);
        }
    }

    @Override
    public void onLockResult(LockDebitCardResult result) {
        if (result == null) {
            return;
        }
        dismissProgress();
        if (result.hasError()) {
            handleError(result.getError());
        } else {
            m_status.setEnabled(result.isLocked());
            // No PIN screen is shown for the lock, so there is no back stack entry to pop.
            onDisableEnableResult(-1);
        }
    }

    /**
     * Called after the selected card was locked or unlocked; backstackId is the entry to pop, or
     * negative for none.
     */
    public void onDisableEnableResult(int backstackId) {
        logger.log(getLogTag() + ".onDisableEnableResult() card enabled=" + m_status.isEnabled(), true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SAVED_STATUS_KEY, m_status);
    }

    /**
     * @return the text shown for a successful pre-authorization that expires at serverTimeMillis
     */
    public abstract String formatSuccessMessage(long serverTimeMillis);

    /**
     * @return the title shown for a successful pre-authorization
     */
    public abstract int getReceivedMessageResId();

    /**
     * @return the key of the how-much-can-I-spend title
     */
    public abstract String getHmcisTitleKey();
}
