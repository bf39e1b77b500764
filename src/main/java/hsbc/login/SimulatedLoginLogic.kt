/*
 * Login screen logic for simulated trading. It shows a watermark, adds optional startup-mode hints
 * and checks the username field as it is typed. The constructor sets up the UI before wiring the
 * text watcher to the input layouts. submitLogin skips the username check when the callback
 * already carries user tokens. The error helpers place messages on the username or password
 * layout, whichever applies.
 */
package hsbc.login

import android.text.Editable
import android.text.Html
import android.view.View
import android.widget.TextView
import atws.app.R
import atws.shared.activity.login.BaseLoginActLogic
import atws.shared.activity.login.LoginActivityHost
import atws.shared.app.AppStartupParamsMgr
import atws.shared.persistent.PersistentSettings
import atws.shared.ui.SimpleTextWatcher
import atws.shared.util.BaseUIUtil
import authtoken.PaidLoginCallback
import com.google.android.material.textfield.TextInputLayout
import control.ApiError
import control.LoginTelemetryManager
import app.resources.AndroidResources
import app.text.AuthError
import utils.CommonUtils2

open class SimulatedLoginLogic(provider: LoginActivityHost) : BaseLoginActLogic(provider, R.string.IMPACT_SIMULATED_LOGIN, R.color.btn_negative_impactbase) {

    private var usernameLayout: TextInputLayout? = null
    private var passwordLayout: TextInputLayout? = null

    /**
     * These calls run inside the constructor, so an override of the open updateLoginUi runs before
     * the subclass's own properties are set up. PartnerAppLoginLogic overrides it with an empty
     * body.
     */
    init {
        updateRememberUser()
        setupLoginHints()
        updateLoginUi()

        usernameLayout = provider.findViewById(R.id.edit_username_input_layout)
        passwordLayout = provider.findViewById(R.id.edit_password_input_layout)

        userNameField.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                // The error is set while the check fails and cleared on the next edit that passes
                // it, so it tracks the current text.
                if (!isNotEmailAddress(s)) {
                    usernameLayout?.error = AndroidResources.getString(R.string.INVALID_ENTRY)
                } else {
                    usernameLayout?.error = null
                }
            }
        })

        if (AppStartupParamsMgr.getInstance().isEmailVerification) {
            resetPasswordView.visibility = View.GONE
        }
    }

    final override fun updateRememberUser() {
        super.updateRememberUser()
        bottomPanel.findViewById<TextView>(R.id.watermark_text).apply {
            setText(R.string.SIMULATED_TRADING_WATERMARK)
            visibility = View.VISIBLE
        }
    }

    override fun submitLogin(callback: PaidLoginCallback, tokenLogin: Boolean) {
        // A null token list or an empty one both count as no token.
        val isTokenAvailable = callback.userTokens?.size?.let { it > 0 }?: false
        val userName = if (isTokenAvailable) null else userNameField.text.trim()

        // The || stops early when a token exists, so userName!! is only evaluated when the
        // username came from the field and is not null. A failed check calls onFailure instead of
        // logging in.
        val isLoginDisabled = !(isTokenAvailable || isNotEmailAddress(userName!!))

        if (isLoginDisabled) {
            callback.onFailure()
        } else {
            super.submitLogin(callback, tokenLogin)
        }
    }

    override fun onLoginButtonClick(loginButton: View) {
        LoginTelemetryManager.getInstance().markPreLoginTime()
        host.onPaidLoginClick(null)
    }

    fun onLoginReason(reason: AuthError) {
        if (ApiError.isProdError(reason)) {
            // This runs only for production errors. The mode chooser follows what the host allows,
            // and the paper trading logon state is set to 1.
            modeChooserEnabled = isLoginModeChooserAllowedForHost
            PersistentSettings.instance.paperTradingLogonState = 1
        }
    }

    fun setupLoginHints() {
        AppStartupParamsMgr.getStartupMode()?.let { mode ->
            if (mode.customizeLoginScreen()) {
                // Each view is optional. It is hidden when its hint text is empty and shown
                // otherwise.
                host.findViewById<TextView>(R.id.login_hint)?.let {
                    val loginHint = mode.loginHint()
                    BaseUIUtil.setVisible(it, CommonUtils2.isNotEmpty(loginHint))
                    it.text = loginHint
                }
                host.findViewById<TextView>(R.id.login_hint2)?.let {
                    val loginHint2 = mode.loginHint2()
                    BaseUIUtil.setVisible(it, CommonUtils2.isNotEmpty(loginHint2))
                    it.text = loginHint2
                }
                BaseUIUtil.setVisible(host.findViewById<View>(R.id.login_label), mode.showLoginLabel())
                BaseUIUtil.setVisible(host.findViewById<View>(R.id.login_description), mode.showLoginDescription())
            }
        }
    }

    fun showLoginError(runnable: Runnable?, reason: AuthError?, startupMode: AppStartupParamsMgr.StartupMode) {
        // Errors related to the username go on the username layout, and every other error goes on
        // the password layout.
        val layout = if (startupMode.userNameRelatedError(reason)) {
            usernameLayout
        } else {
            passwordLayout
        }

        layout?.error = Html.fromHtml(startupMode.loginErrorMsg(reason))

        // The runnable runs even when the chosen layout is null and no error is shown.
        runnable?.run()
    }
}
