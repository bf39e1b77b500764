package directdebit;

import AlvoVik.KeyCallbackError;

import directdebit.DirectDebitGetRequestByIdAction.GetRequestByIdResult;
import directdebit.DirectDebitGetRequestsAction.GetRequestsResult;

import host.EncryptedString;

import java.util.concurrent.atomic.AtomicReference;

import lorvavia.check.LorvaViaCheckDetailsAction;
import lorvavia.core.Account;
import lorvavia.check.LorvaViaCheckDetailsAction.DetailsResult;
import lorvavia.model.LorvaViaModel;
import lorvavia.model.ModelCache;

/**
 * Model of the direct debit and deposit check list: loads the requests and checks of the accounts
 * and single items by id. A call with a PIN reads the stored key with it; a call without one uses
 * the current session, and its result says so when there is none. Each result waits for a
 * listener and is delivered once.
 */
public class DirectDebitModel extends LorvaViaModel {

    public static final String TAG = "LorvaViaDdModel";
    public static String TYPE_NAME = registerModelId("DD");

    public ControllerListener listener;
    public final AtomicReference<GetRequestsResult> requestsResult = new AtomicReference<>();
    public final AtomicReference<GetRequestByIdResult> requestByIdResult = new AtomicReference<>();
    public final AtomicReference<DetailsResult> checkResult = new AtomicReference<>();
    public final AtomicReference<DirectDebitAuthorizeDenyAction.AuthorizeDenyResult> authorizeResult = new AtomicReference<>();

    public DirectDebitModel(ModelCache modelCache, String accountKey) {
        super(modelCache, accountKey);
    }

    @Override
    public String getModelId() {
        return TYPE_NAME;
    }

    /**
     * @param types bit 1 for the direct debit requests, bit 2 for the deposited checks.
     * @return false when another action of this model is still running.
     */
    public boolean getRequests(int types, int limit, EncryptedString pin) {
        isStateValid();
        return startAction(new DirectDebitGetRequestsAction(getApi(), this, types, limit, pin));
    }

    public boolean getRequestById(long requestId, EncryptedString pin) {
        isStateValid();
        return startAction(new DirectDebitGetRequestByIdAction(getApi(), this, requestId, pin));
    }

    /**
     * Needs the PIN: the decision is signed with the stored key.
     */
    public boolean authorizeDeny(boolean authorize, DirectDebitRequest request, EncryptedString pin) {
        isStateValid();
        return startAction(new DirectDebitAuthorizeDenyAction(getApi(), this, authorize, request, pin));
    }

    /**
     * The account management page where direct debit is set up.
     */
    public String getAccountTitle() {
        return new Account().directDebitUrl(getServerEnvironment());
    }

    public boolean getCheck(long checkId, EncryptedString pin) {
        isStateValid();
        return startAction(new LorvaViaCheckDetailsAction(getApi(), this, checkId, pin));
    }

    /**
     * Refuses registration once the platform is unavailable; a new listener gets the pending
     * results at once.
     */
    public void setListener(ControllerListener listener) {
        if (listener != null && isPlatformUnavailable()) {
            logger.warning("Attempt to register to deactivated model!" + getSessionState());
            return;
        }
        this.listener = listener;
        if (listener != null) {
            notifyListener();
        }
    }

    public void notifyListener() {
        ControllerListener l = listener;
        if (l != null) {
            l.onRequestsResult(requestsResult.getAndSet(null));
            l.onRequestByIdResult(requestByIdResult.getAndSet(null));
            l.onCheckResult(checkResult.getAndSet(null));
            l.onAuthorizeResult(authorizeResult.getAndSet(null));
        } else {
            logger.log("notifyDirectDebitResult skipped due to missing listener" + getSessionState());
        }
    }

    /**
     * A result whose error also tells whether the server had no session for a call without PIN.
     */
    public static class SessionResult extends LorvaViaModel.ActionResult {
        public final KeyCallbackError keyError;

        public SessionResult() {
            keyError = null;
        }

        public SessionResult(KeyCallbackError error) {
            super(error);
            keyError = error;
        }

        public boolean isInvalidSession() {
            return keyError == KeyCallbackError.DIRECT_DEBIT_NO_EXISTING_SESSION;
        }
    }

    public interface ControllerListener {
        void onRequestsResult(GetRequestsResult result);

        void onRequestByIdResult(GetRequestByIdResult result);

        void onAuthorizeResult(DirectDebitAuthorizeDenyAction.AuthorizeDenyResult result);

        void onCheckResult(DetailsResult result);
    }
}
