/*
 * Wraps a tab descriptor as a keyed table row whose title, code and key all come from that
 * descriptor, while selection always reads false and setting it is ignored.
 */
package atws.activity.contractdetails4

import app.model.SimpleRow
import app.tablekeys.KeyedRow
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor

class ContractDetails4TabItem(val descriptor: ContractDetails4TabDescriptor) : SimpleRow(), KeyedRow {
    fun getTitle2(): String {
        return descriptor.title(null)
    }

    override fun isSelected(): Boolean {
        return false
    }

    override fun setSelected(selected: Boolean) {
    }

    /**
     * Tabs are only reordered in the editor, never hidden, so an item is always shown.
     */
    override fun isExpanded(): Boolean {
        return true
    }

    override fun setExpanded(value: Boolean) {
    }

    fun getCode(): Char {
        return descriptor.code()
    }

    override fun getKey(): String {
        // The key is the descriptor's one-character code as a string, so code 'Q' gives the key
        // "Q".
        return descriptor.code().toString() + ""
    }
}
