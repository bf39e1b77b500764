/*
 * Shows a feedback popup holding up to four emoji buttons, built on the shared Tooltip. The init
 * block looks up each button in the inflated content and wires its click through the companion's
 * onEmojiClick to the TooltipData's feedbackListener, passing the matching EmojIcon. The overrides
 * fix the width to a dimension resource and stretch the anchor rectangle by the arrow size. They
 * also zero one horizontal offset depending on layout direction and keep the popup open when the
 * user touches outside it.
 */
package feedback.ui

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View

import app.resources.AndroidResources
import atws.app.R
import atws.impact.feedback.EmojIcon
import atws.shared.ui.tooltip.Tooltip
import atws.shared.util.BaseUIUtil

open class EmojiTooltip(context: Context, toolTipData: FeedbackPanel.TooltipData, bgColor: Int, layoutRes: Int) : Tooltip(context, layoutRes, null, bgColor, toolTipData.gravity, false, null, true) {
    /**
     * Uses the theme's bg_level_1_content color as the background and emoji_tooltip as the layout.
     */
    constructor(context: Context, toolTipData: FeedbackPanel.TooltipData) : this(context, toolTipData, BaseUIUtil.getThemeColor(context, R.attr.bg_level_1_content), R.layout.emoji_tooltip)

    /**
     * This override and getRightOffset mirror each other: for a given layout direction one of them
     * returns 0 and the other returns the parent's right offset.
     */
    override fun getLeftOffset(rect: Rect, rect2: Rect): Int {
        return if (BaseUIUtil.isRtl()) {
            0
        } else {
            super.getRightOffset(rect, rect2)
        }
    }

    override fun getRightOffset(rect: Rect, rect2: Rect): Int {
        return if (BaseUIUtil.isRtl()) {
            super.getRightOffset(rect, rect2)
        } else {
            0
        }
    }

    init {
        // A button id missing from the layout is skipped, so a layoutRes passed to the primary
        // constructor may hold any subset of the four buttons.
        val viewContent = contentView
        val likeButton = viewContent.findViewById<View?>(R.id.like)
        if (likeButton != null) {
            bindEmojiClick(likeButton, EmojIcon.LIKE, toolTipData)
        }
        val dislikeButton = viewContent.findViewById<View?>(R.id.do_not_like)
        if (dislikeButton != null) {
            bindEmojiClick(dislikeButton, EmojIcon.DISLIKE, toolTipData)
        }
        val suggestionButton = viewContent.findViewById<View?>(R.id.suggestion)
        if (suggestionButton != null) {
            bindEmojiClick(suggestionButton, EmojIcon.SUGGESSTION, toolTipData)
        }
        val bugButton = viewContent.findViewById<View?>(R.id.bug)
        if (bugButton != null) {
            bindEmojiClick(bugButton, EmojIcon.BUG, toolTipData)
        }
    }

    fun bindEmojiClick(emojiButton: View, emojIcon: EmojIcon, tooltipData: FeedbackPanel.TooltipData) {
        // Setting the listener replaces any earlier click listener on the same view.
        emojiButton.setOnClickListener { onEmojiClick(tooltipData, emojIcon, it) }
    }

    override fun getWidthLimit(i: Int): Int {
        return AndroidResources.getDimension2(R.dimen.emoji_tooltip_width).toInt()
    }

    override fun getAnchorRect(anchor: View): Rect {
        val anchorRect = Rect()
        // The rectangle covers only the visible part of the anchor, in screen coordinates.
        anchor.getGlobalVisibleRect(anchorRect)
        // extend the anchor by the arrow size on the side facing the tooltip
        when (gravity and 112) {
            // The case is chosen by the vertical part of gravity. For example, with an arrow size
            // of 20 and a top edge at 500, the top edge moves to 480.
            Gravity.BOTTOM -> anchorRect.top -= Tooltip.arrowSize
            Gravity.TOP -> anchorRect.bottom += Tooltip.arrowSize
        }
        return anchorRect
    }

    override fun isTouchDismissible(): Boolean {
        // Because outside touches do not dismiss the popup, it closes by other paths, such as an
        // emoji click leading to FeedbackPanel.startFeedbackForm, which calls dismiss.
        return false
    }

    companion object {
        private fun onEmojiClick(tooltipData: FeedbackPanel.TooltipData, emojIcon: EmojIcon, view: View) {
            tooltipData.feedbackListener(emojIcon)
        }
    }
}
