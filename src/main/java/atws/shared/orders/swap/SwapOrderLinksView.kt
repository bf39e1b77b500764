/*
 * Row of order links that switches among an estimate-amounts link, a separator and two disclaimer
 * views depending on the kind of order. updateDisclaimer is the entry point, and setEnabled copies
 * the enabled flag onto all four children.
 */
package atws.shared.orders.swap

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import atws.shared.util.BaseUIUtil
import app.ids.LayoutIds2
import app.ids.ViewIds
import utils.inflate2

class SwapOrderLinksView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private lateinit var m_estimateAmounts: View
    private lateinit var m_disclaimer: View
    private lateinit var m_disclaimerSeparator: View
    private lateinit var m_disclaimerLink: TextView

    init {
        // Runs first because every setter touches the lateinit views.
        findViews()
    }

    fun setDisclaimerVisible(visible: Boolean) {
        // The two disclaimer views exclude each other: true shows the link and hides the plain
        // disclaimer, false does the reverse.
        m_disclaimer.visibility = if (visible) GONE else VISIBLE
        m_disclaimerLink.visibility = if (visible) VISIBLE else GONE
        if (visible) {
            BaseUIUtil.setUrlIfNeeded(m_disclaimerLink, null)
        }
    }

    fun updateDisclaimer(
        isSwapTransfer: Boolean,
        isSwap: Boolean,
        isRebalance: Boolean,
        disclaimerClickListener: OnClickListener
    ) {
        // Example: a rebalance that is neither a swap nor a transfer shows the estimate amounts,
        // the separator and the plain disclaimer, while a swap rebalance hides the estimates and
        // shows the link.
        setEstimateAmountsVisible(!isSwapTransfer && !isSwap)
        if (isRebalance) {
            setDisclaimerVisible(isSwap)
        } else {
            m_disclaimer.visibility = GONE
            m_disclaimerLink.visibility = GONE
        }
        // Attached even when the view is hidden, so a later visibility change keeps the handler.
        m_disclaimer.setOnClickListener(disclaimerClickListener)
    }

    private fun findViews() {
        // Inflates the layout into this view, so the ids below resolve among its children.
        this.inflate2(LayoutIds2.swap_order_links, true)
        orientation = HORIZONTAL
        m_estimateAmounts = findViewById(ViewIds.estimate_amounts)
        m_disclaimer = findViewById(ViewIds.disclaimer)
        m_disclaimerSeparator = findViewById(ViewIds.disclaimer_separator)
        m_disclaimerLink = findViewById(ViewIds.disclaimer_link)
    }

    private fun setEstimateAmountsVisible(visible: Boolean) {
        m_estimateAmounts.visibility = if (visible) VISIBLE else GONE
        m_disclaimerSeparator.visibility = if (!visible) GONE else VISIBLE
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        m_estimateAmounts.isEnabled = enabled
        m_disclaimerSeparator.isEnabled = enabled
        m_disclaimer.isEnabled = enabled
        m_disclaimerLink.isEnabled = enabled
    }
}
