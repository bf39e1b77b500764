/*
 * Lists TorviTecItems in a ListView for a BaseTorviTecFragment. reload rebuilds every row from the
 * fragment's TorviTecSubscription, pairing each filtered investment with its record. updateRecord
 * refreshes only the rows whose contract id matches a changed record. The empty text shows loading
 * or no items, depending on the manager's loading state.
 */
package torvitec

import android.view.View
import android.widget.ListView
import app.model.BaseRow
import app.resources.AndroidResources
import atws.activity.recurringinvesttment.BaseTorviTecFragment
import atws.app.R
import atws.shared.torvitec.TorviTecManager
import atws.shared.ui.table.BaseListAdapter
import atws.shared.ui.table.Layout2
import control.Record

class TorviTecListAdapter(
    val fragment: BaseTorviTecFragment,
    layoutId: Int, layout: Layout2<out BaseRow<*, *>?>)
    : BaseListAdapter<TorviTecItem>(fragment, layoutId, layout) {

    override fun isSelectable(): Boolean = false

    override fun getEmptyText(): String {
        return AndroidResources.getString(if (TorviTecManager.getInstance().isLoading) R.string.LOADING else R.string.NO_ITEMS_TO_DISPLAY)
    }

    var transactionsList: ListView

    init {
        // The adapter attaches itself to the list during construction, so the layout must contain
        // transactions_list.
        transactionsList = findViewById2(R.id.transactions_list) as ListView
        transactionsList.adapter = this
    }

    fun reload() {
        val dataList = rows
        dataList.clear()
        // Requires the fragment's subscription to exist and to be a
        // TorviTecSubscription.
        val subscription = fragment.subscription!! as TorviTecSubscription
        val investments = subscription.getFilteredInvestments()
        if (!investments.isEmpty()) {
            for (i in investments) {
                // The record is null when the subscription holds none for that contract id, and
                // both row factories throw on a null record when binding.
                dataList += TorviTecItem(i, subscription.recordsByConid[i.conId])
            }
        }
        notifyChange()
    }

    fun updateRecord(record: Record) {
        val list = rows
        if (list.isEmpty())
            return

        val size = list.size
        // Every matching row is updated, so several rows for the same contract id all refresh.
        for (i in 0 until size) {
            val item = list[i]
            val investment = item.investment
            if (investment != null && investment.conId == record.contract.conId) {
                item.record = record
                notifyRowChanged(i)
            }
        }
    }
}
