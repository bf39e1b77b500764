/*
 * Builds a check-box column whose cells mirror each row's busy flag and write user toggles back
 * through updateBusy. SelectionCell remembers the last bound row, and the check-box listener
 * always acts on that row.
 */
package scanners.quotes

import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import app.model.BaseRow
import atws.app.R
import atws.shared.ui.table.ColumnHolder
import atws.shared.ui.table.TableColumn
import portfoliodata.Descriptor

class SelectionColumn(name: String?, width: Int) : TableColumn<BaseRow<*, *>?>(
    name, width, Gravity.CENTER, R.id.COLUMN_0,
    *arrayOf<String>("")
) {
    init {
        setCellLayout(R.layout.select_column)
        setHeaderLayout(R.layout.table_header_cell)
    }

    override fun setupTextView(textView: TextView?) {
        if (textView != null) {
            textView.text = getTitle()
            textView.gravity = getGravity()
        }
    }

    override fun createHolder(view: View?): ColumnHolder<*, *>? {
        return SelectionCell(view)
    }
}

class SelectionCell(view: View?) : ColumnHolder<BaseRow<Descriptor?, Any?>?, Descriptor?>(view) {
    private var checkBox: CheckBox? = null
    /**
     * The row is stored so the listener updates whichever row is currently bound.
     */
    private var row: BaseRow<Descriptor?, Any?>? = null
    override fun bindRow(row: BaseRow<Descriptor?, Any?>?) {
        // The row is assigned before the box is set, so a listener fired by the next line writes
        // the new row's own busy value back to it.
        this.row = row
        if (checkBox != null) {
            // A null row unchecks the box, and the listener then does nothing because the row is
            // null.
            checkBox!!.isChecked = if (row != null) row.isBusy else false
        }
    }

    private fun handleCheckChanged(button: CompoundButton, checked: Boolean) {
        // With no bound row the toggle is ignored.
        row?.updateBusy(checked)
    }

    init {
        if (view != null) {
            // A layout without a selection view leaves checkBox null, and binding then skips it.
            val cb: CheckBox? = view.findViewById<CheckBox?>(R.id.selection)
            if (cb != null) {
                checkBox = cb
                checkBox!!.setOnCheckedChangeListener { button, checked ->
                    handleCheckChanged(
                        button,
                        checked
                    )
                }
            }
        }
    }
}
