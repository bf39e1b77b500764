/*
 * Drives an Android price panel with two layouts: a collapsed one showing only the last price, and
 * an expanded one showing last, ask and bid prices with sizes and best-exchange codes. The
 * constructor looks up every view once, restores the collapsed or expanded state from
 * UserPersistentStorage, and wires the chevrons and the exchange-code tooltips. Callers push data
 * through updateFromRecord, which keeps the latest Record for the tooltips and fills the text
 * fields. When market data is primary or primary-only it also calls updateSnapshot to manage the
 * reload buttons and snapshot timestamps. Chevron clicks swap the two containers and persist the
 * choice.
 */
package app.pricepanel

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import atws.app.R
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.BaseUIUtil
import control.Control
import control.MarketDataAvailability
import control.Record
import app.snapshot.BboExchangesDialog
import app.snapshot.SnapshotDialog
import utils.CommonUtils2
import utils.DateFormats

/**
 * pricePanelView must contain the three containers and every id looked up below, because each
 * field is resolved once at construction.
 */
class ExpandedPricePanel(private val pricePanelView: View) : PricePanel {

    /**
     * Latest record from updateFromRecord. The tooltip lambdas read it at click time, so they show
     * the exchanges of the most recent update; before any update they pass nulls to
     * buildExchangesText.
     */
    private var record: Record? = null

    /**
     * Collapsed layout: the last price, a reload button, a snapshot timestamp and the chevron that
     * expands the panel.
     */
    private val collapsedContainer: View = pricePanelView.findViewById(R.id.collapsedContainer)
    private val collapsedLastPrice: TextView = collapsedContainer.findViewById(R.id.collapsedLastPriceField)
    private val collapsedReloadButton: ImageView = collapsedContainer.findViewById(R.id.collapsedVDRReloadButton)
    private val collapsedTimestamp: TextView = collapsedContainer.findViewById(R.id.collapsedVDRTimestamp)
    private val collapsedChevron: View = collapsedContainer.findViewById(R.id.collapsedChevronButton)

    /**
     * Expanded layout header: its title, reload button and timestamp are toggled by
     * updateFromRecord and the VDR-state methods.
     */
    private val expandedContainer: View = pricePanelView.findViewById(R.id.expandedContainer)
    private val expandedTopRow: View = expandedContainer.findViewById(R.id.expandedTopRow)
    private val expandedTitle: View = expandedTopRow.findViewById(R.id.expandedConsolidatedSnapshotTitle)
    private val expandedReloadButton: View = expandedTopRow.findViewById(R.id.expandedVDRReloadButton)
    private val expandedTimestamp: TextView = expandedTopRow.findViewById(R.id.expandedVDRTimestamp)
    private val expandedChevron: View = expandedTopRow.findViewById(R.id.expandedChevronButton)

    /**
     * Rows for last, ask and bid, each holding a price, a size and a best-exchange code with a
     * help view beside it.
     */
    private val bidAskLastContainer: View = pricePanelView.findViewById(R.id.bidAskLastContainer)
    private val lastPrice: TextView = bidAskLastContainer.findViewById(R.id.lastPriceField)
    private val askPrice: TextView = bidAskLastContainer.findViewById(R.id.askPriceField)
    private val bidPrice: TextView = bidAskLastContainer.findViewById(R.id.bidPriceField)

    private val lastSize: TextView = bidAskLastContainer.findViewById(R.id.lastSizeField)
    private val askSize: TextView = bidAskLastContainer.findViewById(R.id.askSizeField)
    private val bidSize: TextView = bidAskLastContainer.findViewById(R.id.bidSizeField)

    private val lastBboe: TextView = bidAskLastContainer.findViewById(R.id.lastBBOEField)
    private val askBboe: TextView = bidAskLastContainer.findViewById(R.id.askBBOEField)
    private val bidBboe: TextView = bidAskLastContainer.findViewById(R.id.bidBBOEField)

    private val lastBboeHelp: View = bidAskLastContainer.findViewById(R.id.lastBBOEhelpField)
    private val askBboeHelp: View = bidAskLastContainer.findViewById(R.id.askBBOEhelpField)
    private val bidBboeHelp: View = bidAskLastContainer.findViewById(R.id.bidBBOEhelpField)

    init {
        val usp = UserPersistentStorage.getInstance()
        // With no storage instance the panel starts collapsed.
        val isExpanded = usp?.isPricePanelExpanded() ?: false

        collapsedContainer.visibility = if (isExpanded) View.GONE else View.VISIBLE
        expandedContainer.visibility = if (isExpanded) View.VISIBLE else View.GONE

        // Each lambda builds its tooltip from the stored record when it is clicked, not from the
        // record at construction.
        val lastBboe: (View) -> Unit = { view: View ->
            BaseUIUtil.showTooltip(view, BboExchangesDialog.buildExchangesText(record?.bboExchange, record?.lastNbbo))
        }

        val askBboe: (View) -> Unit = { view: View ->
            BaseUIUtil.showTooltip(view, BboExchangesDialog.buildExchangesText(record?.bboExchange, record?.askNbbo))
        }

        val bidBboe: (View) -> Unit = { view: View ->
            BaseUIUtil.showTooltip(view, BboExchangesDialog.buildExchangesText(record?.bboExchange, record?.bidNbbo))
        }

        // The collapsed chevron expands the panel and the expanded chevron collapses it; see
        // onCollapseClick and onExpandClick.
        collapsedChevron.setOnClickListener { view: View -> onCollapseClick(view) }
        expandedChevron.setOnClickListener { view: View -> onExpandClick(view) }

        // The handler functions only forward their arguments, so the lambda passed decides the
        // tooltip. For each row, the code text and its help view both show that row's tooltip:
        // last uses lastBboe, ask uses askBboe and bid uses bidBboe.
        lastBboeHelp.setOnClickListener { view: View -> onLastBboeClick(lastBboe, view) }
        this.lastBboe.setOnClickListener { view: View -> onAskBboeClick(lastBboe, view) }
        askBboeHelp.setOnClickListener { view: View -> onLastBboeHelpClick(askBboe, view) }
        this.askBboe.setOnClickListener { view: View -> onAskBboeHelpClick(askBboe, view) }
        bidBboeHelp.setOnClickListener { view: View -> onBidBboeHelpClick(bidBboe, view) }
        this.bidBboe.setOnClickListener { view: View -> onBidBboeClick(bidBboe, view) }

    }

    /**
     * Titles are ignored in this mode.
     */
    override fun setTitle(title: String?) {
    }

    /**
     * Primary-only data goes through the stale check in showVdrState, and primary data through
     * updateVdrState. Any other availability leaves the reload controls as they are.
     */
    override fun updateSnapshot(snapshotRecord: Record) {
        when {
            MarketDataAvailability.isPrimaryOnly(snapshotRecord.marketDataAvailability) -> {
                showVdrState(snapshotRecord)
            }
            MarketDataAvailability.isPrimary(snapshotRecord.marketDataAvailability) -> {
                updateVdrState(snapshotRecord)
            }
        }
    }

    /**
     * One listener serves the reload buttons of both layouts, so a reload works whichever
     * container is showing.
     */
    override fun setReloadListener(listener: View.OnClickListener) {
        collapsedReloadButton.setOnClickListener(listener)
        expandedReloadButton.setOnClickListener(listener)
    }

    /**
     * A record is stale when the time passed since its snapshot exceeds the control ping timeout.
     * For example, a passed value of 12000 against a timeout of 10000 is stale, while equal values
     * are not.
     */
    private fun isStale(record: Record) : Boolean {
        return (record.getPassedFromSnapshot() > Control.getInstance().pingTimeout)
    }

    override fun updateFromRecord(record: Record?) {
        // Null records are ignored and leave the previous values on screen.
        if (record == null) return

        if (this.record != record) {
            this.record = record
        }

        val isPrimaryOnly = MarketDataAvailability.isPrimaryOnly(record.marketDataAvailability)
        val isPrimary = MarketDataAvailability.isPrimary(record.marketDataAvailability)
        // Consolidated snapshot covers both primary-only and primary availability, and only then
        // does updateSnapshot run.
        val consolidatedSnapshot = isPrimaryOnly || isPrimary

        BaseUIUtil.setInvisibleAll(consolidatedSnapshot, expandedTitle)
        BaseUIUtil.setInvisibleAll(isPrimary, expandedReloadButton, expandedTimestamp,collapsedTimestamp, collapsedReloadButton)

        if (consolidatedSnapshot) {
            updateSnapshot(record)
        }

        // Ask and bid are formatted against the close price through PricePanelDefaults; a missing
        // price shows the N/A string.
        val closePrice = record.close()
        val lastPriceStr = formatLastPrice(record)

        collapsedLastPrice.text = lastPriceStr
        lastPrice.text = lastPriceStr
        askPrice.text = formatPriceText(record.ask, closePrice)
        bidPrice.text = formatPriceText(record.bid, closePrice)

        // Sizes become " x 100", or "100 x " in right-to-left layouts, and empty text when
        // missing.
        lastSize.text = formatQuantityLabel(record.lastSize)
        askSize.text = formatQuantityLabel(record.askSize)
        bidSize.text = formatQuantityLabel(record.bidSize)

        val lastBboeStr = record.lastNbbo
        lastBboe.text = lastBboeStr
        // Help views carry the exchanges text as their content description, so accessibility
        // services read what the tooltip shows.
        lastBboeHelp.contentDescription = BboExchangesDialog.buildExchangesText(this.record?.bboExchange, lastBboeStr)

        val askBboeStr = record.askNbbo
        askBboe.text = askBboeStr
        askBboeHelp.contentDescription = BboExchangesDialog.buildExchangesText(this.record?.bboExchange, askBboeStr)

        val bidBboeStr = record.bidNbbo
        bidBboe.text = bidBboeStr
        bidBboeHelp.contentDescription = BboExchangesDialog.buildExchangesText(this.record?.bboExchange, bidBboeStr)

        // A row's code and help view are shown only when that row has an exchange code.
        BaseUIUtil.setVisibleAll(!CommonUtils2.isNull(lastBboeStr), lastBboeHelp, lastBboe)
        BaseUIUtil.setVisibleAll(!CommonUtils2.isNull(askBboeStr), askBboeHelp, askBboe)
        BaseUIUtil.setVisibleAll(!CommonUtils2.isNull(bidBboeStr), bidBboeHelp, bidBboe)
    }

    /**
     * These public wrappers delegate to the shared defaults, passing this panel.
     */
    fun formatLastPrice(record: Record): CharSequence {
        return PricePanel.PricePanelDefaults.formatLastPrice(this, record);
    }

    fun formatPriceText(priceText: String?, closePriceText: String?): CharSequence {
        return PricePanel.PricePanelDefaults.formatPriceText(this, priceText, closePriceText);
    }

    fun formatQuantityLabel(quantity: String?): String {
        return PricePanel.PricePanelDefaults.formatQuantityLabel(this, quantity);
    }

    /**
     * In primary-only mode the controls appear only once the snapshot is stale. A stale record
     * shows its timestamp, or "--" when it has none, plus a reload button only if no snapshot
     * request has been sent. A fresh record clears and hides all four controls.
     */
    private fun showVdrState(record: Record) {
        val canRequest = isStale(record)
        if (canRequest) {
            val requestNotSent = !record.getSnapshotRequestSent().get()
            collapsedReloadButton.visibility = if (requestNotSent) View.VISIBLE else View.GONE
            expandedReloadButton.visibility = if (requestNotSent) View.VISIBLE else View.GONE

            collapsedTimestamp.visibility = View.VISIBLE
            expandedTimestamp.visibility = View.VISIBLE

            val timestamp = record.snapshotTime
            if (CommonUtils2.isNotNull(timestamp)) {
                val vdrTime = SnapshotDialog.formatSnapshotTime(timestamp, DateFormats.TIME_FORMAT)
                collapsedTimestamp.text = vdrTime
                expandedTimestamp.text = vdrTime
            } else {
                collapsedTimestamp.text = "--"
                expandedTimestamp.text = "--"
            }
        } else {
            collapsedTimestamp.text = ""
            expandedTimestamp.text = ""

            collapsedTimestamp.visibility = View.GONE
            expandedTimestamp.visibility = View.GONE

            collapsedReloadButton.visibility = View.GONE
            expandedReloadButton.visibility = View.GONE
        }
    }

    /**
     * In primary mode the buttons stay in place and only their enabled state changes. While a
     * request is pending they are disabled and both timestamps show
     * SnapshotDialog.inactiveButtonText; otherwise the timestamps show the snapshot time or "--".
     */
    private fun updateVdrState(record: Record) {
        // check whether a snapshot request was already sent
        val requestNotSend = !record.getSnapshotRequestSent().get()
        collapsedReloadButton.isEnabled = requestNotSend
        expandedReloadButton.isEnabled = requestNotSend
        if (requestNotSend) {
            val timestamp = record.snapshotTime
            if (CommonUtils2.isNotNull(timestamp)) {
                val vdrTime = SnapshotDialog.formatSnapshotTime(timestamp, DateFormats.TIME_FORMAT)
                collapsedTimestamp.text = vdrTime
                expandedTimestamp.text = vdrTime
            } else {
                collapsedTimestamp.text = "--"
                expandedTimestamp.text = "--"
            }
        } else {
            val status = SnapshotDialog.inactiveButtonText
            collapsedTimestamp.text = status
            expandedTimestamp.text = status
        }
    }

    /**
     * Runs on a click of the collapsed chevron: it persists the expanded state and shows the
     * expanded container. Without storage nothing changes, so the view and the stored flag stay in
     * step.
     */
    fun onCollapseClick(view: View?) {
        onCollapseClick()
    }

    fun onCollapseClick() {
        val usp = UserPersistentStorage.getInstance() ?: return
        usp.setPricePanelExpanded(true)
        collapsedContainer.visibility = View.GONE
        expandedContainer.visibility = View.VISIBLE
    }
    
    /**
     * Runs on a click of the expanded chevron, the reverse of onCollapseClick: it stores false and
     * shows the collapsed container. It also does nothing without storage.
     */
    fun onExpandClick(view: View?) {
        onExpandClick()
    }

    fun onExpandClick() {
        val usp = UserPersistentStorage.getInstance() ?: return
        usp.setPricePanelExpanded(false)
        collapsedContainer.visibility = View.VISIBLE
        expandedContainer.visibility = View.GONE
    }

    /**
     * Each handler just calls the given tooltip lambda with the clicked view.
     */
    fun onLastBboeClick(lastBboe: (view: View) -> Unit, view: View) = lastBboe(view)
    fun onAskBboeClick(askBboe: (view: View) -> Unit, view: View) = askBboe(view)
    fun onLastBboeHelpClick(lastBboeHelp: (view: View) -> Unit, view: View) = lastBboeHelp(view)
    fun onAskBboeHelpClick(askBboeHelp: (view: View) -> Unit, view: View) = askBboeHelp(view)
    fun onBidBboeHelpClick(bidBboeHelp: (view: View) -> Unit, view: View) = bidBboeHelp(view)
    fun onBidBboeClick(bidBboe: (view: View) -> Unit, view: View) = bidBboe(view)

}
