/*
 * Shows trade page counters and separators in a RecyclerView list, diffing updates with
 * TradePageCounterColumnDiffCallback. Each item's columnId is its view type: the counter id builds
 * a CounterViewHolder and any other id a SeparatorViewHolder. A counter holder lays out either
 * inline or stacked, keeps the type of the item last bound and reports that type to the listener
 * when either container is clicked.
 */
package atws.activity.tradelaunchpad

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import atws.app.R
import utils.inflate2

class TradePageCounterAdapter(
    private val listener: TradePageCounterListener?
) : ListAdapter<TradePageCounterColumn, TradePageCounterAdapter.BaseViewHolder>(TradePageCounterColumnDiffCallback) {

    /**
     * Only counter holders are bound, since separators show a fixed layout; the cast holds because
     * a CounterViewHolder is created only for the counter column id, which TradePageCounter
     * returns.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = getItem(position)
        when (holder) {
            is CounterViewHolder -> {
                holder.bindItem(item as TradePageCounter)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            TradePageCounterColumn.Type.TradePageCounter.id -> {
                // A null listener becomes a no-op callback, so the holder can always call it.
                CounterViewHolder(parent,
                    onTradePageCounterClicked = listener?.let { it::onTradePageCounterClicked }
                        ?: { _: TradePageCounterType -> }
                )
            }

            TradePageCounterColumn.Type.Separator.id -> {
                SeparatorViewHolder(parent)
            }

            else -> {
                SeparatorViewHolder(parent)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).columnId
    }

    abstract class BaseViewHolder(parent: ViewGroup, @LayoutRes layoutId: Int) :
        RecyclerView.ViewHolder(parent.inflate2(layoutId))

    class SeparatorViewHolder(parent: ViewGroup) : BaseViewHolder(parent, R.layout.trade_page_counter_item_separator)

    class CounterViewHolder(
        parent: ViewGroup,
        onTradePageCounterClicked: (TradePageCounterType) -> Unit,
    ) : BaseViewHolder(parent, R.layout.trade_page_counter_item_counter) {

        private val inlineContainer: ViewGroup = itemView.findViewById(R.id.tradePageCounterContainerInline)
        private val inlineCountView: TextView = itemView.findViewById(R.id.tvCountInline)
        private val inlineNameView: TextView = itemView.findViewById(R.id.tvNameInline)

        private val stackedContainer: ViewGroup = itemView.findViewById(R.id.tradePageCounterContainerStacked)
        private val stackedCountView: TextView = itemView.findViewById(R.id.tvCountStacked)
        private val stackedNameView: TextView = itemView.findViewById(R.id.tvNameStacked)

        /**
         * Null until the first bind, so clicks before then are ignored.
         */
        private var currentType: TradePageCounterType? = null

        /**
         * Both containers get their listeners once here and read currentType at click time, so
         * rebinding the holder to another item redirects clicks without new listeners.
         */
        init {
            inlineContainer.setOnClickListener {
                currentType?.let { onTradePageCounterClicked(it) }
            }
            stackedContainer.setOnClickListener {
                currentType?.let { onTradePageCounterClicked(it) }
            }
        }

        /**
         * Exactly one of the two containers is visible after a bind; the other is GONE so it takes
         * no space.
         */
        fun bindItem(item: TradePageCounter) {
            if (item.isInline) {
                inlineContainer.visibility = View.VISIBLE
                stackedContainer.visibility = View.GONE
                setCounterTexts(
                    countView = inlineCountView,
                    nameView = inlineNameView,
                    item = item,
                )
            } else {
                stackedContainer.visibility = View.VISIBLE
                inlineContainer.visibility = View.GONE
                setCounterTexts(
                    countView = stackedCountView,
                    nameView = stackedNameView,
                    item = item,
                )
            }
            currentType = item.tradePageCounterType
        }

        private fun setCounterTexts(
            countView: TextView,
            nameView: TextView,
            item: TradePageCounter,
        ) {
            countView.text = item.countStr
            nameView.text = item.name
        }
    }
}
