/*
 * Adapts type-ahead contract search results into a list. Each result message becomes a
 * SectionItem, one FlaggedRow comes first, and the whole list is replaced at once.
 * onCreateViewHolder maps INSTRUMENT to ContractViewHolder and HEADER to HeaderViewHolder, and
 * throws for any other type. A contract row shows symbol, company name, logo, extended position
 * text and an optional watchlist toggle. A row click and a toggle click both go through
 * notifyDerivativeClicked to the activity's onDerivativeClicked. The shared items list is null
 * until setItems runs, and getItem and indexOfItem require it to be set.
 */
package app.contract2

import utils.CommonUtils2
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import app.contract.DerivativeItem
import app.contract.SearchItem
import app.contract.SectionItem
import app.contract3.ComboContract
import app.contract3.OptionChainMessage
import app.instrument.InstrumentName
import app.resources.AndroidResources
import app.watchlist.sync.WatchlistManager
import atws.activity.selectcontract.BaseQueryContractActivity
import atws.activity.selectcontract.QueryContractAdapter
import atws.shared.logos.CompanyLogoLoader
import atws.shared.ui.ViewHolderAdapter
import atws.shared.ui.ViewHolderAdapter.ViewHolder
import atws.shared.util.BaseUIUtil
import atws.shared.util.QuoteFormatUtil
import contract.ContractInfo
import contract.ContractSelector
import contract.OptionsWizardMode
import contract.item.QuotePersistentItem
import java.util.regex.Pattern

class ImpactTypeAheadResultAdapter(
    val activity: BaseQueryContractActivity,
    val listener: QueryContractAdapter.OnShowAllListener
) : ViewHolderAdapter<ViewHolder<SearchItem<*>>, SearchItem<*>>()
        , BaseQueryContractActivity.TypeAheadAdapter {

    /**
     * Created once from the activity and passed to every holder this adapter creates.
     */
    val inflater: LayoutInflater = LayoutInflater.from(activity)

    /**
     * Stays null until the first build. getItemCount then reports 0, while getItem and indexOfItem
     * would throw NullPointerException through !!.
     */
    var items: List<SearchItem<*>>? = null

    /**
     * Null results leave the current list and display unchanged. The error and showAll arguments
     * are ignored, and match becomes the enabled flag for the header and every section.
     */
    override fun showResults(
        results: List<OptionChainMessage>?, pattern: Pattern?, match: Boolean,
        error: IntArray?, showAll: Boolean
    ) {
        if (results != null)
            buildItems(
                results, pattern, match
            )
    }

    override fun getItemCount(): Int = items?.size ?: 0

    /**
     * Each item supplies its own view type. Only INSTRUMENT and HEADER are accepted by
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).viewType
    }

    fun notifyDerivativeClicked(
        result: OptionChainMessage?, contract: ContractInfo?,
        quickAddToWatchlist: ContractSelector.QuickAddToWatchlist?
    ) {
        activity.onDerivativeClicked(result, contract, quickAddToWatchlist)
    }

    override fun getItem(position: Int): SearchItem<*> = items!![position]

    override fun indexOfItem(item: SearchItem<*>?): Int {
        return items!!.indexOf(item)
    }

    /**
     * Returns true both before the first build (null) and for an empty list.
     */
    fun isEmpty(): Boolean = items?.isEmpty() != false

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder<SearchItem<*>> =
        when (viewType) {
            INSTRUMENT -> ContractViewHolder(
                viewGroup,
                inflater,
                this
            )

            HEADER -> HeaderViewHolder(
                viewGroup,
                inflater,
                this
            )

            else -> throw java.lang.IllegalArgumentException("onCreateViewHolder() called with unknown viewType = $viewType")
        }

    /**
     * The header row comes first, so result i sits at position i+1. Example: two result messages
     * give three items, and the second result is at position 2.
     */
    fun buildItems(typeGroupObjects: List<OptionChainMessage?>, pattern: Pattern?, enabled: Boolean) {
        val list = ArrayList<SearchItem<*>>()
        list.add(FlaggedRow(enabled))
        for (typeGroupObject in typeGroupObjects) {
            list.add(
                SectionItem(
                    typeGroupObject,
                    pattern,
                    enabled,
                    true,
                    OptionsWizardMode.DO_NOT_ADD
                )
            )

            // A null message is still added as a SectionItem but skipped here. Logos are
            // prefetched in the WHITE type, the same type loadLogo later requests.
            if (typeGroupObject?.hasLogo() == true)
                CompanyLogoLoader.getInstance()
                    .prefetchLogoByConid(typeGroupObject.conid, CompanyLogoLoader.CompanyLogoType.WHITE)

        }
        setItems(list)
    }

    /**
     * Swaps the whole list reference and refreshes every row, with no item-level change events.
     */
    override fun setItems(newItems: ArrayList<SearchItem<*>>) {
        items = newItems
        notifyDataSetChanged()
    }

    class ContractViewHolder(
        parent: ViewGroup,
        layoutInflater: LayoutInflater,
        adapter: ImpactTypeAheadResultAdapter?
    ) : ViewHolder<SearchItem<*>>(
        layoutInflater.inflate(R.layout.impact_search_type_ahead_contract, parent, false),
        adapter
    ) {
        /**
         * Set to ADD or REMOVE during bindItem only when the watchlist button is shown. The button
         * click handler reads it to choose both the action and the spoken announcement.
         */
        var quickAddState: ContractSelector.QuickAddToWatchlist = ContractSelector.QuickAddToWatchlist.NONE
        val symbolView: TextView = itemView.findViewById(R.id.SYMBOL)
        val descriptionView: TextView = itemView.findViewById(R.id.DESCRIPTION)
        val addWatchlistButton: ImageView = itemView.findViewById(R.id.add_watchlist_button)
        val iconView: ImageView = itemView.findViewById(R.id.icon)
        var extPosView: TextView = itemView.findViewById(R.id.ext_pos_holder)

        fun getAdapter(): ImpactTypeAheadResultAdapter =
            adapter as ImpactTypeAheadResultAdapter

        /**
         * A position of -1 means the holder is no longer tied to a row, so the click is ignored. A
         * row click always passes NONE. It expects the item to be a SectionItem whose first child
         * is a DerivativeItem; otherwise the cast or index throws.
         */
        override fun onItemClickedInternal() {
            if (adapterPosition != -1) {
                val sectionItem = (getAdapter().getItem(adapterPosition) as SectionItem)
                getAdapter().notifyDerivativeClicked(
                    sectionItem.result,
                    (sectionItem.children[0] as DerivativeItem).contract,
                    ContractSelector.QuickAddToWatchlist.NONE
                )
            }
        }

        /**
         * A null or special conid shows the empty-company placeholder straight away. Otherwise the
         * request is keyed by the icon view's hash, and the callback applies either the bitmap or
         * the placeholder.
         */
        fun loadLogo(conid: Int?) {
            if (!CommonUtils2.isNullOrSpecialInt(conid)) {
                CompanyLogoLoader.getInstance().requestLogoByConid(
                    conid, CompanyLogoLoader.CompanyLogoType.WHITE, iconView.hashCode()
                ) { bitmap: Bitmap? -> applyLogo(this, bitmap) }
            } else {
                iconView.setImageResource(R.drawable.logo_empty_company)
            }
        }

        /**
         * The cast assumes only SectionItems reach this holder; binding the header item here would
         * throw ClassCastException.
         */
        override fun bindItem(item: SearchItem<*>?) {
            val sectionItem = item as SectionItem
            var symbol = sectionItem.symbol
            var description = sectionItem.companyName

            // The item's conid is passed as the logo conid, as in the prefetch.
            loadLogo(sectionItem.result.conid)
            // Under a market data restriction the symbol is rebuilt with the exchange through
            // buildChangeText before bidi handling. Otherwise the plain symbol is shown.
            if (QuoteFormatUtil.hasMarketDataRestriction(
                    true,
                    sectionItem.exchange,
                    sectionItem.contractId,
                    null,
                    sectionItem.extPositionText,
                    sectionItem.firstTradingClass,
                    ComboContract(sectionItem.firstExtPositionText).hasLegs()
                )
            ) {
                symbolView.text = BaseUIUtil.applyBidi(
                    QuoteFormatUtil.buildChangeText(
                        symbolView.context,
                        symbol,
                        sectionItem.exchange
                    )
                )
            } else {
                symbolView.text = BaseUIUtil.applyBidi(symbol)
            }

            descriptionView.text = description

            // setTextIfChanged writes the extended position text.
            BaseUIUtil.setTextIfChanged(extPosView, sectionItem.extPositionText)

            val derivativeItem = (sectionItem.children[0] as DerivativeItem)

            // The toggle shows only when the derivative is enabled and at least one watchlist page
            // exists. Otherwise the button is GONE and quickAddState keeps its previous value.
            if (derivativeItem.isHearthEnabled) {
                val pages = WatchlistManager.getInstance().pages

                if (!pages.isEmpty()) {
                    addWatchlistButton.visibility = View.VISIBLE

                    val quotes = pages.first().entries
                    addWatchlistButton.setOnClickListener { view ->
                        onWatchlistButtonClick(this, view)
                    }

                    // A probe quote is built from the first extended position text, with
                    // expiryText set to the exchange. Only the entries of the first watchlist page
                    // are searched for it.
                    val quote = QuotePersistentItem(ComboContract(sectionItem.firstExtPositionText)).also {
                        it.expiryText = sectionItem.exchange
                    }

                    // If the quote is already present, the checked icon shows and the next click
                    // removes it. Otherwise the add icon shows and the next click adds it. The
                    // content description follows the same choice.
                    if (WatchlistManager.containsQuote(quote, quotes)) {
                        addWatchlistButton.setImageResource(R.drawable.ic_select_checked)
                        quickAddState = ContractSelector.QuickAddToWatchlist.REMOVE

                        addWatchlistButton.setContentDescription(AndroidResources.getString(R.string.REMOVE_FROM_WATCHLIST))
                    } else {
                        addWatchlistButton.setImageResource(R.drawable.ic_select_add)
                        quickAddState = ContractSelector.QuickAddToWatchlist.ADD
                        addWatchlistButton.setContentDescription(AndroidResources.getString(R.string.IMPACT_ADD_TO_WATCHLIST))
                    }
                } else addWatchlistButton.visibility = View.GONE
            } else {
                addWatchlistButton.visibility = View.GONE
            }
        }

        fun applyLogo(holder: ContractViewHolder, bitmap: Bitmap?) {
            if (bitmap != null) {
                holder.iconView.setImageBitmap(bitmap)
            } else holder.iconView.setImageResource(R.drawable.logo_empty_company)
        }

        /**
         * Sends the current quickAddState to the activity and then announces added or removed for
         * the symbol. The announcement uses the state read at click time, before any rebind.
         */
        fun onWatchlistButtonClick(holder: ContractViewHolder, view: View?) {
            if (holder.adapterPosition != -1) {
                val sectionItem = (holder.getAdapter().getItem(holder.adapterPosition) as SectionItem)
                holder.getAdapter().notifyDerivativeClicked(
                    sectionItem.result,
                    (sectionItem.children[0] as DerivativeItem).contract,
                    holder.quickAddState
                )

                view?.announceForAccessibility(
                    AndroidResources.getFormattedString(
                        if (holder.quickAddState == ContractSelector.QuickAddToWatchlist.ADD) R.string.X_ADDED_TO_WATCHLIST else R.string.X_REMOVED_FROM_WATCHLIST,
                        sectionItem.symbol
                    )
                )
            }
        }
    }

    class HeaderViewHolder(
        group: ViewGroup?,
        layoutInflater: LayoutInflater,
        adapter: ImpactTypeAheadResultAdapter?
    ) : ViewHolder<SearchItem<*>>(
        layoutInflater.inflate(R.layout.impact_search_header, group, false),
        adapter
    ) {
        val stockView: TextView = itemView.findViewById(R.id.stock)
        val watchView: View = itemView.findViewById(R.id.watch)

        /**
         * The header shows the instrument name. The watch view is INVISIBLE rather than GONE, so
         * it keeps its space when the FlaggedRow is disabled or the item is null.
         */
        override fun bindItem(item: SearchItem<*>?) {
            stockView.text = InstrumentName.getInstrument()
            watchView.visibility = if ((item as FlaggedRow?)?.isEnabled == true) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * INSTRUMENT and HEADER are the only view type values onCreateViewHolder accepts.
     */
    companion object {
        const val INSTRUMENT: Int = 0
        const val HEADER: Int = 5
    }

}
