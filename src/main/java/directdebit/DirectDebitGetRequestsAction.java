package directdebit;

import AlvoVik.AlvoVikClient;
import AlvoVik.CheckScanAccount;
import AlvoVik.DirectDebitsApi;
import AlvoVik.KeyCallbackError;

import app.text.Log2;

import host.EncryptedString;

import lorvavia.model.LorvaViaModel;

import tasks.NamedRunnable;

import ui.TradePageCounterAdapter;

/**
 * Loads the accounts with their direct debit requests and checks, at most limit of each.
 */
public class DirectDebitGetRequestsAction extends LorvaViaModel.ModelAction {
    private final DirectDebitModel m_model;
    private final int m_types;
    private final int m_limit;
    private final EncryptedString m_pin;

    public DirectDebitGetRequestsAction(AlvoVikClient api, DirectDebitModel model, int types, int limit, EncryptedString pin) {
        super("DirectDebitGetRequestsAction", api, model);
        m_model = model;
        m_types = types;
        m_limit = limit;
        m_pin = pin;
    }

    @Override
    public void execute(AlvoVikClient api) {
        TradePageCounterAdapter callback = new TradePageCounterAdapter() {
            @Override
            public void onTransactions(CheckScanAccount[] transactions) {
                DirectDebitAccount[] accounts = new DirectDebitAccount[transactions.length];
                for (int i = 0; i < accounts.length; i++) {
                    accounts[i] = new DirectDebitAccount(transactions[i]);
                }
                complete(new GetRequestsResult(accounts));
            }

            @Override
            public void onError(KeyCallbackError errorCode) {
                m_model.logger.err("***getDirectDebitTransactions.fail(); error=" + errorCode.getCode() + ":" + errorCode.getDescription());
                complete(new GetRequestsResult(errorCode));
            }
        };
        DirectDebitsApi ddApi = new DirectDebitsApi(api);
        if (m_pin != null) {
            ddApi.getDirectDebitTransactions(Log2.isExtLogEnabled(), m_types, m_pin.getDecryptedValue(), -1, m_limit, callback);
        } else {
            ddApi.getDirectDebitTransactionsCached(Log2.isExtLogEnabled(), m_types, -1, m_limit, callback);
        }
    }

    private void complete(GetRequestsResult result) {
        m_model.requestsResult.set(result);
        postNotification();
    }

    @Override
    public NamedRunnable createNotifier() {
        return new NamedRunnable("DirectDebitGetRequestsAction notify") {
            @Override
            public void run() {
                m_model.notifyListener();
            }
        };
    }

    public static class GetRequestsResult extends DirectDebitModel.SessionResult {
        public final DirectDebitAccount[] accounts;

        public GetRequestsResult(DirectDebitAccount[] accounts) {
            this.accounts = accounts;
        }

        public GetRequestsResult(KeyCallbackError error) {
            super(error);
            accounts = null;
        }

        public DirectDebitAccount[] getAccounts() {
            return accounts;
        }
    }
}
