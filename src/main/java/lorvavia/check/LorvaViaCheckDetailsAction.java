package lorvavia.check;

import AlvoVik.AlvoVikClient;
import AlvoVik.CheckRequest;
import AlvoVik.DirectDebitsApi;
import AlvoVik.KeyCallbackError;

import app.text.Log2;

import directdebit.DirectDebitModel;

import host.EncryptedString;

import lorvavia.core.KeyDerivedCallback;
import lorvavia.model.LorvaViaModel;

import tasks.NamedRunnable;

/**
 * Fetches one deposited check by its id, with the images of its front and back.
 */
public class LorvaViaCheckDetailsAction extends LorvaViaModel.ModelAction {
    private final DirectDebitModel m_model;
    private final long m_checkId;
    private final EncryptedString m_pin;

    public LorvaViaCheckDetailsAction(AlvoVikClient api, DirectDebitModel model, long checkId, EncryptedString pin) {
        super("LorvaViaCheckDetailsAction", api, model);
        m_model = model;
        m_checkId = checkId;
        m_pin = pin;
    }

    @Override
    public void execute(AlvoVikClient api) {
        KeyDerivedCallback callback = new KeyDerivedCallback() {
            @Override
            public void onKeyDerived(CheckRequest checkRequest, byte[] frontImage, byte[] backImage) {
                complete(new DetailsResult(checkRequest, frontImage, backImage));
            }

            @Override
            public void onError(KeyCallbackError errorCode) {
                m_model.logger.err("***getCheckImages.fail(); error=" + errorCode.getCode() + ":" + errorCode.getDescription());
                complete(new DetailsResult(errorCode));
            }
        };
        DirectDebitsApi ddApi = new DirectDebitsApi(api);
        if (m_pin != null) {
            ddApi.getCheckImages(Log2.isExtLogEnabled(), m_pin.getDecryptedValue(), m_checkId, callback);
        } else {
            ddApi.getCheckImagesCached(Log2.isExtLogEnabled(), m_checkId, callback);
        }
    }

    private void complete(DetailsResult result) {
        m_model.checkResult.set(result);
        postNotification();
    }

    @Override
    public NamedRunnable createNotifier() {
        return new NamedRunnable("LorvaViaCheckDetailsAction notify") {
            @Override
            public void run() {
                m_model.notifyListener();
            }
        };
    }

    /**
     * The check with its front image (data) and back image; either image may be null.
     */
    public static class DetailsResult extends DirectDebitModel.SessionResult {
        public final CheckRequest result;
        public final byte[] data;
        public final byte[] backImage;

        public DetailsResult(CheckRequest result, byte[] data, byte[] backImage) {
            this.result = result;
            this.data = data;
            this.backImage = backImage;
        }

        public DetailsResult(KeyCallbackError error) {
            super(error);
            result = null;
            data = null;
            backImage = null;
        }

        public CheckRequest getResult() {
            return result;
        }

        public byte[] getData() {
            return data;
        }

        // the signature of the check image; no reply field carries it yet
        public String signature;

        public String getSignature() {
            return signature;
        }

    }
}
