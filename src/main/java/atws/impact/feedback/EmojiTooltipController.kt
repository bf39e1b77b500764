/*
 * Feedback panel that shows the impact EmojiTooltip. createTooltip casts its data to
 * FeedbackPanel.TooltipData, so any other ToolTipData subtype throws ClassCastException.
 */
package atws.impact.feedback

import android.view.View
import atws.activity.base.BaseActivity
import atws.shared.ui.ToolTipData
import atws.shared.ui.tooltip.Tooltip
import feedback.ui.FeedbackPanel

class EmojiTooltipController(activity: BaseActivity<*>, contentView: View) : FeedbackPanel(activity, contentView) {
    override fun createTooltip(toolTipData: ToolTipData): Tooltip = EmojiTooltip(activity, toolTipData as FeedbackPanel.TooltipData)
}
