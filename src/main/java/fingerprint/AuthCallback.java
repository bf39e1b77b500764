package fingerprint;

/**
 * Told how a fingerprint or PIN authentication ended; uid is the id of the call that asked for it.
 */
public interface AuthCallback {
    void authFailed(String errorMsg, long uid, boolean canContinueLogin);

    void authSucceedWithPin(long uid);

    void authSucceedWithFingerprint(long uid);

    long callUid();
}
