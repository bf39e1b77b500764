/*
 * One-step tooltip window anchored at the feedback icon, placed top and end, with dismiss and
 * give-feedback actions. The window reads its single intro from items and builds a
 * FeedbackTooltipLayout for it. The positive action dismisses the window and then opens the
 * feedback form. savedId returns 1, and wasShownOnce checks the saved bundle for that same id.
 */
package atws.impact.feedback

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import atws.activity.base.BaseActivity
import atws.app.R
import atws.shared.ui.BaseTooltipWindow
import atws.shared.ui.ToolTipData
import atws.shared.ui.tooltip.ActionTooltip
import atws.shared.ui.tooltip.Tooltip
import atws.shared.util.BaseUIUtil
import app.resources.AndroidResources

class FeedbackIconTooltip(activity: BaseActivity<*>, contentView: View) : BaseTooltipWindow(activity, contentView) {

    /**
     * Must equal the literal 1 in wasShownOnce, or that check would look up a different id.
     */
    private val PRIORITY: Int = 1

    private val items: List<ToolTipData> = listOf(
        ToolTipData(
            R.id.impact_feedback_icon,
            AndroidResources.getJoinedString(R.string.IMPACT_FEEDBACK_TOOLTIP_DESCRIPTION_2, "\${mobileTws}"),
            AndroidResources.getString(R.string.DISMISS_LABEL),
            AndroidResources.getString(R.string.IMPACT_GIVE_FEEDBACK),
            Gravity.TOP or Gravity.END,
            true,
            ::showFeedbackScreen,
            ::dismiss,
            "Feedback icon"
        )
    )

    override fun isDismissibleOnBack() = true

    override fun createTooltip(item: ToolTipData): Tooltip = FeedbackTooltipLayout(activity, item)

    override val savedId: Int get() = PRIORITY

    override val intros: List<ToolTipData> get() = items

    class FeedbackTooltipLayout(context: Context, toolTipData: ToolTipData) : ActionTooltip(context, toolTipData) {
        init {
            contentView.findViewById<TextView>(R.id.title).apply {
                visibility = View.VISIBLE
                text = AndroidResources.getJoinedString(R.string.IMPACT_FEEDBACK_TOOLTIP_TITLE_2, "\${mobileTws}")
            }
        }

        /**
         * Offsets mirror by layout direction. In LTR the base right offset is applied on the left
         * and the right gets 0. In RTL the left is 0 and the base right offset stays on the right.
         */
        override fun getLeftOffset(anchorRect: Rect, contentRect: Rect): Int = if (BaseUIUtil.isRtl()) 0 else super.getRightOffset(anchorRect, contentRect)

        override fun getRightOffset(anchorRect: Rect, contentRect: Rect): Int = if (BaseUIUtil.isRtl()) super.getRightOffset(anchorRect, contentRect) else 0

        override fun getWidthLimit(width: Int): Int = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    private fun showFeedbackScreen() {
        // The tooltip closes first; if activity is not a BaseActivity, no form opens.
        dismiss()
        (activity as? BaseActivity<*>)?.startFeedbackForm(null)
    }

    companion object {
        @JvmStatic
        fun wasShownOnce(savedInstanceState: Bundle): Boolean = BaseTooltipWindow.isShowingForId(savedInstanceState, 1)
    }
}
