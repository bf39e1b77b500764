/*
 * Handles the web app's invest request by choosing an account and then opening the invest page
 * through SSO. An "invest" message stores the model. On a multi-account setup it shows an account
 * sheet; otherwise it opens the page for the current account at once. When a sheet choice matches
 * the current account, the page opens directly. A different choice calls setAccount, and
 * accountListener, which is registered with Control from startSession until onUnsubscribe, is the
 * other route into openInvestPage. InvestPageOpener launches the SSO action with the model,
 * account id and theme.
 */
package app.invest2

import account.AccountSelectionListener
import account.AllocationAccount
import app.alerts.DialogActions
import app.alerts.SsoAuthenticator
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import atws.activity.base.BaseActivityDelegate
import atws.activity.melneno.restapiwebapp.RestWebAppSsoUrlLogic
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.impact.explore.iainvest.IAInvestActivity
import atws.shared.account.AllocationListener
import atws.shared.account.ExpandableAllocationDisplayMode
import atws.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.BaseUIUtil
import atws.shared.util.ThemeUtils
import atws.shared.web.WebRequestParams
import control.Control
import org.json.JSONObject
import ssoserver.SsoAction
import ssoserver.SsoActionBrowserType
import utils.Optional2

class AccountInvestFragment(key: BaseSubscription.SubscriptionKey, r: WebRequestParams?) : RestWebAppSubscription(key, r) {

    private var accountSheet: Oe2AccountBottomSheetDialogFragment? = null

    /**
     * Holds the model from the latest "invest" message and stays null until one arrives; optString
     * yields an empty string when data has no model.
     */
    private var model: String? = null

    private fun showAccountSheet() {
        // Assumes the hosting activity is a FragmentActivity; the cast throws otherwise.
        val mgr = (activity() as FragmentActivity).supportFragmentManager
        accountSheet = Oe2AccountBottomSheetDialogFragment.showIfNeeded(
            mgr,
            Oe2AccountBottomSheetDialogFragment.BundleBuilder()
                .setPrimaryAccount(Optional2.ofNullable(Control.getInstance().account))
                .setShowCheckmarks(true)
                .setDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT),
            object : AllocationListener {
                override fun onAccountChosen(account: AllocationAccount?) {
                    // Choices are ignored once openInvestPage has cleared accountSheet, or when no
                    // account is given.
                    if (accountSheet != null && account != null) {
                        if (Control.getInstance().account != account) {
                            Control.getInstance().setAccount(account, true)
                        } else {
                            openInvestPage(account.getDisplayId())
                        }
                    }
                }

                // The filter lists the display id of every account in the allocation data.
                override fun getAccountFilter(): List<String> {
                    return Control.getInstance().allocationDataHolder.accounts.map { it.getDisplayId() }.toMutableList()
                }

                override fun onClose() {}
            }
        )
    }

    private val accountListener = AccountSelectionListener { account ->
        openInvestPage(account.getDisplayId())
    }

    private fun openInvestPage(accountId: String?) {
        // Dismissing and clearing the sheet first makes later onAccountChosen calls from it do
        // nothing.
        accountSheet?.dismiss()

        accountSheet = null

        val delegate = getFragment()

        val manager = delegate?.fragment?.parentFragmentManager

        if (manager != null) {
            // The non-null assertion holds because manager could only be non-null if delegate was.
            InvestPageOpener(manager, delegate!!, this, accountId).dispatch()
        } else {
            logger.err(".openInvestPage(...) is called while Fragment or its FragmentManager is null.")
        }
    }

    class InvestPageOpener(
        manager: FragmentManager,
        private val delegate: BaseActivityDelegate<*>,
        private val accountFragment: AccountInvestFragment,
        private val accountId: String?
    ) : DialogActions(manager) {
        override fun onUnverified() {
            val activity = delegate.activity
            if (activity == null) {
                accountFragment.logger.err(".openInvestPage(...) is called while Activity is null.")
                return
            }
            // Copies the shared impactInvest action before adding parameters, so the parameters go
            // on the copy and not on the shared action.
            val action = SsoAction.impactInvest.copy().setActivity(IAInvestActivity::class.java)
                .addParams(
                    mapOf(
                        "model" to accountFragment.model,
                        "accountId" to accountId,
                        "theme" to ThemeUtils.getThemeName(delegate.fragment.requireContext())
                    )
                )
            SsoAuthenticator.launchSso(activity, action, SsoActionBrowserType.INTERNAL)
        }
    }

    override fun startSession() {
        super.startSession()
        Control.getInstance().addAccountListener(accountListener)
    }

    /**
     * The message must carry an "action" string, and an "invest" message must carry a "data"
     * object; otherwise org.json throws JSONException.
     */
    override fun handleCustomMessage(rawMessage: JSONObject, extra: String?): String? {
        if (rawMessage.getString("action") == "invest") {
            model = rawMessage.getJSONObject("data").optString("model")
            if (!Control.getInstance().allocationDataHolder.isSingleAccount()) {
                // The sheet is shown through runWhenReady rather than directly from the message
                // handler.
                BaseUIUtil.runWhenReady { showAccountSheet() }
            } else {
                // This path passes the display id, as the sheet paths do.
                openInvestPage(Control.getInstance().account?.getDisplayId())
            }
        }
        // Every message, invest or not, is still passed to the superclass, and its result is
        // returned.
        return super.handleCustomMessage(rawMessage, extra)
    }

    override fun onUnsubscribe() {
        // The listener is removed before the superclass unsubscribes, mirroring startSession,
        // which registers it after the superclass starts.
        Control.getInstance().removeAccountListener(accountListener)
        super.onUnsubscribe()
    }

    override fun createUrlLogic(): RestWebAppUrlLogic {
        // The URL logic is built from the raw URL builder and this subscription.
        return RestWebAppSsoUrlLogic(rawUrlBuilder, this)
    }
}
