/*
 * Orders table for contract details that shows only the first five rows plus any always-visible
 * rows, and draws a SeeAllOrdersRow with its own one-column layout. The filter is set in init and
 * applied again before every notifyChange and refresh, so the visible set follows the current row
 * list. isRowTypeChanged compares a recycled view's cached holders with the kind of row, so
 * see-all views and order views are not reused for each other.
 */
package atws.activity.contractdetails

import android.app.Activity
import android.view.View
import app.jaltavio.BaseOrdersModel
import app.jaltavio.LiveOrderRow
import app.snapshot.OrdersTable
import app.table.cells.SeeAllAdapter
import app.table.cells.SeeAllAdapter.SeeAllViewHolder
import app.table.cells.SeeAllOrdersRow
import atws.shared.activity.orders.ContactOrdersListener
import atws.shared.ui.table.Layout2
import atws.shared.ui.table.TableColumn
import atws.shared.ui.table.ColumnHolder

class ContractDetailsTableAdapter(
    activity: Activity?,
    model: BaseOrdersModel<*>,
    listener: ContactOrdersListener,
    column: TableColumn<LiveOrderRow>,
    position: Int
) : OrdersTable(activity, model, listener, column, position) {

    private val headerRows: Layout2<LiveOrderRow>

    init {
        setFilter { row -> isVisibleRow(this, row) }
        applyFilter()
        headerRows = Layout2<LiveOrderRow>(listOf(SeeAllAdapter()))
    }

    override fun columnCount(row: LiveOrderRow?): Int {
        return if (row is SeeAllOrdersRow) 1 else super.columnCount(row)
    }

    override fun getRowLayout(row: LiveOrderRow?): Layout2<LiveOrderRow> {
        return if (row is SeeAllOrdersRow) headerRows else super.getRowLayout(row)
    }

    override fun getRowViewTypeId(row: LiveOrderRow?): Int {
        return (if (row is SeeAllOrdersRow) SeeAllOrdersRow.getLayoutId() else super.getRowViewTypeId(row))
    }

    override fun isRowTypeChanged(element: LiveOrderRow?, convertView: View): Boolean {
        // The view's tag is expected to hold the list of column holders cached when the view was
        // built.
        val cachedHolders = convertView.tag as ArrayList<ColumnHolder<*, *>>
        if (!(element is SeeAllOrdersRow)) {
            cachedHolders.forEach {
                if (it is SeeAllViewHolder) {
                    return true
                }
            }
        } else {
            cachedHolders.forEach {
                if (it !is SeeAllViewHolder) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * The filter runs first so the notification already reflects the trimmed rows.
     */
    override fun notifyChange() {
        applyFilter()
        super.notifyChange()
    }

    override fun refresh() {
        applyFilter()
        super.refresh()
    }

    companion object {
        // Shows the first five rows plus any row that must always stay visible.
        fun isVisibleRow(adapter: ContractDetailsTableAdapter, row: LiveOrderRow): Boolean {
            // The position comes from indexOf on the full row list, so a row at index 5 or later
            // stays only if isAlwaysVisible is true. A row missing from rows gives -1, which
            // passes.
            return adapter.rows.indexOf(row) < 5 || row.isAlwaysVisible()
        }
    }
}
