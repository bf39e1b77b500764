package directdebit;

import AlvoVik.AlvoVikClient;
import AlvoVik.CheckRequestSummary;
import AlvoVik.DirectDebitsApi;
import AlvoVik.KeyCallbackError;

import app.text.Log2;

import core.LoginLanguage;

import host.EncryptedString;

import lorvavia.model.LorvaViaModel;

import tasks.NamedRunnable;

/**
 * Fetches the fresh copy of one direct debit request by its id.
 */
public class DirectDebitGetRequestByIdAction extends LorvaViaModel.ModelAction {
    private final DirectDebitModel m_model;
    private final long m_requestId;
    private final EncryptedString m_pin;

    public DirectDebitGetRequestByIdAction(AlvoVikClient api, DirectDebitModel model, long requestId, EncryptedString pin) {
        super("DirectDebitGetRequestByIdAction", api, model);
        m_model = model;
        m_requestId = requestId;
        m_pin = pin;
    }

    @Override
    public void execute(AlvoVikClient api) {
        LoginLanguage callback = new LoginLanguage() {
            @Override
            public void onSummary(CheckRequestSummary summary) {
                complete(new GetRequestByIdResult(summary));
            }

            @Override
            public void onError(KeyCallbackError errorCode) {
                m_model.logger.err("***getDirectDebitRequestById.fail(); error=" + errorCode.getCode() + ":" + errorCode.getDescription());
                complete(new GetRequestByIdResult(errorCode));
            }
        };
        DirectDebitsApi ddApi = new DirectDebitsApi(api);
        if (m_pin != null) {
            ddApi.getDirectDebitRequestById(Log2.isExtLogEnabled(), m_pin.getDecryptedValue(), Long.toString(m_requestId), callback);
        } else {
            ddApi.getDirectDebitRequestByIdCached(Log2.isExtLogEnabled(), Long.toString(m_requestId), callback);
        }
    }

    private void complete(GetRequestByIdResult result) {
        m_model.requestByIdResult.set(result);
        postNotification();
    }

    @Override
    public NamedRunnable createNotifier() {
        return new NamedRunnable("DirectDebitGetRequestByIdAction notify") {
            @Override
            public void run() {
                m_model.notifyListener();
            }
        };
    }

    public static class GetRequestByIdResult extends DirectDebitModel.SessionResult {
        public final CheckRequestSummary response;

        public GetRequestByIdResult(CheckRequestSummary response) {
            this.response = response;
        }

        public GetRequestByIdResult(KeyCallbackError error) {
            super(error);
            response = null;
        }

        public CheckRequestSummary getResponse() {
            return response;
        }
    }
}
