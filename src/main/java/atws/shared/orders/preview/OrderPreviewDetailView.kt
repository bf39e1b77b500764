/*
 * Shows an order preview card: account, order type, limit and stop prices, time in force, a cost
 * breakdown and a directed exchange line. All views are found once in init, so the lateinit fields
 * are set before any bind call. Callers pass an OrderEntryActivity to bindSubscription for a fresh
 * preview or to bindConfirmedSubscription after confirmation. Both route the order through
 * bindOrder and the preview response through updateCommissionAndTotal. Cost data is shown either
 * as a list adapter from the impact summary or as three plain text fields, and only one of the two
 * panels is visible at a time.
 */
package atws.shared.orders.preview

import account.AllocationDataHolder
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.ids.LayoutIds2
import app.ids.StringIds
import app.ids.ViewIds
import app.resources.AndroidResources
import utils.CommonUtils2
import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.activity.orders.OrderPreviewPanel
import atws.shared.util.BaseUIUtil
import feedback.state.CostDetails
import feedback.state.OrderPreview.OrderPreviewResponse
import orders2.OrderEntryActivity
import orders.OrderRulesResponse
import orders.OrderTypeToken
import orders.TimeInForce
import utils.inflate2

internal class OrderPreviewDetailView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    private lateinit var m_orderDetailsLabel: TextView

    private lateinit var m_accountValue: TextView
    private lateinit var m_orderTypeValue: TextView

    private lateinit var m_limitPriceLabel: TextView
    private lateinit var m_limitPriceValue: TextView

    private lateinit var m_stopPriceLabel: TextView
    private lateinit var m_stopPriceValue: TextView

    private lateinit var m_tifValue: TextView

    private lateinit var m_jsonPreviewPanel: RecyclerView
    private lateinit var m_traditionalPreviewPanel: View

    private lateinit var m_amountValue: TextView
    private lateinit var m_commissionLabel: TextView
    private lateinit var m_commissionValue: TextView
    private lateinit var m_totalValue: TextView

    private lateinit var m_directedExchangePanel: View
    private lateinit var m_directedExchangeText: TextView

    init {
        initViews()
    }

    private fun updateLimitPrice(order: OrderDataParcelable, orderType: OrderTypeToken) {
        val limitPrice = order.limitPrice()
        // The limit price is shown only for limit price order types that hold text parsing to a
        // real number. Empty, non-numeric or special doubles hide both the label and the value.
        val showPrice = orderType.isLimitPriceType && CommonUtils2.isNotEmpty(limitPrice) && !CommonUtils2.isNullOrSpecialDouble(limitPrice!!.toDoubleOrNull())
        m_limitPriceValue.text = if (showPrice) limitPrice else ""
        BaseUIUtil.setVisibleAll(showPrice, m_limitPriceValue, m_limitPriceLabel)
    }

    /**
     * The rules parameter is not read here. With a null order, only account, order type and time
     * in force get "-", and the limit and stop fields keep whatever an earlier bind left in them.
     */
    private fun bindOrder(order: OrderDataParcelable?, rules: OrderRulesResponse?) {
        order?.also {
            // Tries the id-or-name lookup first and then the name-only lookup. If both miss, the
            // raw account string is shown instead of a full name.
            var account = AllocationDataHolder.findAccountByIdOrName(it.account)
            if (account == null) {
                account = AllocationDataHolder.findAccountByName(it.account)
            }
            m_accountValue.text = if (account != null) account.fullName else it.account
            val orderType = OrderTypeToken.fromCode(it.orderType())
            m_orderTypeValue.text = orderType.label
            updateLimitPrice(it, orderType)
            updateStopPrice(it, orderType)
            updateTifValue(it)
        } ?: run {
            m_accountValue.text = "-"
            m_orderTypeValue.text = "-"
            m_tifValue.text = "-"
        }
    }

    /**
     * The details label is set from the preset only when one exists, so without a preset it keeps
     * its earlier text. The directed exchange panel changes only when a record is present.
     */
    fun bindSubscription(subscription: OrderEntryActivity) {
        setModifyMode(false)
        bindOrder(subscription.orderData, subscription.rules)
        subscription.preset?.let {
            m_orderDetailsLabel.text = it.buildDisplayText(subscription.rules, subscription.record, context)
        }
        updateCommissionAndTotal(subscription.previewData, subscription.previewStatus, subscription.hasTargetConidEx())
        subscription.record?.let {
            if (CommonUtils2.isNotEmpty(it.directedExchange)) {
                m_directedExchangePanel.visibility = View.VISIBLE
                // The exchange name passes through BaseUIUtil.appendSuffix with the record's
                // provider flag before it is placed into the format string.
                m_directedExchangeText.text = AndroidResources.getFormattedString(
                    StringIds.directed_exchange_format,
                    BaseUIUtil.appendSuffix(it.directedExchange, it.isProviderFlagged)
                )
            } else {
                m_directedExchangePanel.visibility = View.GONE
            }
        }
    }

    private fun updateCommissionAndTotal(
        previewResponse: OrderPreviewResponse?,
        previewStatus: Boolean?,
        useDialogSheet: Boolean
    ) {
        // previewStatus is nullable, and null is treated like false, which selects the plain
        // commission label.
        m_commissionLabel.text = AndroidResources.getString(if (previewStatus == true) StringIds.commission_preview_label else StringIds.commission_label)
        val impactCosts: CostDetails? = previewResponse?.impactSummary
        // A non-null impact summary takes priority over amounts. A new CostReportAdapter is built
        // on every bind, and hasTargetConidEx() is passed through as useDialogSheet.
        impactCosts?.let { costs ->
            m_traditionalPreviewPanel.visibility = View.GONE
            m_jsonPreviewPanel.visibility = View.VISIBLE
            val context = m_jsonPreviewPanel.context
            m_jsonPreviewPanel.adapter = OrderPreviewPanel.CostReportAdapter(context, costs, useDialogSheet)
        } ?: run {
            m_jsonPreviewPanel.visibility = View.GONE
            m_traditionalPreviewPanel.visibility = View.VISIBLE
            val amounts = previewResponse?.amounts
            // The amounts must be exactly three entries in the order amount, commission, total;
            // for example ["1,000.00", "1.00", "1,001.00"] fills all three fields. Any other size,
            // or null, leaves the three text views unchanged.
            if (amounts != null && amounts.size == 3) {
                val totalAmount = amounts[0]
                val commission = amounts[1]
                val totalValue = amounts[2]

                m_amountValue.text = totalAmount
                m_commissionValue.text = commission
                m_totalValue.text = totalValue
            }
        }
    }

    private fun updateStopPrice(order: OrderDataParcelable, orderType: OrderTypeToken) {
        val stopPrice = order.stopPrice()
        // The stop price depends on isAdvancedType, not isLimitPriceType. Blank or non-numeric values
        // hide both the stop label and its value.
        val showStopPrice = orderType.isAdvancedType && CommonUtils2.isNotEmpty(stopPrice) && !CommonUtils2.isNullOrSpecialDouble(stopPrice!!.toDoubleOrNull())
        m_stopPriceValue.text = if(showStopPrice) stopPrice else ""
        BaseUIUtil.setVisibleAll(showStopPrice, m_stopPriceValue, m_stopPriceLabel)
    }

    /**
     * Unlike bindSubscription, this takes the details label from the preview message and does not
     * touch the preset or the directed exchange panel. The label update runs before bindOrder, and
     * bindOrder never writes that label.
     */
    fun bindConfirmedSubscription(subscription: OrderEntryActivity) {
        setModifyMode(true)
        updateOrderDetailsLabel(subscription.orderData, subscription.previewData)
        bindOrder(subscription.orderData, subscription.rules)
        updateCommissionAndTotal(subscription.previewData, subscription.previewStatus, subscription.hasTargetConidEx())
    }

    private fun updateOrderDetailsLabel(
        order: OrderDataParcelable?,
        previewResponse: OrderPreviewResponse?
    ) {
        // The order is used only as a null gate. The label changes only when the order, the
        // response and its message are all non-null, and otherwise keeps its previous text.
        order?.apply {
            previewResponse?.apply {
                message?.also {
                    m_orderDetailsLabel.text = it
                }
            }
        }
    }

    private fun updateTifValue(data: OrderDataParcelable) {
        // Parses with false as the second argument and uses the parsed label. When outsideRth()
        // converts to true, the outside-RTH string is appended after a comma, for example "<tif
        // label>, <outside RTH text>".
        var tifValue = TimeInForce.parse(data.timeInForce(), false).label
        if (data.outsideRth().toBoolean()) {
            tifValue += ", " + AndroidResources.getString(StringIds.outside_rth)
        }
        m_tifValue.text = tifValue
    }

    private fun initViews() {
        // Inflates the layout into this ConstraintLayout itself, with attach set to true. Each
        // findViewById below therefore looks inside the inflated children, and every id must exist
        // in that layout or the cast to the field's type fails.
        this.inflate2(LayoutIds2.order_preview_detail_view, true)
        m_orderDetailsLabel = findViewById(ViewIds.order_details_label)
        m_accountValue = findViewById(ViewIds.account_value)
        m_orderTypeValue = findViewById(ViewIds.order_type_value)
        m_limitPriceLabel = findViewById(ViewIds.limit_price_label)
        m_limitPriceValue = findViewById(ViewIds.limit_price_value)
        m_stopPriceLabel = findViewById(ViewIds.stop_price_label)
        m_stopPriceValue = findViewById(ViewIds.stop_price_value)
        m_tifValue = findViewById(ViewIds.time_in_force_value)
        m_jsonPreviewPanel = findViewById(ViewIds.jsonPreviewDataPanel)
        m_traditionalPreviewPanel = findViewById(ViewIds.traditionalPreviewDataPanel)
        m_amountValue = findViewById(ViewIds.amount_value)
        m_commissionLabel = findViewById(ViewIds.commission_label)
        m_commissionValue = findViewById(ViewIds.commission_value)
        m_totalValue = findViewById(ViewIds.total_value)
        m_directedExchangePanel = findViewById(ViewIds.directed_exchange_panel)
        m_directedExchangeText = findViewById(ViewIds.directed_exchange_text)
    }

    private fun setModifyMode(modifyMode: Boolean) {}
}
