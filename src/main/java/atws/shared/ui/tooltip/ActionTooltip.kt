/*
 * Builds a tooltip from a ToolTipData that shows a title, a description and one action button, and
 * wires their clicks back to the data's actions. With dismissOnTap set, the description is hidden
 * and the button runs dismissAction. Otherwise the description is shown and runs dismissAction
 * when tapped, while the button runs showAction. Touches do not dismiss it, and its anchor
 * rectangle is stretched toward the tooltip by the arrow size.
 */
package atws.shared.ui.tooltip

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import atws.shared.ui.ToolTipData
import atws.shared.util.BaseUIUtil
import control.AllowedFeatures
import app.ids.AttrIds
import app.ids.LayoutIds2
import app.ids.ViewIds

open class ActionTooltip(context: Context, toolTipData: ToolTipData) :
    Tooltip(
        context,
        LayoutIds2.action_tooltip,
        null,
        BaseUIUtil.getThemeColor(context, AttrIds.tooltip_color),
        toolTipData.gravity,
        false,
        null,
        true,
        if (AllowedFeatures.isHsbcGlobalTraderOnly) BaseUIUtil.getThemeColor(
            context,
            AttrIds.tooltip_background
        ) else null
    ) {

    init {
        contentView.apply {
            isClickable = true
            findViewById<TextView>(ViewIds.tooltip_title).text = toolTipData.title
            findViewById<TextView>(ViewIds.tooltip_description).also {
                it.text = toolTipData.description
                // The description is visible and clickable only when dismissOnTap is false,
                // because the button then runs showAction and the description becomes the way to
                // dismiss.
                it.isVisible = !toolTipData.dismissOnTap
                if (!toolTipData.dismissOnTap) {
                    it.setOnClickListener { v -> onDescriptionClick(toolTipData, v) }
                }
            }
            findViewById<Button>(ViewIds.tooltip_action).also {
                it.text = toolTipData.actionLabel
                if (toolTipData.dismissOnTap) {
                    it.setOnClickListener { v -> onDismissButtonClick(toolTipData, v) }
                } else {
                    it.setOnClickListener { v -> onShowButtonClick(toolTipData, v) }
                }
            }
        }
    }

    override fun isTouchDismissible() = false

    /**
     * Starts from the anchor's visible bounds in screen coordinates; e.g. with TOP gravity, a
     * bottom of 500 and an arrowSize of 20, the bottom becomes 520, while other vertical gravities
     * leave the rect unchanged.
     */
    override fun getAnchorRect(anchor: View): Rect {
        return Rect().also {
            anchor.getGlobalVisibleRect(it)
            // Leave room for the arrow on the side facing the tooltip
            when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP -> it.bottom += arrowSize
                Gravity.BOTTOM -> it.top -= arrowSize
            }
        }
    }

    /**
     * The handlers ignore the clicked view, and a null action makes the click do nothing.
     */
    companion object {
        private fun onDescriptionClick(toolTipData: ToolTipData, view: View) {
            toolTipData.dismissAction?.invoke()
        }

        private fun onDismissButtonClick(toolTipData: ToolTipData, view: View) {
            toolTipData.dismissAction?.invoke()
        }

        private fun onShowButtonClick(toolTipData: ToolTipData, view: View) {
            toolTipData.showAction?.invoke()
        }
    }
}
