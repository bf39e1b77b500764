/*
 * Acts as the app's first screen. onCreate always builds the crash-report layout first. When no
 * init error is recorded, it then runs the startup checks, which either finish the activity, leave
 * the crash screen showing after a recent crash or a recreation, or call onContinue to open the
 * service agreement or splash/startup screen. Any stored or thrown error is shown by
 * showThrowable, which fills the log views and wires the copy and e-mail actions. Log upload goes
 * through Uploader with a success callback and a failure callback.
 */
package atws.activity.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import atws.activity.image.BaseStartupActivity;
import atws.activity.image.StartupActivity;
import atws.activity.serviceagreement.ServiceAgreementWarningActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.splash.ImpactSplashActivity;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.CrashHandler;
import atws.shared.app.FyiNotifications;
import atws.shared.app.LogoutHelper;
import atws.shared.log.Uploader;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;

import control.AllowedFeatures;
import control.Control;
import control.ErrorReason;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.locale.LocalizedStrings;
import utils.Logger;
import hsbc.login.PartnerAppLoginLogic;
import app.platform.AtwsPlatform;
import app.platform.ClientController;
import app.session.UserSession;
import app.startup.StartupIntents;
import utils.ErrorReporter;
import host.TagLogger;

/**
 * Entry activity. Shows the crash report screen (upload, copy or e-mail the log) when a crash is pending,
 * otherwise continues to the service agreement or splash/startup screen.
 */
public class LauncherActivity extends AppCompatActivity {
    /**
     * One day in milliseconds (86,400,000); allowUploadLogs compares the stored last-upload time
     * with now minus this value.
     */
    private static final long LOG_UPLOAD_TIMEOUT = TimeUnit.DAYS.toMillis(1);

    /**
     * Success callback for Uploader.reportCrash. The timestamp is stored before onContinue, so for
     * the next day allowUploadLogs returns false unless upload is forced, and the crash screen
     * then hides the upload button.
     */
    private final Runnable UPLOAD_DONE_TASK = () -> {
        // save upload timestamp
        TwsPersistentSettings.instance.setLastLogUpdateDate(System.currentTimeMillis());

        onContinue();
    };

    /**
     * Failure callback for Uploader.reportCrash. Both the flag given to the dialog builder and the
     * dismiss listener test for a missing init error, so after an init error the user stays on the
     * crash screen instead of continuing.
     */
    private final Runnable UPLOAD_FAILED_TASK = () -> {
        Dialog dialog = BaseUIUtil.createLogDialogBuilder(LauncherActivity.this,
            TwsApp.getInstance().getInitError() == null);

        dialog.setOnDismissListener((dialog1) -> {
            if (TwsApp.getInstance().getInitError() == null) {
                onContinue();
            }
        });
        dialog.show();
    };

    /**
     * Holds the prefix and stack trace written by showThrowable; copyToClipboard and sendViaEmail
     * fall back to this text when logcat cannot be read.
     */
    private TextView m_logTV;

    private TextView m_logHintTV;

    /**
     * Made visible by showThrowable. Like the two TextViews, it is bound in onCreateStable, which
     * must run before showThrowable.
     */
    private View m_copyAndEmailPanel;

    private final Logger m_logger = new TagLogger("LauncherActivity");

    /**
     * Example: last upload at time T, now T + 23 h: T < now - 24 h is false, so upload is allowed
     * only if forced; at T + 25 h the test is true.
     */
    private boolean allowUploadLogs() {
        return TwsPersistentSettings.instance.getLastLogUpdateDate() < System.currentTimeMillis() - LOG_UPLOAD_TIMEOUT || ErrorReporter.isUploadForced();
    }

    /**
     * Copies a fixed prefix plus the full logcat text. If reading logcat throws, it uses the log
     * view's text plus the read error's own stack trace, so the clipboard still receives content.
     */
    private void copyToClipboard() {
        String label = getString(R.string.CRASH_CLIPBOARD_LABEL);

        String text;
        try {
            text = "8.4.772\n\n" + Uploader.readLogcat();
        } catch (Throwable err) {
            Log.e("aTws", "Uploader.getSystemLog() error", err);
            text = m_logTV.getText().toString() +
                "\n\nUploader.getSystemLog() error when tried to get System Log during crash report.\n\n" +
                Log.getStackTraceString(err);
        }

        ClipData clip = ClipData.newPlainText(label, text);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this, R.string.CRASH_CLIPBOARD_COPIED, Toast.LENGTH_SHORT).show();
    }

    /**
     * Impact builds go to ImpactSplashActivity. Other builds go to StartupActivity, with demo
     * auto-login extras added to the intent by StartupIntents.
     */
    public static Intent getSplashActivityIntent(Activity activity) {
        Intent intent = new Intent();

        if (AllowedFeatures.isImpact()) {
            intent.setComponent(new ComponentName(activity, ImpactSplashActivity.class));
        } else {
            intent.setComponent(new ComponentName(activity, StartupActivity.class));
            StartupIntents.putDemoAutoLogin(activity, intent);
        }

        return intent;
    }

    /**
     * Copies every query parameter of the launch URI into a map and hands it to
     * AppStartupParamsMgr; a launch without a data URI leaves the stored params untouched. For
     * "?a=1&b=2" the map is {a=1, b=2}. For a repeated name, only the value returned by
     * getQueryParameter (the first one) is kept.
     */
    private void initAppOpenParams() {
        Uri uri = this.getIntent().getData();
        if (uri != null) {
            Set<String> parNamesSet = uri.getQueryParameterNames();
            Map<String, String> parValues = new HashMap<>();
            for (String name : parNamesSet) {
                parValues.put(name, uri.getQueryParameter(name));
            }

            // The partner token is extracted from the same URI and map before setParams stores
            // them.
            if (AllowedFeatures.isPartnerEdition()) {
                PartnerAppLoginLogic.Companion.extractToken(uri, parValues);
            }

            AppStartupParamsMgr.getInstance().setParams(parValues);
        }
    }

    /**
     * Marks the app initialized, cancels FYI notifications, picks the next screen, starts it and
     * finishes, so Back does not return to the launcher.
     */
    private void onContinue() {
        TwsApp.getInstance().setInitialized(true);

        FyiNotifications.cancelFyiNotifications(this);

        Intent intent;

        // All four conditions must hold for the service agreement screen to open: the agreement is
        // not bypassed, the build is CN, this is a new-user install, and the agreement is not
        // accepted. If any one fails, the splash intent is used.
        if (!Control.isServiceAgreementBypassed() && AllowedFeatures.isCnBuild() // only for CN build which require service agreement
            && AtwsPlatform.getUpgradeState2() == BaseTwsPlatform.UpgradeState.NEW_USER // only for fresh install
            && !TwsPersistentSettings.instance.isServiceAgreementAccepted()// only when agreement is not accepted

            ) {
            intent = new Intent(this, ServiceAgreementWarningActivity.class);
            StartupIntents.putDemoAutoLogin(this, intent);
        } else {
            intent = getSplashActivityIntent(this);
        }

        startActivity(intent);

        finish();
    }

    /**
     * Decides whether this launch continues, stays on the crash screen, or finishes at once.
     */
    private void onCreateNormal(Bundle savedInstanceState) {
        boolean duplicateRun = StartupIntents.isDuplicateRun(this);

        BaseClient baseClient = ClientController.getInstance();
        UserSession activeState = baseClient != null ? baseClient.getAuthState() : null;
        boolean isLoggedIn = activeState != null && activeState.isConnected();
        initAppOpenParams();
        AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
        m_logger.log(String.format(".onCreateNormal() state: duplicateRun: %s, canBeConnected:%s, startup mode %s", duplicateRun, isLoggedIn, startupMode), true);
        // Handles a repeated launch while already connected and with a startup mode set; every
        // branch here finishes the activity. A null persistent-settings instance counts as not
        // paper trading.
        if (duplicateRun && isLoggedIn && startupMode != null) {
            // check if have been in the right mode already and proceed if it is true
            TwsPersistentSettings persistentSettings = TwsPersistentSettings.instance;
            boolean isPaperTrading = persistentSettings != null && persistentSettings.isPaperTrading();

            // Logs out silently when the mode asks for a logout on repeated runs, needs live mode
            // while paper trading, or needs rw mode while the client is synced. Otherwise it
            // proceeds in the mode, but only if Control reports a login. baseClient is non-null
            // here, because isLoggedIn requires a non-null session, which requires a client.
            if (startupMode.logoutOnDuplicateRun()
                || (startupMode.liveModeRequire() && isPaperTrading)
                || (startupMode.rwModeRequire() && baseClient.isSynced())
                ) {
                LogoutHelper.logout(startupMode.logoutState(), true, ErrorReason.SILENT);
            } else {
                if (Control.getInstance().isLoggedIn()) {
                    startupMode.proceedInMode(this, null);
                }
            }

            finish();
            return;
        }

        BaseTwsPlatform aplatform = AtwsPlatform.getInstance();
        BaseTwsPlatform.PlatformContext platformContext = aplatform != null ? aplatform.getPlatformContext() : null;

        // True only for a fresh creation; after rotation or restore the saved Bundle is non-null.
        boolean firstStart = savedInstanceState == null;
        boolean startupStarted = BaseStartupActivity.isStarted();

        m_logger.log(String.format(".onCreateNormal() startupStarted=%s; TwsPlatform.instantiated=%s; firstStart=%s",
            startupStarted, platformContext != null ? (platformContext == BaseTwsPlatform.PlatformContext.TwsApp) ? "by TwsApp" : "by RaltaRa Service" : "NOT", firstStart), true);


        //noinspection AndroidLintSourceLockedOrientationActivity
        BaseUIUtil.lockPortrait(this);

        m_logger.debug(".onCreateNormal() intent Data: " + this.getIntent().getData());


        // A duplicate run that reaches this point (not connected, or no startup mode) records the
        // demo auto-login time from the intent and exits.
        if (StartupIntents.isDuplicateRun(this)) {
            m_logger.err(".onCreateNormal() Duplicate task run detected exiting..");
            StartupIntents.recordDemoAutoLoginTime(this.getIntent());
            // quit this activity
            finish();
            return;
        }

        // On a fresh creation while the platform was instantiated by the app itself and no auth
        // flow has started, the launcher only finishes. If the startup activity had already
        // started, the platform state is updated and the process is restarted or exited first.
        if (firstStart && (platformContext == BaseTwsPlatform.PlatformContext.TwsApp) && !BaseStartupActivity.zenithAuthStarted()) {
            m_logger.warning(".onCreateNormal() First LauncherActivity creating on instantiated TwsPlatform");
            if (startupStarted) {
                m_logger.warning(".onCreateNormal() Startup activity was already started - need to restart the process");
                aplatform.updateState(true);
                CrashHandler.restartOrExit(true);
            }
            finish();
            return;
        }

        ClientController.getInstance();


        if ( Control.isProbabilityLab() ) {
            TwsToolbar toolbar = (TwsToolbar) this.findViewById(R.id.twsToolbar0);
            toolbar.setTitleText("Example Probability Lab");
        }
        // onSaveInstanceState always stores true under this key, so any recreated launcher that
        // gets this far keeps the crash screen even when hasRecentCrash no longer reports a crash.
        boolean stayOnRotation = savedInstanceState != null && savedInstanceState.getBoolean("atws.launcher.crash.stay_on_rotate", false);
        // On the crash branch nothing more is done; the layout from onCreateStable stays up until
        // the user presses continue or upload.
        if (CrashHandler.hasRecentCrash() || stayOnRotation) {
            m_logger.debug(".onCreateNormal() Crash report found ! Requesting upload ...");
        } else {
            m_logger.debug(".onCreateNormal() Starting in regular manner");
            onContinue();
        }
    }

    /**
     * Runs before any startup logic, so the crash views exist even if onCreateNormal throws. The
     * theme is applied only when persistent settings exist, and theme errors are only logged so
     * the screen can still be shown.
     */
    private void onCreateStable() {
        if (TwsPersistentSettings.instance != null) {
            try {
                this.setTheme(ThemeUtils.resolveThemeResId(this));
                ThemeUtils.applyOverlays(getTheme());
            } catch (Throwable ex) {
                Log.e("aTws", "Theme setting for LauncherActivity is failed", ex);
            }
        }

        this.setContentView(R.layout.launcher);

        BaseUIUtil.findActivityViewAndConsume(this, R.id.crashNoticeTextView, (TextView crashNoticeTextView) -> crashNoticeTextView.setText(
            LocalizedStrings.substituteKeys(this.getString(R.string.CRASH_NOTIFICATION), "${mobileTws}")));

        // Continue moves on at once, then shows the upload toast.
        BaseUIUtil.findActivityViewAndConsume(this, R.id.continueButton, (View continueButton) -> continueButton.setOnClickListener((View v) -> {
            onContinue();
            Toast.makeText(TwsApp.getInstance().getApplicationContext(), R.string.UPLOAD_TOAST, Toast.LENGTH_LONG).show();
        }));

        // With upload allowed, a click starts reportCrash; otherwise the button and its question
        // text are hidden.
        BaseUIUtil.findActivityViewAndConsume(this, R.id.uploadButton, (View button) -> {
            if (allowUploadLogs()) {
                button.setOnClickListener((View v) -> {
                    onUploadContinue();
                    Toast.makeText(TwsApp.getInstance().getApplicationContext(), R.string.UPLOAD_TOAST, Toast.LENGTH_LONG).show();
                });
            } else {
                BaseUIUtil.setVisible(button, false);
                BaseUIUtil.setVisible(findViewById(R.id.uploadQuestionText), false);
            }
        });


        // Uses the same allowUploadLogs test as the upload button, so the wording matches whether
        // upload is offered.
        BaseUIUtil.findActivityViewAndConsume(this, R.id.askToUpdateTextView, (TextView askToUpdateTextView) ->
            askToUpdateTextView.setText(allowUploadLogs() ? R.string.CRASH_ASK_TO_UPDATE : R.string.CRASH_ASK_TO_UPDATE_NO_UPLOAD));


        m_copyAndEmailPanel = this.findViewById(R.id.copyAndEmailPanel);

        m_logHintTV = (TextView) this.findViewById(R.id.logHintTextView);
        m_logTV = (TextView) this.findViewById(R.id.logContentTextView);

    }

    /**
     * Only exceptions thrown directly by reportCrash reach showThrowable; the later outcome
     * arrives through UPLOAD_DONE_TASK or UPLOAD_FAILED_TASK.
     */
    private void onUploadContinue() {
        try {
            Uploader.reportCrash(this, UPLOAD_DONE_TASK, UPLOAD_FAILED_TASK);
        } catch (Throwable ex) {
            Log.e("aTws", "Uploader.uploadErrorReport() error", ex);
            showThrowable(ex);
        }
    }

    /**
     * Unlike copyToClipboard, the body has no prefix; the prefix appears in the subject instead.
     * Any failure in building or sending the mail is only logged.
     */
    private void sendViaEmail() {
        try {
            String addr = LocalizedStrings.getBrandSubstitution("${companyEmail}");
            String subject = "Error report on Android " + LocalizedStrings.getBrandSubstitution("${mobileTws}") + " 8.4.772" + BaseUIUtil.getEmptyString();

            String text;
            try {
                text = Uploader.readLogcat();
            } catch (Throwable err) {
                Log.e("aTws", "Uploader.getSystemLog() error", err);
                text = m_logTV.getText().toString() +
                    "\n\nUploader.getSystemLog() error when tried to get System Log during crash report.\n\n" +
                    Log.getStackTraceString(err);
            }

            BaseUIUtil.sendSupportEmail(this, addr, subject, text, null);
        } catch (Throwable ex) {
            Log.e("aTws", "Uploader.sendViaEmail() is failed", ex);
        }
    }


    /**
     * After the default Back handling, the whole platform is forced to exit rather than only this
     * screen closing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BaseTwsPlatform.forceExit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onCreateStable();

        // An error recorded during app init skips the startup checks. An error thrown by
        // onCreateNormal is stored on the app, so the failure dialog and its dismiss check also
        // see it.
        Throwable te = TwsApp.getInstance().getInitError();
        if (te == null) {
            try {
                onCreateNormal(savedInstanceState);
            } catch (Throwable ex) {
                te = ex;
                TwsApp.getInstance().setInitError(ex);
                Log.e("aTws", "LauncherActivity.onCreate() error", ex);
            }
        }

        if (te != null) {
            showThrowable(te);
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Dialog id 10 returns Uploader's progress dialog; any other id falls through to the
        // default handling.
        if (id == 10) {
            return Uploader.createProgressDialog(this);
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Always true, so a recreated launcher stays on the crash screen instead of continuing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("atws.launcher.crash.stay_on_rotate", true);
        super.onSaveInstanceState(outState);
    }

    /**
     * Switches the layout to error mode. The hint text depends on the error type and on
     * allowUploadLogs, and the copy and e-mail buttons are wired here.
     */
    public void showThrowable(Throwable throwable) {
        m_logger.err(".showThrowable() allowUpload: " + allowUploadLogs());
        BaseUIUtil.findActivityViewAndConsume(this, R.id.askToUpdateTextView,
            (TextView askToUpdateTextView) -> askToUpdateTextView.setText(
                (throwable instanceof TwsApp.InvalidDataStateException) ? R.string.INVALID_DEVICE_STORAGE_STATE_HINT :
                    allowUploadLogs() ? R.string.CRASH_ASK_TO_UPDATE : R.string.CRASH_ASK_TO_UPDATE_NO_UPLOAD));


        m_copyAndEmailPanel.setVisibility(View.VISIBLE);

        BaseUIUtil.findActivityViewAndConsume(this, R.id.copyButton, (View copyButton) -> copyButton.setOnClickListener((View v) -> copyToClipboard()));

        BaseUIUtil.findActivityViewAndConsume(this, R.id.emailButton, (View emailButton) -> emailButton.setOnClickListener((View v) -> sendViaEmail()));

        String hintText = getString(R.string.CRASH_SELECT_LOG);
        CharSequence spanString = hintText;
        final String addr = LocalizedStrings.getBrandSubstitution("${companyEmail}");
        // Example: the hint "Send to ${companyEmail}" has the placeholder at index 8, and the
        // placeholder is 15 characters long. With an address of length n, the placeholder is
        // replaced and the clickable span covers indices 8 to 8 + n.
        int companyEmailIndex = hintText.indexOf("${companyEmail}");

        // When the placeholder is absent, the hint is shown as plain text with no e-mail link.
        if (companyEmailIndex > -1) {
            String emailableText = hintText.substring(0, companyEmailIndex) + addr + hintText.substring(companyEmailIndex + "${companyEmail}".length());

            SpannableString ss = new SpannableString(emailableText);

            ClickableSpan emailClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View emailButton) {
                    sendViaEmail();
                }
            };

            ss.setSpan(emailClickableSpan, companyEmailIndex, companyEmailIndex + addr.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spanString = ss;
        }

        m_logHintTV.setText(spanString);
        m_logHintTV.setVisibility(View.VISIBLE);

        // This text, the prefix plus the stack trace, is what copy and e-mail fall back to when
        // logcat cannot be read.
        String exceptionStack = Log.getStackTraceString(throwable);
        String text = "8.4.772\n\n" + exceptionStack;
        m_logTV.setText(text);
        m_logTV.setVisibility(View.VISIBLE);

        // Shows the crash-on-init checkbox only when that setting is on; unticking it clears the
        // setting. Errors here are only logged so the rest of the crash screen still works.
        try {
            TwsPersistentSettings instance = TwsPersistentSettings.instance;
            if (instance != null && instance.isCrashOnInit()) {
                CheckBox simCrashCB = (CheckBox) this.findViewById(R.id.simulateCrashOnInit);
                simCrashCB.setChecked(true);
                simCrashCB.setVisibility(View.VISIBLE);
                simCrashCB.setOnCheckedChangeListener((buttonView, isChecked) -> TwsPersistentSettings.instance.setCrashOnInit(isChecked));
            }
        } catch (Throwable ex) {
            Log.e("aTws", "crashOnInit setting for LauncherActivity is failed", ex);
        }
    }
}
