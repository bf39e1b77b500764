/*
 * Wraps a toolbar title layout that has a source sub-view and a target sub-view. Each setter
 * writes to the matching text views. setTitle keeps both copies in step, while the secondary title
 * and back navigation exist only under source.
 */
package impact.orderentry

import android.content.Context
import android.view.View
import android.widget.TextView
import atws.app.R

class ToolbarTitleViews(titleView: View) {
    /**
     * This is a computed getter, so it reads sourceView on each call rather than storing a
     * Context.
     */
    val context: Context get() = sourceView.context
    val sourceTitleLabel : TextView
    val sourceSecondaryTitle: TextView
    val sourceView: View
    val targetTitleLabel : TextView

    init {
        // Inside apply the receiver is the source view, so both lookups search only that subtree
        // and not the whole titleView.
        val source = titleView.findViewById<View>(R.id.source).apply {
            sourceTitleLabel = findViewById<TextView>(R.id.titleLabelTextViewS)
            sourceSecondaryTitle = findViewById<TextView>(R.id.secondaryTitleTextViewS)
        }
        sourceView = source
        val target = titleView.findViewById<View>(R.id.target)
        targetTitleLabel = target.findViewById<TextView>(R.id.titleLabelTextViewT)
    }

    fun setSecondaryTitle(title: CharSequence?) {
        // The view is made visible even when title is null, so it stays shown with empty text.
        sourceSecondaryTitle.visibility = View.VISIBLE
        sourceSecondaryTitle.text = title
    }

    fun setTitle(title: CharSequence) {
        sourceTitleLabel.text = title
        targetTitleLabel.text = title
    }

    fun setBackNavigationListener(listener: View.OnClickListener?) {
        // The nullable lookup means a layout without a back_navigation view is skipped without
        // error.
        sourceView.findViewById<View?>(R.id.back_navigation)?.setOnClickListener(listener)
    }
}
