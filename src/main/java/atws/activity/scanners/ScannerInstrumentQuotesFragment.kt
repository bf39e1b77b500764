/*
 * Shows a predefined quote list with multi-select so the user can add the chosen instruments to
 * watchlists. Each row's isBusy flag serves as its selected state. selectAll and deSelectAll set
 * the flag across rows, the selection property collects the source of each flagged row, and the
 * select-all checkbox is recomputed from the flags whenever a row changes. Selection survives
 * recreation in three steps: onSaveInstanceGuarded saves the flags as a boolean array,
 * onViewStateRestoredGuarded picks the array up, and onResumeGuarded reapplies it by position once
 * the adapter rows exist.
 */
package atws.activity.scanners

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import atws.activity.quotes.QuotesPredefinedFragment
import atws.app.R
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment
import atws.shared.util.ResultCallback
import contract.item.QuotePersistentItem

class ScannerInstrumentQuotesFragment : QuotesPredefinedFragment() {
    /**
     * Holds the flags restored from saved state only until the next resume applies them to the
     * rows.
     */
    private var m_selectedItems: BooleanArray? = null
    private var selectAllCheckBox: CheckBox? = null

    private fun deSelectAll() {
        val adapter = currentAdapter ?: return
        // Clears every row, selectable or not.
        for (row in adapter.rows) {
            row.isBusy = false
        }
        adapter.notifyDataSetChanged()
    }

    private fun selectAll() {
        val adapter = currentAdapter ?: return
        // Only selectable rows are marked, so non-selectable rows never count as selected.
        adapter.rows.asSequence().filter { it.isSelectable }.forEach { it.isBusy = true }
        adapter.notifyDataSetChanged()
    }

    private fun updateSelectAllCheckBox() {
        val adapter = currentAdapter ?: return
        // Checked when no selectable row is left unmarked, which also makes it checked when the
        // list has no selectable rows.
        selectAllCheckBox?.let { box ->
            box.isChecked = !adapter.rows.any { it.isSelectable && !it.isBusy }
        }
    }

    /**
     * Builds a new list in row order on each read, and is empty when there is no adapter.
     */
    val selection: List<QuotePersistentItem>
        get() = ArrayList<QuotePersistentItem>().also { outList ->
            currentAdapter?.rows?.let { rows ->
                for (row in rows) {
                    if (row.isBusy) {
                        outList.add(row.source)
                    }
                }
            }
        }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.scanner_instrument_quotes, container, false).apply {
            selectAllCheckBox = findViewById(R.id.select_all)
            selectAllCheckBox?.run {
                setOnClickListener {
                    // The click has already toggled isChecked, so the new state decides whether to
                    // mark or clear all rows.
                    if (isChecked) {
                        selectAll()
                    } else {
                        deSelectAll()
                    }
                }
            }
            findViewById<Button>(R.id.save_to)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The selection is built once for the empty check and again for the dialog.
                    if (selection.isEmpty()) {
                        Toast.makeText(this@ScannerInstrumentQuotesFragment.context, R.string.NO_CONTRACT_IS_SELECTED, Toast.LENGTH_LONG).show()
                    } else {
                        AddToWatchlistsBottomSheetDialogFragment.showForQuotes(selection, parentFragmentManager)
                    }
                }
            })
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        currentAdapter?.rows?.let { rows ->
            m_selectedItems?.let {
                // Flags are applied by position up to the shorter length; for example, 5 saved
                // flags and 3 rows restore only the first 3. Rows must keep their order for the
                // flags to line up.
                val count = rows.size.coerceAtMost(it.size)
                for (i in 0 until count) {
                    rows[i].isBusy = it[i]
                }
                // Cleared so that a later resume does not overwrite choices made since the
                // restore.
                m_selectedItems = null
            }
            // Any change to a row recomputes the select-all checkbox.
            rows.forEach { it.changeListener = ResultCallback<Boolean> { updateSelectAllCheckBox() } }
        }
        // Also runs when there is no adapter, in which case updateSelectAllCheckBox returns early.
        updateSelectAllCheckBox()
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        // One flag per row, by index, under the same key that onViewStateRestoredGuarded reads.
        currentAdapter?.rows?.let { rows ->
            outState.putBooleanArray("atws.selected_items", BooleanArray(rows.size) { rows[it].isBusy })
        }
    }

    override fun onViewStateRestoredGuarded(savedInstanceState: Bundle?) {
        super.onViewStateRestoredGuarded(savedInstanceState)
        m_selectedItems = savedInstanceState?.getBooleanArray("atws.selected_items")
    }
}
