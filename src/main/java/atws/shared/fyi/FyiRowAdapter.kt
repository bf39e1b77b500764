/*
 * Gives FYI rows a holder that adds an open indicator and sets subtitle visibility, title text and
 * subtitle text from the row's opened, bulletin and today flags.
 */
package atws.shared.fyi

import android.view.View
import app.ids.ViewIds
import atws.shared.util.BaseUIUtil

/**
 * Fyi row adapter whose row holder additionally contains an open indicator view.
 */
class FyiRowAdapter(logic: BaseFyiListLogic) :
    BaseFyiRowAdapter(logic) {

    override fun createRowHolder(
        view: View,
        subscription: FyiSubscriptionBase<*>
    ): FyiRowViewHolder {
        return OpenIndicatorHolder(view, subscription)
    }

    internal class OpenIndicatorHolder(
        view: View,
        subscription: FyiSubscriptionBase<*>
    ) : FyiRowViewHolder(view, subscription) {
        val openIndicator: View = view.findViewById(ViewIds.openIndicator)

        /**
         * Runs after openIndicator is assigned. Passing a null row leaves the subtitle GONE until
         * a real row state is applied.
         */
        init {
            applyRowState(null)
        }

        override fun applyRowState(row: FyiTableRow?) {
            super.applyRowState(row)
            val isOpened = row?.rowState?.isOpened == true
            val isOpenedAndNotBulletin = isOpened && !row!!.notificationData.isBulletin()
            // The subtitle shows only for an opened bulletin not dated today. An opened bulletin
            // from yesterday gives VISIBLE; an opened non-bulletin, an opened bulletin from today,
            // or a null row gives GONE.
            subtitleView.visibility = when {
                isOpened && !isOpenedAndNotBulletin && !row!!.isToday -> View.VISIBLE
            else -> View.GONE
            }
        }

        override fun bindClickListeners(row: FyiTableRow) {
            super.bindClickListeners(row)
            // Bulletin rows also respond to a tap on the status view.
            if (row.notificationData.isBulletin()) {
                statusView.setOnClickListener(createRowClickListener(row))
            }
        }

        override fun bindSummary(row: FyiTableRow?) {
            super.bindSummary(row)
            BaseUIUtil.setInvisible(openIndicator, false)
        }

        override fun bindFullDetails(row: FyiTableRow) {
            super.bindFullDetails(row)
            val state = row.rowState
            // Rows from today show the time as the title. Older rows show the date, and once
            // opened they also put the time in the subtitle.
            titleView.text = when {
                row.isToday -> row.timeLabel
                else -> row.dateLabel
            }
            subtitleView.text =
                    if (!row.isToday && state.isOpened) row.timeLabel else ""
            // Shown once opened, invisible otherwise; the summary view keeps it invisible.
            BaseUIUtil.setInvisible(openIndicator, state.isOpened)
        }
    }
}
