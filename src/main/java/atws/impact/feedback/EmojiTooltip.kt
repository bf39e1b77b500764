/*
 * Impact-styled emoji tooltip. The base tooltip gets the theme's elevated background colour and
 * the impact layout, then each of the three emoji views is bound to its EmojIcon value.
 */
package atws.impact.feedback

import android.content.Context
import android.view.ViewGroup
import atws.app.R
import atws.shared.util.BaseUIUtil
import feedback.ui.EmojiTooltip as BaseEmojiTooltip
import feedback.ui.FeedbackPanel

class EmojiTooltip(context: Context, toolTipData: FeedbackPanel.TooltipData) :
    BaseEmojiTooltip(context, toolTipData, BaseUIUtil.getThemeColor(context, R.attr.impact_elevated_background), R.layout.impact_emoji_tooltip) {

    init {
        bindEmojiClick(contentView.findViewById(R.id.like), EmojIcon.LIKE, toolTipData)
        bindEmojiClick(contentView.findViewById(R.id.do_not_like), EmojIcon.DISLIKE, toolTipData)
        bindEmojiClick(contentView.findViewById(R.id.suggestion), EmojIcon.SUGGESSTION, toolTipData)
    }

    /**
     * Width is never capped, so the tooltip wraps its content whatever width is passed.
     */
    override fun getWidthLimit(width: Int): Int = ViewGroup.LayoutParams.WRAP_CONTENT
}
