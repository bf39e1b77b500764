package compliance

import androidx.recyclerview.widget.DiffUtil

import app.compliance.ComplianceAnnotationTimelineRow

/**
 * Timeline rows are the same row when their ids match, and unchanged when all their fields match.
 */
internal object TimelineRowDiffCallback : DiffUtil.ItemCallback<ComplianceAnnotationTimelineRow>() {
    override fun areItemsTheSame(oldItem: ComplianceAnnotationTimelineRow, newItem: ComplianceAnnotationTimelineRow) =
        oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: ComplianceAnnotationTimelineRow, newItem: ComplianceAnnotationTimelineRow) =
        oldItem == newItem
}
