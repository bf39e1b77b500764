/*
 * Provides the tooltip window for the feedback icon. It exposes one intro entry whose listener is
 * startFeedbackForm, creates an EmojiTooltip for that entry, and matches saved state through a
 * fixed id. Choosing an emoji dismisses the window, then asks the hosting activity to open the
 * feedback form for that icon.
 */
package feedback.ui

import android.os.Bundle
import android.view.Gravity
import android.view.View

import atws.activity.base.BaseActivity
import atws.app.R
import atws.impact.feedback.EmojIcon
import atws.shared.ui.BaseTooltipWindow
import atws.shared.ui.ToolTipData
import atws.shared.ui.tooltip.Tooltip

open class FeedbackPanel(activity: BaseActivity<*>, contentView: View) : BaseTooltipWindow(activity, contentView) {
    // saved id of the feedback tooltip
    private val type = 2

    /**
     * The same id 2 is passed to isShowingForId in isFeedbackShown; both must stay equal for shown-state
     * checks to match this window.
     */
    override val savedId: Int
        get() = type

    override val intros: List<TooltipData>
        get() = listOf(TooltipData(::startFeedbackForm))

    override fun isDismissibleOnBack() = true

    override fun createTooltip(toolTipData: ToolTipData): Tooltip {
        // The cast succeeds only for this class's TooltipData, such as the entry from intros; any
        // other ToolTipData throws ClassCastException.
        return EmojiTooltip(activity, toolTipData as TooltipData)
    }

    fun startFeedbackForm(icon: EmojIcon) {
        // The window is dismissed first, so it is already gone when the form starts.
        dismiss()
        if (activity is BaseActivity<*>) {
            activity.startFeedbackForm(icon)
        }
    }

    /**
     * The data anchors to impact_feedback_icon with TOP or END gravity. The listener is the only
     * state it adds.
     */
    class TooltipData(val feedbackListener: (EmojIcon) -> Unit) : ToolTipData(R.id.impact_feedback_icon, null, null, null, Gravity.TOP or Gravity.END, false, null, null, "Feedback icon")

    companion object {
        @JvmStatic
        fun isFeedbackShown(savedInstanceState: Bundle): Boolean {
            return BaseTooltipWindow.isShowingForId(savedInstanceState, 2)
        }
    }
}
