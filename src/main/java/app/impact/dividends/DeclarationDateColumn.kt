/*
 * Table column showing each dividend row's declaration date, start-aligned and with its own cell
 * and header layouts. For every cell view the column creates a DeclarationDateHolder, which reads
 * the text from a DividendItem and yields null for any other row.
 */
package app.impact.dividends

import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.model.BaseRow
import app.resources.AndroidResources
import atws.app.R
import atws.shared.ui.table.CellHolderInterface
import atws.shared.ui.table.TableCellHolder
import atws.shared.ui.table.TableColumn

class DeclarationDateColumn : TableColumn<DividendItem>(ID, CELL_WIDTH, Gravity.START, R.id.COLUMN_0, *arrayOf(AndroidResources.getString(R.string.DECLARATION_DATE))) {
    init {
        setCellLayout(R.layout.impact_dividend_declaration_date_cell)
        setHeaderLayout(R.layout.impact_dividend_symbol_header_cell)
    }

    /**
     * Header text gets the column title and this column's gravity, so header and cells align
     * alike.
     */
    override fun setupTextView(view: TextView?) {
        view?.let {
            it.text = title
            it.gravity = this.gravity
        }
    }

    override fun createHolder(view: View): CellHolderInterface<out BaseRow<*, *>, *> = DeclarationDateHolder(view)

    class DeclarationDateHolder(rootView: View) : TableCellHolder(rootView, R.id.TEXT) {
        override fun getCellText(item: BaseRow<*, *>?): String? = if (item is DividendItem) item.declarationDate else null
    }

    companion object {
        const val ID = "idh.dd"
        const val CELL_WIDTH = 34
    }
}
