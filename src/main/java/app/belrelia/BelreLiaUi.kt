/*
 * Shows clarification texts for a row inside a container view, fetching them from the shared
 * ClarificationCache and hiding the container while nothing is shown. The container works in one
 * of two modes. If it holds a clarification_label, each answer replaces that label's text.
 * Otherwise each distinct clarification type gets its own inflated item. addClarificationType
 * records the origin, side and contract and subscribes the one clarificationListener. unsubscribe
 * and the link click handlers later reuse those stored values, so they apply to the most recent
 * call only.
 */
package app.belrelia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import atws.shared.util.BaseUIUtil
import app.clarification.ClarificationCache
import control.OrderSide
import crypto.BelreLiaOrigin
import app.ids.LayoutIds2
import app.ids.ViewIds
import app.contract3.ComboContract
import orders.OrderType
import orders.TimeInForce
import utils.StringUtils
import utils.Logger
import utils.inflate2

class BelreLiaUi @JvmOverloads constructor(contentView: View, containerId: Int,
                                                       noPadding: Boolean = false,
                                                       showLink: Boolean = true,
                                                       valueListener: ClarificationValueListener? = null,
                                                       animate: Boolean = false) {
    private val container: ViewGroup?
    private val knownTypes = arrayListOf<String>()
    private val m_clarificationTypes = arrayListOf<String>()
    private var origin: BelreLiaOrigin? = null
    private var side: OrderSide = OrderSide.NO_SIDE
    private var orderType: OrderType? = null
    private var cachedInfo: ComboContract? = null
    private var extraInfo: TimeInForce? = null
    private var listener: ClarificationDismissListener? = null

    private val clarificationListener: ClarificationCache.ClarificationListener
    private val logger = Logger("BelreLiaUILogic@${hashCode()}")

    init {
        // A containerId of -1 selects the default clarification_container inside contentView.
        container = if (containerId == -1) contentView.findViewById<ViewGroup>(ViewIds.clarification_container) else contentView.findViewById<ViewGroup>(containerId)

        container?.visibility = View.GONE
        if (noPadding) {
            container!!.setPadding(0, 0, 0, 0)
        }

        val clarificationLabel = container?.findViewById<TextView>(ViewIds.clarification_label)
        val link = container?.findViewById<View>(ViewIds.clarification_link)

        clarificationListener = object : ClarificationCache.ClarificationListener() {
            override fun onClarified(clarificationType: String, text: String?, fromCache: Boolean) {
                logger.debug("ClarificationListener.onClarification type:$clarificationType text present:${StringUtils.hasText(text)} fromCache:$fromCache clarificationLabel present:" + (clarificationLabel != null) + " container present:" + (container != null) + " type is known:" + (clarificationType in knownTypes))
                // With no single label in the container, each answer gets its own inflated item
                // instead of overwriting shared text.
                if (clarificationLabel == null && container != null) {
                    // Empty texts and types already shown are skipped, so a repeated answer for
                    // the same type never adds a second item until clear() resets knownTypes.
                    if (StringUtils.hasText(text) && clarificationType !in knownTypes) {
                        knownTypes.add(clarificationType)
                        container.visibility = View.VISIBLE

                        val textView = LayoutInflater.from(container.context).inflate(LayoutIds2.clarification_item, container, false)
                        val label = textView.findViewById<TextView?>(ViewIds.clarification_label)
                        label?.setText(BaseUIUtil.fromHtml(text), TextView.BufferType.SPANNABLE)
                        textView.findViewById<View?>(ViewIds.clarification_link)?.setOnClickListener(createClickListener(clarificationType))
                        container.addView(textView)
                        if (animate) {
                            container.inflate2(LayoutIds2.clarification_extra, true)
                        }
                    }
                } else {
                    showText(text, clarificationLabel)
                }
                valueListener?.onClarificationValueChanged(text)
                // Cached answers don't notify the dismiss listener; a fresh answer reports
                // dismissed = true when its text is empty.
                if (!fromCache) {
                    getListener()?.onDismissed(!StringUtils.hasText(text))
                }
            }
        }

        if (null != link) {
            if (showLink) {
                // m_clarificationTypes is still empty during construction, so the first type is
                // looked up when the link is clicked.
                link.setOnClickListener { v -> m_clarificationTypes.firstOrNull()?.let { createClickListener(it).onClick(v) } }
            } else {
                link.visibility = View.GONE
            }
        }
    }

    fun getListener(): ClarificationDismissListener? = listener

    fun setListener(listener: ClarificationDismissListener?) {
        this.listener = listener
    }

    /**
     * Does nothing while origin is null, leaving m_clarificationTypes untouched. Every type is
     * removed with the side and combo contract of the last addClarificationType call.
     */
    fun unsubscribe() {
        origin?.let { origin ->
            m_clarificationTypes.forEach {type ->
                ClarificationCache.getInstance().removeListener(type, origin, side, cachedInfo, clarificationListener)
            }
            m_clarificationTypes.clear()
        }
    }

    /**
     * Only the views and the seen-type set are reset; cache subscriptions stay active until
     * unsubscribe().
     */
    fun clear() {
        hideContainer()
        container?.removeAllViews()
        knownTypes.clear()
    }

    fun hideContainer() {
        container?.visibility = View.GONE
    }

    /**
     * A recycled row starts over: the clarification types still pending from the row it showed
     * before stop listening, and the items they inflated are removed, so a late answer doesn't
     * show on this row.
     */
    fun reapplyPending() {
        unsubscribe()
        clear()
    }

    fun addClarification(clarificationType: String, origin: BelreLiaOrigin) {
        addClarificationType(clarificationType, origin)
    }

    fun addClarificationType(clarificationType: String, origin: BelreLiaOrigin,
                             side: OrderSide = OrderSide.NO_SIDE,
                             orderType: OrderType? = null,
                             comboContract: ComboContract? = null,
                             timeInForce: TimeInForce? = null) {
        // Types accumulate in call order and duplicates are appended again; the first entry is the
        // one the container-level link acts on.
        m_clarificationTypes.add(clarificationType)
        // These overwrite the values from any earlier call, so mixing sides or contracts across
        // types leaves only the last set in effect.
        this.origin = origin
        this.side = side
        this.orderType = orderType
        this.cachedInfo = comboContract
        this.extraInfo = timeInForce
        ClarificationCache.getInstance().requestClarification(clarificationType, origin, side, orderType, comboContract, timeInForce, clarificationListener)
    }

    /**
     * Null entries are skipped. Each remaining type is added with the default side and null order
     * details, which also resets any values stored by an earlier call.
     */
    fun addClarificationTypes(clarificationTypes: List<String?>, origin: BelreLiaOrigin) {
        for (type in clarificationTypes) {
            type?.let {
                addClarificationType(it, origin)
            }
        }
    }

    fun showText(text: String?, clarificationLabel: TextView?) {
        if (StringUtils.hasText(text)) {
            container?.visibility = View.VISIBLE
            clarificationLabel?.setText(BaseUIUtil.fromHtml(text), TextView.BufferType.SPANNABLE)
        } else {
            container?.visibility = View.GONE
        }
    }

    /**
     * Reads origin, side and cachedInfo at click time rather than creation time; if origin is
     * still null the click is ignored.
     */
    fun createClickListener(clarificationType: String): View.OnClickListener = View.OnClickListener {  _ ->
        origin?.let { contractOrigin ->
            ClarificationCache.getInstance().invalidate(clarificationType, contractOrigin, side, cachedInfo)
            container?.visibility = View.GONE
            // A link click always reports dismissed = true, after invalidating the cached answer
            // and hiding the container.
            listener?.onDismissed(true)
        }
    }

    interface ClarificationDismissListener {
        fun onDismissed(isDismissed: Boolean)
    }

    interface ClarificationValueListener {
        fun onClarificationValueChanged(clarificationLabel: String?)
    }
}
