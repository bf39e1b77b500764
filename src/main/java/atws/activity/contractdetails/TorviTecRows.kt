/*
 * Order list logic for contract details that adds extra rows to the list: one TorviTecRow for each
 * recurring investment on the sort rule's conid, and one SeeAllOrdersRow when the data store has
 * orders. Investments are added only if recurring investments are allowed and either the account
 * is a group or all with accounts known to the manager, or the current account is eligible.
 * onPrepareList undoes these additions by removing the tracked investment rows and the summary
 * row.
 */
package atws.activity.contractdetails

import app.contract3.ComboContract
import app.jaltavio.TorviTecRow
import app.model.BaseRow
import app.model.ListModel
import app.table.cells.SeeAllOrdersRow
import atws.shared.torvitec.TorviTec
import atws.shared.torvitec.TorviTecManager
import control.AllowedFeatures
import control.Control
import logic.ExtendedOrdersLogic
import logic.LogicCallbacks
import java.util.concurrent.CopyOnWriteArrayList

class TorviTecRows(
    listModel: ListModel?,
    callbacks: LogicCallbacks?,
    actualRule: ComboContract?,
    allTrades: Long,
    icsOrdersVisibleOnly: List<Int>?,
    availableChartPeriod: Int,
    intradayBarSizeSetting: String?,
    tradingHours: String?,
    cdData: ContractDetailsModel
) : ExtendedOrdersLogic(
    listModel, callbacks, actualRule, allTrades, icsOrdersVisibleOnly,
    availableChartPeriod, intradayBarSizeSetting, tradingHours, true
) {
    private val cdData: ContractDetailsModel = cdData

    /**
     * Keeps track of the investment rows added to the list so that onPrepareList can remove
     * exactly those.
     */
    private val addedRows = CopyOnWriteArrayList<TorviTecRow>()
    /**
     * Built once and reused, so removal and the contains check below work on the same object.
     */
    private val summaryRow = SeeAllOrdersRow(cdData)

    override fun onListChanged(rows: MutableList<BaseRow<*, *>>) {
        val allOrders = dataStore.orders
        val groupControl = Control.getInstance().account
        if (groupControl != null && AllowedFeatures.isRecurringInvestments() &&
            (groupControl.isGroupOrAll && TorviTecManager.getInstance().hasAccounts() ||
                    TorviTecManager.getInstance().isCurrentAccountEligible)
        ) {
            // Group or all accounts take investments across all accounts; a single account takes
            // only its own.
            val ris = if (groupControl.isGroupOrAll) {
                TorviTecManager.getInstance()
                    .getAllInvestmentsForConId(sortRule?.conId!!)
            } else {
                TorviTecManager.getInstance().getInvestmentsForConId(sortRule?.conId!!)
            }
            ris.forEach { ri: TorviTec? ->
                val row = TorviTecRow(ri, cdData.record)
                addedRows.add(row)
                rows.add(row)
            }
        }

        // The contains check keeps the list at no more than one summary row.
        if (!allOrders.isNullOrEmpty() && !rows.contains(summaryRow)) {
            rows.add(summaryRow)
        }
    }

    override fun onPrepareList(rows: MutableList<BaseRow<*, *>>) {
        rows.removeAll(addedRows)
        addedRows.clear()
        rows.remove(summaryRow)
    }
}
