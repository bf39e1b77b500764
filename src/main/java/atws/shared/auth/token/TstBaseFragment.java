/*
 * Shared base for the authentication dialogs: it resolves the AuthCallback from the connection's
 * TstController, reads the call id from the fragment arguments, and funnels failures through one
 * authFailed path. It also logs resume and dismiss events with the subclass's prefix.
 */
package atws.shared.auth.token;

import atws.shared.activity.launcher.BaseDialogFragment;
import atws.shared.app.BaseClient;

import authtoken.TstController;

import fingerprint.AuthCallback;

import utils.CommonUtils2;
import utils.Logger;

/**
 * Base fragment dialog for auth with TST.
 * Provide callback and logging.
 *
 */
public abstract class TstBaseFragment extends BaseDialogFragment {
    /**
     * Built while the base is constructed, so logPrefix runs before subclass fields are set and
     * must not depend on them.
     */
    private Logger m_logger = new Logger("TST:  " + logPrefix() + ": ");

    public static TstController tstController() {
        return BaseClient.getInstance().getConnectionState();
    }

    public AuthCallback callback() {
        return tstController().getAuthCallback();
    }

    public long callId() {
        // The fragment must carry arguments; if the key is absent, Bundle.getLong returns 0.
        return getArguments().getLong("atws.uid");
    }

    /**
     * Used by child dialog to inform tst controller that authentication was failed.
     */
    public void authFailed(String err) {
        // The one-argument form lets the login continue.
        authFailed(err, true);
    }

    public void authFailed(String err, boolean canContinueLogin) {
        // Passes Integer.MAX_VALUE as the code; only the message, the call id and the flag reach
        // the callback.
        authFailed(Integer.MAX_VALUE, err, canContinueLogin);
    }

    public void authFailed(int errCode, String errMsg, boolean canContinueLogin) {
        long callId = callId();
        AuthCallback callback = callback();
        if (callback != null) {
            callback.authFailed(errMsg, callId, canContinueLogin);
        } else {
            CommonUtils2.logErrorMessage("TstBaseFragment.authFailed ignored since callback is missing");
        }
    }

    public Logger log() {
        return m_logger;
    }

    public void log(String msg) {
        // Messages logged this way are always published.
        log(msg, true);
    }

    public void log(String msg, boolean publish) {
        m_logger.log(msg, publish);
    }

    /**
     * @see Fragment#onResume()
     */
    @Override
    public void onResume() {
        log("onResume on " + this);
        super.onResume();
    }

    /**
     * @see DialogFragment#dismiss()
     */
    @Override
    public void dismiss() {
        log("dismiss on " + this);
        super.dismiss();
    }

    @Override
    public abstract String logPrefix();
}
