package fingerprint;

import android.content.Context;
import android.os.Handler;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import javax.crypto.Cipher;

/**
 * The device's fingerprint reader: whether there is one with fingerprints enrolled, and one
 * authentication at a time, reported to a {@link FingerprintAuthCallback}.
 */
public class FingerprintManager {
    private final FingerprintManagerCompat m_manager;

    private FingerprintManager(FingerprintManagerCompat manager) {
        m_manager = manager;
    }

    public static FingerprintManager from(Context context) {
        return new FingerprintManager(FingerprintManagerCompat.from(context));
    }

    public boolean isHardwareDetected() {
        return m_manager.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        return m_manager.hasEnrolledFingerprints();
    }

    /**
     * Starts listening for a fingerprint until it is recognized, an error ends it or the signal
     * cancels it; the callback runs on the handler's thread, or the main thread for a null handler.
     */
    public void authenticate(FingerprintCryptoObject crypto, int flags, CancellationSignal cancel,
                             final FingerprintAuthCallback callback, Handler handler) {
        m_manager.authenticate(crypto == null ? null : crypto.m_crypto, flags, cancel,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        callback.onAuthenticationError(errMsgId, errString);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        callback.onAuthenticationHelp(helpMsgId, helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        callback.onAuthenticationSucceeded(new FingerprintAuthResult(
                                result.getCryptoObject() == null ? null : new FingerprintCryptoObject(result.getCryptoObject())));
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }
                }, handler);
    }

    /** Told how an authentication goes: errors and help texts with their codes, a match or a miss. */
    public abstract static class FingerprintAuthCallback {
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
        }

        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        }

        public void onAuthenticationSucceeded(FingerprintAuthResult result) {
        }

        public void onAuthenticationFailed() {
        }
    }

    /** The outcome of a recognized fingerprint: the crypto object the authentication unlocked. */
    public static class FingerprintAuthResult {
        private final FingerprintCryptoObject m_cryptoObject;

        public FingerprintAuthResult(FingerprintCryptoObject cryptoObject) {
            m_cryptoObject = cryptoObject;
        }

        public FingerprintCryptoObject getCryptoObject() {
            return m_cryptoObject;
        }
    }

    /** The cipher that a recognized fingerprint unlocks; none for a plain authentication. */
    public static class FingerprintCryptoObject {
        private final FingerprintManagerCompat.CryptoObject m_crypto;

        public FingerprintCryptoObject(Cipher cipher) {
            m_crypto = cipher == null ? null : new FingerprintManagerCompat.CryptoObject(cipher);
        }

        FingerprintCryptoObject(FingerprintManagerCompat.CryptoObject crypto) {
            m_crypto = crypto;
        }
    }
}
