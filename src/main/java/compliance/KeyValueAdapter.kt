/*
 * Shows structured table rows as label and value pairs in a RecyclerView. ListAdapter diffs each
 * submitted list with StructuredRowDiffCallback, and onBindViewHolder copies each row's texts into
 * a holder built by onCreateViewHolder.
 */
package compliance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import app.compliance.StructuredTableRow
import app.ids.LayoutIds2
import app.ids.ViewIds

internal class KeyValueAdapter : ListAdapter<StructuredTableRow, KeyValueAdapter.KeyValueViewHolder>(
    StructuredRowDiffCallback
) {

    override fun onBindViewHolder(holder: KeyValueViewHolder, position: Int) {
        val row = getItem(position)
        holder.labelText.text = row.label
        holder.valueText.text = row.value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyValueViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // The parent is passed only for layout params; RecyclerView attaches the row itself.
        val itemRow: View = layoutInflater.inflate(LayoutIds2.table_row, parent, false)
        return KeyValueViewHolder(itemRow)
    }

    inner class KeyValueViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView) {
        /**
         * The views are looked up once, when the holder is made, so rebinding a recycled row does
         * no lookups.
         */
        val labelText: TextView = itemView.findViewById(ViewIds.tvLabel)
        val valueText: TextView = itemView.findViewById(ViewIds.tvValue)
    }
}
