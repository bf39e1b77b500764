/*
 * Keeps survey configurations in one shared map keyed by config id, filled either from built-in
 * JSON by populateConfigs or from a server fetch whose result is applied later on a posted
 * runnable. createPayload builds the request body for that fetch and, given an id, also embeds the
 * matching config for the survey web app. showSurveyIfEligible asks shouldPrompt, which uses the
 * elapsed time and the number of checks made. markShown records a displayed trigger so that
 * isTriggerPending turns false for it. reset clears the maps and both counters.
 */
package app.ces

import android.content.Context
import androidx.fragment.app.FragmentManager
import atws.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet
import atws.shared.activity.login.LoginState
import atws.shared.app.BaseTwsPlatform
import atws.shared.web.WebRequests
import control.AllowedFeatures
import control.LoginTelemetryManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.AppConfig
import utils.Callback
import utils.CommonUtils2
import utils.jsonObjectIterator
import java.util.Calendar

object CesConfigManager {

    @JvmField
    val configs = mutableMapOf<String, JSONObject>()

    @JvmField
    val shownTriggers = mutableMapOf<String, Boolean>()
    /**
     * Holds -1 until the first shouldPrompt call stores the current time; only reset returns it to
     * -1.
     */
    private var firstCheckTime = -1L
    /**
     * Every shouldPrompt call raises this, including calls that return false.
     */
    private var showCount = 0

    fun reset() {
        configs.clear()
        shownTriggers.clear()
        firstCheckTime = -1L
        showCount = 0
    }

    /**
     * With no id, or an id missing from configs, org.json drops the null value, so the payload has
     * no cesConfig key.
     */
    fun createPayload(cesConfigId: String? = null): JSONObject {
        return JSONObject().apply {
            put("sstm", System.currentTimeMillis())
            put("lang", LoginState.getLanguage())
            put("device", LoginTelemetryManager.buildAppInfo())
            put("version", AppConfig.getInstance().getVersionName())
            cesConfigId?.let { put("cesConfig", getConfig(it)) }
        }
    }

    fun showSurveyIfEligible(fragmentManager: FragmentManager) {
        // Because of the short circuit, Impact builds never call shouldPrompt, so their counters
        // do not advance.
        if (!AllowedFeatures.isImpact() && shouldPrompt()) {
            // The id passed here is one of the keys populateConfigs adds.
            BaseCustomerEffortScoreBottomSheet.showIfTriggerMatches("593637324", fragmentManager)
        }
    }

    fun getConfig(configId: String): JSONObject? = configs[configId]

    /**
     * Each literal is parsed separately, and putting an existing key replaces its earlier config.
     */
    @Throws(JSONException::class)
    fun populateConfigs() {
        configs.apply {
            put("367669969", JSONObject("{\"trigger\":{\"c\":\"\",\"e\":\"\"},\"question\":{\"tag\":\"place_an_order\",\"text\":\"It was easy to place an order.\"},\"aq\":\"MAX 3\",\"ccid\":\"367669969\"}"))
            put("367669982", JSONObject("{\"trigger\":{\"c\":\"\",\"e\":\"\"},\"question\":{\"tag\":\"add_scanner_to_watchlist\",\"text\":\"It was easy to add a new scanner to my watchlist.\"},\"aq\":\"MAX 3\",\"ccid\":\"367669982\"}"))
            put("593637324", JSONObject("{\"trigger\":{\"c\":\"\",\"e\":\"\"},\"question\":{\"tag\":\"nav_phase_3\",\"text\":\"It was easy to find this - phase_3.\"},\"aq\":\"MAX 3\",\"ccid\":\"593637324\"}"))
        }
    }

    // Prompts only after 4 minutes since the first check and from the 8th check on
    private fun shouldPrompt(): Boolean {
        // For example, a first call at time t sets firstCheckTime to t with count 1 and returns
        // false. An 8th call at t + 300000 passes, while one at exactly t + 240000 fails the
        // strict comparison.
        val currentTime = Calendar.getInstance().timeInMillis
        if (firstCheckTime < 0) {
            firstCheckTime = currentTime
        }
        val count = ++showCount
        return currentTime - firstCheckTime > 240000L && count >= 8
    }

    fun markShown(trigger: String) {
        shownTriggers[trigger] = true
    }

    fun fetchConfigs(context: Context) {
        // Until the callback runs, or always when the SSO type below is not allowed, the map stays
        // empty and isTriggerPending is false for every trigger.
        configs.clear()

        if (RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2.isAllowed) {
            WebRequests.fetchCesConfiguration(context, createPayload().toString(), ConfigFetchCallback())
        }
    }

    private class ConfigFetchCallback() : Callback<JSONArray> {
        override fun onError(reason: String?) {
            CommonUtils2.logErrorMessage("Customer effort score configuration fetch failed. Reason: " + (reason ?: ""))
        }

        override fun onSuccess(response: JSONArray) {
            // The map is written inside the posted runnable, not in the callback itself.
            BaseTwsPlatform.post {
                if (CommonUtils2.isExtLogEnabled()) {
                    CommonUtils2.logMessageWithFlag("CES configuration response: " + response, true)
                }
                response.jsonObjectIterator().forEach { json ->
                    val ccid = json.getString("ccid")

                    configs[ccid] = json
                }
            }
        }
    }

    /**
     * fetchConfigs does not clear shownTriggers, so a trigger marked shown stays not pending until
     * reset.
     */
    fun isTriggerPending(trigger: String) =
            configs.containsKey(trigger) && !shownTriggers.containsKey(trigger)
}
