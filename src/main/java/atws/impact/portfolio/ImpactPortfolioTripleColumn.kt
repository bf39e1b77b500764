/*
 * Shows a portfolio table column whose cells each hold a primary and a secondary text, both picked
 * by the column's expanded level: levels 0, 1 and 2 each map to their own Position values and
 * header labels, and any other level gives empty strings. The column creates one CellHolder per
 * cell view. The holder's bind reads both texts, chooses their colours and sets the pips
 * decoration. Only while a screen reader is active does it also join the unit, the labels and the
 * texts into one content description. Each cell view gets an accessibility delegate that adds a
 * labelled click action and moves focus back to the cell after a click.
 */
package atws.impact.portfolio

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import app.columnids.MarketField
import app.columns.PortfolioColumn
import app.model.BaseRow
import app.navigation.AppPlatformHolder
import app.resources.AndroidResources
import utils.StringUtils

import atws.app.R
import atws.shared.ui.table.AdjustableTextView
import atws.shared.ui.table.ColumnDecorations
import atws.shared.ui.table.ColoredTextViewHolder
import atws.shared.util.AccessibilityUtils
import atws.shared.util.BaseUIUtil
import atws.shared.util.accessibility.PausedMarketDataAccessibilityDelegate

import control.Record

import portfolio.Position

import portfoliodata.Descriptor

class ImpactPortfolioTripleColumn(name: String?, dataIdx: Int) : PortfolioColumn(name, 100, dataIdx, R.id.COLUMN_1, *arrayOf(AndroidResources.getString(R.string.IMPACT_LAST_CHANGE_PERC), AndroidResources.getString(R.string.IMPACT_TODAYS_PNL), AndroidResources.getString(R.string.IMPACT_TOTAL_PNL))) {

    /**
     * The cell layout must contain the text1 and text2 views that CellHolder looks up. If either
     * is missing, that field is null and bind skips it without failing.
     */
    init {
        setCellLayout(R.layout.impact_column_cell_double)
        setHeaderLayout(R.layout.impact_table_header_cell)
    }

    override fun createPortfolioHolder(view: View?): PortfolioColumn.PortfolioCellHolder {
        return CellHolder(view, this, getColumnWidth())
    }

    /**
     * Gives the primary text per level. For example, level 1 gives the display name, and level 3
     * falls to the else branch and gives an empty string.
     */
    override fun getPortfolioValue(position: Position): String =
            when (getExpandedLevel()) {
                0 -> position.getBaseCode()
                1 -> position.getDisplayName()
                2 -> position.getCategory()
                else -> ""
            }

    /**
     * Records are never shown by this column: its texts come only from Position.
     */
    override fun getRecordValue(record: Record): String {
        return ""
    }

    /**
     * Builds a new six-entry array on each call, with last price, change percent, daily P&L and
     * unrealized P&L next to two ids named only by number.
     */
    override fun getFieldIds(): Array<Int> {
        var fields = arrayOf(MarketField.ID_0, MarketField.ID_2, MarketField.LAST_PRICE, MarketField.CHANGE_PERCENT, MarketField.DAILY_PNL, MarketField.UNREALIZED_PNL)
        return fields
    }

    override fun isSortable(): Boolean {
        return true
    }

    override fun setupTextView(view: TextView?) {
        view?.also {
            it.text = getTitle()
            it.gravity = getGravity()
        }
    }

    /**
     * Gives the label spoken before the primary text. For an unknown level, the return inside the
     * when leaves at once and skips the resource lookup.
     */
    fun getHeaderText(): String {
        var resourceId = when (getExpandedLevel()) {
            0 -> R.string.LAST_PRICE
            1 -> R.string.IMPACT_TODAYS_PNL
            2 -> R.string.IMPACT_TOTAL_PNL
            else -> return ""
        }
        return AndroidResources.getString(resourceId)
    }

    /**
     * Only level 0 has a label for the detail text, so at other levels the detail is spoken with
     * no label.
     */
    fun getChangeHeaderText(): String =
            if (getExpandedLevel() == 0) {
                AndroidResources.getString(R.string.CHANGE_PERCENT)
            } else {
                ""
            }

    /**
     * Gives the secondary text per level: level 0 gives net change, level 1 the currency and level
     * 2 the country.
     */
    fun getDetailText(position: Position): String =
            when (getExpandedLevel()) {
                0 -> position.getNetChange()
                1 -> position.getCurrency()
                2 -> position.getCountry()
                else -> ""
            }

    class CellHolder(view: View?, val column: ImpactPortfolioTripleColumn, dataIdx: Int) : PortfolioColumn.PortfolioCellHolder(view, R.id.text1, dataIdx) {
        private val view: View?
        val primaryText: AdjustableTextView?
        val secondaryText: AdjustableTextView?

        init {
            this.view = view
            primaryText = view?.findViewById<AdjustableTextView>(R.id.text1)
            secondaryText = view?.findViewById<AdjustableTextView>(R.id.text2)
            // The whole cell view takes focus, so clicks and screen-reader focus land on the cell
            // rather than on its texts.
            view?.apply {
                focusable = View.FOCUSABLE
                // The whole cell is read out as one item, not its single texts
                primaryText?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                secondaryText?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                ViewCompat.setAccessibilityDelegate(this, ImpactPortfolioTripleColumnAccessibilityDelegate())
            }
        }

        /**
         * A null position gives an empty string. The inner return leaves formatCell directly with
         * the column's value.
         */
        override fun formatCell(position: Position?): String {
            return position?.let { return column.getPortfolioValue(it) } ?: ""
        }

        /**
         * Gives the unit text that opens the spoken description, or an empty string when the row
         * has no portfolio row.
         */
        private fun getDescription(e: BaseRow<*, *>): String {
            return PortfolioColumn.getPortfolioRow(e)?.getUnit() ?: ""
        }

        /**
         * Joins the parts with no separators except the space inside each label pair. For example,
         * unit "U", label "H" and cell "5" give "UH 5" followed by the paused-data announcement.
         */
        private fun buildContentDescription(e: BaseRow<*, *>, cellText: String?, detailText: String?): String {
            val stringBuilder = StringBuilder(getDescription(e))
            if (StringUtils.isNotEmpty(cellText)) {
                stringBuilder.append(column.getHeaderText()).append(" ").append(cellText)
            }

            if (StringUtils.isNotEmpty(detailText)) {
                stringBuilder.append(column.getChangeHeaderText()).append(" ").append(detailText)
            }

            return stringBuilder.append(AndroidResources.getString(R.string.ACCESSIBILITY_PAUSED_MARKET_DATA_ANNOUNCE)).toString()
        }

        /**
         * Rows without a portfolio row give an empty detail text, which the colour and description
         * steps then treat as empty.
         */
        private fun getDetailText(e: BaseRow<*, *>): String? = PortfolioColumn.getPortfolioRow(e)?.let { column.getDetailText(it) } ?: ""

        /**
         * The listener goes on the whole cell view, not only on the text view passed to the base
         * holder.
         */
        override fun setClickListener(listener: View.OnClickListener?) {
            view?.setOnClickListener(listener)
        }

        override fun bind(i: Int, e: BaseRow<Descriptor, Any>) {
            val cellText = getCellText(e)
            val detailText = getDetailText(e)
            // Int.MAX_VALUE is the marker for "no colour from the row". The checks below replace
            // it.
            var color = compareValues(e, cellText)
            // No colour from the row itself: the first mode keeps the neutral colour, the others are coloured by value
            if (color == Int.MAX_VALUE) {
                color = if (column.getExpandedLevel() == 0) {
                    getDefaultTextColor()
                } else {
                    // Outside level 0, the colour comes from the sign of the text, with the
                    // default text colour as the fallback.
                    BaseUIUtil.getSignColor(cellText, getDefaultTextColor())
                }
            }
            // The detail colour falls back to the sign colour at every level, including level 0.
            var detailColor = compareValues(e, detailText)
            if (detailColor == Int.MAX_VALUE) {
                detailColor = BaseUIUtil.getSignColor(detailText, getDefaultTextColor())
            }
            // The pips decoration is applied to the primary view before its colour and text are
            // set.
            ColumnDecorations.setPips(ColoredTextViewHolder.asRecordWrapper(e), primaryText, cellText)
            primaryText?.setTextColor(color)
            secondaryText?.setTextColor(detailColor)
            primaryText?.text = StringUtils.nullToEmpty(cellText)
            secondaryText?.text = StringUtils.nullToEmpty(detailText)
            val v = view
            // Builds the description string only while a screen reader runs, so the extra work is
            // skipped otherwise.
            if (AccessibilityUtils.isScreenReaderActive(this.view?.context)) {
                v?.contentDescription = buildContentDescription(e, cellText, detailText)
            }
        }

        /**
         * Uses the row comparison colour when one exists. Otherwise it uses the sign of the cell
         * text.
         */
        override fun getDefaultColor(e: BaseRow<*, *>?): Int {
            val color = compareRows(e)
            return if (color == Int.MAX_VALUE) BaseUIUtil.getSignColor(getCellText(e), getDefaultTextColor()) else color
        }
    }

    class ImpactPortfolioTripleColumnAccessibilityDelegate : PausedMarketDataAccessibilityDelegate() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // Adds a click action with its own label on top of what the paused-market-data
            // delegate sets.
            info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, AndroidResources.getString(R.string.ACCESSIBILITY_ACTION_LABEL_SWITCH)))
        }

        override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
            // After a click the cell takes accessibility focus again so its new content is read
            if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                host.sendAccessibilityEventUnchecked(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED))
            }

            // The base delegate still fills in every event after the extra focus event has been
            // sent.
            super.onPopulateAccessibilityEvent(host, event)
        }
    }
}
