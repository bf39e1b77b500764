/*
 * Supplies the sign-up activity's fragment, which drives a RestApi_JSI web app through a plain
 * WebAppSubscription and reports closing on back navigation.
 */
package atws.impact.welcome.signup

import android.view.View
import atws.activity.base.PageMode
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import webapp.WebAppSubscription
import melneno.WebAppType

class SignUpFragment : RestWebAppFragment<WebAppSubscription>() {
    override fun backPressActionForLoadedWebApp(): PageMode {
        return PageMode.ALTERNATE_FULL
    }

    override fun onBackPressed(): Boolean {
        val backPressed = super.onBackPressed()
        // When the base class does not consume the back press, the subscription is told that
        // sign-up closed, and false is still returned so the press stays unhandled.
        return backPressed.also { if (!backPressed) subscription().onSignUpClosed() }
    }

    override fun onNavMenuClick(view: View?): Boolean? {
        // Reuses back handling: a consumed press yields null, and an unconsumed one yields true
        // after onSignUpClosed has already fired.
        return if (onBackPressed()) null else true
    }

    override fun webappType(): WebAppType {
        return WebAppType.RestApi_JSI
    }

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, request: WebRequestParams?): WebAppSubscription {
        return WebAppSubscription(key, request)
    }

    override fun loggerName(): String {
        return "SignUpFragment"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
