/*
 * Shows one currency's balance with actions to close several currencies, close this balance, or
 * convert it. newInstance stores the currency code under "SYMBOL"; onCreate reads it back and
 * starts fetching the flag image. onViewCreated binds the views, leaves the close and convert
 * buttons disabled and registers the flag listener. Each onResume requests cash positions and
 * enables the buttons only when the matching balance allows the action. The listener added in
 * onViewCreated is removed in onDestroyView, so flag callbacks are tied to the view's lifetime.
 */
package atws.impact.converter

import flags.CurrencyFlagUtils
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.currency.CashBalance
import app.currency.CashPositionsDataManager
import app.resources.AndroidResources
import atws.activity.base.BaseActivity
import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import ixrivik.IxriVik
import utils.CommonUtils2
import utils.NumberUtils

class ImpactConversionOptionsBottomSheetDialog : TwsBottomSheetDialogFragment() {

    private lateinit var m_currencyFlag: ImageView
    private lateinit var m_availableAmount: TextView
    private lateinit var m_currencyCodeLabel: TextView
    private lateinit var m_closeMultipleCurrencies: View
    private lateinit var m_closeBalance: Button
    private lateinit var m_convertTo: Button

    private var m_currency: CashBalance? = null
    private var m_currencyCode: String? = null

    /**
     * Any finished flag download re-runs setFlag, so a flag that was not cached when the view was
     * built still appears once its file arrives.
     */
    private val imageDownloadCallback = IxriVik.FileLoadListener { _, _ ->
        setFlag()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments are normally set by newInstance; without them m_currencyCode stays null,
        // and both the flag request and setFlag do nothing.
        arguments?.let {
            m_currencyCode = it.getString("SYMBOL")
        }
        m_currencyCode?.let {
            // Requesting the flag this early gives the download a head start before setFlag first
            // asks for the image in onViewCreated.
            CurrencyFlagUtils.getInstance().requestImage(CurrencyFlagUtils.flagKey(it))
        }
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.impact_conversion_options_bottom_sheet_dialog, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here stops later downloads from calling setFlag against a view that has
        // been torn down.
        CurrencyFlagUtils.getInstance().removeListener(imageDownloadCallback)
    }

    override fun onPause() {
        super.onPause()
        CashPositionsDataManager.INSTANCE.refresh()
    }

    override fun onResume() {
        super.onResume()
        CashPositionsDataManager.INSTANCE.request(object : CashPositionsDataManager.PositionsCallback() {
            override fun onSuccess(result: Map<String, CashBalance>) {
                // View updates are posted to the UI thread; if the fragment has no activity by
                // then, the result is dropped.
                activity?.runOnUiThread {
                    // If the map has no entry for the code, m_currency becomes null, the block
                    // below is skipped and the buttons keep their current state.
                    m_currency = result[m_currencyCode]
                    m_currency?.apply {
                        m_availableAmount.text = NumberUtils.defaultFormat.format(balance)

                        // Closing needs a non-zero balance that is neither a cash position nor the
                        // base currency. Nothing here disables the button again, so once enabled
                        // it stays enabled for this view.
                        if (!isCashPosition && isNonZero && !isBaseCurrency) {
                            m_closeBalance.isEnabled = true
                        }

                        if (!isBaseCurrency && isNonZero) {
                            // The sign picks the wording: a positive balance uses
                            // CONVERT_X_BALANCE_TO, and a negative one uses CONVERT_TO_X_BALANCE.
                            m_convertTo.text = AndroidResources.getFormattedString(
                                if (isPositive) R.string.CONVERT_X_BALANCE_TO else R.string.CONVERT_TO_X_BALANCE,
                                m_currencyCode
                            )
                            m_convertTo.isEnabled = true
                        }
                    }
                }
            }

            override fun onError(reason: String) {
                // On failure the error is only logged, so the amount stays blank and both buttons
                // stay disabled.
                CommonUtils2.logErrorMessage("currency data failed to retrieve")
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        m_currencyFlag = view.findViewById(R.id.currency_flag) as ImageView
        m_availableAmount = view.findViewById(R.id.currency_available_amount) as TextView
        m_currencyCodeLabel = view.findViewById(R.id.currency_code) as TextView
        m_closeMultipleCurrencies = view.findViewById(R.id.close_multiple_currencies)
        m_closeBalance = view.findViewById(R.id.close_current_balance) as Button
        m_convertTo = view.findViewById(R.id.convert_balance) as Button

        // The amount stays empty until the first successful positions result in onResume.
        m_availableAmount.text = ""
        m_currencyCodeLabel.text = BaseUIUtil.getTotalsLabel(m_currencyCode)
        m_closeMultipleCurrencies.setOnClickListener {
            ImpactCloseCurrenciesActivity.start(activity as BaseActivity<*>?, "clspcsh")
            dismiss()
        }

        m_closeBalance.text = AndroidResources.getFormattedString(R.string.CLOSE_X_BALANCE, m_currencyCode)
        m_closeBalance.setOnClickListener {
            BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity, m_currency?.name, "cls1pch")
            dismiss()
        }
        // Both action buttons start disabled and only onResume's balance check can enable them.
        m_closeBalance.isEnabled = false

        m_convertTo.setOnClickListener {
            activity?.apply {
                // The convert button is only enabled inside the non-null m_currency branch of
                // onResume, which the non-null assertion relies on.
                ImpactCurrencyConverterActivity.startActivity(this as BaseActivity<*>, m_currencyCode, m_currency!!.isPositive)
                dismiss()
            }
        }
        m_convertTo.isEnabled = false

        // The listener is registered before the first setFlag call, so a download finishing in
        // between still triggers a refresh.
        CurrencyFlagUtils.getInstance().addListener(imageDownloadCallback)
        setFlag()
    }

    private fun setFlag() {
        val currencyCode = m_currencyCode
        if (currencyCode != null) {
            CurrencyFlagUtils.getInstance().loadImage(CurrencyFlagUtils.flagKey(currencyCode), m_currencyFlag.hashCode()) { bm: Bitmap? -> m_currencyFlag.setImageBitmap(bm) }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(currencyCode: String): ImpactConversionOptionsBottomSheetDialog {
            // This is the place that sets the "SYMBOL" argument, and its key must match the one
            // read in onCreate.
            val fragment = ImpactConversionOptionsBottomSheetDialog()
            val args = Bundle()
            args.putString("SYMBOL", currencyCode)
            fragment.arguments = args
            return fragment
        }
    }
}
