/*
 * Supplies the related-positions table adapter, whose row selection is an anonymous PositionsModel
 * named CD4RelatedPositionsTableModel. Its splitSymbols cuts a FIX-style string at field
 * separators and keeps the part of each piece that comes before the first group separator. Null or
 * empty input gives an empty list.
 */
package app.activity.relatedpositions

import atws.activity.contractdetails2.PositionsAdapter
import atws.activity.contractdetails2.PositionsModel
import atws.activity.contractdetails2.RelatedPositionsSectionWrapper
import atws.activity.contractdetails2.RelatedPositionsTableRow
import atws.shared.ui.table.ActivityHost
import atws.shared.ui.table.FixedColumnTableModelAdapter
import atws.shared.ui.table.Layout2
import atws.shared.ui.table.RowSelection
import com.connection.fix.FixUtils
import app.model.BaseRow
import utils.CommonUtils2
import utils.StringUtils

class RelatedPositionsTableAdapter(
        tableAdapterContext: ActivityHost,
        sectionWrapper: RelatedPositionsSectionWrapper?,
        rowSelection: RowSelection<RelatedPositionsTableRow>?,
        columnWidth: Int,
        rowHeight: Int,
        layout: Layout2<*>
) : PositionsAdapter(tableAdapterContext, sectionWrapper, rowSelection, columnWidth, rowHeight, layout) {

    /**
     * Replaces the base row selection with the model below, handing it this adapter.
     */
    override fun createRowSelection(adapter: FixedColumnTableModelAdapter<*>?): RowSelection<RelatedPositionsTableRow> =
        object : PositionsModel(this) {
            override fun getName() = "CD4RelatedPositionsTableModel"
            // For example, "A", group separator, "x", field separator, "B" gives [A, B]. A piece
            // with no group separator is kept whole, because substringBefore returns the full
            // string when the delimiter is absent.
            override fun splitSymbols(s: String?): MutableList<String> {
                val result = mutableListOf<String>()
                // The s!! below runs only after this non-empty check passes.
                if (CommonUtils2.isNotEmpty(s)) {
                    // each field holds a group; only the part before the group separator is kept
                    StringUtils.split(s!!, FixUtils.FS_STRING).forEach { groupPart ->
                        result.add(groupPart.substringBefore(FixUtils.GS_STRING))
                    }
                }
                return result
            }
        }
}
