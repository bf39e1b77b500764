/*
 * Shows one left-aligned description line per table row, with text taken from the row's record.
 * createHolder gives each cell a DescriptionHolder. In that holder, bindRow blanks and hides the
 * text for selected rows and hands other rows to the inherited binding. bindDescription chooses
 * which record text to show and hides the view when there is none.
 */
package app.contract2

import android.view.View
import app.model.BaseRow
import app.model.DisplayItem
import utils.CommonUtils2
import atws.shared.ui.table.BaseDescriptionColumn
import atws.shared.ui.table.ColumnHolder
import atws.shared.ui.table.LeftAlignedColumn
import control.Record

class DescriptionColumn : LeftAlignedColumn() {
    override fun createHolder(view: View?): ColumnHolder<*, *>? {
        return DescriptionHolder(view)
    }

    class DescriptionHolder(view: View?) :
        BaseDescriptionColumn.DescriptionViewHolder(view) {

        /**
         * Left empty, so symbol text and colour passed to this holder are dropped and only the
         * description view is ever filled.
         */
        override fun setSymbolText(sequence: CharSequence?) {
        }
        override fun setSymbolColor(color: Int) {
        }

        override fun bindRow(row: BaseRow<*, *>) {
            // INVISIBLE keeps the cell's space, so selected rows keep their height. Clearing the
            // text stops an earlier row's description from showing again.
            if (row.isSelected) {
                getDescriptionView().apply {
                    visibility = View.INVISIBLE
                    maxLines = 1
                    text = ""
                }
            } else {
                super.bindRow(row)
            }
        }

        override fun bindDescription(quotesRow: DisplayItem) {
            getDescriptionView().apply {
                // Takes impactDescription when it is non-empty, otherwise secondaryText when that
                // is non-empty, otherwise null. A record that is not a Record also gives null.
                // Example: impactDescription "" and secondaryText "ABC" gives "ABC".
                val text =
                    (quotesRow.record() as? Record)?.let { record: Record ->
                        if (CommonUtils2.isNotEmpty(record.impactDescription)) record.impactDescription
                        else if (CommonUtils2.isNotEmpty(record.secondaryText)) record.secondaryText else null
                    }

                if (CommonUtils2.isNotEmpty(text)) {
                    visibility = View.VISIBLE
                    // Direction is forced to LTR, and alignment follows the view's start side.
                    this.textDirection = View.TEXT_DIRECTION_LTR
                    this.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    this.text = text
                } else {
                    // GONE collapses the view, so a row with no description takes no space for it.
                    this.text = ""
                    getDescriptionView().visibility = View.GONE
                }

            }
        }
    }
}
