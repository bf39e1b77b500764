/*
 * Opens the customer effort score survey web app for one trigger id. Its URL logic adds the effort
 * type and a Base64-encoded payload that embeds that trigger's config. A "refetchConfig" message
 * from the web app, or finishing the activity, dismisses the survey fragment and starts a new
 * config fetch. Only the first case asks the fragment to show the help center.
 */
package app.ces

import atws.activity.base.BaseActivity
import atws.activity.customereffortscore.CustomerEffortScoreWebAppFragment
import atws.activity.melneno.restapiwebapp.InitialDataRestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.Base64Codec
import utils.BaseUrlBuilder
import melneno.RestWebAppType

class CesRestWebApp(key: BaseSubscription.SubscriptionKey, private val cesTrigger: String) : RestWebAppSubscription(key, null) {

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return CesUrlLogic(this, cesTrigger)
    }

    /**
     * Returns null once refetchConfig is handled; other messages go to the parent class. The
     * dismissal runs only when an activity is present.
     */
    override fun handleCustomMessage(rawMessage: JSONObject, custom: String?): String? {
        if ("refetchConfig" == custom) {
            activity()?.apply {
                dismissSurvey(true)
            }
            return null
        }
        return super.handleCustomMessage(rawMessage, custom)
    }

    /**
     * This replaces the parent's finishing logic and dismisses without the help center.
     */
    override fun finishActivity(activity: BaseActivity<*>) {
        dismissSurvey(false)
    }

    private fun dismissSurvey(showHelpCenter: Boolean) {
        // With no fragment, neither the refetch nor the dismissal happens.
        val fragment = getFragment() as CustomerEffortScoreWebAppFragment?
        fragment?.apply {
            // A null context skips only the refetch; the fragment is still dismissed.
            context?.let { CesConfigManager.fetchConfigs(it) }
            dismiss(showHelpCenter)
        }
    }

    private class CesUrlLogic(webAppProvider: RestWebAppUrlLogic.WebAppContainer, private val cesConfigurationId: String) : InitialDataRestWebAppUrlLogic(webAppProvider, RestWebAppType.CES_and_RATING2, null) {
        private val encodedConfig: String
            get() = Base64Codec.encode(CesConfigManager.createPayload(cesConfigurationId).toString())

        override fun composeUrl(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
            return super.composeUrl(holder).apply {
                BaseUrlBuilder.appendParam(this, "type", "effort")
                BaseUrlBuilder.appendParam(this, "cesProvision", encodedConfig)
            }
        }

        override fun injectsSource(): Boolean {
            return true
        }
    }
}
