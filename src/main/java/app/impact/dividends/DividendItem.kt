/*
 * Wraps a ContractAdjustment as a table row; each property reads the wrapped adjustment on access,
 * and isCash holds only for cash-type adjustments.
 */
package app.impact.dividends

import app.model.BaseRow
import atws.shared.ui.table.ExpanderRowData
import dividends.ContractAdjustment
import portfoliodata.ItemInfo

class DividendItem(val adjustment: ContractAdjustment) : BaseRow<ExpanderRowData, ItemInfo>() {

    val isCash get() = adjustment.adjustmentType == ContractAdjustment.AdjustmentType.CASH

    val exDate get() = adjustment.exDate
    val declarationDate get() = adjustment.recordDate
    val paymentDate get() = adjustment.payDate
    val recordDate get() = adjustment.ratio
}
