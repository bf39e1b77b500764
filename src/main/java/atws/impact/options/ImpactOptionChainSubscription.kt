/*
 * Drives an option chain screen: it loads an OptionChain, picks an expiration, loads that
 * expiration's strikes and turns them into rows on the current page for the chosen call or put
 * side. beforeSubscriptionBind attaches the underlying record and calls loadOptionChain.
 * ExpirationLoadCallback.onDone then resolves an expiration and calls selectExpiration, whose
 * strike load ends in reloadContracts and subscribeMarketOpeningTime. Two RecordRouters pass
 * underlying quotes and option market hours to the fragment, and onSubscribe and onUnsubscribe
 * attach and detach their records. Selected contracts keep insertion order, are capped at six and
 * are cleared whenever the exchange changes or the chain is reloaded.
 */
package atws.impact.options

import android.os.Bundle

import atws.activity.base.BaseActivityDelegate
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseTwsPlatform
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.persistent.UserPersistentStorage

import app.columnids.FlagSet
import app.columnids.MarketField
import app.contract3.ComboContract
import app.contract3.SecType
import contract.item.QuotePersistentItem
import app.options.ChainCallback
import options.ComboIdentifier
import app.options.ExpirationData
import app.options.ExpirationStrikes
import app.options.LabelValuePair
import app.options.OptionChain
import app.options.OptionRequest
import app.options.QuoteListener
import app.options.StrikeContracts
import app.quotes.PageTracker
import app.quotes2.QuotesSubscription
import app.records.RecordRouter
import app.records.RecordUpdater
import utils.CommonUtils2

import control.Control
import control.Record

/**
 * key and mdiEx go to QuotesSubscription; the two conidEx texts are parsed into ComboContract once
 * here, and a null text leaves its field null.
 */
class ImpactOptionChainSubscription(
    key: BaseSubscription.SubscriptionKey,
    mdiEx: String?,
    underlyingConidExText: String?,
    val defaultQuantity: Int?,
    contractConidExText: String?
) : QuotesSubscription(key, mdiEx) {

    /**
     * A var because ExpirationLoadCallback.onDone rebuilds it with the loaded exchange when its
     * symbol is empty.
     */
    var contractConidEx: ComboContract? = contractConidExText?.let { ComboContract(it) }

    private var optionChainDataModel: OptionChain? = null
    /**
     * Positions in this list index optionChainDataModel.strikes in selectExpiration, so it is
     * always re-read from the model rather than edited.
     */
    private var expirations: List<ExpirationData> = ArrayList()

    /**
     * Strike rows of the selected expiration, set when that page finishes loading;
     * reloadContracts, findSideOf and countStrikesBelow read it.
     */
    private var contracts: List<StrikeContracts> = ArrayList()
    var currency: String? = null
        private set

    private var side: Side = Side.CALL
    /**
     * A LinkedHashMap, so iteration follows the order in which contracts were selected.
     */
    val selectedContracts: HashMap<ComboContract, ContractSelection> = LinkedHashMap()

    private var mode: Mode = Mode.BUY

    /**
     * When non-null this switches to underlying mode: the chain is keyed on its uniqueKey, loaded
     * with true, and expiration auto-select is off.
     */
    val underlyingConidEx: ComboContract? = underlyingConidExText?.let { ComboContract(it) }

    private var exchange: String? = null

    /**
     * Posts through BaseTwsPlatform.post before touching the fragment, which is looked up at call
     * time, so a missing fragment just skips the update.
     */
    private val recordListener = RecordUpdater { record ->
        BaseTwsPlatform.post {
            (fragment as ImpactOptionChainFragment?)?.updateFromRecord(record)
        }
    }

    /**
     * Underlying quote fields; the listener is set in beforeSubscriptionBind and cleared in
     * onUnbindSubscription.
     */
    private val recordSubscription = RecordRouter(
        null, FlagSet(
            MarketField.SYMBOL,
            MarketField.LAST_PRICE,
            MarketField.CHANGE,
            MarketField.CHANGE_PERCENT,
            MarketField.BID,
            MarketField.ASK,
            MarketField.BID_SIZE,
            MarketField.ASK_SIZE,
            MarketField.VOLUME,
            MarketField.HIGH,
            MarketField.LOW,
            MarketField.CLOSE,
            MarketField.OPEN,
            MarketField.MARK_PRICE,
            MarketField.IMPLIED_VOLATILITY,
            MarketField.CONTRACT_DESCRIPTION,
            MarketField.MARKET_DATA_STATUS,
            MarketField.TRADING_STATUS
        )
    )
    private var underlyingRecord: Record? = null

    /**
     * Unlike recordListener, this calls the fragment directly without posting.
     */
    private val optionRecordListener = RecordUpdater { record ->
        (fragment as ImpactOptionChainFragment?)?.updateFromOptionRecord(record)
    }

    // fields used for the market opening time of the option contracts
    private val optionRecordSubscription = RecordRouter(
        null, FlagSet(
            MarketField.MARKET_OPEN_TIME,
            MarketField.MARKET_CLOSE_TIME,
            MarketField.TIME_ZONE
        )
    )

    /**
     * Record of one option from the current page, used only for market hours; swapped in
     * subscribeMarketOpeningTime.
     */
    private var contractRecord: Record? = null
    /**
     * Recomputed by reloadContracts; null when the contract is not found among the current
     * strikes.
     */
    var underlyingSide: Side? = null
        private set
    var contractSide: Side? = null
    var underlyingRow: OptionContract? = null
        private set
    var contractRow: OptionContract? = null
        private set

    /**
     * Taken from the fragment at bind; the chain key outside underlying mode and the key under
     * which the chosen exchange is stored.
     */
    private var conidEx: String? = null

    private var selectedExpiration: ExpirationData? = null
    /**
     * Last strike page whose load was started; comparing against it stops the same page from being
     * loaded twice.
     */
    private var selectedPage: ExpirationStrikes? = null

    var isReloadPending = false

    /**
     * Started before a chain load and cleared in both branches of ExpirationLoadCallback.
     */
    private val loadingIndicator = ProgressState(true)

    override fun createPageTracker(tabIdEx: String?): PageTracker {
        return StubSubscription(tabIdEx)
    }

    private fun hasUnderlyingConidEx(): Boolean {
        return underlyingConidEx != null
    }

    /**
     * Needs a non-empty expirations list, since it starts from index 0. Example: with [weekly,
     * regular A, regular B] it gives regular A when auto-select is on and the weekly otherwise.
     */
    private fun findDefaultExpiration(): ExpirationData {
        var result: ExpirationData = expirations[0]

        if (isExpirationAutoSelect) {
            for (d in expirations) {
                if (d.isRegular) {
                    result = d
                    break
                }
            }
        }

        return result
    }

    val isExpirationAutoSelect: Boolean
        get() {
            // True only without an underlying and when the hide-weeklies setting is on.
            return !hasUnderlyingConidEx() && TwsPersistentSettings.instance.isHideWeeklies
        }

    // may return value w/ isRegular==false
    private fun resolveSelectedExpiration(): ExpirationData {
        // A user choice wins; otherwise the model's currentExpiration, matched by equality in the
        // list; otherwise the default.
        var res = selectedExpiration

        if (null == res) {
            res = if (null != optionChainDataModel!!.currentExpiration) {
                expirations[expirations.indexOfFirst { it == optionChainDataModel!!.currentExpiration }]
            } else {
                findDefaultExpiration()
            }
        }

        if (!res.isRegular && isExpirationAutoSelect) {
            res = findDefaultExpiration()
        }

        return res
    }

    fun getSelectedContract(conidEx: ComboContract) = selectedContracts[conidEx]

    /**
     * Only acts for ImpactOptionChainFragment. contractRecord is attached only when an earlier
     * strike load already set it, as on a rebind; with no stored exchange and an existing model,
     * loadOptionChain reuses the model.
     */
    override fun beforeSubscriptionBind(fragment: BaseActivityDelegate<*>) {
        super.beforeSubscriptionBind(fragment)

        if (fragment is ImpactOptionChainFragment) {
            val conidEx = fragment.conidEx()
            this.conidEx = conidEx
            underlyingRecord = Control.getInstance().getRecord(ComboContract(conidEx))

            recordSubscription.listener = recordListener
            recordSubscription.attachRecord(
                underlyingRecord!!
            )

            optionRecordSubscription.listener = optionRecordListener
            contractRecord?.let { optionRecordSubscription.attachRecord(it) }

            exchange = loadExchangeFromSettings()

            loadOptionChain(exchange)
            fragment.updateSelectedCount()
        }
    }

    /**
     * Reads the "exch" account attribute stored under conidEx, but only when no contractConidEx
     * was given; otherwise returns null.
     */
    private fun loadExchangeFromSettings(): String? {
        var externalExchangeFromSettings: String? = null
        if (contractConidEx == null) {
            val x = UserPersistentStorage.getInstance()
            conidEx?.let {
                if (x != null && it != null) {
                    externalExchangeFromSettings = x.getAccountAttributes(it)["exch"]
                }
            }
        }
        return externalExchangeFromSettings
    }

    /**
     * Does nothing for the current exchange; otherwise clears the selection, reloads the chain for
     * the new exchange and saves it under the underlying's account attributes for the next bind.
     */
    fun changeExchange(exch: String) {
        if (exch != exchange) {
            selectedExpiration = null
            clearSelectedContracts()
            (fragment as ImpactOptionChainFragment?)?.updateSelectedCount()
            loadOptionChain(exch);
            UserPersistentStorage.getInstance()?.let { x ->
                val underlying = conidEx
                if (underlying != null) {
                    val m: MutableMap<String?, String?> = x.getAccountAttributes(underlying)
                    m["exch"] = exch
                    x.setMapForKey(underlying, m)
                }
            }
        }
    }

    fun getSide(): Side {
        return side
    }

    /**
     * Rebuilds rows with reload false, so contractSide is not reapplied; an underlyingSide found
     * among the strikes still overrides the side just set.
     */
    fun setSide(side: Side) {
        this.side = side
        reloadContracts(false)
    }

    fun getMode(): Mode {
        return mode
    }

    /**
     * Affects only later toggles; existing ContractSelection entries keep the mode they were
     * created with.
     */
    fun setMode(mode: Mode) {
        this.mode = mode
    }

    fun reloadOptionChain() {
        selectedExpiration = null
        clearSelectedContracts()
        (fragment as ImpactOptionChainFragment?)?.updateSelectedCount()
        // Passes a null exchange, so the cached branch of loadOptionChain runs when CommonUtils2
        // treats it as empty and a model exists.
        loadOptionChain(null)
    }

    fun loadOptionChain(exch: String?) {
        // Cached branch: re-reads expirations from the existing model and re-selects without a new
        // request.
        if (CommonUtils2.isEmptyText(exch) && null != optionChainDataModel) {
            expirations = optionChainDataModel!!.expirations
            if (!expirations.isEmpty()) {
                selectExpiration(resolveSelectedExpiration());
            }
            (fragment as ImpactOptionChainFragment?)?.onExpirationsLoaded(expirations, selectedExpiration, optionChainDataModel)
        } else {
            loadingIndicator.startAction()
            val isUnderlyingMode = hasUnderlyingConidEx()
            optionChainDataModel = OptionChain(
                if (isUnderlyingMode) {
                    underlyingConidEx!!.uniqueKey;
                } else {
                    conidEx
                },
                if (CommonUtils2.equalStrings(contractConidEx?.symbol, exch)) {
                    contractConidEx?.toString()
                } else {
                    null
                },
                SecType.OPTIONS.code,
                exch
            )

            optionChainDataModel!!.load(isUnderlyingMode, ExpirationLoadCallback());
        }
    }

    private fun subscribeMarketOpeningTime() {
        try {
            // Uses the last strike row, preferring its call and falling back to the put when the
            // call text is empty; an empty contracts list makes last() throw, which is caught
            // below.
            val lastContract = contracts.last()
            val contExStr = if (CommonUtils2.isEmptyText(lastContract.call)) {
                lastContract.put
            } else {
                lastContract.call
            }
            if (CommonUtils2.isNotEmpty(contExStr)) {
                val conidEx = ComboContract(contExStr)
                val newRec = Control.getInstance().getRecord(conidEx)
                // Resubscribes only when the record differs, so the old record is unsubscribed
                // before the new one is stored and subscribed.
                if (newRec != null && newRec != contractRecord) {
                    contractRecord?.unsubscribeWithFlag(optionRecordSubscription, false)
                    contractRecord = newRec
                    newRec.subscribeWithFlag(optionRecordSubscription, false)
                }
            }
        } catch (e: NoSuchElementException) {
            CommonUtils2.logErrorMessage("ImpactOptionChain: No elements in contract, cannot subscribe to market opening time")
        }
    }

    fun selectExpiration(selected: ExpirationData?) {
        selectedExpiration = selected
        if (selected != null) {
            // Strikes are found by the position of the expiration with the same id.
            val expirationStrikes = optionChainDataModel!!.strikes[expirations.indexOfFirst { it.id == selected.id }]
            // Same page as before: the fragment only reloads its view with false, and no rows are
            // rebuilt.
            if (expirationStrikes != selectedPage) {
                (fragment as ImpactOptionChainFragment?)?.showProgressBar()
                selectedPage = expirationStrikes;
                expirationStrikes.load(object : ChainCallback {
                    override fun onError(message: String) {
                        CommonUtils2.logErrorMessage("fail: $message")
                    }

                    override fun onDone() {
                        // The result is applied through runOnUi, and the rows are rebuilt with
                        // reload true so the given contract's side can take effect.
                        runOnUi {
                            contracts = expirationStrikes.contracts
                            currency = expirationStrikes.currency
                            reloadContracts(true)
                            subscribeMarketOpeningTime()
                        }
                    }
                })
            } else {
                (fragment as ImpactOptionChainFragment?)?.reloadContracts(false)
            }
        }
    }

    /**
     * Clears the page and both marked rows, then rebuilds one row per strike that has a contract
     * on the chosen side.
     */
    private fun reloadContracts(reload: Boolean) {
        val page = pageTracker().currentPage
        page.clear()
        contractRow = null
        underlyingRow = null

        if (underlyingConidEx != null) {
            underlyingSide = findSideOf(underlyingConidEx)
        }

        val contractEx = contractConidEx
        if (contractEx != null && reload) {
            contractSide = findSideOf(contractEx)
        }

        // Precedence: with reload, contractSide beats underlyingSide, which beats the current
        // side. Example: underlying found as PUT and contract as CALL gives CALL on reload and PUT
        // otherwise.
        side = underlyingSide ?: side
        if (reload) {
            side = contractSide ?: side
        }

        for (c in contracts) {
            val isUnderlyingContract = matchesSideConidEx(c, underlyingConidEx, side)
            val isContractExContract = matchesSideConidEx(c, contractConidEx, side)
            val conidStr = when (side) {
                Side.CALL -> c.call
                Side.PUT -> c.put
            }
            if (CommonUtils2.isNotEmpty(conidStr)) {
                val conidEx = ComboContract(conidStr)
                val row = OptionContract(c.strike, CommonUtils2.nullToEmpty(currency), conidEx)
                if (isUnderlyingContract) {
                    underlyingRow = row;
                }

                if (isContractExContract) {
                    contractRow = row;
                }

                // Selection survives rebuilds because it is keyed by contract, not by row.
                row.setSelected(selectedContracts.containsKey(conidEx))
                page.addItem(row)
            }
        }

        (fragment as ImpactOptionChainFragment?)?.reloadContracts(reload)
    }

    /**
     * Checks the call before the put at each strike and returns the first match by conId, or null
     * when no strike matches.
     */
    private fun findSideOf(conidEx: ComboContract): Side? {
        for (c in contracts) {
            if (ComboContract(c.call).conId == conidEx.conId) {
                return Side.CALL
            }
            if (ComboContract(c.put).conId == conidEx.conId) {
                return Side.PUT
            }
        }
        return null
    }

    private fun matchesSideConidEx(contract: StrikeContracts, conidEx: ComboContract?, side: Side): Boolean {
        return when (side) {
            Side.CALL -> conidEx != null && ComboContract(contract.call).conId == conidEx.conId
            Side.PUT -> conidEx != null && ComboContract(contract.put).conId == conidEx.conId
        }
    }

    /**
     * Stops at the first strike above the price, so the count is right only when contracts are in
     * ascending strike order. Example: strikes 90, 95, 100, 105 with all calls present and price
     * 100 give 3.
     */
    fun countStrikesBelow(underlyingPrice: Double): Int {
        var count = 0
        for (c in contracts) {
            if (c.strikeValue.toDouble() <= underlyingPrice) {
                val conidStr = when (side) {
                    Side.CALL -> c.call
                    Side.PUT -> c.put
                }
                if (CommonUtils2.isNotEmpty(conidStr)) {
                    count++;
                }
            } else {
                break
            }
        }
        return count
    }

    /**
     * The legs become a series request; the reply is handled through runOnUi and opens the bottom
     * sheet with quantity 1 when defaultQuantity is null, while an error is only logged.
     */
    fun requestComboIdentifier(comboLegs: List<LabelValuePair>, displayMode: ComboDisplayMode) {
        Control.getInstance().requestComboIdentifier(OptionRequest.forSeries(comboLegs), object : QuoteListener<ComboIdentifier> {
            override fun onQuote(data: ComboIdentifier) {
                this@ImpactOptionChainSubscription.runOnUi {
                    val pfg = fragment as ImpactOptionChainFragment?
                    if (pfg != null) {
                        pfg.displayMultiLegOptionDetailBottomSheet(data, comboLegs, displayMode,
                            defaultQuantity ?: 1)
                    } else {
                        logger.err(".requestComboIdentifier.IOptionChainComboIdentifierProcessor.onComboIdentifier ImpactOptionChainFragment is null at onComboIdentifier call.")
                    }
                }
            }

            override fun onError(errorMessage: String?) {
                logger.err(".requestComboIdentifier.IOptionChainComboIdentifierProcessor.fail Option chain combo identifier request failed. Reason: $errorMessage")
            }
        })
    }

    /**
     * Only the listeners are cleared; the records stay attached and subscribed until
     * onUnsubscribe, and their updates are dropped meanwhile.
     */
    override fun onUnbindSubscription(fragment: BaseActivityDelegate<*>) {
        super.onUnbindSubscription(fragment)
        recordSubscription.listener = null
        optionRecordSubscription.listener = null
    }

    /**
     * The chain has arrived: canSubscribeNow turns true, so the page leaves its loading state.
     */
    private fun onDataLoaded() {
        listActionPending.set(true)
        notifyPageChanged()
    }

    private inner class ExpirationLoadCallback : ChainCallback {
        /**
         * Clears the loader and notifies the page before resolving the expiration and telling the
         * fragment.
         */
        override fun onDone() {
            clearStateAndNotify(loadingIndicator)
            onDataLoaded()
            expirations = optionChainDataModel!!.expirations
            if (!expirations.isEmpty()) {
                selectExpiration(resolveSelectedExpiration());
            }
            exchange = optionChainDataModel!!.currentExchange
            val contractEx = contractConidEx
            // Gives a symbol-less contract the exchange the chain actually used, which
            // loadOptionChain later compares against.
            if (contractEx != null && CommonUtils2.isEmptyText(contractEx.symbol)) {
                contractConidEx = ComboContract(contractEx.conId, exchange)
            }
            (fragment as ImpactOptionChainFragment?)?.onExpirationsLoaded(expirations, selectedExpiration, optionChainDataModel)
        }

        /**
         * Clears the loader, logs, and shows the failure dialog on the activity's UI thread with
         * the message in its bundle; nothing happens without an activity.
         */
        override fun onError(message: String) {
            clearStateAndNotify(loadingIndicator)
            CommonUtils2.logErrorMessage("fail: $message")
            getFragment()?.activity?.let { ac ->
                ac.runOnUiThread {
                    ac.showDialog(
                        193,
                        Bundle().apply {
                            putString("fail_dialog_text_key", message)
                        })
                }
            }
        }
    }

    /**
     * Page row with strike text and currency, the latter empty when the page reported none.
     */
    class OptionContract(val strike: String, val currency: String, conidEx: ComboContract) : QuotePersistentItem(conidEx)

    override fun isShowInvisibleRecords(): Boolean {
        return false
    }

    // at most 6 contracts can be selected at once
    public fun toggleContract(conidEx: ComboContract) {
        // A second toggle removes the contract; a new one is added with the current mode and
        // quantity 1, and is silently ignored once six are selected.
        if (selectedContracts.containsKey(conidEx)) {
            selectedContracts.remove(conidEx)
        } else {
            if (selectedContracts.keys.size < 6) {
                selectedContracts.put(conidEx, ContractSelection(mode, 1))
            }
        }
    }

    fun clearSelectedContracts() {
        selectedContracts.clear()
    }

    /**
     * Drops the chosen expiration and contracts, so the next load picks the default expiration.
     */
    fun resetSelection() {
        selectedExpiration = null
        clearSelectedContracts()
        (fragment as ImpactOptionChainFragment?)?.updateSelectedCount()
    }

    /**
     * Contracts that are not selected are ignored.
     */
    fun updateSelectedQuantity(conidEx: ComboContract, quantity: Int) {
        if (selectedContracts.containsKey(conidEx)) {
            selectedContracts.get(conidEx)!!.quantity = quantity
        }
    }

    /**
     * mode is fixed when the contract is selected; quantity can be changed through
     * updateSelectedQuantity.
     */
    class ContractSelection(val mode: Mode, var quantity: Int)

    enum class Side {
        CALL,
        PUT
    }

    enum class Mode {
        BUY,
        SELL
    }

    override fun onSubscribe() {
        super.onSubscribe()
        // Either record may still be null here; contractRecord is subscribed directly by
        // subscribeMarketOpeningTime once the first strike page loads.
        underlyingRecord?.subscribeWithFlag(recordSubscription, false)
        contractRecord?.subscribeWithFlag(optionRecordSubscription, false)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        underlyingRecord?.unsubscribeWithFlag(recordSubscription, false)
        contractRecord?.unsubscribeWithFlag(optionRecordSubscription, false)
    }

    /**
     * True when any expiration is not regular; false for an empty list.
     */
    fun hasUnavailableExpiration(): Boolean {
        for (d in expirations) {
            if (!d.isRegular) {
                return true
            }
        }

        return false
    }

    fun getModelExchange(): String? {
        // Null until a chain has been created.
        return optionChainDataModel?.currentExchange
    }

    /**
     * Passed unchanged to the fragment's multi-leg bottom sheet.
     */
    enum class ComboDisplayMode {
        RE_INITIALIZE_CURRENT,
        NEW_MULTI_LEG,
        ROLL_OVER
    }
}
