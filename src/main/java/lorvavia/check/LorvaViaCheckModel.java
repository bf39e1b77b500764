package lorvavia.check;

import AlvoVik.AlvoVikClient;
import AlvoVik.CheckScanAccount;
import AlvoVik.CheckScanManager;
import AlvoVik.KeyCallbackError;

import app.text.Log2;

import directdebit.DirectDebitAccount;

import host.EncryptedString;

import java.util.concurrent.atomic.AtomicReference;

import lorvavia.core.ActionCallback;
import lorvavia.core.IbAccount;
import lorvavia.core.PreferenceStore;
import lorvavia.model.LorvaViaModel;
import lorvavia.model.ModelCache;

import org.json.JSONArray;
import org.json.JSONException;

import tasks.NamedRunnable;

/**
 * Model of the deposit check screens: the deposit accounts and the disclaimer that the last report
 * to the server stored, the upload of a check and the polling for its scan result. Each result
 * waits for a listener and is delivered once.
 */
public class LorvaViaCheckModel extends LorvaViaModel {

    public static final String LOG_TAG = "LorvaViaCheckModel";
    public static String TYPE_NAME = registerModelId("CHK");

    /**
     * Holds the request key of the last upload, which the scan result polling reads.
     */
    public final CheckScanManager scanManager = new CheckScanManager(getApi());
    public Listener listener;
    public final AtomicReference<ActionResult> depositResult = new AtomicReference<>();
    public final AtomicReference<LorvaViaCheckResultAction.ResultData> scanResult = new AtomicReference<>();
    /**
     * Plain storage of the compressed front and back images over a process restart.
     */
    public byte[] signature;
    public byte[] publicKey;

    public LorvaViaCheckModel(ModelCache modelCache, String accountKey) {
        super(modelCache, accountKey);
    }

    @Override
    public String getModelId() {
        return TYPE_NAME;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public final PreferenceStore preferences() {
        PreferenceStore preferences = new PreferenceStore();
        preferences.setAccessor(getPlatform());
        return preferences;
    }

    /**
     * The deposit accounts stored by the last report; null when none is stored or they can't be
     * read.
     */
    public IbAccount[] getIbAccounts() {
        String accounts = preferences().getString("CHECK_SCAN_ACCOUNTS");
        if (accounts == null || accounts.isEmpty()) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(accounts);
            IbAccount[] res = new IbAccount[array.length()];
            for (int i = 0; i < res.length; i++) {
                res[i] = IbAccount.fromJson(array.getJSONObject(i));
            }
            return res;
        } catch (JSONException e) {
            logger.err("Stored deposit check accounts can't be read: " + e);
            return null;
        }
    }

    /**
     * The account's limit text travels as the memo and its signed disclaimer as reviewed.
     */
    public DirectDebitAccount[] getAccounts() {
        IbAccount[] ibAccounts = getIbAccounts();
        if (ibAccounts == null) {
            return null;
        }
        DirectDebitAccount[] res = new DirectDebitAccount[ibAccounts.length];
        for (int i = 0; i < res.length; i++) {
            IbAccount a = ibAccounts[i];
            res[i] = new DirectDebitAccount(new CheckScanAccount(a.accountId, a.accountId, null, false, a.enrolled, a.disclaimerSigned, a.accountLimit,
                    Integer.MAX_VALUE, null, null));
        }
        return res;
    }

    /**
     * True when every deposit account has its disclaimer signed.
     */
    public boolean isAllEnabled() {
        IbAccount[] accounts = getIbAccounts();
        if (accounts == null || accounts.length == 0) {
            return false;
        }
        for (IbAccount account : accounts) {
            if (!account.disclaimerSigned) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records locally that the user reviewed the disclaimer; false when that could not be stored.
     */
    public boolean isSupported() {
        return CheckScanManager.disclaimerReviewed(getPlatform());
    }

    /**
     * The disclaimer html stored by the last report.
     */
    public String getErrorText() {
        return preferences().getString("CHECK_SCAN_DISCLAIMER_HTML");
    }

    /**
     * @return false when another action of this model is still running.
     */
    public boolean depositCheck(EncryptedString pin, String accountId, double amount, byte[] front, byte[] back) {
        isStateValid();
        return startAction(new DepositAction(getApi(), pin, accountId, amount, front, back));
    }

    public boolean startPolling() {
        return startAction(new LorvaViaCheckResultAction(getApi(), this));
    }

    public void setListener(Listener listener) {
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
        Listener l = listener;
        if (l != null) {
            l.onDepositCheckResult(depositResult.getAndSet(null));
            l.onScanFinished(scanResult.getAndSet(null));
        } else {
            logger.log("notifyDepositCheckResult skipped due to missing listener" + getSessionState());
        }
    }

    public interface Listener {
        void onDepositCheckResult(ActionResult result);

        void onScanFinished(LorvaViaCheckResultAction.ResultData result);
    }

    /**
     * Uploads both images of the check for the amount into the account.
     */
    public class DepositAction extends ModelAction {
        private final EncryptedString m_pin;
        private final String m_accountId;
        private final double m_amount;
        private final byte[] m_front;
        private final byte[] m_back;

        public DepositAction(AlvoVikClient api, EncryptedString pin, String accountId, double amount, byte[] front, byte[] back) {
            super("LorvaViaCheckDepositAction", api, LorvaViaCheckModel.this);
            m_pin = pin;
            m_accountId = accountId;
            m_amount = amount;
            m_front = front;
            m_back = back;
        }

        @Override
        public void execute(AlvoVikClient api) {
            scanManager.checkScanVerify(Log2.isExtLogEnabled(), m_pin.getDecryptedValue(), m_accountId, m_amount, m_front, m_back, new ActionCallback() {
                @Override
                public void execute() {
                    complete(new ActionResult());
                }

                @Override
                public void onError(KeyCallbackError errorCode) {
                    logger.err("***checkScanVerify.fail(); error=" + errorCode.getCode() + ":" + errorCode.getDescription());
                    complete(new ActionResult(errorCode));
                }
            });
        }

        private void complete(ActionResult result) {
            depositResult.set(result);
            postNotification();
        }

        @Override
        public NamedRunnable createNotifier() {
            return new NamedRunnable("LorvaViaCheckDepositAction notify") {
                @Override
                public void run() {
                    notifyListener();
                }
            };
        }
    }
}
