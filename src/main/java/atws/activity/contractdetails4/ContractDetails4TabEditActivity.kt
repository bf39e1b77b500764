/*
 * Activity that lets the user reorder contract details tabs. fillAdapter builds one row per tab
 * descriptor, either in getTabs order or in an order restored from charCodes. TabEditAdapter shows
 * position 0 as a header that rows can't be moved in front of. On save the row codes are written
 * to user storage, and a TABS_EDITOR_CLOSED local broadcast tells listeners the editor closed
 * before the activity finishes.
 */
package atws.activity.contractdetails4

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.contractdetails4.config.ContractDetails4TabDescriptor
import atws.activity.quotes.edit.BaseEditAdapter
import atws.activity.quotes.edit.BasePageEditActivity2
import atws.activity.quotes.edit.ItemTouchCallback
import atws.app.R
import atws.shared.activity.configmenu.ConfigMenuHost
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.table.ExpandableHolder
import debug.ping.NavigationListener

class ContractDetails4TabEditActivity : BasePageEditActivity2<ContractDetails4TabItem>(), NavigationListener,
    ConfigMenuHost {
    private var m_adapter: TabEditAdapter? = null

    override fun adapter(): BaseEditAdapter<ContractDetails4TabItem>? = m_adapter

    override fun contentRes(): Int = R.layout.quote_page_edit

    override fun customTitleLayoutId(): Int = R.layout.window_title_nofyi_back

    override fun dismissPageConfigurationDialog() {
        super<BasePageEditActivity2>.dismissPageConfigurationDialog()
    }

    override fun fillAdapter(state: Bundle?, selectedRow: String?, charCodes: Array<out String>?, ints: BooleanArray?) {
        val allItems: MutableList<ContractDetails4TabItem> = mutableListOf()

        // With no restored order, every tab appears in descriptor order, and that order is passed
        // to originalOrder.
        if (charCodes == null) {
            val savedTabs = loadAllItems()
            val orderAsSet: MutableList<String> = mutableListOf()
            for (d in savedTabs) {
                allItems.add(makeRow(d))
                orderAsSet.add(d.code().toString())
            }
            originalOrder(orderAsSet.toTypedArray())
        } else {
            val tabsMap: MutableMap<String, ContractDetails4TabDescriptor> = mutableMapOf()
            for (d in loadAllItems()) tabsMap.put(d.code().toString(), d)

            // Restored codes are matched to descriptors by their code string; null or unknown
            // codes are dropped, so a tab missing from charCodes gets no row.
            for (code in charCodes) {
                if (code != null && tabsMap.containsKey(code)) {
                    allItems.add(makeRow(tabsMap[code]!!))
                }
            }
        }

        // mutableListOf creates an ArrayList on the JVM, so the cast holds.
        this.m_adapter = TabEditAdapter(allItems as ArrayList<ContractDetails4TabItem>, this)
    }

    override fun itemMoveCallback(): ItemTouchCallback = ItemTouchCallback(adapter())

    override fun loggerName(): String = "ContractDetails4TabEditActivity"

    override fun notifyActivity() {
        // changes are broadcast in onSaveAndExit
    }

    override fun onSaveAndExit(data: Intent?) {
        // Codes are appended in row order with no separator; for example, rows with codes A, C and
        // B give the string ACB.
        val tabsToSave = StringBuilder()
        for (y in this.m_adapter!!.rows) {
            tabsToSave.append(y.getCode())
        }

        // Nothing is stored when no storage instance exists, but the broadcast and finish still
        // happen.
        UserPersistentStorage.getInstance()?.saveContractDetails4Tabs(tabsToSave.toString())

        val lbm = LocalBroadcastManager.getInstance(this)
        val intent = Intent("TABS_EDITOR_CLOSED")
        lbm.sendBroadcast(intent)

        finish()
    }


    override fun titleResId(): Int = R.string.REARRANGE_TABS

    /**
     * Navigation is never held back: the given action runs at once.
     */
    override fun navigateAway(runnable: Runnable?) {
        runnable?.run()
    }

    override fun configItemsPresent(): Boolean = true

    override fun needSaveConfirmation(): Boolean = false

    override fun supportsTheming(): Boolean = true

    private fun loadAllItems(): List<ContractDetails4TabDescriptor> =
        ContractDetails4TabDescriptor.getTabs()

    private fun makeRow(desc: ContractDetails4TabDescriptor): ContractDetails4TabItem {
        return ContractDetails4TabItem(desc)
    }

    class TabEditAdapter(listRows: ArrayList<ContractDetails4TabItem>, listener: BaseEditAdapter.AdapterHost) :
        BaseEditAdapter<ContractDetails4TabItem>(listRows, listener) {

        override fun onBindViewHolder(holder: BaseEditAdapter<ExpandableHolder?>.RowViewHolder, position: Int) {
            holder.bindRow(getRow2(position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, groupId: Int): RowViewHolder {
            // View type 1, which getItemViewType gives only to position 0, uses the header layout.
            val rowId = if (groupId == 1) R.layout.cd_4_tab_edit_header else R.layout.cd_4_tab_edit_row
            val inflate = (LayoutInflater.from(parent.context).inflate(rowId, parent, false))
            return TextRowViewHolder(inflate, host)
        }

        override fun onRowMoved(fromPosition: Int, toPosition: Int) {
            // position 0 holds the header, rows are never moved in front of it
            if (toPosition == 0) {
                // A drop at 0 is redirected to 1; for example, dragging row 3 to the top leaves it
                // at position 1, just below the header.
                super.onRowMoved(fromPosition, 1)
                return
            }

            super.onRowMoved(fromPosition, toPosition)
        }

        /**
         * Rows here carry no check state, so checking does nothing.
         */
        override fun onRowChecked(position: Int, holder: BaseEditAdapter<ExpandableHolder?>.RowViewHolder?) {
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) 1 else 0
        }

        inner class TextRowViewHolder(view: View, host: AdapterHost) :
            RowViewHolder(view, host) {

            private val label: TextView = view.findViewById(R.id.row_text)

            override fun bindRow(row: ContractDetails4TabItem) {
                super.bindRow(row)
                label.text = row.getTitle2()
            }
        }
    }

}
