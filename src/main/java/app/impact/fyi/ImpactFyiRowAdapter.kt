/*
 * Builds impact-style row holders for the notification list. Each holder hides the disclaimer text
 * unless the row is open and its disclaimer is unchecked, and it shows the row's date and time as
 * the title and subtitle.
 */
package app.impact.fyi

import android.view.View
import atws.shared.fyi.BaseFyiListLogic
import atws.shared.fyi.BaseFyiRowAdapter
import atws.shared.fyi.BaseFyiRowAdapter.FyiRowViewHolder
import atws.shared.fyi.FyiSubscriptionBase
import atws.shared.fyi.FyiTableRow

class ImpactFyiRowAdapter(logic: BaseFyiListLogic) : BaseFyiRowAdapter(logic) {

    override fun createRowHolder(view: View, subscription: FyiSubscriptionBase<*>): FyiRowViewHolder {
        return ImpactFyiRowHolder(view, subscription)
    }

    class ImpactFyiRowHolder(view: View, subscription: FyiSubscriptionBase<*>) : FyiRowViewHolder(view, subscription) {

        init {
            // Applying a null row at construction hides the disclaimer text before any row is
            // bound.
            applyRowState(null)
        }

        override fun applyRowState(row: FyiTableRow?) {
            super.applyRowState(row)
            // The disclaimer text is shown only for an opened row whose data does not hide it
            val hideStatus =
                row == null || !row.rowState.isOpened || row.notificationData.isDisclaimerChecked()
            m_disclaimerText.visibility = if (hideStatus) View.GONE else View.VISIBLE
        }

        override fun bindFullDetails(row: FyiTableRow) {
            super.bindFullDetails(row)
            // The date and time labels are set after the base binding, so these values are the
            // ones shown.
            titleView.text = row.dateLabel
            subtitleView.text = row.timeLabel
            linkView.stripUnderLines()
        }
    }
}
