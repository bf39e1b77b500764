/*
 * Renders the symbol cell of a related-positions table. An open position shows its display name
 * followed by a today label built from the row record's portfolio values. A closed one shows the
 * name with a localized CLOSED tag in the theme's secondary text color. The reported field ids
 * list the market fields behind those label values, and the init block sets the cell and header
 * layouts and string sorting.
 */
package app.activity.relatedpositions

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import atws.activity.contractdetails.BottomSheetToHeaderViewModel
import atws.activity.contractdetails2.RelatedPositionsTableRow
import atws.activity.contractdetails2.RelatedPositionsTextTable
import atws.activity.contractdetails4.BottomSheetHeaderView
import atws.app.R
import atws.shared.persistent.PersistentSettings
import atws.shared.util.BaseUIUtil
import app.columnids.MarketField
import app.resources.AndroidResources
import app.sorting.ValueComparator

class RelatedPositionsSymbolColumn : RelatedPositionsTextTable("rp.sy", 100, Gravity.START, "") {

    override fun getCellText(relatedPositionsTableRow: RelatedPositionsTableRow, context: Context): CharSequence =
        relatedPositionsTableRow.record().let { record ->
            if (record.hasPortfolio()) {
                /**
                 * TextUtils.concat keeps any spans the today label carries, which plain String
                 * concatenation would lose.
                 */
                TextUtils.concat(
                        relatedPositionsTableRow.displayName, " ",
                        BottomSheetHeaderView.buildTodayLabel(
                            BottomSheetToHeaderViewModel.OrderDisplayData(
                                    record.position,
                                    record.averagePrice,
                                    record.marketValue,
                                    record.unrealizedPnl,
                                    record.dailyPnl,
                                    record.dailyPnlPercent(),
                                    BaseUIUtil.getStatusColor(record, record.change, false),
                                    if (PersistentSettings.instance.isShowPositionValueInBaseCurrency) "" else record.currency,
                                    record.isDelayed(),
                                    record.priceRenderingHint()
                            ), context, true
                        )
                )
            } else {
                // A record without portfolio data is shown as closed; this branch yields a plain
                // String with no styling.
                relatedPositionsTableRow.displayName + " [" + AndroidResources.getString(R.string.CLOSED) + "]"
            }
        }

    /**
     * The open-or-closed test matches getCellText, so a closed row's name and bracketed tag both
     * take the secondary color.
     */
    override fun getCellColor(relatedPositionsTableRow: RelatedPositionsTableRow, context: Context): Int? =
        relatedPositionsTableRow.record().let { record ->
            if (record.hasPortfolio()) {
                super.getCellColor(relatedPositionsTableRow, context)
            } else {
                BaseUIUtil.getThemeColor(context, R.attr.secondary_text)
            }
        }

    override fun getHeaderTitle() = "SYMBOL"

    /**
     * The fields named here line up with the record values getCellText passes into the today
     * label.
     */
    private val columnIds: Array<Int> = arrayOf(MarketField.POSITION, MarketField.AVG_PRICE, MarketField.MARKET_VALUE,
            MarketField.UNREALIZED_PNL, MarketField.DAILY_PNL, MarketField.DAILY_PNL_PERCENT, MarketField.CHANGE,
            MarketField.CURRENCY, MarketField.MARKET_DATA_AVAILABILITY)

    override fun getFieldIds() = columnIds

    init {
        setCellLayout(R.layout.cd4_related_positions_symbol_text_cell)
        setCellViewId(R.id.TEXT)
        setHeaderLayout(R.layout.table_header_cell)
        // Rows sort by comparing cell values as strings.
        setComparator(ValueComparator.stringComparator)
    }
}
