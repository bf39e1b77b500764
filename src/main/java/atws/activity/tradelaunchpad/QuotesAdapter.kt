/*
 * Shows a list of quote records as cards. setRecords replaces the whole list and redraws it, while
 * updateFromRecord, called through RecordUpdater, redraws only the card whose conidEx matches the
 * changed record. Each bind reads the record's current values, so a card changes only when one of
 * these two paths rebinds it. The view holder computes one status color per record and uses it for
 * the change text color, the market-data icon and the card background. A tap on a card opens
 * contract details through the subscription's activity.
 */
package atws.activity.tradelaunchpad

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.contract3.ContractDetailsLauncher
import app.contract3.SecType
import app.records.RecordUpdater
import app.text.CommonUtils2
import utils.inflate2
import atws.app.R
import atws.shared.util.BaseUIUtil
import control.MarketDataAvailability
import control.Record

// Binds the quotes page rows, updates individual cards from record callbacks, and opens contract details on row tap.
internal class QuotesAdapter(val subscription: TradeLaunchpadSubscription) :
    RecyclerView.Adapter<QuotesAdapter.QuotesViewHolder>(), RecordUpdater {
    /**
     * Replaced as a whole by setRecords and never edited in place here; an index into this list is
     * the adapter position.
     */
    private var records: List<Record> = emptyList()

    // 1. Lifecycle & Data Updates

    fun setRecords(records: List<Record>) {
        this.records = records
        // A full refresh is used because the new list can differ in size and order from the old
        // one, and no per-item diff is computed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = records.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuotesViewHolder =
        QuotesViewHolder(parent.inflate2(R.layout.tws_trade_launchpad_quotes_item, false))

    override fun onBindViewHolder(holder: QuotesViewHolder, position: Int) {
        holder.bind(records[position])
    }

    /**
     * Only the first record with an equal conidEx is refreshed, and a conidEx that is not in the
     * list is ignored; the rebind reads the stored record at that index, not the argument.
     */
    override fun updateFromRecord(record: Record) {
        val index = records.indexOfFirst { CommonUtils2.equalStrings(it.conidEx, record.conidEx) }
        if (index != -1) {
            notifyItemChanged(index)
        }
    }

    // 2. UI Logic and State
    internal inner class QuotesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val symbolView = itemView.findViewById<TextView>(R.id.symbol)
        private val exchangeView = itemView.findViewById<TextView>(R.id.exchange)
        private val changeView = itemView.findViewById<TextView>(R.id.change)
        private val lastPriceView = itemView.findViewById<TextView>(R.id.last_price)
        private val mktDataIndicator = itemView.findViewById<ImageView>(R.id.mkt_data_indicator)

        /**
         * The checks run in order. Status color 5 wins over everything else. A frozen feed or a
         * non-numeric change comes next, and only a numeric live change picks negative or
         * positive. For example, a frozen record with change "-1.25" still gets the neutral
         * background because frozen is checked before the sign.
         */
        private fun updateBackground(indicatorColor: Int, frozen: Boolean, change: String) {
            val backgroundRes = when {
                indicatorColor == 5 -> R.drawable.bg_quotes_panel_negative
                frozen || BaseUIUtil.isNonNumeric(change) -> R.drawable.bg_quotes_panel_neutral
                BaseUIUtil.isNegative(change) -> R.drawable.bg_quotes_panel_negative
                else -> R.drawable.bg_quotes_panel_positive
            }
            itemView.setBackgroundResource(backgroundRes)
        }

        /**
         * A resource id of 0 hides the icon with GONE so it takes no space; any other id is shown.
         */
        private fun updateMktDataIndicator(indicatorColor: Int) {
            BaseUIUtil.getIconResForType(indicatorColor).also { res ->
                if (res == 0) {
                    mktDataIndicator.visibility = View.GONE
                } else {
                    mktDataIndicator.visibility = View.VISIBLE
                    mktDataIndicator.setImageResource(res)
                }
            }
        }

        /**
         * Forex rows use the symbol and other types use the underlying from contract details; a
         * null on either path becomes an empty string, so the symbol view never receives null.
         */
        private fun getDescription(record: Record): String = (if (SecType.fromCode(record.secType) == SecType.FOREX) {
            record.symbol
        } else {
            record.contractDetails?.getUnderlying2()
        }) ?: ""

        /**
         * A new launcher is built for each tap; nothing opens when the subscription's activity is
         * null or not a FragmentActivity.
         */
        private fun showContextMenu(record: Record) {
            val contractDetailsLauncher = ContractDetailsLauncher()
            val activity = subscription.activity()
            if (activity is FragmentActivity) {
                contractDetailsLauncher.open(subscription.ActionProgressState(), activity, record.conidEx, record.secType)
            }
        }

        /**
         * Status color 5 forces a visible view and the negative theme color even if the change
         * text is empty. An empty or non-numeric change is made INVISIBLE, which keeps its layout
         * space, unlike GONE.
         */
        private fun updateChangeColor(indicatorColor: Int, change: String, availability: String) {
            when {
                indicatorColor == 5 -> {
                    changeView.visibility = View.VISIBLE
                    changeView.setTextColor(BaseUIUtil.getThemeColor(changeView.context, R.attr.negative))
                }
                CommonUtils2.isEmptyText(change) || BaseUIUtil.isNonNumeric(change) -> {
                    changeView.visibility = View.INVISIBLE
                }
                else -> {
                    changeView.visibility = View.VISIBLE
                    changeView.setTextColor(BaseUIUtil.getColorFor(availability, change, changeView.context))
                }
            }
        }

        /**
         * indicatorColor is computed once and shared by the three update helpers, so the text
         * color, the icon and the background are always chosen from the same value.
         */
        fun bind(record: Record) {
            val description = getDescription(record)
            symbolView.text = description
            val exchange = record.exchange
            exchangeView.text = exchange
            exchangeView.visibility = CommonUtils2.isNotEmpty(exchange).let { if (it) View.VISIBLE else View.GONE }
            lastPriceView.text = TradeLaunchpadFormatter.formatPipsPrice(record)
            val indicatorColor = BaseUIUtil.getStatusColor(record, exchange, false)
            val change = record.getChange()
            val availability = record.marketDataAvailability
            // The displayed text comes from formatStatus, while the coloring below uses the raw
            // getChange value.
            changeView.text = TradeLaunchpadFormatter.formatStatus(record)
            updateChangeColor(indicatorColor, change, availability)
            updateMktDataIndicator(indicatorColor)
            updateBackground(indicatorColor, MarketDataAvailability.FROZEN.matches(availability), change)
            // The listener is reset on every bind so that a recycled card opens the record it now
            // shows.
            itemView.setOnClickListener { showContextMenu(record) }
        }
    }
}
