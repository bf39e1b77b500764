/*
 * Loads what a swap order needs for one contract (contract fields, a price, order rules and a
 * company logo) and reports progress as a LOADING, LOADED or FAILED state through onStateChanged,
 * which subclasses implement. scheduleLoadTimeouts starts two timers. After 200 ms it subscribes
 * the record listener, sends the market-data request once the record reports its availability
 * code, and requests order rules; after 8 s it fails the load if data is still missing. Every
 * listener callback funnels into updateState, which reads the shared recordData and orderRules
 * fields, and stopLoading cancels the timers and drops the subscriptions.
 */
package atws.shared.orders.swap

import account.AllocationAccount
import atws.shared.logos.CompanyLogoLoader
import app.columnids.FlagSet
import app.columnids.MarketField
import app.contract3.SecType
import control.Control
import control.MarketDataAvailability
import control.MktDataChangeSet
import control.PortfolioRecordSource
import control.Record
import control.RecordListener
import control.RecordSource
import app.ids.StringIds
import orders.OrderRulesListener
import orders.OrderRulesResponse
import portfolio.TagSet
import ixrivik.IxriVik
import app.resources.AndroidResources
import swap.SwapRecordData
import utils.StringUtils
import utils.CommonUtils2
import java.util.Timer
import java.util.TimerTask

abstract class SwapContractController(val conidEx: String, val account: AllocationAccount?) {
    /**
     * Live record for the contract; the listeners below subscribe to it and copy its fields into
     * recordData.
     */
    private val _record: Record = Control.getInstance().getRecordByConidEx(conidEx)
    val record: Record get() = _record
    private val snapshotRecord: Record = Control.getInstance().getSnapshotRecord(conidEx)
    /**
     * Shared holder filled by every listener; isDataLoaded and getOrderRulesError read only this
     * and orderRules.
     */
    val recordData = SwapRecordData()
    var orderRules: OrderRulesResponse? = null
    var loadingState = LoadingState.LOADING
    var errorMessage: String? = null
    /**
     * Set by the timeout task only for the length of one updateState call, so a later update
     * cannot fail the load on its own.
     */
    private var timedOut = false
    /**
     * Becomes true on either reply to the rules request, errors included, so a failed request
     * still counts as loaded and leaves orderRules null.
     */
    private var orderRulesLoaded = false
    private var loadTimer: Timer? = null
    private var timeoutTimer: Timer? = null
    /**
     * Keeps requestContract to at most one call per controller, even though every record update
     * runs validateRecord.
     */
    private var requestSent = false

    enum class LoadingState {
        LOADING, LOADED, FAILED
    }

    /**
     * Receives the full column set; each update may send the one-time market-data request and then
     * refreshes the state.
     */
    private val recordListener = object : PortfolioRecordSource {
        override fun getContract(): FlagSet = DEFAULT_COLUMNS
        override fun getPortfolio(): TagSet = DEFAULT_KEY
        override fun onRecordChanged(record: Record) = onUpdate(record, null)

        override fun onUpdate(record: Record, changeset: MktDataChangeSet?) {
            validateRecord(record)
            recordData.populateFromRecordWithID(record)
            updateState()
        }

        fun validateRecord(record: Record) {
            val requestType = record.marketDataAvailability
            // Waits until the record carries a non-empty availability code, since that code
            // decides how prices are requested.
            if (!requestSent && StringUtils.isNotEmpty(requestType)) {
                requestContract(requestType!!)
            }
        }
    }

    private fun requestContract(requestType: String) {
        requestSent = true
        // Primary-only codes go through subscribeMarketData with submitListener; any other code
        // subscribes orderListener on the record and asks Control for market data.
        if (MarketDataAvailability.isPrimaryOnly(requestType)) {
            subscribeContract(requestType)
        } else {
            record.subscribeWithFlag(orderListener, true)
            Control.getInstance().requestMarketData(record)
        }
    }

    private fun subscribeContract(requestType: String) {
        val marketDataAvailability = MarketDataAvailability.fromCode(requestType)
        Control.getInstance().subscribeMarketData(record.conidEx, submitListener, marketDataAvailability)
    }

    /**
     * Both price listeners copy only quote fields, leaving the contract fields set by
     * recordListener untouched.
     */
    private val orderListener = object : RecordSource {
        override fun getContract(): FlagSet = DEFAULT_FILTER
        override fun onRecordChanged(record: Record) {
            recordData.populateQuotes(record)
            updateState()
        }
    }

    private val submitListener = object : RecordListener {
        override fun onRecordChanged(record: Record) {
            recordData.populateQuotes(record)
            updateState()
        }
    }

    private val logoListener = IxriVik.FileLoadListener { _, _ -> onStateChanged() }

    fun startLoading() {
        // Skips the record subscription when data is already complete, e.g. a non-stock security
        // type or all three checks passing.
        if (!isDataLoaded(false)) {
            record.subscribeRecordListener(recordListener)
        }
        subscribeToLogo()
        // Timers cancelled by stopLoading before the load ended are scheduled again.
        if (loadTimer != null && loadingState == LoadingState.LOADING) {
            scheduleLoadTimeouts()
        }
    }

    /**
     * Resets the state to LOADING and starts two new java.util.Timer threads, so these tasks, and
     * the onStateChanged calls they trigger, run off the caller's thread.
     */
    fun scheduleLoadTimeouts() {
        loadingState = LoadingState.LOADING

        loadTimer = Timer()
        loadTimer?.schedule(object : TimerTask() {
            override fun run() {
                // Ends the snapshot before switching to live updates from the record.
                Control.getInstance().stopSnapshot(record.conidEx)
                record.subscribeRecordListener(recordListener)
                // Checks the current record once here, because an availability code that is
                // already present would otherwise wait for the next change.
                recordListener.validateRecord(record)
                requestOrderRules()
                subscribeToLogo()
                onStateChanged()
            }
        }, 200)

        timeoutTimer = Timer()
        timeoutTimer?.schedule(object : TimerTask() {
            override fun run() {
                // Passing true logs which of rules, contract or prices is missing.
                if (!isDataLoaded(true)) {
                    CommonUtils2.logErrorMessage("Requesting Swap data timed out")
                    timedOut = true
                }
                // Runs even when the data is loaded, so a state still at LOADING is resolved
                // either way; timedOut is cleared right after.
                updateState()
                timedOut = false
            }
        }, 8000)
    }

    private fun requestOrderRules() {
        orderRulesLoaded = false
        // Rules are requested for this conidEx with type 'S'; both callbacks mark the rules as
        // loaded and re-run updateState.
        Control.getInstance().requestOrderRules(conidEx, 'S', null, object : OrderRulesListener {
            override fun onError(errorMsg: String?) {
                orderRulesLoaded = true
                updateState()
                CommonUtils2.logErrorMessage("Failed to get OrderRules for conidEx: $conidEx, error: $errorMsg")
            }

            override fun onRules(rules: OrderRulesResponse) {
                orderRules = rules
                orderRulesLoaded = true
                updateState()
            }
        }, null, false)
    }

    private fun subscribeToLogo() {
        CompanyLogoLoader.getInstance().addListener(logoListener)
        CompanyLogoLoader.getInstance().prefetchLogo(recordData, logoType)
    }

    /**
     * A cancelled java.util.Timer rejects new tasks, so scheduleLoadTimeouts creates new Timer
     * objects each time.
     */
    fun stopLoading() {
        loadTimer?.cancel()
        timeoutTimer?.cancel()
        record.unsubscribeListener(recordListener)
        record.unsubscribeListener(orderListener)
        Control.getInstance().stopSnapshot(record.conidEx)
        CompanyLogoLoader.getInstance().removeListener(logoListener)
    }

    abstract fun onStateChanged()

    /**
     * Returns null when loading may finish, otherwise a message. Null rules give the
     * data-unavailable text, and rules whose parsed order types have no available token give the
     * order-types text. Subclasses may override this.
     */
    open fun getOrderRulesError(recordData: SwapRecordData, orderRules: OrderRulesResponse?): String? {
        if (orderRules == null) {
            return AndroidResources.getString(StringIds.swap_data_unavailable)
        }
        val orderTypes = orderRules.parseOrderTypes(true)
        if (orderTypes.none { it.token.isAvailable() }) {
            return AndroidResources.getString(StringIds.swap_order_types_unavailable)
        }
        return null
    }

    /**
     * Acts only while LOADING. Example: a stock has its rules flagged loaded but orderRules is
     * null after the error reply, its underlying and company name are set, and it has only a close
     * price. It counts as loaded, getOrderRulesError returns the data-unavailable text and the
     * state becomes FAILED. Once the state leaves LOADING, later calls just drop recordListener.
     */
    private fun updateState() {
        if (loadingState == LoadingState.LOADING) {
            if (isDataLoaded(false)) {
                errorMessage = getOrderRulesError(recordData, orderRules)
                loadingState = if (StringUtils.isEmptyText(errorMessage)) {
                    LoadingState.LOADED
                } else {
                    LoadingState.FAILED
                }
            } else if (timedOut) {
                errorMessage = AndroidResources.getString(StringIds.swap_data_unavailable)
                loadingState = LoadingState.FAILED
            } else {
                loadingState = LoadingState.LOADING
            }
            // Notifies on every evaluation while loading, including when the state stays LOADING.
            onStateChanged()
        } else {
            record.unsubscribeListener(recordListener)
        }
    }

    /**
     * All three checks run before the results are combined, so each logs its own gap when
     * printErrors is set; a null secType falls through and fails the contract check.
     */
    private fun isDataLoaded(printErrors: Boolean): Boolean {
        // Other security types do not wait for rules, contract and price data
        if (recordData.secTypeValue != null && !SecType.isStockOrFund(recordData.secTypeValue)) {
            return true
        }
        val orderRulesLoaded = isOrderRulesLoaded(printErrors)
        val contractLoaded = isContractLoaded(printErrors)
        val pricesLoaded = arePricesLoaded(printErrors)
        return orderRulesLoaded && contractLoaded && pricesLoaded
    }

    open fun isContractLoaded(printErrors: Boolean): Boolean {
        // Needs a security type plus a non-empty underlying and company name.
        val result = recordData.secTypeValue != null &&
                StringUtils.allNotEmpty(recordData.underlying, recordData.companyName)
        if (!result && printErrors) {
            CommonUtils2.logErrorMessage(
                "isContractLoaded: not loaded. secType=${recordData.secTypeValue}," +
                        " underlying=${recordData.underlying}, companyName=${recordData.companyName}"
            )
        }
        return result
    }

    private fun isOrderRulesLoaded(printErrors: Boolean): Boolean {
        if (!orderRulesLoaded && printErrors) {
            CommonUtils2.logErrorMessage("isOrderRulesLoaded: order rules are not loaded")
        }
        return orderRulesLoaded
    }

    private fun arePricesLoaded(printErrors: Boolean): Boolean {
        // Any one of these four prices is enough; the other quote columns are not checked.
        val result = StringUtils.anyNotEmpty(
            recordData.lastPrice,
            recordData.close,
            recordData.markPrice,
            recordData.midPrice,
        )
        if (!result && printErrors) {
            CommonUtils2.logErrorMessage(
                "isPricesLoaded: not loaded. lastPrice=${recordData.lastPrice}," +
                        " close=${recordData.close}, markPrice=${recordData.markPrice}," +
                        " midPrice=${recordData.midPrice}"
            )
        }
        return result
    }

    companion object {
        val logoType = CompanyLogoLoader.CompanyLogoType.ORIGINAL

        /**
         * Columns recordListener asks for: contract descriptors, the availability code and the
         * quotes.
         */
        private val DEFAULT_COLUMNS = FlagSet(
            MarketField.SYMBOL, MarketField.SEC_TYPE, MarketField.UNDERLYING, MarketField.COMPANY_NAME,
            MarketField.PRIMARY_EXCHANGE, MarketField.CONID_EXCHANGE, MarketField.CURRENCY,
            MarketField.MARKET_DATA_AVAILABILITY, MarketField.LAST_PRICE,
            MarketField.CLOSE_PRICE, MarketField.MARK_PRICE, MarketField.MID_PRICE,
            MarketField.BID_PRICE, MarketField.ASK_PRICE, MarketField.CHANGE,
            MarketField.CHANGE_PERCENT, MarketField.VOLUME,
        )

        private val DEFAULT_KEY = TagSet("p", "fp")
        /**
         * Narrower set for orderListener, holding only the four prices that arePricesLoaded
         * checks.
         */
        private val DEFAULT_FILTER = FlagSet(
            MarketField.LAST_PRICE, MarketField.CLOSE_PRICE,
            MarketField.MARK_PRICE, MarketField.MID_PRICE
        )

        /**
         * True only when the first data has a non-empty primaryExchange equal to the second's; a
         * null first argument gives false.
         */
        fun isSameUnderlying(
            recordData1: SwapRecordData?,
            recordData2: SwapRecordData?
        ): Boolean {
            val exchange1 = recordData1?.primaryExchange
            return StringUtils.isNotEmpty(exchange1) &&
                    StringUtils.equalStrings(exchange1, recordData2?.primaryExchange)
        }
    }
}
