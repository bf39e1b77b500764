/*
 * Fetches the user's swap holdings from Control and delivers them to a SwapHoldingsActivity,
 * caching the list while the subscription is subscribed. Subscribing starts loadContracts, which
 * either sends a request or replays the cached list. Responses are posted through
 * BaseTwsPlatform.post and then converted into Control records, keeping only stock-type entries.
 * Binding an activity replays the cache, so a recreated activity gets the list without a new
 * request. Unsubscribing drops the cache.
 */
package atws.activity.selectcontract

import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.base.StateDialogSubscription
import atws.shared.app.BaseTwsPlatform
import app.contract3.ComboContract
import app.contract3.ContractDetailsCallback
import app.contract3.SecType
import control.Control
import control.Record
import app.message.MessageProxy
import org.json.JSONObject

class SwapHoldingsSubscription(key: BaseSubscription.SubscriptionKey) : StateDialogSubscription<SwapHoldingsActivity>(key) {

    var contracts: ArrayList<Record>? = null
    private val contractsKey = "contracts"
    private val conidExKey = "conidEx"
    private val symbolKey = "symbol"
    private val descriptionKey = "description"
    private val secTypeKey = "secType"

    override fun onSubscribe() {
        loadContracts()
    }

    override fun onUnsubscribe() {
        // With the cache cleared, the next subscribe sends a new request.
        contracts = null
    }

    fun loadContracts() {
        // A null cache means no response has arrived yet; an empty list counts as a valid cached
        // result.
        if (contracts == null) {
            Control.getInstance().requestSwapHoldings(object : ContractDetailsCallback.Listener {
                override fun onError(msg: String?) {
                    // Both callbacks are handed to BaseTwsPlatform.post instead of running on the
                    // callback's own thread.
                    BaseTwsPlatform.post { onContractsFailed(this@SwapHoldingsSubscription) }
                }

                override fun onDetails(json: JSONObject?, msgProxy: MessageProxy?) {
                    BaseTwsPlatform.post { onContractsReceived(this@SwapHoldingsSubscription, json) }
                }
            })
        } else {
            activity()?.companiesReceived(contracts!!)
        }
    }

    override fun beforeBind(activity: SwapHoldingsActivity?) {
        super.beforeBind(activity)
        // Replays the cached list to the newly bound activity; if nothing is cached yet, the
        // request still in flight delivers it later.
        contracts?.let { contracts ->
            activity?.companiesReceived(contracts)
        }
    }

    private fun onContractsFailed(subscription: SwapHoldingsSubscription) {
        subscription.activity()?.companiesError()
        subscription.contracts?.clear()
    }

    private fun onContractsReceived(subscription: SwapHoldingsSubscription, response: JSONObject?) {
        // A new list replaces any earlier one, so repeated responses never add to old results.
        subscription.contracts = ArrayList()
        val jsonContracts = response?.optJSONArray(contractsKey)
        if (jsonContracts != null) {
            for (i in 0 until jsonContracts.length()) {
                val jsonContract = jsonContracts.optJSONObject(i)
                // Skips null entries and every entry whose secType code is not a stock type; for
                // example, three entries with one non-stock type give two records.
                if (jsonContract != null && SecType.fromCode(jsonContract.optString(secTypeKey)).isStockType) {
                    val contract = ComboContract(jsonContract.optString(conidExKey))
                    // Reuses the Control record for the conidEx and overwrites its symbol and
                    // description with the response values.
                    Control.getInstance().getRecord(contract).also {
                        it.setSymbol(jsonContract.optString(symbolKey))
                        it.setDescription(jsonContract.optString(descriptionKey))
                    }.also { subscription.contracts!!.add(it) }
                }
            }
        }
        // A null response or a missing contracts array still delivers an empty list, which the
        // activity shows as no positions.
        subscription.activity()?.companiesReceived(subscription.contracts!!)
    }
}
