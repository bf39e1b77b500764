/*
 * Fetches account-detail fields for the selected account and passes the parsed Sections to an
 * AccountDetailsFragment. onSubscribe registers an account listener and requests the current
 * account. selectAccount sends a request only for an account that differs from the last one
 * requested. The response's JSON payload is parsed, stored in model and pushed to the fragment on
 * the UI thread. A selection or a cancel first tells the fragment the account changed, then
 * requests the new account.
 */
package impact.accountdetails

import account.AccountFieldsMessage
import account.AccountSelectionAdapter
import account.AllocationAccount
import atws.activity.base.BaseActivity
import atws.impact.account.details.AccountDetailsFragment
import atws.shared.activity.base.BaseSubscription
import utils.CommonUtils2
import control.Control
import request.RequestCallback
import app.message.MessageProxy
import app.text.tags.FixTags
import org.json.JSONObject

class AccountDetailsSubscription(key: BaseSubscription.SubscriptionKey) :
    BaseSubscription<BaseActivity<*>>(key) {

    /**
     * Holds the last parsed response. It is readable by the fragment but set only by the response
     * callback.
     */
    var model: Sections? = null
        private set
    /**
     * The account last requested, used to skip repeat requests for the same account.
     */
    private var account: AllocationAccount? = null

    private val requestCallback = object : RequestCallback() {
        override fun onError(message: String?) {
            utils.CommonUtils2.logErrorMessage("Impact request account details failed: $message")
        }

        override fun onResponse(response: MessageProxy?) {
            val data = FixTags.JSON_PAYLOAD.readFrom2(response?.parsedMessage)
            // Responses with an empty payload are dropped and leave model unchanged.
            if (CommonUtils2.isNotEmpty(data)) {
                val json = JSONObject(data)
                val m = Sections.parse(json)
                storeModel(m)
                val fragment = this@AccountDetailsSubscription.fragment
                if (fragment is AccountDetailsFragment) {
                    // Responses arrive off the UI thread, so the fragment is updated through the
                    // activity's UI thread. Nothing is posted if no activity is bound.
                    activity()?.runOnUiThread {
                        fragment.updateModel(model)
                    }
                }
            }
        }
    }

    private fun onAccountEvent() {
        refreshDetails()
    }

    private fun chooseAccount(account: AllocationAccount?) {
        selectAccount(account)
    }

    private fun storeModel(m: Sections?) {
        model = m
    }

    private val accountListener = object : AccountSelectionAdapter() {

        override fun onCancel() {
            onAccountEvent()
        }

        override fun accountSelected(selected: AllocationAccount?) {
            // The fragment is told first, then a request goes out only if the selection is new and
            // non-null.
            onAccountEvent()
            chooseAccount(selected)
        }
    }

    override fun onSubscribe() {
        Control.getInstance().addAccountListener(accountListener)
        selectAccount(Control.getInstance().account)
    }

    override fun onUnsubscribe() {
        Control.getInstance().removeAccountListener(accountListener)
    }

    fun selectAccount(selected: AllocationAccount?) {
        // A null selection, or one equal to the current account, sends nothing.
        if (selected != null &&
            !CommonUtils2.equalObjects(selected, account)
        ) {
            account = selected
            val accId = selected.displayId
            val req = AccountFieldsMessage.createFromFields(accId, "I")
            Control.getInstance().sendMessage(req, requestCallback)
        }
    }

    /**
     * Has effect only when the bound fragment is an AccountDetailsFragment, and calls it on the UI
     * thread.
     */
    fun refreshDetails() {
        val fragment = this@AccountDetailsSubscription.fragment
        if (fragment is AccountDetailsFragment) {
            runOnUi {
                fragment.onAccountChanged()
            }
        }
    }

    override fun onActivityBound(activity: BaseActivity<*>?) {
    }

    override fun onActivityUnbound(activity: BaseActivity<*>?) {
    }
}
