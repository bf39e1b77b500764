package lorvavia.check;

import AlvoVik.AlvoVikClient;
import AlvoVik.CheckRequest;
import AlvoVik.KeyCallbackError;

import app.text.Log2;

import core.ServerError;

import lorvavia.core.KeyListCallback;
import lorvavia.model.LorvaViaModel;

import tasks.NamedRunnable;

/**
 * Asks for the scan result of the last uploaded check until the server has finished with it.
 */
public class LorvaViaCheckResultAction extends LorvaViaModel.ModelAction {

    /**
     * Wait between two questions while the check is still being processed.
     */
    public static final long POLL_INTERVAL_MS = 3000L;

    private final LorvaViaCheckModel m_model;
    private boolean m_pending;

    public LorvaViaCheckResultAction(AlvoVikClient api, LorvaViaCheckModel model) {
        super("LorvaViaCheckResultAction", api, model);
        m_model = model;
    }

    @Override
    public void execute(AlvoVikClient api) {
        KeyListCallback callback = new KeyListCallback() {
            @Override
            public void onKeysListed(ServerError[] keyEntries) {
                String[] itemNames = new String[keyEntries.length];
                for (int i = 0; i < itemNames.length; i++) {
                    itemNames[i] = keyEntries[i].message;
                }
                complete(new ResultData(itemNames));
            }

            @Override
            public void onDone() {
                m_pending = true;
            }

            @Override
            public void onKeyAvailable(CheckRequest checkRequest) {
                complete(new ResultData(new LorvaViaCheckResult(checkRequest, null)));
            }

            @Override
            public void onError(KeyCallbackError errorCode) {
                m_model.logger.err("***checkScanDetails.fail(); error=" + errorCode.getCode() + ":" + errorCode.getDescription());
                complete(new ResultData(errorCode));
            }
        };
        do {
            m_pending = false;
            m_model.scanManager.checkScanDetails(Log2.isExtLogEnabled(), callback);
            if (m_pending) {
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    complete(new ResultData(KeyCallbackError.ERROR));
                    return;
                }
            }
        } while (m_pending);
    }

    private void complete(ResultData result) {
        m_model.scanResult.set(result);
        postNotification();
    }

    @Override
    public NamedRunnable createNotifier() {
        return new NamedRunnable("LorvaViaCheckResultAction notify") {
            @Override
            public void run() {
                m_model.notifyListener();
            }
        };
    }

    /**
     * The accepted check, or the reasons (item names) why the check was not accepted.
     */
    public static class ResultData extends LorvaViaModel.ActionResult {
        public final LorvaViaCheckResult result;
        public final String[] itemNames;

        public ResultData(LorvaViaCheckResult result) {
            this.result = result;
            itemNames = null;
        }

        public ResultData(String[] itemNames) {
            result = null;
            this.itemNames = itemNames;
        }

        public ResultData(KeyCallbackError error) {
            super(error);
            result = null;
            itemNames = null;
        }

        public LorvaViaCheckResult getResult() {
            return result;
        }

        public String[] getItemNames() {
            return itemNames;
        }
    }
}
