/*
 * Fills the P&L part of a contract details bottom sheet header. createView looks up the panel's
 * views and hides them all; bindSummary and bindOrders later show or hide them from the title mode
 * and fill their text. formatPnl builds both P&L strings, choosing their text and span colors from
 * the shared upnlMode flag. Clicking the panel flips that flag, saves it to UserPersistentStorage
 * and re-runs bindSummary with the view model's current values. setOrdersText writes bracket
 * markers into the order text and covers each one with a tinted icon span.
 */
package atws.activity.contractdetails4

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.OrderCounts
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.OrderDisplayData
import atws.activity.contractdetails.BottomSheetToHeaderViewModel.TitleMode
import atws.app.R
import atws.shared.persistent.UserPersistentStorage
import atws.shared.ui.table.AdjustableTextView
import atws.shared.ui.table.ColumnDecorations
import atws.shared.util.BaseUIUtil
import app.table.cells.OrderStatusAdapter
import app.resources.AndroidResources
import app.text.CommonUtils2
import utils.LinkUtils

/**
 * P&L panel of the contract details bottom sheet header. Toggles the P&L display mode on click and binds the
 * P&L labels with conditional colors, the average price, the market value and the order counts with their indicators.
 */
class ContractPnlSection(parentFragment: Fragment, listener: BottomSheetHeaderView.SelectionListener) :
    BottomSheetHeaderView(parentFragment, listener) {

    /**
     * View references stay null until createView runs, and every use goes through a safe call, so
     * binding before the view exists changes nothing.
     */
    private var pnlPanel: View? = null
    private var pnlText: TextView? = null
    private var upnlText: TextView? = null
    private var avgPriceView: AdjustableTextView? = null
    private var ordersView: TextView? = null
    private var orderIndicator: ImageView? = null
    private var marketValueView: TextView? = null
    /**
     * Read once when the section is built. It is false when no storage instance exists, and after
     * that only onPanelClick changes it.
     */
    private var upnlMode = UserPersistentStorage.getInstance()?.isUpnlMode ?: false

    override val layoutRes: Int get() = R.layout.contract_details_4_bottom_sheet_header

    override val orderRowLayoutRes: Int get() = R.layout.contract_details_4_order_row

    override fun createView(parent: ViewGroup): View {
        val view = super.createView(parent)
        pnlPanel = view.findViewById(R.id.pnl_panel)
        pnlText = view.findViewById(R.id.pnl)
        upnlText = view.findViewById(R.id.upnl)
        avgPriceView = view.findViewById(R.id.avg_price)
        ordersView = view.findViewById(R.id.orders)
        orderIndicator = view.findViewById(R.id.order_indicator)
        marketValueView = view.findViewById(R.id.mkt_value)
        // All these views start hidden and become visible only when a bind call finds a matching
        // title mode.
        pnlPanel?.visibility = View.GONE
        avgPriceView?.visibility = View.GONE
        ordersView?.visibility = View.GONE
        orderIndicator?.visibility = View.GONE
        marketValueView?.visibility = View.GONE
        pnlPanel?.setOnClickListener { v -> onPanelClick(v) }
        return view
    }

    override val ordersTitle: String get() = AndroidResources.getString(R.string.ORDERS)

    override fun createOrderTable(itemView: View): OrderStatusAdapter.StatusViewHolder =
        OrderStatusAdapter.StatusViewHolder(itemView, false)

    override fun bindOrders(titleMode: TitleMode?, orders: OrderCounts?) {
        // Null counts leave the views exactly as the last bind set them.
        if (orders == null) return
        val restricted = titleMode === TitleMode.RELATED_POSITIONS || titleMode === TitleMode.ORDERS
        ordersView?.visibility = if (restricted && orders.openCount > 0) View.VISIBLE else View.GONE
        // The text is set even when the view stays hidden, so it is already current if a later
        // bind shows it.
        ordersView?.apply { setOrdersText(orders, this) }
        orderIndicator?.apply {
            // The icon appears only outside the two restricted modes. Inside them the text view
            // carries the counts instead.
            if (!restricted && orders.pendingCount + orders.filledCount > 0) {
                visibility = View.VISIBLE
                setImageResource(
                    if (orders.filledCount < 1) ORDER_ICON_FILLED
                    else ORDER_ICON_PENDING
                )
                imageTintList = ColorStateList.valueOf(BaseUIUtil.getThemeColor(context, R.attr.primary_text))
            } else {
                visibility = View.GONE
            }
        }
    }

    fun setOrdersText(orders: OrderCounts, view: TextView) {
        val executed = orders.filledCount
        val pending = orders.pendingCount
        // For example, pending=2 and executed=0 gives a string that starts with "[1] 2", with no
        // "[2]" marker. Zero for both gives an empty string and no spans.
        val text =
            if (pending > 0) {
                if (executed > 0) {
                    PENDING_ORDER_INDEX + " $pending ${AndroidResources.getString(R.string.FILLED_)} $EXECUTED_ORDER_INDEX $executed ${AndroidResources.getString(R.string.OPEN)}"
                } else {
                    PENDING_ORDER_INDEX + " $pending ${AndroidResources.getString(R.string.FILLED_)}"
                }
            } else if (executed > 0) {
                "$EXECUTED_ORDER_INDEX $executed ${AndroidResources.getString(R.string.OPEN)}"
            } else {
                ""
            }
        // indexOf returns -1 when a marker is missing, so each -1 skips its span.
        val pfillpos = text.indexOf(PENDING_ORDER_INDEX)
        val filledpos = text.indexOf(EXECUTED_ORDER_INDEX)
        if (pfillpos > -1 || filledpos > -1) {
            val spannable = SpannableString(text)
            if (pfillpos > -1) {
                // The span covers exactly the three marker characters, so the icon replaces "[1]"
                // on screen while the count text stays after it.
                spannable.setSpan(makeIconSpan(view.context, view, getOrderIcon(true), R.attr.primary_text), pfillpos, pfillpos + ORDER_INDEX_LEN, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (filledpos > -1) {
                spannable.setSpan(makeIconSpan(view.context, view, getOrderIcon(false), R.attr.primary_text), filledpos, filledpos + ORDER_INDEX_LEN, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            view.text = spannable
        } else {
            view.text = text
        }
    }

    override fun bindSummary(titleMode: TitleMode?, orderData: OrderDisplayData?) {
        // If pnlText is null, createView has not run yet, and the early return skips all the work.
        val context = pnlText?.context ?: return // view is not created yet
        val isCurrentPosition = (titleMode === TitleMode.POSITION || titleMode === TitleMode.PARTITIONED_POSITION)
        // Only POSITION and PARTITIONED_POSITION show the panel, the average price and the market
        // value. Every other mode, including null, hides them.
        pnlPanel?.visibility = if (isCurrentPosition) View.VISIBLE else View.GONE
        avgPriceView?.visibility = if (isCurrentPosition) View.VISIBLE else View.GONE
        marketValueView?.visibility = if (isCurrentPosition) View.VISIBLE else View.GONE
        // A null orderData changes visibility only and keeps the earlier texts.
        if (orderData != null) {
            pnlText?.text = formatPnl(orderData, context, true)
            upnlText?.text = formatPnl(orderData, context, false)
            avgPriceView?.apply {
                // The decimal count is set before the text so the view can lay out the price with
                // that precision.
                pips(ColumnDecorations.countDecimalDigits(orderData.orderStatus, orderData.requestCode))
                text = "${AndroidResources.getString(R.string.AVG_PRICE)}: ${CommonUtils2.nullToEmpty(orderData.orderStatus)}"
            }
            val mktValue = LinkUtils.formatCurrency(orderData.limitPrice, orderData.orderSide)
            // An empty formatted value leaves the view blank instead of showing "()".
            marketValueView?.text = if (CommonUtils2.isEmptyText(mktValue)) "" else "($mktValue)"
        }
    }

    fun formatPnl(orderData: OrderDisplayData, context: Context, realized: Boolean): CharSequence {
        // With upnlMode set, the realized string uses orderSide and the other uses secType.
        // Otherwise they use symbol and exchange.
        val tag =
            if (upnlMode) {
                if (realized) orderData.orderSide else orderData.secType
            } else {
                if (realized) orderData.symbol else orderData.exchange
            }
        val priceCents = orderData.limitPrice
        val result: CharSequence
        // A null tag gives an empty result with no spans.
        if (tag != null) {
            // In upnlMode the tag itself is shown. Otherwise the tag is passed to
            // LinkUtils.formatCurrency together with limitPrice.
            val prefix = if (upnlMode) tag else LinkUtils.formatCurrency(priceCents, tag, true)
            val spannable = if (realized) makeBackgroundSpan(prefix, tag, orderData.orderQuantity, context)
            else makeForegroundSpan(prefix, tag, orderData.orderQuantity, context)
            // Italic marks read-only data, and the style span covers the whole string.
            spannable.setSpan(StyleSpan(if (orderData.readOnly) Typeface.ITALIC else Typeface.NORMAL), 0, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            result = spannable
        } else {
            result = ""
        }
        return result
    }

    /**
     * Unlike makeForegroundSpan, this accepts a null tag and passes it to ColorResolver as is.
     */
    fun makeBackgroundSpan(prefix: String, tag: String?, orderState: Int, context: Context): SpannableString {
        val spannable = SpannableString(prefix)
        spannable.setSpan(BackgroundColorSpan(ColorResolver.resolveColor(orderState, tag, context, true)), 0, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return spannable
    }

    fun makeForegroundSpan(prefix: String, tag: String, orderState: Int, context: Context): SpannableString {
        val spannable = SpannableString(prefix)
        spannable.setSpan(ForegroundColorSpan(ColorResolver.resolveColor(orderState, tag, context, true)), 0, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        // A second background color is layered under the foreground color, taken from
        // BaseUIUtil.getDebitColor with transparent black as its fallback argument.
        spannable.setSpan(BackgroundColorSpan(BaseUIUtil.getDebitColor(orderState, AndroidResources.getColor(R.color.transparent_black), true, context)), 0, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return spannable
    }

    fun makeIconSpan(context: Context, view: TextView, iconRes: Int, tintAttr: Int): ImageSpan {
        // The !! throws a NullPointerException if the drawable resource cannot be loaded.
        val orderIcon = AppCompatResources.getDrawable(context, iconRes)!!
        DrawableCompat.setTint(orderIcon, BaseUIUtil.getThemeColor(context, tintAttr))
        // The icon is sized to the text. For example, a textSize of 42.7 px truncates to a 42×42
        // px square.
        val size = view.textSize.toInt()
        orderIcon.setBounds(0, 0, size, size)
        return ImageSpan(orderIcon, ImageSpan.ALIGN_BASELINE)
    }

    private fun onPanelClick(view: View) {
        val storage = UserPersistentStorage.getInstance()
        // Without a storage instance, a click does nothing, so the mode never drifts from what is
        // saved.
        if (storage != null) {
            upnlMode = !upnlMode
            storage.setUpnlMode(upnlMode)
            // Rebinding with the view model's current values redraws both P&L strings right away
            // in the new mode.
            bindSummary(viewModel.titleMode.value, viewModel.orderDisplayData.value)
        }
    }

    fun getOrderIcon(filled: Boolean): Int =
        if (filled) ORDER_ICON_FILLED else ORDER_ICON_PENDING

    companion object {
        private const val PENDING_ORDER_INDEX = "[1]"
        private const val EXECUTED_ORDER_INDEX = "[2]"
        private val ORDER_ICON_PENDING = R.drawable.ic_orders_pending
        private val ORDER_ICON_FILLED = R.drawable.ic_checked

        /**
         * Both markers are three characters long, so this one length serves for both spans.
         */
        private val ORDER_INDEX_LEN = PENDING_ORDER_INDEX.length
    }
}
