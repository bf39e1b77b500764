/*
 * Holds authentication state for login screens: the current AuthProcessor, whether ADSA is
 * required, demo email confirmations, and two dialog states for SSL certificate problems. The
 * problem dialog offers cancel, view certificate, and accept. Viewing opens CertificateDialog,
 * whose close button reopens the problem dialog. Accepting records the certificate in
 * CertificateTrustStore, logs out, and reconnects to the redirect host or with the login setup.
 * initDialogs must run before getProblemDialog returns anything but null.
 */
package atws.shared.app;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import app.dialog.ButtonMessageDialog;
import app.dialog.MessageDialog2;
import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.navigation.AppPlatformHolder;
import app.navigation.SessionController;
import app.resources.AndroidResources;

import atws.shared.activity.base.StateDialogSubscription;
import atws.shared.activity.login.LoginAuthContext;
import atws.shared.activity.login.LoginProgressView;
import atws.shared.auth.ADsaManager;
import atws.shared.persistent.TwsPersistentSettings;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthenticationHandler2;
import com.connection.auth2.MobileAuthParams;
import com.connection.connect.ConnectionParams;
import com.connection.connect.Edition;

import common.BaseUtils;

import control.DisconnectReason;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.CommonUtils2;
import utils.FlaggedValue;

/**
 * Auth process handler in login activities
 */
public class LoginAuthHandler implements LoginProgressView, LoginAuthContext {

    private final PromptHost context;
    private final StateDialogSubscription<?> dialogHost;
    /**
     * Iteration works on a snapshot, so addConfirmation may remove an entry inside its loop.
     */
    private final List<UserDemoMailConfirmation> confirmations = new CopyOnWriteArrayList<>();

    private CertificateProblemDialog problemDialog;
    private CertificateDialog certificateDialog;

    /**
     * Volatile, so isAuthDone sees the latest value; it is read once into a local there.
     */
    private volatile AuthProcessor authProcessor;
    private boolean adsaRequired;
    private boolean demoMode;
    private boolean loading;


    public LoginAuthHandler(StateDialogSubscription<?> dialogHost,
            PromptHost context) {
        this.dialogHost = dialogHost;
        this.context = context;
        // Paper trading mode is captured once here and not refreshed afterwards.
        demoMode = TwsPersistentSettings.instance.isPaperTrading();
    }


    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public AuthProcessor authProcessor() {
        return authProcessor;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    public boolean isAdsaRequired() {
        return adsaRequired;
    }

    /**
     * Done when no processor is set, which resetAuthentication causes, or when the processor is at
     * token selection.
     */
    public boolean isAuthDone() {
        AuthProcessor processor = authProcessor;
        return processor == null || processor.isTokenSelection();
    }

    public void setAuthProcessor(AuthProcessor authProcessor) {
        this.authProcessor = authProcessor;
    }

    /**
     * The certificate is added to the trust store before logout and reconnect, so a later
     * isTrusted for this host and certificate returns true. The redirect flag is read from the
     * active connection before logout.
     */
    private void acceptCertificate(String dialogName, String host, X509Certificate certificate) {
        CommonUtils2.logDebug("User confirmed BadSslCertificate in " + dialogName + " dialog for host=" + host);
        CertificateTrustStore.addCertificate(host, certificate);
        SessionController client = getClient();
        ConnectionParams cp = client.getActiveConnection();
        CommonUtils2.logDebug("ConnectionParams=" + cp);
        boolean isHandleRedirect = cp.isRedirectHost();
        // After a RELOGIN logout, a redirected connection reconnects by setting the server name to
        // the redirect host; otherwise the session is restored from the login setup with the
        // production edition.
        LogoutHelper.logout(DisconnectReason.RELOGIN);
        if (isHandleRedirect) {
            // re-logon to redirect address
            String reloginHost = cp.getRedirectHost();
            CommonUtils2.logDebug("repeat redirect to =" + reloginHost);
            client.setServerName(reloginHost);
        } else {
            CommonUtils2.logDebug("relogin");
            client.restoreWith(context.getLoginSetup(), Edition.PRODUCTION);
        }
    }

    /**
     * When several confirmations match the address, the last one in the list wins. UNKNOWN is
     * returned when none match.
     */
    public UserDemoMailConfirmation.State getConfirmationState(String emailAddress) {
        UserDemoMailConfirmation.State confirmationState = UserDemoMailConfirmation.State.UNKNOWN;
        for (UserDemoMailConfirmation confirmation : confirmations) {
            if (confirmation.matchesEmail(emailAddress)) {
                confirmationState = confirmation.getState();
            }
        }
        return confirmationState;
    }

    /**
     * Removes at most one existing entry that matches the new confirmation, then appends, so a
     * replaced entry moves to the end.
     */
    public void addConfirmation(UserDemoMailConfirmation confirmation) {
        for (UserDemoMailConfirmation existed : confirmations) {
            if (existed.matchesConfirmation(confirmation)) {
                confirmations.remove(existed);
                break;
            }
        }
        confirmations.add(confirmation);
    }

    public void initDialogs() {
        problemDialog = new CertificateProblemDialog();
        certificateDialog = new CertificateDialog();
    }

    /**
     * ADsaManager is notified only when a server URL is set. ADSA is required only when the URL is
     * set, the config uses a password, and hasB2fro is true.
     */
    public void updateAdsaState(AuthenticationHandler2.AuthConfig authConfig) {
        String serverUrl = getClient().getServerUrl();
        if (BaseUtils.isNotEmpty(serverUrl)) {
            ADsaManager.onPaidUserAuthStarted(authConfig);
        }
        adsaRequired = BaseUtils.isNotEmpty(serverUrl) &&
                authConfig.usesPassword() && authConfig.hasB2fro();
    }

    /**
     * Clearing the processor makes isAuthDone true. The new params then go into both the app
     * settings and the connection state.
     */
    public void resetAuthentication(MobileAuthParams params) {
        authProcessor = null;
        ADsaManager.clearDisconnectedInBackground();
        getClient().getAppSettings().setAuthParams(params);
        getClient().getConnectionState().setAuthParams(params);
    }

    private static SessionController getClient() {
        return AppPlatformHolder.getSessionController();
    }

    public CertificateProblemDialog getProblemDialog() {
        return problemDialog;
    }

    /**
     * showProblem must run before the dialog is built, because createButtonDialog reads
     * certificateInfo.
     */
    public final class CertificateProblemDialog extends StateDialogSubscription.ButtonDialogState {
        private X509Certificate certificate;
        private String host;
        private FlaggedValue certificateInfo;

        private CertificateProblemDialog() {
            // Qualified superclass constructor call: ButtonDialogState is an inner class of
            // StateDialogSubscription, so it needs dialogHost as its enclosing instance.
            dialogHost.super(StringIds.cancel, StringIds.view_certificate, StringIds.accept_certificate);
        }

        public void showProblem(String host, X509Certificate certificate, String reason) {
            this.certificate = certificate;
            this.host = host;
            // The formatted per-host title becomes the FlaggedValue name shown as the message, and
            // the reason is its second value.
            certificateInfo = new FlaggedValue(AndroidResources.getFormattedString(StringIds.ssl_certificate_problem_for_host, host),
                    reason);
            showMessage(certificateInfo.getName());
        }

        @Override
        public void onButtonOne() {
            CommonUtils2.logDebug("User canceled SslCertificateProblem dialog");
        }

        @Override
        public void onButtonTwo() {
            CommonUtils2.logDebug("open SslCertificate dialog");
            // The runnable shows the problem message again, so leaving the certificate view
            // returns to this dialog with the same host and certificate.
            certificateDialog.showCertificate(certificate, new Runnable() {
                @Override
                public void run() {
                    showMessage(certificateInfo.getName());
                }
            });
        }

        @Override
        public void onButtonThree() {
            acceptCertificate("SslCertificateProblem", host, certificate);
        }

        @Override
        public MessageDialog2 createButtonDialog(
                final Activity activity,
                String message,
                final int labelOneId,
                final int labelTwoId,
                final int labelThreeId,
                final Runnable callbackOne,
                final Runnable callbackTwo,
                final Runnable callbackThree
        ) {
            // Builds the three-button layout by hand. Each button runs its callback, if any, and
            // then dismisses the dialog.
            return new ButtonMessageDialog(activity, -1, certificateInfo) {

                @Override
                protected int getLayoutResId() {
                    return LayoutIds2.three_button_message_dialog;
                }

                @Override
                protected void applyMessage(final FlaggedValue message) {
                    super.applyMessage(message);

                    final Button okButton = (Button) getContentView2().findViewById(ViewIds.button_one);
                    okButton.setText(labelOneId);
                    okButton.setVisibility(View.VISIBLE);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            final Runnable r = callbackOne;
                            if (r != null) {
                                r.run();
                            }
                            dismiss();
                        }
                    });

                    final Button cancelButton = (Button) getContentView2().findViewById(ViewIds.button_two);
                    cancelButton.setText(labelTwoId);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            final Runnable r = callbackTwo;
                            if (r != null) {
                                r.run();
                            }
                            dismiss();
                        }
                    });

                    final Button offlineButton = (Button) getContentView2().findViewById(ViewIds.button_three);
                    offlineButton.setText(labelThreeId);
                    offlineButton.setVisibility(View.VISIBLE);
                    offlineButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            final Runnable r = callbackThree;
                            if (r != null) {
                                r.run();
                            }
                            dismiss();
                        }
                    });
                    certificateInfo.setFlag(true);
                }

                // Left empty: this dialog's buttons are wired in applyMessage.
                @Override
                protected void setButtons(int labelOne, int labelTwo, int labelThree, final Runnable callbackOne, final Runnable callbackTwo, final Runnable callbackThree) {
                }

                @Override
                protected void setActivityButtons(Activity currentActivity, int labelOne, final Runnable callbackOne, final Runnable callbackTwo) {
                }

                @Override
                protected boolean isHtmlMessage() {
                    return false;
                }
            };
        }
    }

    public final class CertificateDialog extends StateDialogSubscription.ButtonDialogState {
        private X509Certificate certificate;
        private Runnable onConfirm;

        private CertificateDialog() {
            dialogHost.super(StringIds.close, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        /**
         * The certificate is stored before showMessage because createButtonDialog passes it to
         * CertificateViewDialog. The message text itself is empty.
         */
        void showCertificate(X509Certificate certificate, Runnable runOnConfirm) {
            this.certificate = certificate;
            onConfirm = runOnConfirm;
            showMessage("");
        }

        @Override
        public void onButtonOne() {
            CommonUtils2.logDebug("User canceled SslCertificate dialog");
            // Closing the view runs the callback passed to showCertificate, which shows the problem dialog again.
            onConfirm.run();
        }

        /**
         * Button three also returns to the problem dialog through the stored runnable.
         */
        @Override
        public void onButtonThree() {
            onConfirm.run();
        }

        @Override
        public MessageDialog2 createButtonDialog(
                Activity activity,
                String message,
                int labelOneId,
                int labelTwoId,
                int labelThreeId,
                final Runnable callbackOne,
                final Runnable callbackTwo,
                final Runnable callbackThree
        ) {
            // Only the first two labels and callbacks are passed on; callbackThree is not.
            return new CertificateViewDialog(
                    activity,
                    labelOneId,
                    labelTwoId,
                    callbackOne, callbackTwo, certificate);
        }
    }
}
