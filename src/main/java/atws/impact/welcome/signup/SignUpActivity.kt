/*
 * Hosts the sign-up web app in a RestWebAppActivity whose only fragment, SignUpFragment, receives
 * the launching intent's extras as its arguments. createIntent builds the start URL and packs it
 * into WebRequestParams with SSO authentication skipped. It picks the Global Trader or the Impact
 * application link and appends the ad id, fids and hardware info. The toolbar's done button tells
 * the fragment's WebAppSubscription that sign-up closed before finishing. On resume, a startup
 * mode collapses back to the router's root activity class.
 */
package atws.impact.welcome.signup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import atws.activity.base.CollapseManager
import atws.activity.melneno.restapiwebapp.RestWebAppActivity
import atws.app.R
import atws.shared.app.Analytics
import atws.shared.app.AppStartupParamsMgr
import atws.shared.util.LinksUtils
import atws.shared.web.WebRequestParams
import control.AllowedFeatures
import app.navigation.AppPlatformHolder
import utils.BaseUrlBuilder
import webapp.WebAppSubscription

class SignUpActivity : RestWebAppActivity<SignUpFragment>() {
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)

        val toolbar = twsToolbar
        // The done view is looked up on the toolbar, so without a toolbar or a done view no
        // listener is attached.
        val done = toolbar?.findViewById<View>(R.id.done)
        done?.setOnClickListener {
            // On click, the fragment's subscription is notified through onSignUpClosed if both
            // exist, and the activity finishes the web app either way.
            val fragment = fragment() as SignUpFragment?
            val subscription = fragment?.subscription() as WebAppSubscription?
            subscription?.onSignUpClosed()
            finishWebAppActivity()
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Checked on every resume, so a startup mode set while this screen was in the background
        // also triggers the collapse.
        val startupMode = AppStartupParamsMgr.hasStartupMode()
        if (startupMode) {
            CollapseManager.getInstance().collapseToActivity(this, AppPlatformHolder.getActivityRouter().rootActivityClass)
        }
    }

    override fun isNavigationRoot(): Boolean {
        return false
    }

    override fun setupTitle() {}
    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_impact_signup
    }

    override fun enableImpactTradeLaunchpad(): Boolean {
        return false
    }

    override fun createFragment(): SignUpFragment {
        val fragment = SignUpFragment()
        // Passing the extras through hands the fragment the WebRequestParams that createIntent
        // stored under the url data key.
        fragment.arguments = intent.extras
        return fragment
    }

    companion object {
        // Tells whether the impact carousel interaction was reported
        private object CarouselInteractionTag : () -> String {
            override fun invoke(): String {
                val value = if (Analytics.Event.CAROUSER_INTERACTION.reported()) "1" else "0"
                return "IMPACT_CAROUSEL_INTERACTION:$value"
            }
        }

        @JvmStatic
        fun createIntent(activity: Context): Intent {
            val webRequestParams = WebRequestParams()
            // The builder is handed to each append call below and is only read afterwards, so the
            // appends build on this base link.
            val url = StringBuilder(if (AllowedFeatures.isGlobalTrader()) LinksUtils.getGlobalTraderApplicationUrl() else LinksUtils.getImpactApplicationUrl())
            BaseUrlBuilder.appendAdid(url)
            // The tag object goes in as a function; it yields IMPACT_CAROUSEL_INTERACTION:1 once
            // the carousel interaction event was reported and IMPACT_CAROUSEL_INTERACTION:0 before
            // that.
            BaseUrlBuilder.appendFids(url, CarouselInteractionTag())
            BaseUrlBuilder.appendHardwareInfo(url)
            webRequestParams.setBaseUrl(url.toString())
            webRequestParams.setSkipSsoAuthentication(true)

            return Intent(activity, SignUpActivity::class.java).apply {
                // This extras key is the one createFragment forwards to SignUpFragment as its
                // arguments.
                putExtra("atws.activity.webapp.url.data", webRequestParams)
            }
        }

        @JvmStatic
        fun startSignUp(activity: Activity) {
            activity.startActivity(createIntent(activity))
        }
    }
}
