/*
 * Provides the subscription for the CARBON_OFFSETS REST web app. When the base class asks for URL
 * logic, createUrlLogic builds an inner CyneFenUrlLogic from rawUrlBuilder. That logic reads the
 * outer subscription's state to decide which extras to inject. The account from the constructor is
 * applied in init.
 */
package cynefen

import account.AllocationAccount
import app.give.GiveType
import atws.activity.melneno.restapiwebapp.InitialDataRestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import atws.shared.web.WebRequestParams
import melneno.RestWebAppType

class CyneFenSubscription(key: BaseSubscription.SubscriptionKey, webRequestParams: WebRequestParams?, account: AllocationAccount?) : RestWebAppSubscription(
    key,
    webRequestParams
) {
  override fun createUrlLogic(): RestWebAppUrlLogic {
    return CyneFenUrlLogic(rawUrlBuilder)
  }

  inner class CyneFenUrlLogic(webRequestParams: WebRequestParams?) : InitialDataRestWebAppUrlLogic(this@CyneFenSubscription, RestWebAppType.CARBON_OFFSETS, webRequestParams) {
    override fun injectsSupportsInput(): Boolean {
      // Input support depends on the display rules of the outer subscription's rawUrlBuilder,
      // which may be null at this point.
      return GiveType.isDonation(this@CyneFenSubscription.rawUrlBuilder?.displayRules)
    }

    override fun getAccountIdentifier(account: AllocationAccount): String {
      return "unsupported"
    }

    override fun injectsAccount(): Boolean {
      return true
    }

    override fun injectsUserState(): Boolean {
      return true
    }
  }

  init {
    // Init blocks run after the superclass constructor, so setAccount acts on an already
    // constructed base subscription; the account passed in may be null.
    setAccount(account);
  }
}
