/*
 * Serves as the "convert from" step of the currency converter and lists the subscription's
 * baseLongs as supported rows and baseRelated as unsupported rows. adapter() builds and stores
 * CurrencyAdapter, and refreshAdapter later replaces its items and counter currency. A tapped row
 * goes to onCurrencySelected, which sets the base instrument on the activity's subscription and
 * loads the next workflow fragment. The adapter adds one row before the supported items, which is
 * either a header or a "no currencies" row. It adds an unsupported header only when unsupported
 * items exist, and the view type is derived from the position alone.
 */
package atws.impact.converter

import flags.CurrencyFlagUtils
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.currency.CashBalance
import app.resources.AndroidResources
import atws.app.R
import atws.shared.ui.component.LinkTextView
import atws.shared.util.BaseUIUtil
import atws.shared.util.LinksUtils
import subscription2.ImpactConverterAdapter
import subscription2.ImpactConverterAdapter.ConverterItemViewHolder
import subscription2.ImpactConverterAdapter.CurrencyItemViewHolder
import subscription2.ImpactCurrencyConverterSubscription
import utils.NumberUtils

class ImpactConverterFromFragment : ImpactConverterSelectorFragment<ImpactConverterFromFragment.CurrencyAdapter>() {
    private lateinit var m_adapter: CurrencyAdapter

    /**
     * A selection is ignored unless the host activity is an ImpactCurrencyConverterActivity.
     */
    override fun onCurrencySelected(currency: CashBalance) {
        (activity as? ImpactCurrencyConverterActivity)?.apply {
            subscription.setBaseInstrument(currency)
            loadWorkflowElementFragment()
        }
    }

    override fun layoutManager(): RecyclerView.LayoutManager = LinearLayoutManager(context)

    /**
     * m_adapter is lateinit and assigned in adapter(), so that method must run before any refresh.
     */
    override fun refreshAdapter(subscription: ImpactCurrencyConverterSubscription) {
        m_adapter.setItems(subscription.baseLongs, subscription.baseRelated)
        m_adapter.setCurrency(subscription.validCounterInstrument)
        m_adapter.notifyDataSetChanged()
    }

    override fun title(): String = AndroidResources.getString(R.string.IMPACT_CONVERT_FROM_WHICH)

    override fun type() = ImpactConverterBaseFragment.Type.FROM

    override fun adapter(subscription: ImpactCurrencyConverterSubscription): CurrencyAdapter {
        m_adapter = CurrencyAdapter(context, subscription.baseLongs, subscription.baseRelated)
        m_adapter.setCurrency(subscription.validCounterInstrument)
        // Item view holders assert that this listener is non-null when they are created, so it is
        // set before the adapter is returned.
        m_adapter.selectorListener = m_clickListener
        return m_adapter
    }

    class CurrencyAdapter(
        context: Context?,
        supported: MutableCollection<out CashBalance>,
        unsupported: MutableCollection<out CashBalance>
    ) : ImpactConverterAdapter<ConverterItemViewHolder>(context, supported, unsupported) {

        @JvmField
        var currency: CashBalance? = null
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConverterItemViewHolder {
            return when(viewType) {
                TYPE_HEADER -> {
                    val view = inflater.inflate(R.layout.impact_converter_header_supported, parent, false)
                    ConverterItemViewHolder(view)
                }
                TYPE_SUPPORTED -> {
                    NoBalanceViewHolder(inflater.inflate(R.layout.impact_converter_from_no_supported, parent, false))
                }
                TYPE_UNSUPPORTED -> {
                    val view = inflater.inflate(R.layout.impact_converter_header_unsupported, parent, false)
                    view.findViewById<LinkTextView>(R.id.unsupported_label).apply {
                        // The counter currency's name is baked into this header when the holder is
                        // created. onBindViewHolder does nothing for this type, so a later
                        // setCurrency does not change an existing header.
                        setText(BaseUIUtil.fromHtml(AndroidResources.getFormattedString(R.string.IMPACT_UNSUPPORTED_LABEL_WITH_LINK, currency?.name)), TextView.BufferType.SPANNABLE)
                        stripUnderLines()
                        linkClickCallback({ showSupportedPairs() }, true)
                    }
                    ConverterItemViewHolder(view)
                }
                TYPE_UNSUPPORTED_ITEM -> {
                    val view = inflater.inflate(R.layout.impact_converter_from_item, parent, false)
                    // This type covers both supported and unsupported entries, which are all bound
                    // through the base adapter.
                    BalanceViewHolder(view).apply { setListener(selectorListener!!) }
                }
                else -> throw IllegalArgumentException("ImpactConverterFromFragment.onCreateViewHolder() is called with an unknown viewType = $viewType")
            }
        }

        override fun onBindViewHolder(holder: ConverterItemViewHolder, position: Int) {
            when (val viewType = getItemViewType(position)) {
                TYPE_HEADER -> {

                }
                TYPE_SUPPORTED -> {
                    // The "no currencies" row is bound even when no counter currency is set yet.
                    holder.bind(currency, false)
                }
                TYPE_UNSUPPORTED -> {

                }
                TYPE_UNSUPPORTED_ITEM -> {
                    // Skip the leading header row, and the unsupported header once past it
                    val offsetPosition = if (position > m_itemListSupported.size + 1) {
                        position - 2
                    } else {
                        position - 1
                    }
                    super.onBindViewHolder(holder, offsetPosition)
                }
                else -> throw IllegalArgumentException("ImpactConverterFromFragment.onBindViewHolder() is called with an unknown viewType = $viewType")
            }
        }

        /**
         * One extra row is always added for position 0, and a second one for the unsupported
         * header. With 2 supported and 3 unsupported items, rows 0 and 3 are headers, for 7 rows
         * in total.
         */
        override fun getItemCount() = super.getItemCount() + if (m_itemListUnsupported.isNotEmpty()) 2 else 1

        override fun getItemViewType(position: Int): Int {
            return when(position) {
                0 -> {
                    // With no supported items, position 0 shows the "no currencies" row instead of
                    // a header, and the unsupported header falls at position 1.
                    if (m_itemListSupported.isNotEmpty()) {
                        TYPE_HEADER
                    } else {
                        TYPE_SUPPORTED
                    }
                }
                // The unsupported header sits right after the supported items. For example, it is
                // at position 3 when there are 2 supported items.
                m_itemListSupported.size + 1 -> TYPE_UNSUPPORTED
                else -> TYPE_UNSUPPORTED_ITEM
            }
        }

        fun setCurrency(currency: CashBalance?) {
            this.currency = currency
        }

        companion object {
            private const val TYPE_HEADER = 0
            private const val TYPE_UNSUPPORTED = 1
            private const val TYPE_SUPPORTED = 2
            private const val TYPE_UNSUPPORTED_ITEM = 3

            fun showSupportedPairs() {
                // This opens the FAQ page listing supported currency pairs, and it is the link
                // target in the unsupported header text.
                LinksUtils.openFaqPageWithIcon("fxconv_pairs", R.string.FX_CONV_SUPPORTED_PAIRS)
            }
        }

        class BalanceViewHolder(itemView: View) : CurrencyItemViewHolder(itemView) {
            @JvmField
            val balance: TextView = itemView.findViewById(R.id.balance)
            override fun bind(currency: CashBalance?, enabled: Boolean) {
                super.bind(currency, enabled)
                // A null currency clears the balance text, so a reused holder does not keep an old
                // amount.
                currency?.let {
                    balance.text = NumberUtils.defaultFormat.format(it.balance)
                    balance.isEnabled = enabled
                } ?: run {
                    balance.text = ""
                }
            }
        }

        class NoBalanceViewHolder(itemView: View) : ConverterItemViewHolder(itemView) {
            @JvmField
            val flag: ImageView = itemView.findViewById(R.id.flag)
            @JvmField
            val text: TextView = itemView.findViewById(R.id.text)

            private fun setFlagBitmap(bm: Bitmap?) {
                flag.setImageBitmap(bm)
            }

            override fun bind(currency: CashBalance?, enabled: Boolean) {
                super.bind(currency, enabled)
                // A flag is requested only when a currency name exists. The message below is set
                // either way, with a null name passed to the format if no currency is set.
                currency?.name?.let {
                    val flagKey = CurrencyFlagUtils.flagKey(it)
                    CurrencyFlagUtils.getInstance().loadImage(flagKey, flag.hashCode()) { bm: Bitmap? -> setFlagBitmap(bm) }
                }
                text.text = AndroidResources.getFormattedString(R.string.IMPACT_YOU_DONT_HAVE_ANY_CURRENCIES, currency?.name)
            }
        }
    }
}
