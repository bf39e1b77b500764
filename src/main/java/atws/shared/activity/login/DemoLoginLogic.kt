/*
 * Drives the demo login: depending on MiscUrlStorage it either logs in with the default
 * credentials or takes an email, validates it and hands the resulting credentials to
 * AppPlatformHolder. When the email is missing, malformed or rejected, the flow falls back to
 * dialog 104, a DemoLoginPopupDialog whose host calls back into performDemoLogin. Validation
 * failures reach the user as toasts through the caller's UiProvider.
 */
package atws.shared.activity.login

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import atws.shared.persistent.MiscUrlStorage
import atws.shared.persistent.SharedPersistentStorage
import login.LoginCredentials
import login.UserCredentialsForDemoEmail
import app.navigation.AppPlatformHolder
import app.ids.StringIds
import utils.CommonUtils2

object DemoLoginLogic {

    @JvmStatic
    fun createDialog(context: Context, dialogId: Int, bundle: Bundle?): DemoLoginPopupDialog? = when (dialogId) {
        104 -> DemoLoginPopupDialog(object : DemoLoginHost {
            override fun tryDemoLogin(userCredentials: UserCredentialsForDemoEmail, uiProvider: UiProvider): Boolean =
                    DemoLoginLogic.performDemoLogin(userCredentials, uiProvider)

            override fun context(): Context = context
        }, bundle)
        else -> null
    }

    @JvmStatic
    fun updateDialog(dialogId: Int, dialog: Dialog, bundle: Bundle?) {
        when (dialogId) {
            104 -> (dialog as DemoLoginPopupDialog).restoreFromBundle(bundle)
        }
    }

    @JvmStatic
    fun startDemoLogin(email: UserCredentialsForDemoEmail?, uiProvider: UiProvider) {
        if (MiscUrlStorage.isDemoWithEmail()) {
            if (!tryLoginWithEmail(email, uiProvider)) {
                uiProvider.showDialog(104, DemoEmailLoginPanel.createEmailLoginArgs())
            }
        } else {
            loginWithDefaults()
        }
    }

    fun loginWithDefaults() {
        // Copies the DEFAULT password and username into fresh credentials, with null and false for
        // the other arguments, and publishes them as the login result.
        LoginCredentials.DEFAULT.let {
            LoginCredentials(it.password, it.username, null, false)
        }.also {
            AppPlatformHolder.setLoginResult(it)
        }
    }

    @JvmStatic
    fun tryLoginWithEmail(email: UserCredentialsForDemoEmail?, uiProvider: UiProvider): Boolean {
        if (MiscUrlStorage.isDemoWithEmail() && email != null && DemoEmailLoginPanel.looksLikeEmail(email.getUsername())) {
            if (!performDemoLogin(email, uiProvider)) {
                val dialogArgs = DemoEmailLoginPanel.createEmailLoginArgs()
                dialogArgs.putString("atws.demo.user.email", email.getUsername())
                uiProvider.showDialog(104, dialogArgs)
            }
            return true
        }
        return false
    }

    @JvmStatic
    fun performDemoLogin(userCredentials: UserCredentialsForDemoEmail, uiProvider: UiProvider): Boolean {
        CommonUtils2.logMessageWithFlag("Demo login started. demo=email", true)
        var reason = validate(userCredentials)
        if (reason == FailureReason.MISSING_GDPR) {
            // Fall back to the GDPR choice stored for the same email
            userCredentials.setSavedFlag(isGdprAccepted(userCredentials.getUsername()))
            // validate checks everything again, but the earlier checks already passed, so only the
            // GDPR check can still fail.
            reason = validate(userCredentials)
        }
        if (reason == null) {
            saveCredentials(userCredentials)
            return true
        }
        showFailure(reason, uiProvider)
        return false
    }

    fun saveCredentials(userCredentials: UserCredentialsForDemoEmail) {
        // Starts from the default credentials, overlays the demo user's data and sets
        // remember-user from its saved flag.
        LoginCredentials(LoginCredentials.DEFAULT.password, LoginCredentials.DEFAULT.username, null, false)
                .apply {
                    applyCredentials(userCredentials)
                    setRememberUser(userCredentials.savedFlag)
                }.also {
                    AppPlatformHolder.setLoginResult(it)
                }
    }

    /**
     * The first matching rule wins: an invalid email with an empty password gives INVALID_EMAIL. A
     * password is required only in password mode; a set accountId unequal to password gives
     * DIFFERENT_PASSWORDS; a null savedFlag gives MISSING_GDPR; null means valid.
     */
    fun validate(userCredentials: UserCredentialsForDemoEmail) = when {
        !LoginCredentials.isValidEmail(userCredentials.getUsername()) -> FailureReason.INVALID_EMAIL
        CommonUtils2.isEmptyText(userCredentials.password) && MiscUrlStorage.isDemoWithPwd() -> FailureReason.MISSING_PASSWORD
        userCredentials.accountId?.takeIf { !CommonUtils2.equalStrings(it, userCredentials.password) }?.let {
            FailureReason.DIFFERENT_PASSWORDS
        } != null -> FailureReason.DIFFERENT_PASSWORDS
        userCredentials.savedFlag == null -> FailureReason.MISSING_GDPR
        else -> null
    }

    /**
     * No stored email, a different username or a null stored flag all give false.
     */
    fun isGdprAccepted(email: String) = SharedPersistentStorage.getInstance().loadDemoEmail()?.let {
        if (email == it.getUsername()) it.savedFlag else null
    } ?: false

    fun showFailure(failure: FailureReason, uiProvider: UiProvider) {
        // Each reason maps to a short toast; any other value is only logged as an error.
        when (failure) {
            FailureReason.INVALID_EMAIL -> uiProvider.showToast(StringIds.invalid_email, Toast.LENGTH_SHORT)
            FailureReason.MISSING_PASSWORD -> uiProvider.showToast(StringIds.missing_password, Toast.LENGTH_SHORT)
            FailureReason.DIFFERENT_PASSWORDS -> uiProvider.showToast(StringIds.different_passwords, Toast.LENGTH_SHORT)
            FailureReason.MISSING_GDPR -> uiProvider.showToast(StringIds.missing_gdpr, Toast.LENGTH_SHORT)
            else -> CommonUtils2.logErrorMessage("Unexpected validation failure was tried to be shown on UI: $failure")
        }
    }

    enum class FailureReason {
        INVALID_EMAIL,
        DIFFERENT_PASSWORDS,
        MISSING_GDPR,
        MISSING_PASSWORD
    }

    interface UiProvider {
        fun showToast(strResId: Int, duration: Int)

        fun showDialog(id: Int, args: Bundle): Boolean
    }
}
