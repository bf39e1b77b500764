/*
 * Tracks an applicant's account-application status and shows a bottom sheet about it. updateState
 * either starts a single web request for applicants or sets IN_PROGRESS directly. Every result
 * goes through buildStateAndData, which marks the request DONE and may swap in simulated debug
 * data. postFeatureIntro then shows UserApplicationStateBottomSheet if the current activity is a
 * feature-intro host and canShowFeatureIntro passes. reset bumps a generation counter so late
 * callbacks are ignored, and clears all state. The nested enum maps server status strings to
 * states and supplies the caption, hint, message and action the UI shows.
 */
package atws.impact.userapplstatus

import alerts.AlertDialogs
import android.app.Activity
import android.text.Html
import android.text.Spanned
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import atws.activity.base.FragmentLogic
import atws.shared.app.BaseTwsPlatform
import atws.shared.web.WebRequests
import control.AllowedFeatures
import control.Control
import app.ids.StringIds
import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.stream.Collectors
import app.navigation.AppPlatformHolder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.remote.CqeManager
import app.resources.AndroidResources
import app.alerts.SsoAuthenticator
import ssoserver.SsoAction
import utils.CommonUtils2
import utils.Callback
import utils.Logger

class UserApplicationStateManager {

    /**
     * Starts as UNKNOWN, whose allowToShowUI is false, so no sheet appears until a result or a
     * fixed state replaces it.
     */
    var stateAndData = UserApplicationStateAndData()

    /**
     * Cleared by reset; while true, canShowFeatureIntro refuses, so the sheet is not offered
     * again.
     */
    val featureIntroShown = AtomicBoolean(false)
    /**
     * Gates the web request: UNKNOWN allows one, IN_PROGRESS and DONE block more until reset.
     */
    private val requestState = AtomicReference(RequestState.UNKNOWN)
    /**
     * Incremented by reset; callbacks compare it with the value captured when their request
     * started.
     */
    private val requestGeneration = AtomicInteger(0)

    /**
     * All three must hold: a usable fragment manager, intro not yet shown, and a state other than
     * UNKNOWN.
     */
    fun canShowFeatureIntro(fragmentManager: FragmentManager): Boolean {
        return FragmentLogic.isManagerUsable(fragmentManager) && !featureIntroShown.get() && stateAndData.userAppState.allowToShowUI()
    }

    fun updateState(activity: Activity) {
        if (Control.getInstance().allowedFeatures.isApplicant()) {
            // getAndSet claims the request atomically, so of concurrent or repeated calls only the
            // one that saw UNKNOWN sends it.
            if (requestState.getAndSet(RequestState.IN_PROGRESS) == RequestState.UNKNOWN) {
                requestUserState(activity)
            }
        } else if (Control.getInstance().allowedFeatures.isApplicationInProgress()) {
            // No request is made; data stays null, so tasksCounter gives null. Each call rebuilds
            // the state and posts the intro again.
            stateAndData = buildStateAndData(UserApplicationState.IN_PROGRESS, null)
            postFeatureIntro()
        }
    }

    private fun requestUserState(activity: Activity) {
        logger.log(".requestUserState", true)
        // Captured before sending so a response can tell whether reset happened while it was
        // pending.
        val generation = requestGeneration.get()
        WebRequests.request(activity, CqeManager.getPlatformName(), object: utils.Callback<JSONObject> {
            override fun onError(error: String?) {
                // For example, the request captures 0, reset raises the counter to 1, and this
                // late error is dropped instead of overwriting the cleared state.
                if (generation != requestGeneration.get()) return
                stateAndData = buildStateAndData(UserApplicationState.FAILED, null)
                logger.err(".requestUserState.ICallback.fail request failed. Reason: $error")
                postFeatureIntro()
            }
            override fun onSuccess(result: JSONObject) {
                if (generation != requestGeneration.get()) return
                // Passing a null state makes buildStateAndData derive it from the JSON via
                // resolveState.
                stateAndData = buildStateAndData(null, result)
                logger.log(".requestUserState.ICallback.done state = $stateAndData", true)
                postFeatureIntro()
            }
        })
    }

    fun reset() {
        // The generation is raised before the gate reopens, so a callback still in flight is
        // already stale when a new request can start.
        requestGeneration.incrementAndGet()
        requestState.set(RequestState.UNKNOWN)
        featureIntroShown.set(false)
        stateAndData = UserApplicationStateAndData()
    }

    fun postFeatureIntro() {
        // Runs later on the platform's queue, so the current activity is the one in front at that
        // time, not at the call.
        BaseTwsPlatform.post {
            val activity = AppPlatformHolder.getCurrentActivity()
            if (activity is AlertDialogs.FeatureIntroHost) {
                if (activity.allowFeatureIntro()) {
                    // The host is cast to FragmentActivity to reach its support fragment manager.
                    val fragmentActivity = activity as FragmentActivity
                    if (canShowFeatureIntro(fragmentActivity.supportFragmentManager)) {
                        UserApplicationStateBottomSheet.show(fragmentActivity.supportFragmentManager)
                    }
                }
            }
        }
    }

    private fun buildStateAndData(state: UserApplicationState?, data: JSONObject?): UserApplicationStateAndData {
        // Set on every build, including the direct IN_PROGRESS path, so updateState sends no
        // request afterwards until reset.
        requestState.set(RequestState.DONE)
        // A debug state overrides both arguments. For example, debug PENDING_TASKS yields that
        // state plus simulated data whose incompleteTaskCount is 4.
        debugState?.let { debug ->
            return UserApplicationStateAndData(debug, debug.simulationData())
        }
        // An explicit state wins; otherwise resolveState parses the response.
        return UserApplicationStateAndData(state ?: UserApplicationState.resolveState(data), data)
    }

    companion object {
        private val logger = Logger("UserApplicationStateManager")
        /**
         * One shared instance; getSharedInstance gives Java callers static access to it.
         */
        private val instance = UserApplicationStateManager()

        fun getInstance() = instance

        @JvmStatic
        fun getSharedInstance() = getInstance()

        // When set, replaces the server response with this state's simulated data.
        private var debugState: UserApplicationState? = null

        /**
         * Only affects builds made after the call; the current stateAndData is unchanged.
         */
        fun setDebugState(state: UserApplicationState?) {
            debugState = state
        }
    }

    enum class RequestState {
        UNKNOWN,
        IN_PROGRESS,
        DONE
    }

    /**
     * codeName is the string compared with payload.user.applicationStatus in responses; UNKNOWN
     * uses "unk".
     */
    enum class UserApplicationState(val codeName: String) {

        PENDING_EMAIL_CONFIRMATION("PENDING_EMAIL_CONFIRMATION") {
            override fun captionOfAction(): String {
                // Restricted mode shows the check-status caption instead of the email-confirmation
                // one.
                return AndroidResources.getString(if (AllowedFeatures.isRestrictedMode()) StringIds.CHECK_APPLICATION_STATUS else StringIds.EMAIL_CONFIRMATION_CAPTION)
            }

            override fun hintOfAction(): String {
                return AndroidResources.getString(StringIds.TRADING_ACCOUNT_HINT_1)
            }

            override fun message(): Spanned? {
                if (!AllowedFeatures.isRestrictedMode()) {
                    return Html.fromHtml(AndroidResources.getString(StringIds.EMAIL_CONFIRMATION_MESSAGE), 0)
                }
                return null
            }

            // Null leaves incompleteTaskCount out of this state's simulated data.
            override fun simulationDataIncompleteTasksCount(): Int? {
                return null
            }
        },
        IN_PROGRESS("IN_PROGRESS") {
            override fun captionOfAction(): String {
                // Keyed on the same isApplicationInProgress flag that makes updateState set this
                // state without a request.
                return AndroidResources.getString(if (Control.getInstance().allowedFeatures.isApplicationInProgress()) StringIds.CHECK_APPLICATION_STATUS else StringIds.IN_PROGRESS_CAPTION)
            }

            override fun hintOfAction(): String {
                return AndroidResources.getString(StringIds.TRADING_ACCOUNT_HINT_1)
            }

            override fun message(): Spanned {
                return Html.fromHtml(
                    AndroidResources.getString(if (Control.getInstance().allowedFeatures.isApplicationInProgress()) StringIds.IN_PROGRESS_ACCOUNT_MESSAGE else StringIds.IN_PROGRESS_MESSAGE),
                    0
                )
            }
        },
        PENDING_TASKS("PENDING_TASKS") {
            override fun captionOfAction(): String {
                return AndroidResources.getString(StringIds.COMPLETE_PENDING_TASKS)
            }

            override fun hintOfAction(): String {
                return AndroidResources.getString(StringIds.COMPLETE_PENDING_TASKS_HINT)
            }

            override fun tasksCounter(data: JSONObject?): Int? {
                // Null if the response failed or lacks payload or user; optInt gives 0 when the
                // count is absent. For example,
                // {"success":true,"payload":{"user":{"incompleteTaskCount":3}}} yields 3.
                return if (!isResponseSuccess(data)) null else data?.optJSONObject("payload")?.let {
                    it.optJSONObject("user")?.optInt("incompleteTaskCount")
                }
            }
        },
        PENDING_FUNDING("PENDING_FUNDING") {
            override fun captionOfAction(): String {
                return AndroidResources.getString(StringIds.FUND_YOUR_ACCOUNT)
            }

            // Replaces the default complete-application flow with the fund-account SSO action.
            override fun executeAction(activity: Activity) {
                SsoAuthenticator.launchSsoDefault(activity, SsoAction.taFundAccount);
            }

            override fun hintOfAction(): String {
                return AndroidResources.getString(StringIds.FUND_YOUR_ACCOUNT_HINT_2)
            }

            override fun message(): Spanned {
                return Html.fromHtml(AndroidResources.getString(StringIds.PENDING_FUNDING_MESSAGE), 0)
            }

            override fun isUIcancellable(): Boolean {
                return true
            }
        },
        FUNDED("FUNDED") {
            override fun captionOfAction(): String {
                return AndroidResources.getString(StringIds.APPLICANT_USER_PENDING_FUNDED)
            }

            override fun hintOfAction(): String {
                return AndroidResources.getString(StringIds.USER_PENDING_FUNDED_HINT)
            }

            override fun message(): Spanned {
                return Html.fromHtml(AndroidResources.getString(StringIds.FUNDED_MESSAGE), 0)
            }

            override fun isUIcancellable(): Boolean {
                return true
            }
        },
        /**
         * Set on request errors and unresolvable responses; it reuses the email-confirmation texts
         * but can be dismissed only outside restricted mode.
         */
        FAILED("FAILED") {
            override fun captionOfAction(): String {
                return PENDING_EMAIL_CONFIRMATION.captionOfAction()
            }

            override fun hintOfAction(): String {
                return PENDING_EMAIL_CONFIRMATION.hintOfAction()
            }

            override fun isUIcancellable(): Boolean {
                return !AllowedFeatures.isRestrictedMode()
            }

            override fun message(): Spanned? {
                return PENDING_EMAIL_CONFIRMATION.message()
            }
        },
        /**
         * The initial state: blank texts, and allowToShowUI false keeps the sheet hidden.
         */
        UNKNOWN("unk") {
            override fun captionOfAction(): String {
                return ""
            }

            override fun hintOfAction(): String {
                return ""
            }

            override fun isUIcancellable(): Boolean {
                return true
            }

            override fun allowToShowUI(): Boolean {
                return false
            }
        };

        abstract fun captionOfAction(): String

        abstract fun hintOfAction(): String

        /**
         * Default for every state that does not override it: open the complete-application flow.
         */
        open fun executeAction(activity: Activity) {
            SsoAuthenticator.openCompleteApplication(activity)
        }

        open fun tasksCounter(data: JSONObject?): Int? {
            return null
        }

        open fun message(): Spanned? {
            return null
        }

        /**
         * By default the sheet cannot be dismissed; some states override this.
         */
        open fun isUIcancellable(): Boolean {
            return false
        }

        open fun allowToShowUI(): Boolean {
            return true
        }

        private fun simulationDataMessages(): List<String> {
            return listOf("Message1", "Message2", "Message3")
        }

        open fun simulationDataIncompleteTasksCount(): Int? {
            return 4
        }

        /**
         * Builds the same shape resolveState and tasksCounter read: success true,
         * payload.user.applicationStatus set to codeName, an optional incompleteTaskCount (4
         * unless overridden) and a messages array.
         */
        open fun simulationData(): JSONObject {
            val payload = JSONObject()
            val user = JSONObject()
            user.put("applicationStatus", codeName)
            if (simulationDataIncompleteTasksCount() != null) {
                user.put("incompleteTaskCount", simulationDataIncompleteTasksCount())
            }
            payload.put("user", user)
            val messages = JSONArray()
            simulationDataMessages().forEach { messages.put(it) }
            val wrapper = JSONObject()
            wrapper.put("success", true)
            wrapper.put("payload", payload)
            wrapper.put("messages", messages)
            return wrapper
        }

        companion object {
            /**
             * Null data gives false; a missing or non-boolean "success" throws JSONException,
             * which is logged and also gives false.
             */
            fun isResponseSuccess(data: JSONObject?): Boolean =
                try {
                    data?.getBoolean("success") ?: false
                } catch (e: JSONException) {
                    logger.err(".States.isResponseValid JSON exception occurred. Reason: ${e.message}")
                    false
                }

            /**
             * Every failure path returns FAILED. For example, applicationStatus "PENDING_FUNDING"
             * resolves to PENDING_FUNDING, while "unk" resolves to UNKNOWN, which hides the UI.
             */
            fun resolveState(data: JSONObject?): UserApplicationState {
                try {
                    if (!isResponseSuccess(data)) return FAILED
                    // isResponseSuccess returned true, so data is non-null here; a missing payload
                    // or user throws and is caught below.
                    val userAppState = data!!.getJSONObject("payload")
                        .getJSONObject("user")
                        .optString("applicationStatus")
                    if (CommonUtils2.isEmpty(userAppState)) return FAILED
                    values().forEach {
                        if (it.codeName == userAppState) {
                            return it
                        }
                    }
                    return FAILED
                } catch (e: JSONException) {
                    logger.err(".States.resolveState JSON exception occurred. Reason: ${e.message}")
                    return FAILED
                }
            }

            @JvmStatic
            fun setDebugState(stateCodeName: String) {
                // An unmatched name is ignored and the previous debug state is kept; clearing it
                // takes the outer setDebugState(null).
                values().firstOrNull { it.codeName == stateCodeName }?.let { UserApplicationStateManager.setDebugState(it) }
            }

            @JvmStatic
            fun statesNames(): List<String> {
                return Arrays.stream(values())
                    .map { it.codeName }
                    .collect(Collectors.toList())
            }

        }

    }

}
