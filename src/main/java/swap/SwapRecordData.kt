/*
 * Holds one swap-page row's contract, position and quote values, copied from Record objects.
 * populateFromRecordWithID fills the contract and position fields, and populateQuotes fills the
 * four price fields. Both methods mostly overwrite a field only when the record supplies a value,
 * so calling them again merges a partial update into earlier data. The overrides expose the stored
 * prices, security type and contract through the AccountInfo and RuleSource getters. All setters
 * are private, so only these two methods change state.
 */
package swap

import app.contract3.ComboContract
import app.contract3.SecType
import utils.CommonUtils2
import atws.shared.util.BaseUIUtil
import control.AccountInfo
import control.Record
import control.RuleSource

/**
 * Swap page record model that holds data mapped from records.
 */
class SwapRecordData() : AccountInfo, RuleSource {
    /**
     * Parsed independent position value
     */
    var independentPositionValue: Double? = null
        private set
    /**
     * Taken from record.getPortfolioSymbol() whenever it is non-null.
     */
    var formattedIndependentPosition: String? = null
        private set
    /**
     * Taken from record.marketValue whenever it is non-null.
     */
    var formattedMarketValue: String? = null
        private set

    /**
     * Contract id
     */
    var conid: Int? = null
        private set
    /**
     * ComboContract String
     */
    var conidExch: String? = null
        private set
    /**
     * ComboContract instance object
     */
    var conidExchObj: ComboContract? = null
        private set
    /**
     * Exchange or Listing Exchange
     */
    var exchangeOrListingExchange: String? = ""
        private set
    /**
     * Listing Exchange
     */
    var listingExchange: String? = ""
        private set
    /**
     * Underlying symbol
     */
    var underlying: String? = null
        private set
    /**
     * Company name
     */
    var companyName: String? = null
        private set
    /**
     * Short symbol
     */
    var shortSymbol: String? = null
        private set
    /**
     * SecType
     */
    var secTypeValue: SecType? = null
        private set
    /**
     * Primary Exchange
     */
    var primaryExchange: String? = null
        private set
    /**
     * BBO exchange keys
     */
    var bboExchangeKeys: String? = null
        private set
    /**
     * Market data availability indicator
     */
    var mktDataAvailability: String? = null
        private set
    /**
     * Indicates that current contract trading is halted
     */
    var halted: Boolean = false
        private set
    /**
     * Latest price.
     */
    var lastPrice: String? = null
        private set
    /**
     * The market close price.
     */
    var close: String? = null
        private set
    /**
     * The market mark price.
     */
    var markPrice: String? = null
        private set
    /**
     * The market mid price.
     */
    var midPrice: String? = null
        private set
    /**
     * The position
     */
    var position: String? = null
        private set
    /**
     * The formatted position
     */
    var formattedPosition: String? = null
        private set
    /**
     * Unformatted independent position
     */
    var independentPosition: String? = null
        private set

    /**
     * Populates values from the given record.
     */
    fun populateFromRecordWithID(record: Record) {
        // The conid and conidExchObj both come from the same record.contract.
        conid = record.contract.conId
        conidExch = record.conidEx
        conidExchObj = record.contract
        val exchange = record.exchange
        // Exchange fields are assigned only when the value has text; otherwise
        // they keep their previous value, initially "".
        if (CommonUtils2.isNotEmpty(exchange)) {
            exchangeOrListingExchange = exchange
        }
        val recordListingExchange = record.listingExchange
        if (CommonUtils2.isNotEmpty(recordListingExchange)) {
            listingExchange = recordListingExchange
        }
        // From here on, a field changes only when the record value is non-null, so a record
        // missing a value keeps the earlier one instead of clearing it.
        if (record.contractDetails?.underlying != null) {
            underlying = record.contractDetails?.underlying
        }
        if (record.contractDetails?.companyName != null) {
            companyName = record.contractDetails?.companyName
        }
        if (record.displayName != null) {
            shortSymbol = record.displayName
        }
        if (record.secType != null) {
            // Stored as the parsed SecType; getSecType turns it back into its code.
            secTypeValue = SecType.fromCode(record.secType)
        }
        if (record.primaryExchange != null) {
            primaryExchange = record.primaryExchange
        }
        if (record.bboExchange != null) {
            bboExchangeKeys = record.bboExchange
        }
        if (record.marketDataAvailability != null) {
            mktDataAvailability = record.marketDataAvailability
        }
        // Always overwritten, so a later record can reset halted to false.
        halted = record.isHalted
        if (record.identifier != null) {
            // The position comes from record.identifier and formattedPosition from
            // record.getAlternateId().
            position = record.identifier
        }
        if (record.getAlternateId() != null) {
            formattedPosition = record.getAlternateId()
        }
        // The raw text and its parsed double are always updated together, so
        // independentPositionValue matches independentPosition after each update.
        record.getPortfolioDescription()?.also {
            independentPosition = it
            independentPositionValue = BaseUIUtil.parseDoubleSafe(independentPosition)
        }
        record.getPortfolioSymbol()?.also {
            formattedIndependentPosition = it
        }
        record.marketValue?.also {
            formattedMarketValue = it
        }
    }

    /**
     * Populates quotes from the given record.
     */
    fun populateQuotes(record: Record) {
        // Same non-null rule as above: a quote update without a price keeps the previous one.
        if (record.lastPrice != null) {
            lastPrice = record.lastPrice
        }
        if (record.close() != null) {
            close = record.close()
        }
        // midPrice is read from record.host and markPrice from record.token. The getters below
        // hand them back through the same names.
        if (record.host != null) {
            midPrice = record.host
        }
        if (record.token != null) {
            markPrice = record.token
        }
    }

    /**
     * getHost returns midPrice, getPort returns lastPrice and getToken returns markPrice, which
     * mirrors how populateQuotes reads them from a Record.
     */
    override fun getHost(): String? {
        return midPrice
    }

    override fun close(): String? {
        return close
    }

    override fun getPort(): String? {
        return lastPrice
    }

    override fun getToken(): String? {
        return markPrice
    }

    override fun getSecType(): String? {
        // Null until a record with a secType has been applied.
        return secTypeValue?.code
    }

    override fun getComboContract(): ComboContract? {
        return conidExchObj
    }

    override fun toString(): String = "SwapRecordData(conid=$conid, conidExch=$conidExch, conidExchObj=$conidExchObj, exchangeOrListingExchange=$exchangeOrListingExchange, underlying=$underlying, companyName=$companyName, shortSymbol=$shortSymbol, secType=$secTypeValue, bboExchangeKeys=$bboExchangeKeys, mktDataAvailability=$mktDataAvailability, halted=$halted, lastPrice=$lastPrice, close=$close, markPrice=$markPrice, midPrice=$midPrice, position=$position, formattedPosition=$formattedPosition, independentPosition=$independentPosition, formattedIndependentPosition=$formattedIndependentPosition)"
}
