/*
 * Runs the promo as a REST web app and builds its subscription with the promo type read from the
 * fragment arguments.
 */
package atws.impact.promo

import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams

import app.impact.promo.ImpactPromoSubscription

import melneno.WebAppType

internal class ImpactPromoWebAppFragment : RestWebAppFragment<ImpactPromoSubscription>() {
    companion object {
        const val PROMO_TYPE = "promoType"
    }

    override fun loggerName(): String = "ImpactPromoWebAppFragment"

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, params: WebRequestParams?): ImpactPromoSubscription {
        val b = ImpactPromoSubscription(key, params)
        // requireArguments throws when no arguments were set, and the cast fails when the key is
        // missing or holds another type.
        val promoType = requireArguments().getSerializable(PROMO_TYPE) as ImpactPromoWebAppType
        b.setType(promoType)
        return b
    }

    override fun isSubscriptionValid(): Boolean = false

    override fun webappType(): WebAppType = WebAppType.RestApi

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
