/*
 * Shows a confirmation bottom sheet for a currency conversion, filled from the
 * ImpactCurrencyConverterSubscription owned by the hosting ImpactCurrencyConverterActivity.
 * onAttach pulls the from and to balances from the subscription and dismisses if either is
 * missing. onViewCreated binds the account, order type, amounts and flags, then either renders the
 * cached order preview or asks the subscription for one. Results arrive through updatePreview or
 * previewFailed, which feed the ImpactBalancesHolder that also hides or shows the convert button.
 * The flag listener is registered in onViewCreated and removed in onDestroyView, and the cached
 * preview is cleared only when the dialog is being removed.
 */
package atws.impact.converter

import account.AllocationDataHolder
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.currency.CashBalance
import app.links.Link
import app.links.LinksListener
import app.ui.amount.ImpactBalancesHolder
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import control.Control
import control.LinksManager
import feedback.state.OrderPreview
import flags.CurrencyFlagUtils
import orders.OrderTypeToken
import ixrivik.IxriVik
import subscription2.ImpactCurrencyConverterSubscription
import utils.CommonUtils2

/**
 * @see R.layout.impact_converter_preview_bottom_dialog
 */
class ImpactConverterPreviewBottomSheetDialog : TwsBottomSheetDialogFragment() {

    private var m_fromCurrency: CashBalance? = null
    private var m_toCurrency: CashBalance? = null

    private lateinit var  m_subscription: ImpactCurrencyConverterSubscription

    private lateinit var m_fromCurrencyFlag: ImageView
    private lateinit var m_toCurrencyFlag: ImageView

    private lateinit var m_balanceTableAdapter: ImpactBalancesHolder
    private lateinit var m_convert: View

    private lateinit var m_estimatedValue: TextView
    private lateinit var m_estimatedLabel: View
    private lateinit var m_rates: View

    /**
     * Re-applies both flags whenever any flag download completes. It is added in onViewCreated and
     * removed in onDestroyView, so it only runs while the flag views exist.
     */
    private val m_imageDownloadCallback = IxriVik.FileLoadListener { _, _ -> setFlags() }

    private fun requestCommissionRatesLinkIfNeeded() {
        // The rates view is made visible and clickable only when a link with a resolved URL comes
        // back. A failed request is only logged.
        LinksManager.instance().requestLinks("fx_commission_rates_url", object : LinksListener {
            override fun report(errRes: String?) {
                CommonUtils2.logErrorMessage("Failed to get fx_commission_rates_url")
            }

            override fun onLinks(linksMap: Map<String, List<Link>>) {
                linksMap["fx_commission_rates_url"]?.firstOrNull()?.resolvedUrl?.let { url ->
                    activity?.runOnUiThread {
                        m_rates.setOnClickListener {
                            BaseUIUtil.openUrl(url)
                        }
                        m_rates.visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    private fun setFlags() {
        m_fromCurrency?.name?.let {
            // Each flag load is keyed by its ImageView's hashCode and sets the bitmap in the
            // callback. This runs once at view creation and again after every download, so a flag
            // missing at first can appear later.
            CurrencyFlagUtils.getInstance().loadImage(CurrencyFlagUtils.flagKey(it), m_fromCurrencyFlag.hashCode()) { bitmap ->
                m_fromCurrencyFlag.setImageBitmap(bitmap)
            }
        }
        m_toCurrency?.name?.let {
            CurrencyFlagUtils.getInstance().loadImage(CurrencyFlagUtils.flagKey(it), m_toCurrencyFlag.hashCode()) { bitmap ->
                m_toCurrencyFlag.setImageBitmap(bitmap)
            }
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        // The cast assumes this dialog is only hosted by ImpactCurrencyConverterActivity. Any
        // other host throws here.
        m_subscription = (activity as ImpactCurrencyConverterActivity).subscription
        m_fromCurrency = m_subscription.getBaseInstrument()
        m_toCurrency = m_subscription.getValidCounterInstrument()

        // Dismissing from onAttach does not stop the later callbacks. onViewCreated reads the
        // currencies with safe calls, so a missing one leaves its code and flag empty.
        if (m_fromCurrency == null || m_toCurrency == null) {
            dismiss()
            CommonUtils2.logErrorMessage("Converter preview bottom sheet is missing from or to currency data.")
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.impact_converter_preview_bottom_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.cancel).setOnClickListener {
            dismiss()
        }

        m_fromCurrencyFlag = view.findViewById<ImageView>(R.id.from_currency_flag)
        val fromBalance = view.findViewById<TextView>(R.id.from_balance)
        val fromCurrencyCode = view.findViewById<TextView>(R.id.from_currency_code)

        m_toCurrencyFlag = view.findViewById<ImageView>(R.id.to_currency_flag)
        val toBalance = view.findViewById<TextView>(R.id.to_balance)
        val toCurrencyCode = view.findViewById<TextView>(R.id.to_currency_code)

        val accountValue = view.findViewById<TextView>(R.id.account_value)

        val currentAccount = Control.getInstance().account
        // First tries a lookup by id or name, then a lookup by name with the same displayId. If
        // both return null, the label falls back to the raw displayId.
        val foundAccount = AllocationDataHolder.findAccountByIdOrName(currentAccount.displayId)
            ?: AllocationDataHolder.findAccountByName(Control.getInstance().account.displayId)

        accountValue.text = if (foundAccount != null) foundAccount.fullName else Control.getInstance().account.displayId

        val orderType = view.findViewById<TextView>(R.id.order_type_value)
        // The order type shown is always the market order label.
        orderType.text = OrderTypeToken.fromCode(OrderTypeToken.marketToken.code).label

        m_estimatedValue = view.findViewById(R.id.estimated_value)
        // The estimate and its label stay hidden until a preview with exactly three amounts
        // arrives in updatePreview.
        m_estimatedValue.visibility = View.INVISIBLE
        m_estimatedLabel = view.findViewById(R.id.estimated_label)
        m_estimatedLabel.visibility = View.INVISIBLE
        m_rates = view.findViewById(R.id.rates)
        requestCommissionRatesLinkIfNeeded()

        m_convert = view.findViewById(R.id.convert)
        m_convert.setOnClickListener {
            m_subscription.transmitOrder()
        }

        // The holder reports whether the order button is greyed out. The convert button is then
        // made invisible, which keeps its layout space.
        m_balanceTableAdapter = ImpactBalancesHolder(view) { isOrderButtonGreyedOut ->
            BaseUIUtil.setInvisible(m_convert, isOrderButtonGreyedOut)
        }

        fromCurrencyCode.text = m_fromCurrency?.name
        toCurrencyCode.text = m_toCurrency?.name

        val format = ImpactConverterFragment.currencyFormatter()
        fromBalance.text = format.format(m_subscription.amountFrom)
        toBalance.text = format.format(m_subscription.amountTo)

        CurrencyFlagUtils.getInstance().addListener(m_imageDownloadCallback)
        m_fromCurrency?.name?.let { currency ->
            CurrencyFlagUtils.getInstance().requestImage(CurrencyFlagUtils.flagKey(currency))
        }
        m_toCurrency?.name?.let { currency ->
            CurrencyFlagUtils.getInstance().requestImage(CurrencyFlagUtils.flagKey(currency))
        }
        setFlags()

        // An existing preview, for example after the view is recreated, is rendered directly.
        // Otherwise a new preview is requested, and its result is expected back through
        // updatePreview or previewFailed.
        m_subscription.orderPreview?.let {
            updatePreview(it)
        } ?: m_subscription.requestOrderPreview()

        BaseUIUtil.finishUpVisibilityTextWatermark(view.findViewById<TextView>(R.id.watermark_text))
    }

    override fun onDestroyView() {
        CurrencyFlagUtils.getInstance().removeListener(m_imageDownloadCallback)
        // isRemoving is true only when the dialog is actually going away, not when the view is
        // torn down for recreation. This lets the cached preview survive into the recreated view.
        if (isRemoving) {
            m_subscription.clearOrderPreview()
        }
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Re-renders the cached preview on resume, which picks up a preview that arrived while the
        // dialog was paused.
        m_subscription.orderPreview?.let {
            updatePreview(it)
        }
    }

    fun previewFailed(message: String?) {
        m_balanceTableAdapter.showWarning(message)
    }

    fun updatePreview(preview: OrderPreview.OrderPreviewResponse) {
        m_balanceTableAdapter.onBindData(preview)

        // The estimate is the middle entry of a three-element amounts list. For example, with [a,
        // b, c] the label shows b. A list of any other size leaves the estimate views as they
        // were.
        preview?.amounts
            ?.takeIf { it.size == 3 }
            ?.get(1)
            ?.let {
                m_estimatedValue.text = it
                m_estimatedValue.visibility = View.VISIBLE
                m_estimatedLabel.visibility = View.VISIBLE
            }
    }

    companion object {
        const val TAG = "atws.impact.converter.ImpactConverterPreviewBottomSheetDialog"

        fun newInstance(): TwsBottomSheetDialogFragment = ImpactConverterPreviewBottomSheetDialog()
    }
}
