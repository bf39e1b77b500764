package directdebit;

import AlvoVik.AlvoVikClient;
import AlvoVik.DirectDebitsApi;
import AlvoVik.KeyCallbackError;

import app.text.Log2;

import host.EncryptedString;

import lorvavia.core.PinChangeResultCallback;
import lorvavia.model.LorvaViaModel;

import tasks.NamedRunnable;

/**
 * Records the user's decision on a direct debit request: an approval also unblocks the request's
 * aggregated requests, a denial covers the request alone.
 */
public class DirectDebitAuthorizeDenyAction extends LorvaViaModel.ModelAction {
    private final DirectDebitModel m_model;
    private final boolean m_authorize;
    private final DirectDebitRequest m_request;
    private final EncryptedString m_pin;

    public DirectDebitAuthorizeDenyAction(AlvoVikClient api, DirectDebitModel model, boolean authorize, DirectDebitRequest request, EncryptedString pin) {
        super("DirectDebitAuthorizeDenyAction", api, model);
        m_model = model;
        m_authorize = authorize;
        m_request = request;
        m_pin = pin;
    }

    @Override
    public void execute(AlvoVikClient api) {
        PinChangeResultCallback callback = new PinChangeResultCallback() {
            @Override
            public void onResult(boolean underReview) {
                complete(new AuthorizeDenyResult(underReview));
            }

            @Override
            public void onError(KeyCallbackError errorCode) {
                m_model.logger.err("***directDebitDecision.fail(); authorize=" + m_authorize + "; error=" + errorCode.getCode() + ":" + errorCode.getDescription());
                complete(new AuthorizeDenyResult(errorCode));
            }
        };
        DirectDebitsApi ddApi = new DirectDebitsApi(api);
        String requestId = Long.toString(m_request.getDataId());
        if (m_authorize) {
            DirectDebitRequest[] children = m_request.getChildren2();
            long[] childIds = new long[children.length];
            for (int i = 0; i < children.length; i++) {
                childIds[i] = children[i].getDataId();
            }
            ddApi.approveDirectDebitTransaction(Log2.isExtLogEnabled(), m_pin.getDecryptedValue(), requestId, childIds, callback);
        } else {
            ddApi.rejectDirectDebitTransaction(Log2.isExtLogEnabled(), m_pin.getDecryptedValue(), requestId, callback);
        }
    }

    private void complete(AuthorizeDenyResult result) {
        m_model.authorizeResult.set(result);
        postNotification();
    }

    @Override
    public NamedRunnable createNotifier() {
        return new NamedRunnable("DirectDebitAuthorizeDenyAction notify") {
            @Override
            public void run() {
                m_model.notifyListener();
            }
        };
    }

    /**
     * underReview: the server holds an approval for a customer service review.
     */
    public static class AuthorizeDenyResult extends LorvaViaModel.ActionResult {
        public final boolean underReview;

        public AuthorizeDenyResult(boolean underReview) {
            this.underReview = underReview;
        }

        public AuthorizeDenyResult(KeyCallbackError error) {
            super(error);
            underReview = false;
        }

        public boolean isUnderReview() {
            return underReview;
        }
    }
}
