/*
 * Shows compliance timeline rows, each with a start and an end date, in a RecyclerView.
 * ListAdapter diffs submitted lists with TimelineRowDiffCallback. onCreateViewHolder inflates the
 * row and finds its views, and onBindViewHolder fills the texts and sets the divider for the row's
 * place in the list.
 */
package compliance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import app.compliance.ComplianceAnnotationTimelineRow
import app.ids.LayoutIds2
import app.ids.StringIds
import app.ids.ViewIds
import app.resources.AndroidResources

internal class TimelineAdapter : ListAdapter<ComplianceAnnotationTimelineRow, TimelineAdapter.TimelineViewHolder>(
    TimelineRowDiffCallback
) {

    override fun onBindViewHolder(holder: TimelineViewHolder, position: Int) {
        val row = getItem(position)
        // The divider shows under every row but the last; with 3 items, positions 0 and 1 show it
        // and position 2 hides it.
        holder.dividerView.isVisible = itemCount - 1 != position
        holder.startText.text = row.start
        // A null end date shows the no_end_date string, so a recycled row never keeps the previous
        // row's end text.
        if (row.end != null) {
            holder.endText.text = row.end
        } else {
            holder.endText.text = AndroidResources.getString(StringIds.no_end_date)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimelineViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val itemRow: View = layoutInflater.inflate(LayoutIds2.timeline_row, parent, false)
        return TimelineViewHolder(itemRow)
    }

    inner class TimelineViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val startText: TextView = itemView.findViewById(ViewIds.tvStart)
        val endText: TextView = itemView.findViewById(ViewIds.tvEnd)
        /**
         * All three views must exist in timeline_row, since each is looked up when the holder is
         * created.
         */
        val dividerView: View = itemView.findViewById(ViewIds.divider)
    }
}
