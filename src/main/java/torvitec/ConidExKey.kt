/*
 * Wraps a conidEx string as a filter key that can build a ComboContract.
 */
package torvitec

import app.contract3.ComboContract
import logic.NormalizedKey

class ConidExKey(val conidEx: String) : NormalizedKey() {
    fun toContract(): ComboContract {
        return ComboContract(conidEx)
    }
}
