/*
 * Turns a JSON reply into a list of MostActiveOptionsSubscription.Instrument objects for a
 * ContractsListener, while error text from the base command goes to onContractsError instead.
 */
package app.contract2

import app.message.MessageProxy
import command.BaseCommand
import org.json.JSONObject

internal class ContractsParser(private val processor: ContractsListener) : BaseCommand() {
    private val contractsKey = "contracts"

    override fun onMessage(error: String) {
        processor.onContractsError(error)
    }

    override fun onJsonMessage(obj: JSONObject?, message: MessageProxy?) {
        val list = arrayListOf<MostActiveOptionsSubscription.Instrument>()
        obj?.optJSONArray(contractsKey)?.let {
            for (i in 0..(it.length() - 1)) {
                val item = it.optJSONObject(i)
                item?.run {
                    list.add(MostActiveOptionsSubscription.Instrument(this))
                }
            }
        }
        // Reached even when the object or its contracts array is missing, so the listener always
        // gets a list, empty in that case; array entries that are not objects are skipped.
        processor.onContractsLoaded(list)
    }

    interface ContractsListener {
        fun onContractsLoaded(contracts: ArrayList<MostActiveOptionsSubscription.Instrument>)
        fun onContractsError(error: String?)
    }
}
