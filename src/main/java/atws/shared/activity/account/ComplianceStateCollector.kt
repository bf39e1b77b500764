/*
 * Applies each emitted view state to the fragment's view, showing the table, timeline title and
 * timeline only when the matching response field is non-null. The fragment's renderDynamic
 * collects it while resumed. Because it calls requireView, an emission with no view attached would
 * throw IllegalStateException.
 */
package atws.shared.activity.account

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ids.ViewIds
import compliance.ComplianceAnnotationBottomSheetDialogViewState
import kotlinx.coroutines.flow.FlowCollector

class ComplianceStateCollector(
        private val fragment: ComplianceAnnotationBottomSheetDialogFragment
): FlowCollector<ComplianceAnnotationBottomSheetDialogViewState> {
    override suspend fun emit(value: ComplianceAnnotationBottomSheetDialogViewState) {
        val response = value.response
        fragment.requireView().apply {

            val rvTable = findViewById<RecyclerView>(ViewIds.rvTable)
            // A table that is present but empty still counts as non-null and stays visible.
            rvTable.visibility = when (response.table) {
                null -> View.GONE
                else -> View.VISIBLE
            }

            val tvTimelineTitle = findViewById<TextView>(ViewIds.tvTimelineTitle)
            tvTimelineTitle.visibility = when (response.timelineTitle) {
                null -> View.GONE
                else -> View.VISIBLE
            }

            val rvTimeline = findViewById<RecyclerView>(ViewIds.rvTimeline)
            rvTimeline.visibility = when (response.timeline) {
                null -> View.GONE
                else -> View.VISIBLE
            }
        }
    }
}
