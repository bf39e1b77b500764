/*
 * Shows the result of a finished currency conversion: the from and to currency flags, a sentence
 * with both amounts, and buttons to finish or to start another conversion. On attach it reads the
 * currencies and amounts from the hosting converter activity's subscription and does not open one
 * of its own. When the view is created it registers a flag download listener, requests both flag
 * images and draws any that can already load. Each later download reruns setFlags, and the
 * listener is removed when the view is destroyed.
 */
package atws.impact.converter

import flags.CurrencyFlagUtils
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.currency.CashBalance
import app.resources.AndroidResources
import atws.activity.base.BaseFragmentActivity
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import org.json.JSONException
import ixrivik.IxriVik
import subscription2.ImpactCurrencyConverterSubscription

/**
 * Post-trade screen of the currency converter, shown after a conversion order was placed.
 */
class ImpactConverterPostTradeFragment : ImpactConverterBaseFragment() {

    /**
     * Redraws both flags whenever any flag image finishes loading, whatever its key.
     */
    private val m_imageDownloadCallback = IxriVik.FileLoadListener { _, _ -> setFlags() }

    /**
     * Set only in onAttachGuarded. They stay null if the host is not an
     * ImpactCurrencyConverterActivity, and then no flag or name lookup runs.
     */
    private var m_fromCurrency: CashBalance? = null
    private var m_toCurrency: CashBalance? = null

    private lateinit var m_fromCurrencyFlag: ImageView
    private lateinit var m_toCurrencyFlag: ImageView
    /**
     * Assigned only when the host is a converter activity. Otherwise onViewCreatedGuarded throws
     * UninitializedPropertyAccessException on reading the amounts.
     */
    private lateinit var m_subscription: ImpactCurrencyConverterSubscription
    private lateinit var m_description: TextView
    private lateinit var m_secondaryAction: View
    private lateinit var m_finishConversion: View

    override fun type() = Type.POST

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    /**
     * No subscription of its own; all data comes from the activity's subscription.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): BaseSubscription<*> = BaseSubscription.NULL_SUBSCRIPTION

    override fun onAttachGuarded(context: Context) {
        super.onAttachGuarded(context)
        val activity = baseActivity
        if (activity is ImpactCurrencyConverterActivity) {
            m_subscription = activity.subscription
            m_fromCurrency = m_subscription.baseInstrumentNow
            m_toCurrency = m_subscription.counterInstrumentNow
        }
    }

    override fun refreshData() {}

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.impact_converter_post_trade_fragment, container, false)

    override fun onDestroyViewGuarded() {
        // Unregistering here stops later downloads from calling setFlags on a destroyed view.
        CurrencyFlagUtils.getInstance().removeListener(m_imageDownloadCallback)
        super.onDestroyViewGuarded()
    }

    override fun title() = ""

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        (activity as ImpactCurrencyConverterActivity?)?.hideAccountSelector()
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        m_fromCurrencyFlag = view.findViewById(R.id.from_currency_flag)
        m_toCurrencyFlag = view.findViewById(R.id.to_currency_flag)
        m_description = view.findViewById(R.id.description)
        m_secondaryAction = view.findViewById(R.id.secondary_action)
        m_finishConversion = view.findViewById<View>(R.id.finish_conversion).apply {
            setOnClickListener {
                activity?.finish()
            }
        }

        // Registered before the requests so that no download completion is missed. The direct
        // setFlags call covers images that are already available.
        CurrencyFlagUtils.getInstance().addListener(m_imageDownloadCallback)
        m_fromCurrency?.name?.let { CurrencyFlagUtils.getInstance().requestImage(CurrencyFlagUtils.flagKey(it)) }
        m_toCurrency?.name?.let { CurrencyFlagUtils.getInstance().requestImage(CurrencyFlagUtils.flagKey(it)) }
        setFlags()

        val numberFormat = ImpactConverterFragment.currencyFormatter()
        m_description.text = AndroidResources.getFormattedString(
            R.string.YOU_CONVERTER_X_TO_Y,
            "${numberFormat.format(m_subscription.amountFrom)} ${m_fromCurrency?.name}",
            "${numberFormat.format(m_subscription.amountTo)} ${m_toCurrency?.name}"
        )

        // Closes this converter and opens a fresh one for another conversion.
        m_secondaryAction.setOnClickListener {
            activity?.run {
                finish()
                ImpactCurrencyConverterActivity.startActivity(this)
            }
        }

        (baseActivity as? ImpactCurrencyConverterActivity)?.twsToolbars?.forEach {
            it.navigationView?.visibility = View.GONE
        }
    }

    /**
     * Each flag's load is keyed by its ImageView's hashCode, and the bitmap reaches that view
     * through the callback.
     */
    private fun setFlags() {
        m_fromCurrency?.name?.let { name -> CurrencyFlagUtils.getInstance().loadImage(CurrencyFlagUtils.flagKey(name), m_fromCurrencyFlag.hashCode()) {
            m_fromCurrencyFlag.setImageBitmap(it)
        }
        }
        m_toCurrency?.name?.let { name -> CurrencyFlagUtils.getInstance().loadImage(CurrencyFlagUtils.flagKey(name), m_toCurrencyFlag.hashCode()) {
            m_toCurrencyFlag.setImageBitmap(it)
        }
        }
    }

    /**
     * No toolbar behavior on this screen.
     */
    override fun toolbarBehavior(): BaseFragmentActivity.ToolbarBehavior = BaseFragmentActivity.ToolbarBehavior.NONE
}
