package compliance

import androidx.recyclerview.widget.DiffUtil

import app.compliance.StructuredTableRow

/**
 * Table rows are the same row when their labels match, and unchanged when their values match too.
 */
internal object StructuredRowDiffCallback : DiffUtil.ItemCallback<StructuredTableRow>() {
    override fun areItemsTheSame(oldItem: StructuredTableRow, newItem: StructuredTableRow) =
        oldItem.label == newItem.label

    override fun areContentsTheSame(oldItem: StructuredTableRow, newItem: StructuredTableRow) =
        oldItem == newItem
}
