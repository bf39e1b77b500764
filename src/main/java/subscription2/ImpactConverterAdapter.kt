/*
 * RecyclerView adapter that lists currency balances in two sorted blocks: supported ones first,
 * shown active, then unsupported ones, shown dimmed and not clickable. Setting items copies both
 * lists, sorts them with CurrencyAdapter.CURRENCY_ORDER and requests each flag image. A listener
 * registered on CurrencyFlagUtils redraws the whole list on the main thread whenever a file load
 * is reported. Subclasses choose the view holder type. CurrencyItemViewHolder binds the name,
 * display name and flag, and forwards clicks to a ClickListener only for active rows.
 */
package subscription2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flags.CurrencyFlagUtils
import app.currency.CashBalance
import utils.CommonUtils2
import app.ui.amount.CurrencyAdapter
import atws.app.R
import atws.impact.converter.ImpactConverterSelectorFragment
import atws.shared.util.BaseUIUtil
import ixrivik.IxriVik
import java.util.Collections

abstract class ImpactConverterAdapter<T : ImpactConverterAdapter.ConverterItemViewHolder>(
    context: Context?,
    supported: MutableCollection<out CashBalance>,
    unsupported: MutableCollection<out CashBalance>
) : RecyclerView.Adapter<T>() {

    val inflater: LayoutInflater = LayoutInflater.from(context)
    lateinit var m_itemListSupported: ArrayList<CashBalance>
    lateinit var m_itemListUnsupported: ArrayList<CashBalance>
    var selectorListener: ImpactConverterSelectorFragment.ClickListener? = null
        get() = field
    /**
     * Lets flag-load callbacks post adapter refreshes to the main thread, where RecyclerView
     * updates belong.
     */
    private val handler = Handler(Looper.getMainLooper())


    /**
     * Init blocks and property initialisers run in declaration order, so this runs before
     * itemListener exists; setItems must not depend on it.
     */
    init {
        setItems(supported, unsupported)
    }

    /**
     * Copies the inputs, so later changes to the caller's collections do not reach the adapter.
     * This method does not call notifyDataSetChanged itself.
     */
    fun setItems(supported: MutableCollection<out CashBalance>, unsupported: MutableCollection<out CashBalance>) {
        m_itemListSupported = ArrayList<CashBalance>(supported)
        m_itemListUnsupported = ArrayList<CashBalance>(unsupported)

        Collections.sort(m_itemListSupported, CurrencyAdapter.CURRENCY_ORDER)
        Collections.sort(m_itemListUnsupported, CurrencyAdapter.CURRENCY_ORDER)

        for (cashBalance in m_itemListSupported) {
            CurrencyFlagUtils.getInstance().requestImage(CurrencyFlagUtils.flagKey(cashBalance!!.name))
        }
        for (cashBalance in m_itemListUnsupported) {
            CurrencyFlagUtils.getInstance().requestImage(CurrencyFlagUtils.flagKey(cashBalance!!.name))
        }
    }

    /**
     * Ignores the result and file name and redraws every row, since any row may show the loaded
     * flag.
     */
    private val itemListener: IxriVik.FileLoadListener = IxriVik.FileLoadListener { result, fileName ->
        handler.post(Runnable {
            notifyDataSetChanged()
        })
    }

    /**
     * Placed after itemListener is initialised; if it came earlier, the listener passed here would
     * still be null.
     */
    init {
        CurrencyFlagUtils.getInstance().addListener(itemListener)
    }

    /**
     * Positions index the supported list first, then the unsupported list offset by the supported
     * size. With 3 supported and 2 unsupported, position 4 binds unsupported[1] as inactive. A
     * position past both lists binds null, which clears the row.
     */
    override fun onBindViewHolder(holder: T, position: Int) {
        var cashBalance: CashBalance? = null
        var isActive = false

        if (position < m_itemListSupported.size) {
            cashBalance = m_itemListSupported.get(position)
            isActive = true
        } else if (position < m_itemListSupported.size + m_itemListUnsupported.size) {
            cashBalance = m_itemListUnsupported.get(position - m_itemListSupported.size)
        }
        holder.bind(cashBalance, isActive)
    }

    override fun getItemCount(): Int {
        return m_itemListSupported.size + m_itemListUnsupported.size
    }

    open class ConverterItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        open fun bind(cashBalance: CashBalance?, isActive: Boolean) {
        }
    }


    open class CurrencyItemViewHolder(itemView: View) : ConverterItemViewHolder(itemView),
        View.OnClickListener {

        private lateinit var flagView: ImageView
        private lateinit var shortNameView: TextView
        private lateinit var longNameView: TextView
        private var currency: CashBalance? = null
        private var listener: ImpactConverterSelectorFragment.ClickListener? = null

        /**
         * Mirrors isActive from the last bind. onClick checks it, so inactive rows ignore taps on
         * top of the view being disabled.
         */
        var selectable: Boolean = true;

        init {
            flagView = itemView.findViewById(R.id.flag)
            shortNameView = itemView.findViewById(R.id.short_name)
            longNameView = itemView.findViewById(R.id.long_name)
            itemView.setOnClickListener(this)
        }

        override fun bind(cashBalance: CashBalance?, isActive: Boolean) {
            itemView.setEnabled(isActive)
            currency = cashBalance
            selectable = isActive

            if (cashBalance != null) {

                shortNameView.setText(cashBalance.name)

                val displayName = cashBalance.getDisplayName()
                longNameView.setText(displayName)
                // Visibility is passed the result of isNotEmpty on the display name.
                BaseUIUtil.setVisible(longNameView, CommonUtils2.isNotEmpty(displayName))

                val fileName = CurrencyFlagUtils.flagKey(cashBalance.name)
                CurrencyFlagUtils.getInstance().loadImage(fileName, flagView.hashCode()) { bitmap ->
                    flagView.setImageBitmap(bitmap)
                }
                // Unsupported currencies get a flag at 40% opacity to match their disabled text.
                if (isActive)
                    flagView.setAlpha(1f)
                else
                    flagView.setAlpha(.4f)
            } else {
                // The null case clears text and flag so a recycled holder shows nothing stale.
                shortNameView.setText("")
                longNameView.setText("")
                flagView.setImageDrawable(null)
            }

            shortNameView.setEnabled(isActive)
            longNameView.setEnabled(isActive)
        }

        fun setListener(listener: ImpactConverterSelectorFragment.ClickListener) {
            this.listener = listener
        }

        override fun onClick(view: View) {
            val listener = this.listener
            // The bound currency passed on can be null for a row bound past the end of both lists.
            if (listener != null && selectable) {
                listener.onCurrencyPicked(currency)
            }
        }


    }


}
