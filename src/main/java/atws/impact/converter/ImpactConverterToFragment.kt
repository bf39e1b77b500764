package atws.impact.converter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.currency.CashBalance
import app.resources.AndroidResources
import atws.app.R
import atws.impact.converter.ImpactConverterBaseFragment.Type
import atws.shared.util.BaseUIUtil
import control.Control
import account.AllocationAccount
import subscription2.ImpactConverterAdapter
import subscription2.ImpactConverterAdapter.ConverterItemViewHolder
import subscription2.ImpactConverterAdapter.CurrencyItemViewHolder
import subscription2.ImpactCurrencyConverterSubscription

class ImpactConverterToFragment : ImpactConverterSelectorFragment<ImpactConverterToFragment.CurrencyAdapter>() {
    private lateinit var m_adapter: CurrencyAdapter

    override fun layoutManager(): RecyclerView.LayoutManager {
        val lm = GridLayoutManager(context, if (BaseUIUtil.isPortrait(context)) 2 else 3)
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Without currencies, the lone placeholder row takes every column (2 in portrait, 3 in
            // landscape) so it spans the full width; otherwise each currency cell takes one
            // column.
            override fun getSpanSize(position: Int): Int = when {
                !m_adapter.hasCurrencies() -> if (BaseUIUtil.isPortrait(context)) 2 else 3
                else -> 1
            }
        }
        return lm
    }

    /**
     * The safe cast yields null for any other host activity, and then the selection is dropped.
     */
    override fun onCurrencySelected(currency: CashBalance) {
        (activity as? ImpactCurrencyConverterActivity)?.let {
            it.getSubscription().setCounterInstrument(currency)
            it.loadWorkflowElementFragment()
        }
    }

    override fun refreshAdapter(subs: ImpactCurrencyConverterSubscription) {
        m_adapter.setItems(subs.counterLongs, subs.counterRelated)
        // A full refresh is needed because the item count and view types change when the lists go
        // from empty to non-empty, which swaps the placeholder for cells.
        m_adapter.notifyDataSetChanged()
    }

    override fun title(): String = AndroidResources.getString(R.string.IMPACT_CURRENCY_I_WANT)

    override fun type(): Type = Type.TO

    override fun adapter(subs: ImpactCurrencyConverterSubscription): CurrencyAdapter {
        m_adapter = CurrencyAdapter(
            context, subs.counterLongs, subs.counterRelated
        )
        // onCreateViewHolder dereferences selectorListener with !!, so it must be set here before
        // any currency cell is created.
        m_adapter.selectorListener = m_clickListener
        return m_adapter
    }

    class CurrencyAdapter(
        val context: Context?, supported: MutableCollection<out CashBalance>, unsupported: MutableCollection<out CashBalance>
    ) : ImpactConverterAdapter<ConverterItemViewHolder>(
        context, supported, unsupported
    ) {
        companion object {
            private const val TYPE_CURRENCY = 0
            private const val TYPE_NO_CURRENCY = 1
        }

        /**
         * Both lists count, so an account with only unsupported currencies still gets cells rather
         * than the placeholder.
         */
        fun hasCurrencies(): Boolean = m_itemListSupported.size > 0 || m_itemListUnsupported.size > 0

        override fun getItemCount(): Int {
            // we need to show one "no currency" row if we can't show any currency
            return Math.max(super.getItemCount(), 1)
        }

        /**
         * Only position 0 can be the placeholder, and only when both lists are empty, which
         * matches the count of one from getItemCount.
         */
        override fun getItemViewType(position: Int): Int {
            return when {
                position == 0 && !hasCurrencies() -> TYPE_NO_CURRENCY
                else -> TYPE_CURRENCY
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConverterItemViewHolder {
            return when (viewType) {
                TYPE_CURRENCY -> {
                    val view = inflater.inflate(R.layout.impact_converter_to_item, parent, false)
                    // square-ish cells: one column width minus the item margin
                    val height = parent.measuredWidth / (if (BaseUIUtil.isPortrait(context)) 2 else 3) - AndroidResources.getDimensionPixels(R.dimen.impact_m)
                    // Example: a 1080 px wide parent in portrait gives 540 px minus the impact_m
                    // dimension.
                    view.layoutParams.height = height
                    CurrencyItemViewHolder(view).also { vh -> vh.setListener(selectorListener!!) }
                }

                TYPE_NO_CURRENCY -> {
                    val view = inflater.inflate(R.layout.impact_converter_to_no_supported, parent, false)
                    NoCurrencyViewHolder(view)
                }

                else -> throw IllegalArgumentException("ImpactConverterToFragment.onCreateViewHolder() is called with an unknown viewType = $viewType")
            }
        }

        class NoCurrencyViewHolder(itemView: View) : ConverterItemViewHolder(itemView) {
            val textView: TextView = itemView.findViewById(R.id.text)
            override fun bind(cash: CashBalance?, selectable: Boolean) {
                // The current account is read with !!, so binding needs an account set in Control;
                // master or non-selectable accounts get empty text.
                Control.getInstance().account!!.apply {
                    textView.text = when {
                        isMaster -> ""
                        isSelectable -> AndroidResources.getString(R.string.IMPACT_CONVERTER_NO_CURRENCY)
                        else -> ""
                    }
                }
            }
        }
    }
}
