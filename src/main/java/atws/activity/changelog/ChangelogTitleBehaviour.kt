/*
 * Drives the changelog title TextView from the scroll state of an AppBarLayout inside a
 * CoordinatorLayout. On each dependency change it reads how far the bar has scrolled and divides
 * that by the total scroll range to get a ratio. The title's margins, line limit and text size are
 * then set between their expanded and collapsed values from that ratio. A reference view
 * (tvTitleSource) gives the expanded position, and the toolbar's icon size is added to the start
 * margin as the bar collapses. The last offset is cached so a callback with an unchanged offset
 * does nothing.
 */
package atws.activity.changelog

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import atws.app.R
import atws.shared.ui.TwsToolbar
import atws.shared.util.BaseUIUtil
import app.resources.AndroidResources
import com.google.android.material.appbar.AppBarLayout
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Moves and resizes the changelog title between its expanded and collapsed positions
 * as the app bar scrolls.
 */
class ChangelogTitleBehaviour(
    val context: Context,
    attrs: AttributeSet?)
    : CoordinatorLayout.Behavior<TextView>(context, attrs) {

    /**
     * Stays -1 until the first AppBarLayout update sets it to the bar's total scroll range.
     */
    private var m_maxOffset = -1
    /**
     * Null until the first pass, so the first callback always lays out the title.
     */
    private var m_lastOffset: Float? = null
    private var m_currentOffsetAbs: Float = 0f
    /**
     * Sizes and line limits are read from resources once, when the behaviour is constructed.
     */
    private var m_collapsedTitleTextSizePx = AndroidResources.getDimensionPixels(R.dimen.changelog_title_collapsed_text_size)
    private var m_expandedTitleTextSizePx = AndroidResources.getDimensionPixels(R.dimen.changelog_title_expanded_text_size)
    private var m_collapsedMaxLines = AndroidResources.getInteger(R.integer.changelog_title_collapsed_max_lines)
    private var m_expandedMaxLines = AndroidResources.getInteger(R.integer.changelog_title_expanded_max_lines)

    override fun layoutDependsOn(parent: CoordinatorLayout, child: TextView, dependency: View): Boolean {
        return dependency is AppBarLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: TextView, dependency: View): Boolean {
        if(dependency is AppBarLayout){
            m_currentOffsetAbs = abs(dependency.y)
            m_maxOffset = dependency.totalScrollRange
        }
        // Returning false tells the CoordinatorLayout the child was not changed on this pass.
        if(m_lastOffset != null && m_lastOffset == m_currentOffsetAbs) return false
        m_lastOffset = m_currentOffsetAbs
        val title = parent.findViewById<TwsToolbar>(R.id.twsToolbar0)
        val offsetSource = parent.findViewById<TextView>(R.id.tvTitleSource)

        // 0 means fully expanded and 1 fully collapsed; for example, an offset of 150 with a range
        // of 300 gives 0.5.
        val ratio = m_currentOffsetAbs / m_maxOffset
        // Shrinks the source top margin toward zero; with a margin of 80 and a ratio of 0.5 this
        // gives 40.
        val topMargin = ((offsetSource.layoutParams as ViewGroup.MarginLayoutParams).topMargin) * max( (1 - ratio), 0f )
        // Moves the start edge right by up to one icon width; with a start of 16, an icon of 48
        // and a ratio of 0.5 this gives 40.
        val startMargin = (offsetSource.layoutParams as ViewGroup.MarginLayoutParams).marginStart + title.iconSize * min(ratio, 1f)
        // The end margin goes from the space right of the source view (less 10dp) plus 10dp down
        // to just 10dp when collapsed.
        val endMargin = (parent.width - offsetSource.width - BaseUIUtil.dpToPx(10)) * max( (1 - ratio), 0f ) + BaseUIUtil.dpToPx(10)
        val bottomMargin = parent.height - (offsetSource.layoutParams as ViewGroup.MarginLayoutParams).topMargin - offsetSource.height * max( (1 - ratio), 0f )

        (child.layoutParams as ViewGroup.MarginLayoutParams).apply{
            this.topMargin = topMargin.toInt()
            marginStart  = startMargin.toInt()
            marginEnd = endMargin.toInt()
            this.bottomMargin = bottomMargin.toInt()
        }
        // Setting the params again makes the view request a layout, so the new margins take
        // effect.
        child.layoutParams = (child.layoutParams as ViewGroup.MarginLayoutParams)
        // The collapsed line limit is used only at exactly the full scroll range.
        if((m_currentOffsetAbs) == m_maxOffset.toFloat()){
            child.maxLines = m_collapsedMaxLines
        } else {
            child.maxLines = m_expandedMaxLines
        }
        // With 40px collapsed, 80px expanded and a ratio of 0.5, the text size is 60px.
        child.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            m_collapsedTitleTextSizePx + (m_expandedTitleTextSizePx - m_collapsedTitleTextSizePx) * max( (1 - ratio), 0f ) )
        return true
    }

}
