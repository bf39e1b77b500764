/*
 * Bottom sheet for a login error that offers up to two recovery links, one to reset the password
 * and one to continue a sign-up application. Each link is shown only when its feature check
 * passes; otherwise its view is hidden. Tapping a link runs the matching action and then cancels
 * the sheet, so the sheet closes after any choice.
 */
package atws.activity.login

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView

import atws.app.R
import atws.shared.activity.login.DemoEmailLoginPanel
import atws.shared.persistent.MiscUrlStorage
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils

import app.navigation.AppPlatformHolder
import app.resources.AndroidResources
import app.subscriptions.WelcomeController

import com.google.android.material.bottomsheet.BottomSheetDialog

import control.AllowedFeatures

class LoginErrorBottomSheetDialog(private val activity: Activity) : BottomSheetDialog(activity) {

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.login_error_bottom_sheet_dialog)

        // Both link views are looked up with !!, so onCreate throws if the layout lacks either
        // one.
        val resetPasswordTextView = findViewById<LinkTextView>(R.id.resetPasswordTextView)!!
        if (!AllowedFeatures.isGlobalTraderOnly) {
            resetPasswordTextView.setText(
                    BaseUIUtil.fromHtml(AndroidResources.getString(R.string.LOGIN_ERROR_BS_MSG_RESET_PASSWORD)),
                    TextView.BufferType.SPANNABLE
            )
            resetPasswordTextView.linkClickCallback(
                    { resetPassword() }, true
            )
        } else {
            resetPasswordTextView.visibility = View.GONE
        }

        val continueApplicationTextView = findViewById<LinkTextView>(R.id.continueApplicationTextView)!!
        if (DemoEmailLoginPanel.canUseEmailOnlyLogin()) {
            continueApplicationTextView.visibility = View.VISIBLE
            continueApplicationTextView.setText(
                    BaseUIUtil.fromHtml(AndroidResources.getString(R.string.LOGIN_ERROR_BS_MSG_CONTINUE_APPLICATION)),
                    TextView.BufferType.SPANNABLE
            )
            continueApplicationTextView.linkClickCallback({ continueApplication() }, true)
        } else {
            continueApplicationTextView.visibility = View.GONE
        }
    }


    private fun resetPassword() {
        // Opens the reset URL only when storage returns a non-empty value; the sheet is cancelled
        // either way.
        MiscUrlStorage.getPassResetUrl()?.let {
            if (it.isNotEmpty()) {
                AppPlatformHolder.getSessionController().openUrl(it, false)
            }
        }
        cancel()
    }

    private fun continueApplication() {
        // Starts sign-up with the Activity given to the constructor rather than with the dialog's
        // own context.
        WelcomeController.startSignUp(activity, LinksUtils.TwsSignupType.ContinueApplication)
        cancel()
    }
}
