/*
 * A REST web app fragment that shows the rating page inside RatingBottomSheet and controls that
 * parent sheet. It makes the parent cancelable when the URL is empty or the web app reports a
 * response. It dismisses the parent on request and builds a RatingRequestLogic that carries the
 * trigger from its arguments.
 */
package atws.activity.rating2

import android.os.Bundle
import atws.activity.melneno.WebDrivenFragment
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.rating.RatingRequestLogic
import melneno.WebAppType

class RatingWebAppFragment : RestWebAppFragment<RatingRequestLogic>(), WebDrivenFragment.WebAppBottomSheetHost {
    companion object {
        const val TRIGGER = "TRIGGER"
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        retainInstance = true
    }

    override fun onAttemptToLoadEmptyURL() {
        super.onAttemptToLoadEmptyURL()
        setBottomSheetCancelable()
    }

    override fun onWebappReady(url: String?, response: Int?) {
        super.onWebappReady(url, response)
        // Only a non-null response makes the sheet cancelable.
        response?.let { setBottomSheetCancelable() }
    }

    /**
     * The cast throws if the parent is not a BottomSheetDialogFragment.
     */
    fun setBottomSheetCancelable() {
        (parentFragment as BottomSheetDialogFragment).isCancelable = true
    }

    override fun webappType() = WebAppType.RestApi_SSO

    override fun getWebDrivenLayout() = R.layout.scrolling_web_driven_layout

    override fun loggerName() = "RatingWebAppFragment"

    /**
     * State loss is allowed, so dismissal works even after the host state has been saved.
     */
    override fun dismissWebAppBottomSheet() {
        (parentFragment as BottomSheetDialogFragment).dismissAllowingStateLoss()
    }

    /**
     * The trigger comes from the arguments RatingBottomSheet passed down and may be null.
     */
    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, webRequestParams: WebRequestParams?) =
            RatingRequestLogic(key).apply { setTrigger(this@RatingWebAppFragment.arguments?.getString(TRIGGER)) }
}
