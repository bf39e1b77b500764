/*
 * Runs a rating prompt as a web app in a bottom sheet and hands off to the Play in-app review. The
 * inner RatingWebAppUrlLogic adds type, srcProcess and an optional trigger to the parent URL.
 * Custom messages from the web app drive the flow: "request_rating" starts the Play review, and
 * "request_rating_dismissed" stores the suppression flag. The review first requests a ReviewInfo
 * and, on success, launches the review; on completion or on request failure the bottom sheet is
 * dismissed. finishActivity dismisses the sheet instead of finishing the activity.
 */
package app.rating

import android.app.Activity
import androidx.fragment.app.Fragment
import utils.StringUtils
import atws.activity.base.BaseActivity
import atws.activity.rating2.RatingWebAppFragment
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.restapiwebapp.InitialDataRestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.TwsPersistentSettings
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.BaseUrlBuilder
import utils.CommonUtils2
import melneno.RestWebAppType

class RatingRequestLogic(key: BaseSubscription.SubscriptionKey) : RestWebAppSubscription(key, null) {

    /**
     * Read in composeUrl, so setTrigger must be called before the URL is composed for it to take
     * effect.
     */
    private var trigger: String? = null

    fun setTrigger(trigger: String?) {
        this.trigger = trigger
    }

    override fun showMessage(messageType: Int, bundle: String?): Boolean {
        getFragment().let {
            if (it is RatingWebAppFragment) {
                // Makes the sheet cancelable before the message is shown, but only when the
                // fragment is a RatingWebAppFragment.
                it.setBottomSheetCancelable()
            }
        }
        return super.showMessage(messageType, bundle)
    }

    override fun finishActivity(activity: BaseActivity<*>) {
        // The base implementation is not called; closing the web app only dismisses the hosting
        // bottom sheet.
        getFragment()?.let {
            dismissBottomSheet(it.fragment)
        }
    }

    @Throws(JSONException::class)
    override fun handleCustomMessage(rawMessage: JSONObject, messageType: String?): String? {
        // The two rating messages return null; any other type goes to the parent, and its result
        // is returned.
        when (messageType) {
            "request_rating" -> requestInAppReview()
            "request_rating_dismissed" -> handleRatingDismissed(rawMessage)
            else -> return super.handleCustomMessage(rawMessage, messageType)

        }
        return null
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return RatingWebAppUrlLogic(this)
    }

    private fun dismissBottomSheet(fragment: Fragment?) {
        fragment?.let {
            // Only fragments implementing WebAppBottomSheetHost are dismissed; a null fragment is
            // ignored.
            if (it is WebDrivenFragment.WebAppBottomSheetHost) {
                it.dismissWebAppBottomSheet()
            }
        }
    }

    private fun handleRatingDismissed(jsonObject: JSONObject) {
        jsonObject.optJSONObject("data")?.let {
            // getBoolean throws JSONException if "infinite" is missing or not a boolean, and that
            // propagates through handleCustomMessage; a missing "data" object changes nothing.
            val suppressRatingWizard = it.getBoolean("infinite")
            TwsPersistentSettings.instance.setSuppressRatingWizard(suppressRatingWizard)
        }
    }

    private fun requestInAppReview() {
        // Suppression is stored before the review is requested, so it holds even if there is no
        // fragment or activity, or the request fails.
        TwsPersistentSettings.instance.setSuppressRatingWizard(true)
        getFragment()?.let {
            it.activity?.let { activity ->
                val reviewManager = ReviewManagerFactory.create(activity)
                val request = reviewManager.requestReviewFlow()
                // The listener fires on both success and failure; launchReviewFlow decides which
                // path to take.
                request.addOnCompleteListener { task ->
                    launchReviewFlow(reviewManager, activity, this, task)
                }
            }
        }
    }


    inner class RatingWebAppUrlLogic(webAppProvider: RestWebAppUrlLogic.WebAppContainer) : InitialDataRestWebAppUrlLogic(webAppProvider, RestWebAppType.CES_and_RATING2, null) {
        override fun injectsSource(): Boolean {
            return true
        }

        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeUrl(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
            val urlBuilder: StringBuilder = super.composeUrl(holder)
            // These parameters are appended after the parent's URL, so they come after whatever
            // the parent composed.
            BaseUrlBuilder.appendParam(urlBuilder, "type", "requestRating")
            BaseUrlBuilder.appendParam(urlBuilder, "srcProcess", "Rating Wizard")
            // The trigger parameter is appended only when isNotEmpty(trigger) is true.
            if (StringUtils.isNotEmpty(trigger)) {
                BaseUrlBuilder.appendParam(urlBuilder, "trigger", trigger)
            }
            return urlBuilder
        }
    }

    companion object {
        private fun launchReviewFlow(reviewManager: ReviewManager, act: Activity, ratingRequestLogic: RatingRequestLogic, task: Task<*>) {
            // On success the result is cast to ReviewInfo and the review is launched; on failure
            // the exception message is logged and the sheet dismissed.
            if (task.isSuccessful) {
                val reviewInfo = task.result as ReviewInfo
                reviewManager.launchReviewFlow(act, reviewInfo).addOnCompleteListener { onReviewCompleted(ratingRequestLogic, it) }
            } else {
                CommonUtils2.logErrorMessage("There was some problem while requesting in-app review from Play. Error = ${task.exception?.message}")
                ratingRequestLogic.getFragment()?.let { delegate ->
                    ratingRequestLogic.dismissBottomSheet(delegate.fragment)
                }
            }
        }

        private fun onReviewCompleted(ratingRequestLogic: RatingRequestLogic, it: Task<*>) {
            // Logs and dismisses the bottom sheet whenever the launched review completes, whatever
            // the task's outcome.
            CommonUtils2.logMessageWithFlag("In-app review in Play is completed.", true)
            ratingRequestLogic.getFragment()?.let { delegate ->
                ratingRequestLogic.dismissBottomSheet(delegate.fragment)
            }
        }

    }
}
