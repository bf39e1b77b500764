/*
 * Shows a promo web app in a bottom sheet and controls when the sheet closes. ImpactPromoUrlLogic
 * appends the promo type's path to the base URL and sends the login languages, so setType must run
 * before the URL is built. A close_promo message dismisses the sheet at once unless a URL opened
 * from the promo is still loading; then closePending defers the dismissal until the URL task
 * completes.
 */
package app.impact.promo

import atws.activity.base.BaseActivity
import atws.activity.melneno.WebDrivenSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.TypedRestWebAppUrlLogic
import atws.impact.promo.ImpactPromoWebAppType
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.login.LoginState
import atws.shared.web.WebRequestParams
import app.text.CommonUtils2
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.json.JSONObject
import melneno.RestWebAppType
import java.util.concurrent.atomic.AtomicBoolean

internal class ImpactPromoSubscription(
        subscriptionKey: BaseSubscription.SubscriptionKey,
        requestParams: WebRequestParams?
) : RestWebAppSubscription(subscriptionKey, requestParams) {

    internal lateinit var m_type: ImpactPromoWebAppType

    // True while a URL opened from the promo is loading; the sheet is dismissed once loading completes
    val closePending = AtomicBoolean(false)

    override fun createUrlLogic(): RestWebAppUrlLogic = ImpactPromoUrlLogic(this)

    override fun createUrlTask(): WebDrivenSubscription<BaseActivity<*>>.UrlTask {
        // Wraps the base task so that on completion onPromoClosed runs, which dismisses the sheet
        // only if a URL open set closePending.
        return super.createUrlTask().setOnComplete {
            onPromoClosed(this)
        }
    }

    override fun handleCustomMessage(msgBody: JSONObject, payload: String?): String? {
        return if ("close_promo" == payload) {
            if (!closePending.get()) dismissSheet()
            null
        } else {
            super.handleCustomMessage(msgBody, payload)
        }
    }

    override fun processUrlOpen(urlData: JSONObject) {
        // Set before the base call, so a close_promo arriving during the load is deferred to
        // completion.
        closePending.set(true)
        super.processUrlOpen(urlData)
    }

    fun dismissSheet() {
        val parentFragment = fragment?.fragment?.parentFragment
        if (parentFragment is BottomSheetDialogFragment) {
            parentFragment.dismiss()
        }
    }

    /**
     * Must be called before decorateWebAppData runs. Otherwise the lateinit m_type throws.
     */
    fun setType(type: ImpactPromoWebAppType) {
        m_type = type
    }

    inner class ImpactPromoUrlLogic(
            container: RestWebAppUrlLogic.WebAppContainer?
    ) : TypedRestWebAppUrlLogic(container!!, RestWebAppType.IMPACT_LENS) {

        override fun decorateWebAppData(initData: WebRequestParams): WebRequestParams {
            val enrichedParams = super.decorateWebAppData(initData)
            val data = enrichedParams.baseUrl!!
            // If the base URL already contains the type's path it is left as is, so repeated
            // decoration does not append the path twice.
            if (!data.contains(m_type.urlPath)) {
                enrichedParams.setBaseUrl("$data${m_type.urlPath}")
            }
            return enrichedParams
        }

        override fun getLanguage(): String {
                val languages = LoginState.getLanguages()
                val appLang = languages.first
                val languageQualifier = languages.second
                // Sends one language when both match, e.g. "en", otherwise both joined by a comma,
                // e.g. "en,fr".
                return if (CommonUtils2.equalStrings(languageQualifier, appLang)) appLang else "$appLang,$languageQualifier"
            }
    }

    companion object {

        fun onPromoClosed(subscription: ImpactPromoSubscription) {
            if (subscription.closePending.get()) {
                subscription.dismissSheet()
                // Cleared after dismissing, so a later task completion without a new URL open
                // leaves the sheet alone.
                subscription.closePending.set(false)
            }
        }
    }

}
