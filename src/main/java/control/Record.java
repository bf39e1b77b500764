/*
 * Keeps the latest market data and contract facts for one contract, and turns incoming FIX-style
 * messages into field updates that listeners can see. onMarketData either posts the message to the
 * control's serial task runner or applies it at once through onMarketDataImpl. For each tag
 * present, onMarketDataImpl records the old and new value in the change-set buffer, stores the new
 * value and then notifies the ListenerRegistry. Subscribing and unsubscribing compare the
 * registry's field ids and partition key before and after the change, and ask Control to
 * re-request all market data when they differ; buildMarketRequest turns the current registry into
 * a MarketRequest. Combo records pass subscriptions on to their legs' records, and many getters
 * read from the details object that both constructors set through createPortfolio.
 */
package control;

import com.connection.fix.FixUtils;

import account.AccountNotice;
import account.AllocationAccount;
import atws.shared.persistent.CdSection;
import app.chart.model.CapabilityRegistry;
import app.chart.model.ChartType;
import app.chart.model.TimeSeriesKey;
import app.columnids.FieldBitSet;
import app.columnids.ListenerRegistry;
import app.columnids.MarketField;
import app.contract3.ComboContract;
import app.contract3.ContractDetails;
import app.contract3.ParsedCodes;
import app.contract3.RecordListener;
import app.contract3.SecType;
import app.locale.LocalizedStrings;
import app.message.FixMessage;
import app.message.IntStringMap;
import portfolio.AccountValues;
import portfolio.PositionList;
import portfolio.PositionUtils;
import app.text.tags.FixTags;
import utils.CommonUtils2;
import utils.LogDispatcher;
import utils.PairData;
import utils.SerialTaskRunner;
import utils.StringUtils;
import mktdata.MarketRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Record extends ColumnDataSource implements PositionUtils.PositionIdentity, AccountInfo, RuleSource {

    /**
     * A HOLDINGS value that starts with these characters ("gt" and the record separator) carries a
     * direction in monolith web-app mode. Everything after the prefix becomes the direction.
     */
    public static final String GT_PREFIX = "gt" + FixUtils.RS_STRING;

    /**
     * Counter behind nextRequestId. Static initialisers run in textual order, so the counter is
     * already 0 when EMPTY_RECORD below is built, and that record takes "Q1".
     */
    public static int requestCounter = 0;

    /**
     * Shared placeholder record on a contract built from an empty string. Its constructor draws an
     * id from nextRequestId during class initialisation, so ids from later records start at "Q2".
     */
    public static final Record EMPTY_RECORD = new Record(new ComboContract(""));

    /**
     * Test switches: when set, getPaxosLabel and getPaxosFlag return their fixed text instead of
     * asking details.
     */
    public static boolean forcePaxosLabel = false;
    public static boolean forceCryptoPaxos = false;

    public String low;
    public String bondAccruedInterest;
    public String newsCount;
    public String open;
    public String bondSpread;
    public String eventDate;
    public String priorClose;
    public String host;
    public String port;
    public String alias;
    public String noticeValue;
    public String accountNumber;
    public String eventType;
    public String week52High;
    public String avgVolume;
    public String eventSource;
    public String closeValue;
    public Double interestRate;
    public String eventDescription;
    public String week52Low;
    public String interestRateText;
    public String rebateRate;
    public String dividendYield;
    public String estimatedPrice;
    /**
     * Holds the enum whose key equals the MARKET_OPEN_STATUS text. An unknown key leaves the
     * previous status in place.
     */
    public MktOpenStatus marketOpenStatus;
    public String peRatio;
    public String estimatedChange;
    public String openTime;
    public String companyHeader;
    public String primaryCode;
    public String closeTime;
    public String contractDescription;
    public String secondaryCode;
    public Long startDate;
    public String shortableShares;
    public String tooltipText;
    public Long endDate;
    public String shortableLevel;
    public String regulatoryNotice;
    public Boolean overnight;
    public String lastTradeTime;
    public Boolean mdStubRecord;
    public String chart;
    public String altChart;
    public String auctionInfo;
    public Boolean optionsAvailable;
    public String identifier;
    public String closingAuctionPrice;
    public String tradingHours;
    public String alternateId;
    public String shortFeeRate;
    public String liquidHours;
    public String markPrice;
    public String token;
    public String timeZone;
    public String ask;
    public String futuresOpenInterest;
    public String holidayDate;
    public String bid;
    public String settlementPrice;
    public String midPrice;
    public String creditRating;
    public String impliedVolatility;
    public String imbalance;
    public String historicalVolatility;
    public String regulatoryImbalance;
    public String optionVolume;
    public String underlyingSymbol;
    public String openInterest;
    public Boolean realTime;
    public String bidExchange;
    public String subscriptionTag;
    public String askExchange;
    /**
     * Set for leg records. buildMarketRequest sends its unique key with the leg's request, and
     * getKey uses it to tell one leg's record apart under different combos.
     */
    public ComboContract parentContract;
    /** The source the record was asked from (e.g. the legs position of a combo), sent with its requests. */
    public String dataSource;
    public String lastExchange;
    /** The contract clarification of the record (market field CONTRACT_CLARIFICATION). */
    public String clarificationKey;
    public Boolean restricted;
    public String bidYield;
    /**
     * Copied into each MarketRequest by buildMarketRequest. getMirrorRecord creates a second
     * record for the same contract with this flag set.
     */
    public boolean mirror;
    public boolean primary;
    public String askYield;
    /**
     * Links a record and its mirror both ways, so each side's getMirrorRecord returns the other
     * instead of building a new record.
     */
    public Record mirrorRecord;
    public String lastYield;
    public Boolean halted;
    public String marketCap;
    public String recordValue;
    /**
     * While true, unsubscribeFromMarket keeps the data and the registry even after the last
     * requested field is gone.
     */
    public boolean keepSubscription;
    public String earningsPerShare;
    public List<CdSection> legContracts;
    public Integer orderQuantity;
    public String quantityFormat;
    /**
     * Prefixed ids of the LEG_CONTRACTS entries that matched a CdSection, in the same order as
     * legContracts.
     */
    public List<String> legContractIds;
    public String costBasis;
    /**
     * The raw comma-split LEG_CONTRACTS list, including ids that matched no section. It is updated
     * even when no leg matched.
     */
    public List<String> holdingList;
    /**
     * Created on demand by getPortfolio. clearRecord and createUpdateBuffer both drop it, so the
     * next getPortfolio call starts an empty list.
     */
    public PositionList positionList;
    public Map<String, String> holdingMap;
    public String displayKey;
    public String direction;
    public String marginRequirement;
    /**
     * Fallback time base that getPassedFromSnapshot uses whenever the snapshot time can't be used.
     * resetSnapshotState sets it back to 0.
     */
    public long lastSnapshotRequestTime;
    public String initialMargin;
    public AccountNotice accountNotice;
    public String maintenanceMargin;
    public Boolean stopEligible;
    public String marginChange;
    public JSONObject marginInfo;
    public String dividendAmount;
    public ParsedCodes parsedCodes;
    /**
     * Null until the first subscribeWithFlag. It is dropped again when the last field is
     * unsubscribed (unless keepSubscription is set) and on clearRecord(true).
     */
    public ListenerRegistry listeners;
    public String dividendDate;
    public String alternateSymbol;
    /**
     * Set by createPortfolio during construction. The contract-level getters (currency,
     * multiplier, expiry, provider values and so on) read from it.
     */
    public DeliveryCapableActivity details;
    public String exDividendDate;
    public String tickerSymbol;
    public String snapshotTime;
    public String fundamentals;
    public String marketDataType;
    public String underlyingConidEx;
    public String exchangeList;
    public String lastPrice;
    public String bondCoupon;
    public String customLabel;
    /**
     * Cache for getTextDescription. It is set to null whenever the last price, PRICE_DECIMALS or
     * CONTRACT_CHANGE arrives, and on clearRecord, so the trimmed text is rebuilt on the next
     * read.
     */
    public String formattedLastPrice;
    public String bondMaturity;
    public String customDescription;
    public String changePercent;
    public String bondRating;
    public String customSymbol;
    public String change;
    public String bondYieldToMaturity;
    public String customExchange;
    public String bidSize;
    public String bondCurrentYield;
    public String newsHeadline;
    public String lastSize;
    public String bondIssuer;
    public String newsTime;
    public String askSize;
    public String bondCallDate;
    public String newsSource;
    public String high;
    public String bondPrincipal;
    public String newsId;
    /** The analysts' consensus rating, from the company list. */
    public String analystRating;
    /** Values that no message of the code carries yet; they stay at their defaults until one does. */
    public String secondaryText;
    public String futuresValue;
    public String warrantValue;
    public String bondValue;
    public String statusPrice;
    public String statusSize;
    public String sizeInfo;
    public Boolean estimatedPriceRangeAvailable;
    public String impactBackendSymbol;
    public Boolean exchangeVisible;
    public String exchangeDetails;
    public Boolean marketDataFlags;
    public String delayedState;
    public List<String> instanceSection;
    public boolean highlighted;
    /** Whether the record is portfolio linked; no message in the code carries it yet. */
    public boolean portfolioLinked;
    public String performancePeriod;
    public String exerciseUrl;
    public boolean optionMode;
    public Boolean bookAllowed;
    public String externalLink;
    public int actionFlags;
    public String performanceKey;
    /**
     * True while a snapshot request is waiting for an answer. An incoming SNAPSHOT_TIME sets it
     * back to false, and getPassedFromSnapshot uses it to choose its time base.
     */
    public AtomicBoolean snapshotRequestSent = new AtomicBoolean(false);
    /** Set when the snapshot was reset; no message in the code sets it yet. */
    public final AtomicBoolean snapshotReset = new AtomicBoolean(false);
    /** Why orders on the contract are blocked; no message in the code carries it yet. */
    public String blockReason;
    /** Whether the contract has level 1 data; no message in the code carries it yet. */
    public boolean l1;
    /** The future's conidex that future spreads are asked for; no message in the code carries it yet. */
    public String futureConidEx;

    /**
     * Builds a record with a request id chosen by the caller. createPortfolio then sets details,
     * which the delegating getters read.
     */
    public Record(ComboContract conidEx, String requestId) {
        super(conidEx, requestId);
        createPortfolio(conidEx);
    }

    /**
     * For the matching security type and prices without a decimal part, drops zeros and dots that follow the
     * optional sign; the last character is always kept.
     */
    public static String trimLeadingZeros(String scanValue, String type, int dpm) {
        // Only BAG prices that are shown without a decimal part are trimmed. Every other type, and
        // empty or null text, comes back unchanged.
        String result = scanValue;
        if (!SecType.BAG.getCode().equals(type)) {
            return result;
        }
        if (CommonUtils2.hasDecimalPart(dpm) || !CommonUtils2.isNotEmpty(result)) {
            return result;
        }

        int length = result.length();
        // A single character has nothing in front of it to trim, so "0" or "-" is returned as is.
        if (length <= 1) {
            return result;
        }

        // The sign stays in front of the result. firstPos is where trimming starts: 1 after a
        // sign, else 0.
        int firstPos = 0;
        if (result.startsWith("-") || result.startsWith("+")) {
            firstPos++;
        }
        int digitPos = firstPos;
        // lastSkipped begins at the first trimmable position. If the text holds only zeros and
        // dots after the sign, the scan falls back to the last of them, so at least one character
        // survives. Example: "000" becomes "0", and "-0" stays "-0".
        int lastSkipped = digitPos;
        while (true) {
            if (digitPos >= length) {
                digitPos = lastSkipped;
                break;
            }
            char ch = result.charAt(digitPos);
            // Stops at the first character that is neither '0' nor '.'. For "-00.5", firstPos is 1
            // and the scan stops at index 4 on '5'.
            if (ch != '0' && ch != '.') {
                break;
            }
            lastSkipped = digitPos;
            digitPos++;
        }
        // Joins the sign part with the rest. "-00.5" becomes "-" + "5" = "-5", and "007" becomes
        // "7".
        if (firstPos != digitPos) {
            result = result.substring(0, firstPos) + result.substring(digitPos);
        }

        return result;
    }

    /**
     * Resolves each id to a CdSection. Ids that match no section are left out of both lists, so
     * the two lists stay the same length and line up entry for entry. The pair holds the same list
     * objects that the loop fills.
     */
    public static PairData<List<CdSection>, List<String>> partitionContracts(List<String> conids) {
        List<CdSection> contracts = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        PairData<List<CdSection>, List<String>> toReturn = new PairData<>(contracts, ids);
        conids.forEach(c -> addContractByName(contracts, ids, c));
        return toReturn;
    }

    /**
     * String.split drops trailing empty parts and Arrays.asList gives a fixed-size view. So "a,,b"
     * gives [a, "", b] and "a,b," gives [a, b]; adding to the result throws.
     */
    public static List<String> splitCommaList(String source) {
        return Arrays.asList(source.split(","));
    }

    /**
     * Target of the task that onMarketData posts, so the runner applies the update exactly as a
     * direct call would.
     */
    private void applyQueuedMarketData(final FixMessage msg, final MktDataChangeSet buffer) {
        onMarketDataImpl(msg, buffer);
    }

    /**
     * Normalises the id with CdSection.prefixId before the lookup. The prefixed form, not the
     * caller's text, goes into ids, and nothing is added when no section matches.
     */
    public static void addContractByName(List contracts, List ids, String idList) {
        final String correctIdWithRequestType = CdSection.prefixId(idList);
        final CdSection contract = CdSection.findById(correctIdWithRequestType);
        if (contract != null) {
            contracts.add(contract);
            ids.add(correctIdWithRequestType);
        }
    }

    /**
     * Gives "Q1", "Q2" and so on in call order. Each record built through the one-argument
     * constructor takes the next one.
     */
    public static String nextRequestId() {
        requestCounter++;
        return "Q" + String.valueOf(requestCounter);
    }

    public String getNewsId() {
        return newsId;
    }

    public List<String> getTimePeriodOrBarSizeList(TimeSeriesKey timeSeriesKey) {
        List<String> listToReturn = new ArrayList<>();
        // A null key or null chart capabilities is logged with a stack trace and gives an empty
        // list rather than null.
        if (timeSeriesKey == null) {
            CommonUtils2.logErrorWithCause("getTimePeriodOrBarSizeList call with null tsKey", new Exception("TRACE"));
            return listToReturn;
        }
        CapabilityRegistry chartCapabilities = getChartCapabilities();
        if (chartCapabilities == null) {
            CommonUtils2.logErrorWithCause("getTimePeriodOrBarSizeList call with null chartCapabilities", new Exception("TRACE"));
            return listToReturn;
        }
        String secType = getSecType();
        // Chooses the list source. Non-extended chart modes use listNames; extended modes use
        // getAllowed when the key names a period, and listMatches when it does not. Each call
        // returns a new list.
        if (!ChartType.isExtended(timeSeriesKey.getMode())) {
            listToReturn.addAll(chartCapabilities.listNames(secType));
        } else {
            if (!CommonUtils2.isEmpty(timeSeriesKey.getPeriod()))
                listToReturn.addAll(chartCapabilities.getAllowed(secType));
            else {
                listToReturn.addAll(chartCapabilities.listMatches(secType));
            }
        }
        return listToReturn;
    }

    public String getShortFeeRate() {
        return shortFeeRate;
    }

    public String getEstimatedPrice() {
        return estimatedPrice;
    }

    public String getEventDate() {
        return eventDate;
    }

    public boolean isHalted() {
        // A missing halt flag counts as not halted.
        return halted == null ? false : halted;
    }

    public final void onMarketDataImpl(FixMessage msg, MktDataChangeSet buffer) {
        // The base class and details apply their share of the message first. The record's own tags
        // are handled after that, and the listeners are notified only at the very end.
        super.onMarketData(msg, buffer);
        details.applyUpdate(msg, buffer);

        String val;
        // Every block below follows one pattern. getFrom returns null when the tag is absent, so
        // absent tags leave the field and buffer alone. The buffer gets the old value before the
        // field is overwritten, which lets listeners see both values.
        val = FixTags.TITLE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.TITLE.getId(), MarketField.TITLE, getTitle(), val);
            setTitle(val);
        }

        val = FixTags.MARKET_DATA_TYPE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.MARKET_DATA_TYPE.getId(), MarketField.MARKET_DATA_TYPE, marketDataType, val);
            marketDataType = val;
        }

        // A new last price also goes to updateTick with the previous value (for tick direction),
        // and the formatted text cache is dropped so getTextDescription trims again.
        String lastTradePrice = FixTags.LAST_PRICE.getFrom(msg);
        if (lastTradePrice != null) {
            buffer.add(FixTags.LAST_PRICE.getId(), MarketField.LAST_PRICE, lastPrice, lastTradePrice);
            updateTick(lastPrice, lastTradePrice);
            lastPrice = lastTradePrice;
            formattedLastPrice = null;
        }

        val = FixTags.CHANGE_PERCENT.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.CHANGE_PERCENT.getId(), MarketField.CHANGE_PERCENT, changePercent, val);
            changePercent = val;
        }

        val = FixTags.CHANGE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.CHANGE.getId(), MarketField.CHANGE, change, val);
            change = val;
        }

        val = FixTags.BID_SIZE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.BID_SIZE.getId(), MarketField.BID_SIZE, bidSize, val);
            bidSize = val;
        }

        String lastTradeSz = FixTags.LAST_SIZE.getFrom(msg);
        if (lastTradeSz != null) {
            buffer.add(FixTags.LAST_SIZE.getId(), MarketField.LAST_SIZE, lastSize, lastTradeSz);
            lastSize = lastTradeSz;
        }

        val = FixTags.ASK_SIZE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.ASK_SIZE.getId(), MarketField.ASK_SIZE, askSize, val);
            askSize = val;
        }

        val = FixTags.HIGH.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.HIGH.getId(), MarketField.HIGH, high, val);
            high = val;
        }

        val = FixTags.LOW.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.LOW.getId(), MarketField.LOW, low, val);
            low = val;
        }

        val = FixTags.OPEN.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.OPEN.getId(), MarketField.OPEN, open, val);
            open = val;
        }

        val = FixTags.PRIOR_CLOSE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.PRIOR_CLOSE.getId(), MarketField.PRIOR_CLOSE, priorClose, val);
            priorClose = val;
        }

        val = FixTags.BID_EXCHANGE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.BID_EXCHANGE.getId(), MarketField.BID_EXCHANGE, bidExchange, val);
            bidExchange = val;
        }

        val = FixTags.ASK_EXCHANGE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.ASK_EXCHANGE.getId(), MarketField.ASK_EXCHANGE, askExchange, val);
            askExchange = val;
        }

        val = FixTags.LAST_EXCHANGE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.LAST_EXCHANGE.getId(), MarketField.LAST_EXCHANGE, lastExchange, val);
            lastExchange = val;
        }

        // This value is looked up by its MarketField id rather than through FixTags, and the same
        // id serves as both the tag and the column in the buffer.
        val = msg.getFieldValue(MarketField.CONTRACT_CLARIFICATION);
        if (val != null) {
            buffer.add(MarketField.CONTRACT_CLARIFICATION, MarketField.CONTRACT_CLARIFICATION, clarificationKey, val);
            clarificationKey = val;
        }

        val = FixTags.WEEK52_HIGH.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.WEEK52_HIGH.getId(), MarketField.WEEK_52_HIGH, week52High, val);
            week52High = val;
        }

        val = FixTags.CLOSE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.CLOSE.getId(), MarketField.CLOSE, closeValue, val);
            closeValue = val;
        }

        val = FixTags.AVG_VOLUME.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.AVG_VOLUME.getId(), MarketField.AVG_VOLUME, avgVolume, val);
            avgVolume = val;
        }

        // Integer-typed codes are stored as text. A PRIMARY_CODE of 7 becomes "7", and
        // getPreferredDisplayName reads these strings.
        Integer intValue = FixTags.PRIMARY_CODE.getFrom(msg);
        if (intValue != null) {
            buffer.add(FixTags.PRIMARY_CODE.getId(), MarketField.PRIMARY_CODE, primaryCode, intValue.toString());
            primaryCode = intValue.toString();
        }

        intValue = FixTags.SECONDARY_CODE.getFrom(msg);
        if (intValue != null) {
            buffer.add(FixTags.SECONDARY_CODE.getId(), MarketField.SECONDARY_CODE, secondaryCode, intValue.toString());
            secondaryCode = intValue.toString();
        }

        val = FixTags.IDENTIFIER.getFrom(msg);
        if (val != null) {
            // An identifier of "0" arriving while one is already held clears mark price, ask, last
            // trade time, open interest and mid price. These clears are not added to the buffer.
            // Later blocks in the same message may set the fields again, so an ask in this message
            // still ends up stored.
            if (CommonUtils2.isNotEmpty(identifier) && CommonUtils2.equalStrings("0", val)) {
                clearQuoteFields();
            }
            buffer.add(FixTags.IDENTIFIER.getId(), MarketField.IDENTIFIER, identifier, val);
            identifier = val;
        }

        val = FixTags.ALTERNATE_ID.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.ALTERNATE_ID.getId(), MarketField.ALTERNATE_ID, alternateId, val);
            alternateId = val;
        }

        val = FixTags.MARK_PRICE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.MARK_PRICE.getId(), MarketField.MARK_PRICE, markPrice, val);
            markPrice = val;
        }

        String newAsk = FixTags.ASK.getFrom(msg);
        if (newAsk != null) {
            buffer.add(FixTags.ASK.getId(), MarketField.ASK, ask, newAsk);
            ask = newAsk;
        }

        String newBid = FixTags.BID.getFrom(msg);
        if (newBid != null) {
            buffer.add(FixTags.BID.getId(), MarketField.BID, bid, newBid);
            bid = newBid;
        }

        val = FixTags.MID_PRICE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.MID_PRICE.getId(), MarketField.MID_PRICE, midPrice, val);
            midPrice = val;
        }

        val = FixTags.IMPLIED_VOLATILITY.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.IMPLIED_VOLATILITY.getId(), MarketField.IMPLIED_VOLATILITY, impliedVolatility, val);
            impliedVolatility = val;
        }

        val = FixTags.HISTORICAL_VOLATILITY.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.HISTORICAL_VOLATILITY.getId(), MarketField.HISTORICAL_VOLATILITY, historicalVolatility, val);
            historicalVolatility = val;
        }

        val = FixTags.OPTION_VOLUME.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.OPTION_VOLUME.getId(), MarketField.OPTION_VOLUME, optionVolume, val);
            optionVolume = val;
        }

        val = FixTags.OPEN_INTEREST.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.OPEN_INTEREST.getId(), MarketField.OPEN_INTEREST, openInterest, val);
            openInterest = val;
        }

        // Only the presence of PRICE_DECIMALS matters here: the cached trimmed price must be
        // rebuilt with the new precision. The value itself is not stored by this method.
        if (FixTags.PRICE_DECIMALS.getFrom(msg) != null) {
            formattedLastPrice = null;
        }

        val = FixTags.WEEK52_LOW.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.WEEK52_LOW.getId(), MarketField.WEEK_52_LOW, week52Low, val);
            week52Low = val;
        }

        val = FixTags.DIVIDEND_YIELD.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.DIVIDEND_YIELD.getId(), MarketField.DIVIDEND_YIELD, dividendYield, val);
            dividendYield = val;
        }

        val = FixTags.PE_RATIO.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.PE_RATIO.getId(), MarketField.PE_RATIO, peRatio, val);
            peRatio = val;
        }

        val = FixTags.MARKET_CAP.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.MARKET_CAP.getId(), MarketField.MARKET_CAP, marketCap, val);
            marketCap = val;
        }

        // Stored without a buffer entry, so this change produces no column in the notification.
        val = FixTags.RECORD_VALUE.getFrom(msg);
        if (val != null) {
            recordValue = val;
        }

        val = FixTags.EARNINGS_PER_SHARE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.EARNINGS_PER_SHARE.getId(), MarketField.EARNINGS_PER_SHARE, earningsPerShare, val);
            earningsPerShare = val;
        }

        val = FixTags.BID_YIELD.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.BID_YIELD.getId(), MarketField.BID_YIELD, bidYield, val);
            bidYield = val;
        }

        val = FixTags.ASK_YIELD.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.ASK_YIELD.getId(), MarketField.ASK_YIELD, askYield, val);
            askYield = val;
        }

        val = FixTags.LAST_YIELD.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.LAST_YIELD.getId(), MarketField.LAST_YIELD, lastYield, val);
            lastYield = val;
        }

        val = FixTags.COMPANY_HEADER.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.COMPANY_HEADER.getId(), MarketField.COMPANY_HEADER, companyHeader, val);
            companyHeader = val;
        }

        val = FixTags.CONTRACT_DESCRIPTION.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.CONTRACT_DESCRIPTION.getId(), MarketField.CONTRACT_DESCRIPTION, contractDescription, val);
            contractDescription = val;
        }

        val = FixTags.SHORTABLE_SHARES.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.SHORTABLE_SHARES.getId(), MarketField.SHORTABLE_SHARES, shortableShares, val);
            shortableShares = val;
        }

        val = FixTags.SHORTABLE_LEVEL.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.SHORTABLE_LEVEL.getId(), MarketField.SHORTABLE_LEVEL, shortableLevel, val);
            shortableLevel = val;
        }

        val = FixTags.LAST_TRADE_TIME.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.LAST_TRADE_TIME.getId(), MarketField.LAST_TRADE_TIME, lastTradeTime, val);
            lastTradeTime = val;
        }

        // A contract change also drops the cached formatted price. The tag's value is not kept.
        if (FixTags.CONTRACT_CHANGE.getFrom(msg) != null) {
            formattedLastPrice = null;
        }

        Long timestamp = FixTags.TIMESTAMP.getFrom(msg);
        if (timestamp != null) {
            // The buffer gets null as the old timestamp, so a timestamp always counts as a change.
            buffer.add(FixTags.TIMESTAMP.getId(), MarketField.TIMESTAMP, null, timestamp);
            setTimestamp(timestamp);
        }

        val = FixTags.MARKET_STATE.getFrom(msg);

        if (val != null) {
            buffer.add(FixTags.MARKET_STATE.getId(), MarketField.MARKET_STATE, getMarketState(), val);
            setMarketState(val);
        }

        Integer quantity = FixTags.ORDER_QUANTITY.getFrom(msg);

        if (quantity != null) {
            buffer.add(FixTags.ORDER_QUANTITY.getId(), MarketField.ORDER_QUANTITY, orderQuantity, quantity);
            orderQuantity = quantity;
        }

        // Cost basis is stored silently, with no buffer entry.
        val = FixTags.COST_BASIS.getFrom(msg);

        if (val != null) {
            costBasis = val;
        }

        // The portfolio update text goes to the position list (getPortfolio creates one if
        // needed). The variable is checked again at the end to notify partition listeners.
        String strategyArgument = FixTags.PORTFOLIO_UPDATE.getFrom(msg);

        if (strategyArgument != null) {
            PositionList portfolio = getPortfolio();
            if (portfolio != null) {
                portfolio.applyUpdate(strategyArgument);
            }
        }

        // The Integer variable is reused here for the display precision, which lives in the base
        // class.
        quantity = FixTags.DISPLAY_PRECISION.getFrom(msg);

        if (quantity != null) {
            buffer.add(FixTags.DISPLAY_PRECISION.getId(), MarketField.DISPLAY_PRECISION, getDisplayPrecision(), quantity);
            setDisplayPrecision(quantity);
        }

        val = FixTags.MARGIN_REQUIREMENT.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.MARGIN_REQUIREMENT.getId(), MarketField.MARGIN_REQUIREMENT, marginRequirement, val);
            marginRequirement = val;
        }

        val = FixTags.INITIAL_MARGIN.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.INITIAL_MARGIN.getId(), MarketField.INITIAL_MARGIN, initialMargin, val);
            initialMargin = val;
        }

        val = FixTags.MAINTENANCE_MARGIN.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.MAINTENANCE_MARGIN.getId(), MarketField.MAINTENANCE_MARGIN, maintenanceMargin, val);
            maintenanceMargin = val;
        }

        val = FixTags.MARGIN_CHANGE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.MARGIN_CHANGE.getId(), MarketField.MARGIN_CHANGE, marginChange, val);
            marginChange = val;
        }

        val = FixTags.UNDERLYING_CONID_EX.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.UNDERLYING_CONID_EX.getId(), MarketField.UNDERLYING_CONID_EX, underlyingConidEx, val);
            underlyingConidEx = val;
        }

        val = FixTags.DIVIDEND_AMOUNT.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.DIVIDEND_AMOUNT.getId(), MarketField.DIVIDEND_AMOUNT, dividendAmount, val);
            dividendAmount = val;
        }

        val = FixTags.DIVIDEND_DATE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.DIVIDEND_DATE.getId(), MarketField.DIVIDEND_DATE, dividendDate, val);
            dividendDate = val;
        }

        val = FixTags.EX_DIVIDEND_DATE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.EX_DIVIDEND_DATE.getId(), MarketField.EX_DIVIDEND_DATE, exDividendDate, val);
            exDividendDate = val;
        }

        // Server time is not kept on the record; it updates Control's last server time.
        Long serverTimeSec = FixTags.SERVER_TIME.getFrom(msg);
        if (serverTimeSec != null) {
            Control.getInstance().setLastServerTime(serverTimeSec);
        }

        // A snapshot time means the pending snapshot request has been answered. Clearing the sent
        // flag lets getPassedFromSnapshot measure from this time.
        val = FixTags.SNAPSHOT_TIME.getFrom(msg);
        if (val != null) {
            snapshotTime = val;
            getSnapshotRequestSent().set(false);
        }

        val = FixTags.BOND_COUPON.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.BOND_COUPON.getId(), MarketField.BOND_COUPON, bondCoupon, val);
            bondCoupon = val;
        }

        val = FixTags.BOND_MATURITY.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.BOND_MATURITY.getId(), MarketField.BOND_MATURITY, bondMaturity, val);
            bondMaturity = val;
        }

        val = FixTags.BOND_RATING.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.BOND_RATING.getId(), MarketField.BOND_RATING, bondRating, val);
            bondRating = val;
        }

        val = FixTags.BOND_YIELD_TO_MATURITY.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.BOND_YIELD_TO_MATURITY.getId(), MarketField.BOND_YIELD_TO_MATURITY, bondYieldToMaturity, val);
            bondYieldToMaturity = val;
        }

        val = FixTags.BOND_CURRENT_YIELD.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.BOND_CURRENT_YIELD.getId(), MarketField.BOND_CURRENT_YIELD, bondCurrentYield, val);
            bondCurrentYield = val;
        }

        val = FixTags.BOND_ISSUER.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.BOND_ISSUER.getId(), MarketField.BOND_ISSUER, bondIssuer, val);
            bondIssuer = val;
        }

        val = FixTags.BOND_CALL_DATE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.BOND_CALL_DATE.getId(), MarketField.BOND_CALL_DATE, bondCallDate, val);
            bondCallDate = val;
        }

        val = FixTags.BOND_PRINCIPAL.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.BOND_PRINCIPAL.getId(), MarketField.BOND_PRINCIPAL, bondPrincipal, val);
            bondPrincipal = val;
        }

        val = FixTags.BOND_ACCRUED_INTEREST.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.BOND_ACCRUED_INTEREST.getId(), MarketField.BOND_ACCRUED_INTEREST, bondAccruedInterest, val);
            bondAccruedInterest = val;
        }

        val = FixTags.BOND_SPREAD.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.BOND_SPREAD.getId(), MarketField.BOND_SPREAD, bondSpread, val);
            bondSpread = val;
        }

        val = FixTags.HOST.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.HOST.getId(), MarketField.HOST, host, val);
            host = val;
        }

        val = FixTags.TOOLTIP_TEXT.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.TOOLTIP_TEXT.getId(), MarketField.TOOLTIP_TEXT, tooltipText, val);
            tooltipText = val;
        }

        // The numeric rate and its text form share the INTEREST_RATE column, so either one
        // arriving shows as a change to that column.
        Double interestVal = FixTags.INTEREST_RATE.getFrom(msg);
        if (interestVal != null) {
            buffer.add(FixTags.INTEREST_RATE.getId(), MarketField.INTEREST_RATE, interestRate, interestVal);
            interestRate = interestVal;
        }

        val = FixTags.INTEREST_RATE_TEXT.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.INTEREST_RATE_TEXT.getId(), MarketField.INTEREST_RATE, interestRateText, val);
            interestRateText = val;
        }

        val = FixTags.ESTIMATED_PRICE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.ESTIMATED_PRICE.getId(), MarketField.ESTIMATED_PRICE, estimatedPrice, val);
            estimatedPrice = val;
        }

        val = FixTags.ESTIMATED_CHANGE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.ESTIMATED_CHANGE.getId(), MarketField.ESTIMATED_CHANGE, estimatedChange, val);
            estimatedChange = val;
        }

        val = FixTags.REGULATORY_NOTICE.getFrom(msg);

        if (val != null) {
            buffer.add(FixTags.REGULATORY_NOTICE.getId(), MarketField.REGULATORY_NOTICE, regulatoryNotice, val);
            regulatoryNotice = val;
        }

        val = FixTags.AUCTION_INFO.getFrom(msg);

        if (val != null) {
            buffer.add(FixTags.AUCTION_INFO.getId(), MarketField.AUCTION_INFO, auctionInfo, val);
            auctionInfo = val;
        }

        val = FixTags.TOKEN.getFrom(msg);

        if (val != null) {
            buffer.add(FixTags.TOKEN.getId(), MarketField.TOKEN, token, val);
            token = val;
        }

        val = FixTags.FUTURES_OPEN_INTEREST.getFrom(msg);

        if (val != null) {
            buffer.add(FixTags.FUTURES_OPEN_INTEREST.getId(), MarketField.FUTURES_OPEN_INTEREST, futuresOpenInterest, val);
            futuresOpenInterest = val;
        }

        val = FixTags.SETTLEMENT_PRICE.getFrom(msg);

        if (val != null) {
            buffer.add(FixTags.SETTLEMENT_PRICE.getId(), MarketField.SETTLEMENT_PRICE, settlementPrice, val);
            settlementPrice = val;
        }

        val = FixTags.CREDIT_RATING.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.CREDIT_RATING.getId(), MarketField.CREDIT_RATING, creditRating, val);
            creditRating = val;
        }

        val = FixTags.IMBALANCE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.IMBALANCE.getId(), MarketField.IMBALANCE, imbalance, val);
            imbalance = val;
        }
        val = FixTags.REGULATORY_IMBALANCE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.REGULATORY_IMBALANCE.getId(), MarketField.REGULATORY_IMBALANCE, regulatoryImbalance, val);
            regulatoryImbalance = val;
        }
        val = FixTags.UNDERLYING_SYMBOL.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.UNDERLYING_SYMBOL.getId(), MarketField.UNDERLYING_SYMBOL, underlyingSymbol, val);
            underlyingSymbol = val;
        }
        Boolean realTimeFlag = FixTags.REAL_TIME.getFrom(msg);
        if (realTimeFlag != null) {
            buffer.add(FixTags.REAL_TIME.getId(), MarketField.REAL_TIME, realTime, realTimeFlag);
            realTime = realTimeFlag;
        }

        Boolean haltedFlag = FixTags.HALTED.getFrom(msg);
        if (haltedFlag != null) {
            buffer.add(FixTags.HALTED.getId(), MarketField.HALTED, halted, haltedFlag);
            halted = haltedFlag;
        }

        Boolean restrictedFlag = FixTags.RESTRICTED.getFrom(msg);
        // The restricted flag is only taken when the enabled features support it. Otherwise the
        // tag is ignored and the previous value stays.
        if (restrictedFlag != null && Control.getInstance().getAllowedFeatures().supportsRestrictedFlag()) {
            buffer.add(FixTags.RESTRICTED.getId(), MarketField.RESTRICTED, restricted, restrictedFlag);
            restricted = restrictedFlag;
        }

        val = FixTags.LEG_CONTRACTS.getFrom(msg);
        // Example: "A,B" where only B resolves to a section gives holdingList [A, B], legContracts
        // [section B] and legContractIds [prefixed B]. If nothing resolves, the leg lists keep
        // their old values.
        if (CommonUtils2.isNotEmpty(val)) {
            List<String> holdings = holdingList = splitCommaList(val);
            PairData<List<CdSection>, List<String>> pairData = partitionContracts(holdings);
            List<CdSection> contracts = pairData.getValOne();
            List<String> ids = pairData.getValTwo();
            if (contracts != null && !contracts.isEmpty()) {
                legContracts = contracts;
                buffer.add(FixTags.LEG_CONTRACTS.getId(), MarketField.LEG_CONTRACTS, legContractIds, ids);
                legContractIds = ids;
            }
        }

        val = FixTags.HOLDINGS.getFrom(msg);
        if (CommonUtils2.isNotEmpty(val)) {
            // HOLDINGS has three meanings. In ATWS with holding-map support it is a map. In the
            // monolith web app it carries a direction. Elsewhere it clears the direction. Only one
            // of holdingMap or direction changes per message.
            if (Control.getInstance().getAllowedFeatures().supportsHoldingMap() && AppType.currentApp() == AppType.ATWS) {
                Map<String, String> newHoldingMap = new HashMap<>();
                // Entries are split by the field separator, then key and optional value by the
                // record separator. Entries "k1<RS>v1" and "k2" give {k1=v1, k2=null}; for a
                // repeated key the last entry wins. The new map replaces the old one.
                for (String k : StringUtils.split(val, FixUtils.FS_STRING)) {
                    List<String> items = StringUtils.split(k, FixUtils.RS_STRING);
                    int itemsSize = items.size();
                    if (itemsSize > 0) {
                        newHoldingMap.put(items.get(0), itemsSize > 1 ? items.get(1) : null);
                    }
                }
                buffer.add(FixTags.HOLDINGS.getId(), MarketField.HOLDINGS, holdingMap, newHoldingMap);
                holdingMap = newHoldingMap;
            } else if (AllowedFeatures.isMonolithWebapp()) {
                // The text after GT_PREFIX becomes the direction. A value without the prefix
                // clears the direction, still recorded in the buffer with null as the new value.
                if (val.startsWith(GT_PREFIX)) {
                    String newDirection = null;
                    if (GT_PREFIX.length() <= val.length()) {
                        newDirection = val.substring(GT_PREFIX.length());
                    }
                    buffer.add(FixTags.HOLDINGS.getId(), MarketField.HOLDINGS, direction, newDirection);
                    direction = newDirection;
                } else {
                    buffer.add(FixTags.HOLDINGS.getId(), MarketField.HOLDINGS, direction, null);
                    direction = null;
                }
            } else { // cleanup
                buffer.add(FixTags.HOLDINGS.getId(), MarketField.HOLDINGS, direction, null);
                direction = null;
            }
        }

        Boolean stopEligibleFlag = FixTags.STOP_ELIGIBLE.getFrom(msg);
        if (stopEligibleFlag != null) {
            buffer.add(FixTags.STOP_ELIGIBLE.getId(), MarketField.STOP_ELIGIBLE, stopEligible, stopEligibleFlag);
            stopEligible = stopEligibleFlag;
        }

        String codesText = FixTags.PARSED_CODES.getFrom(msg);
        // ParsedCodes is only built from non-empty text, so an empty tag keeps the previous codes.
        if (CommonUtils2.isNotEmpty(codesText)) {
            ParsedCodes codes = new ParsedCodes(codesText);
            buffer.add(FixTags.PARSED_CODES.getId(), MarketField.PARSED_CODES, parsedCodes, codes);
            parsedCodes = codes;
        }

        val = FixTags.ALTERNATE_SYMBOL.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.ALTERNATE_SYMBOL.getId(), MarketField.ALTERNATE_SYMBOL, alternateSymbol, val);
            alternateSymbol = val;
        }

        val = FixTags.TICKER_SYMBOL.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.TICKER_SYMBOL.getId(), MarketField.TICKER_SYMBOL, tickerSymbol, val);
            tickerSymbol = val;
        }

        val = FixTags.FUNDAMENTALS.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.FUNDAMENTALS.getId(), MarketField.FUNDAMENTALS, fundamentals, val);
            fundamentals = val;
        }

        val = FixTags.EXCHANGE_LIST.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.EXCHANGE_LIST.getId(), MarketField.EXCHANGE_LIST, exchangeList, val);
            exchangeList = val;
        }

        val = FixTags.ALIAS.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.ALIAS.getId(), MarketField.ALIAS, alias, val);
            alias = val;
        }

        val = FixTags.NOTICE_TAG.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.NOTICE_TAG.getId(), MarketField.NOTICE, noticeValue, val);
            noticeValue = val;
        }

        ComboContract contract = getContract();
        // Account notices are only looked for on records whose contract has a negative conid.
        if (contract != null && contract.getConId() < 0) {
            AccountNotice notice = AccountNotice.findNotice(msg);
            if (notice != null) {
                buffer.add(FixTags.ACCOUNT_NOTICE.getId(), MarketField.ACCOUNT_NOTICE, accountNotice, notice);
                accountNotice = notice;
            }
        }

        // margin info as JSON
        val = FixTags.MARGIN_INFO.getFrom(msg);
        if (CommonUtils2.isNotEmpty(val)) {
            // Text that is not valid JSON is logged and skipped, and the previous margin info
            // stays.
            try {
                JSONObject marginObj = new JSONObject(val);
                buffer.add(FixTags.MARGIN_INFO.getId(), MarketField.MARGIN_INFO, marginInfo, marginObj);
                marginInfo = marginObj;
            } catch (JSONException e) {
                logger.err(".onMarketDataImpl can't parse margin info as JSON. Data: " + val);
            }
        }

        val = FixTags.NEWS_HEADLINE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.NEWS_HEADLINE.getId(), MarketField.NEWS_HEADLINE, newsHeadline, val);
            newsHeadline = val;
        }

        val = FixTags.NEWS_TIME.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.NEWS_TIME.getId(), MarketField.NEWS_TIME, newsTime, val);
            newsTime = val;
        }

        val = FixTags.NEWS_SOURCE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.NEWS_SOURCE.getId(), MarketField.NEWS_SOURCE, newsSource, val);
            newsSource = val;
        }

        val = FixTags.NEWS_ID.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.NEWS_ID.getId(), MarketField.NEWS_ID, newsId, val);
            newsId = val;
        }

        val = FixTags.NEWS_COUNT.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.NEWS_COUNT.getId(), MarketField.NEWS_COUNT, newsCount, val);
            newsCount = val;
        }

        val = FixTags.CLOSING_AUCTION_PRICE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.CLOSING_AUCTION_PRICE.getId(), MarketField.CLOSING_AUCTION_PRICE, closingAuctionPrice, val);
            closingAuctionPrice = val;
        }

        val = FixTags.EVENT_TYPE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.EVENT_TYPE.getId(), MarketField.EVENT_TYPE, eventType, val);
            eventType = val;
        }

        val = FixTags.EVENT_DATE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.EVENT_DATE.getId(), MarketField.EVENT_DATE, eventDate, val);
            eventDate = val;
        }

        val = FixTags.EVENT_DESCRIPTION.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.EVENT_DESCRIPTION.getId(), MarketField.EVENT_DESCRIPTION, eventDescription, val);
            eventDescription = val;
        }

        val = FixTags.EVENT_SOURCE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.EVENT_SOURCE.getId(), MarketField.EVENT_SOURCE, eventSource, val);
            eventSource = val;
        }

        val = FixTags.SHORT_FEE_RATE.getFrom(msg);

        if (val != null) {
            buffer.add(FixTags.SHORT_FEE_RATE.getId(), MarketField.SHORT_FEE_RATE, shortFeeRate, val);
            shortFeeRate = val;
        }

        val = FixTags.REBATE_RATE.getFrom(msg);

        if (val != null) {
            buffer.add(FixTags.REBATE_RATE.getId(), MarketField.REBATE_RATE, rebateRate, val);
            rebateRate = val;
        }

        val = FixTags.MARKET_OPEN_STATUS.getFrom(msg);

        if (val != null) {
            // The buffer receives the raw status text even though the field holds the enum. If no
            // enum key matches, the buffer still reports the text but marketOpenStatus is left
            // unchanged.
            buffer.add(FixTags.MARKET_OPEN_STATUS.getId(), MarketField.MARKET_OPEN_STATUS, marketOpenStatus, val);

            for (MktOpenStatus status : MktOpenStatus.values()) {
                if (status.key().equals(val)) {
                    marketOpenStatus = status;
                    break;
                }
            }
        }

        val = FixTags.OPEN_TIME.getFrom(msg);

        if (val != null) {
            buffer.add(FixTags.OPEN_TIME.getId(), MarketField.OPEN_TIME, openTime, val);
            openTime = val;
        }

        val = FixTags.CLOSE_TIME.getFrom(msg);

        if (val != null) {
            buffer.add(FixTags.CLOSE_TIME.getId(), MarketField.CLOSE_TIME, closeTime, val);
            closeTime = val;
        }

        Long dateVal = FixTags.START_DATE.getFrom(msg);

        if (dateVal != null) {
            buffer.add(FixTags.START_DATE.getId(), MarketField.START_DATE, startDate, dateVal);
            startDate = dateVal;
        }

        dateVal = FixTags.END_DATE.getFrom(msg);

        if (dateVal != null) {
            buffer.add(FixTags.END_DATE.getId(), MarketField.END_DATE, endDate, dateVal);
            endDate = dateVal;
        }

        Boolean booleanVal = FixTags.OVERNIGHT.getFrom(msg);

        if (booleanVal != null) {
            buffer.add(FixTags.OVERNIGHT.getId(), MarketField.OVERNIGHT, overnight, booleanVal);
            overnight = booleanVal;
        }

        booleanVal = FixTags.OPTIONS_AVAILABLE.getFrom(msg);

        if (booleanVal != null) {
            buffer.add(FixTags.OPTIONS_AVAILABLE.getId(), MarketField.OPTIONS_AVAILABLE, optionsAvailable, booleanVal);
            optionsAvailable = booleanVal;
        }

        val = FixTags.TRADING_HOURS.getFrom(msg);

        if (val != null) {
            buffer.add(FixTags.TRADING_HOURS.getId(), MarketField.TRADING_HOURS, tradingHours, val);
            tradingHours = val;
        }

        val = FixTags.LIQUID_HOURS.getFrom(msg);

        if (val != null) {
            buffer.add(FixTags.LIQUID_HOURS.getId(), MarketField.LIQUID_HOURS, liquidHours, val);
            liquidHours = val;
        }

        val = FixTags.TIME_ZONE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.TIME_ZONE.getId(), MarketField.TIME_ZONE, timeZone, val);
            timeZone = val;
        }

        val = FixTags.HOLIDAY_DATE.getFrom(msg);
        if (val != null) {
            buffer.add(FixTags.HOLIDAY_DATE.getId(), MarketField.HOLIDAY_DATE, holidayDate, val);
            holidayDate = val;
        }

        val = FixTags.UPDATE_MARKER.getFrom(msg);

        ListenerRegistry lr = listeners; // local copy

        if (lr != null) {
            // With UPDATE_MARKER present, field listeners get the buffer as an update. Without it,
            // listeners of the buffer's column ids are told, which is what carries clears.
            // Partition listeners are told only when a portfolio update came in this message.
            if (val != null) {
                lr.notifyFieldListeners(this, buffer); // send update
            } else {
                lr.notifyIds(buffer.getColumnIds(), this, buffer); // send clear
            }

            if (strategyArgument != null) {
                lr.notifyPartitionListeners(this);
            }
        }
    }

    /** When the market opens next, in epoch milliseconds; null when the server sent no time or not a number. */
    public Long getOpenTime() {
        return toMillis(openTime);
    }

    public String getEventType() {
        return eventType;
    }

    public Integer getPositionLimit() {
        return details.getPositionLimit();
    }

    public String getWeek52High() {
        return week52High;
    }

    public String[] getSupportedTimeZones() {
        return details.getSupportedTimeZones();
    }

    public String getEventSource() {
        return eventSource;
    }

    public String getOpen() {
        return open;
    }

    public String getBidExchange() {
        return bidExchange;
    }

    public String getDisplayKey() {
        // Derived from sec type and symbol the first time it is empty, and cached. When the
        // enabled features hide the display key, the stored value (possibly empty) is returned
        // untouched.
        if (CommonUtils2.isEmpty(displayKey) && !Control.getInstance().getAllowedFeatures().hideDisplayKey()) {
            displayKey = StringUtils.extractShortDescription(getSecType(), getSymbol());
        }
        return displayKey;
    }

    public String getAskExchange() {
        return askExchange;
    }

    public String getClosingAuctionPrice() {
        return closingAuctionPrice;
    }

    public String getPreferredDisplayName() {
        // Prefers the secondary code and falls back to the primary one, which may be null.
        return CommonUtils2.isNotEmpty(secondaryCode) ? secondaryCode : primaryCode;
    }

    public String getPortfolioLabel() {
        return details.getPortfolioLabel();
    }

    public String getContractDescription() {
        return contractDescription;
    }

    public String getCompanyHeader() {
        return companyHeader;
    }

    public String getPrimaryCode() {
        return primaryCode;
    }

    @Override
    public RecordBase createPortfolio(ComboContract contractParam) {
        // Stores the per-contract details instance in details and returns it. Both constructors
        // call this, so details is set before any getter can delegate to it.
        return details = DeliveryCapableActivity.getInstance(contractParam);
    }

    public boolean isRealTime() {
        // A missing real-time flag counts as false.
        return CommonUtils2.booleanOrDefault(realTime, false);
    }

    public String getShortableLevel() {
        return shortableLevel;
    }

    public String getBondCurrentYield() {
        return bondCurrentYield;
    }

    public String getBid() {
        return bid;
    }

    public Boolean getOptionsAvailable() {
        return optionsAvailable;
    }

    public String getShortableShares() {
        return shortableShares;
    }

    public String getBondIssuer() {
        return bondIssuer;
    }

    public String getHistoricalVolatility() {
        return historicalVolatility;
    }

    public Boolean getMarginable() {
        return details.getMarginable();
    }

    public void setCustomExchange(String customExchange) {
        this.customExchange = customExchange;
    }

    public String getEstimatedChange() {
        return estimatedChange;
    }

    public synchronized boolean unsubscribeListener(RecordSource listener) {
        // Plain unsubscribe: counts the change against the monitor and never keeps the data
        // through an unsubscribe-all.
        return unsubscribeWithFlag(listener, false);
    }

    public String getDirection() {
        return direction;
    }

    public String getCustomDescription() {
        return customDescription;
    }

    public String getTooltipText() {
        // In test mode a fixed long text replaces the server's tooltip to exercise expanding
        // tooltips.
        return Control.isTestMode()
                ? "Long tooltip for testing. Click to expand. Long tooltip for testing. Click to expand. Long tooltip for testing. Click to expand. Long tooltip for testing. Click to expand."
                : tooltipText;
    }

    public synchronized boolean unsubscribeWithFlag(RecordSource listener, boolean countBelowMonitor) {
        return unsubscribeFromMarket(listener, countBelowMonitor, false);
    }

    public String getChangePercent() {
        return changePercent;
    }

    public void setCustomDescription(String customDescription) {
        this.customDescription = customDescription;
    }

    public String getProductType() {
        return details.getProductType();
    }

    public synchronized boolean unsubscribeFromMarket(RecordSource listener, boolean countBelowMonitor, boolean unsubscribeAllFlag) {
        // A null listener is logged and changes nothing, returning false. A record that has no
        // registry also returns false.
        if (listener == null) {
            logger.warning(".unsubscribe Ignored: record.unsubscribe with null listener on " + this);
            return false;
        }

        if (listeners != null) {
            if (Control.isVerboseLogging()) {
                logger.debug(".unsubscribe Record lst BEFORE REMOVE " + describeSubscription());
            }

            // The old id list is copied because the registry can change the list it returns when
            // the listener is removed.
            List<Integer> oldSetupIds = new ArrayList<>(listeners.getFieldIds());
            String oldProperties = listeners.partitionKey();
            listeners.unregister(listener);

            if (Control.isVerboseLogging()) {
                logger.debug(".unsubscribe Listener removed for record: " + this);
                listeners.logRecordListeners(this);
            }

            List<Integer> newSetupIds = listeners.getFieldIds();
            String newProperties = listeners.partitionKey();
            // The request counts as changed when the set of requested field ids or the partition
            // key differs from before the removal.
            boolean requestChanged = MarketField.idSetsDiffer(oldSetupIds, newSetupIds) || !CommonUtils2.equalStrings(oldProperties, newProperties);

            // countBelowMonitor leaves it to the caller to ask Control for a new market-data
            // request. Otherwise the request is sent here whenever it changed.
            if (!countBelowMonitor && requestChanged) {
                Control.getInstance().requestAllMarketData();
            }

            // When no fields remain, the record's values are cleared (keeping portfolio data) and
            // the registry is dropped. keepSubscription and the unsubscribe-all flag both prevent
            // this. clearRecord runs while the registry is still set, so its remaining listeners
            // hear about the clear.
            if (newSetupIds.size() == 0 && requestChanged && !keepSubscription && !unsubscribeAllFlag) {
                clearRecord(false);
                listeners = null;
            }

            if (Control.isVerboseLogging()) {
                logger.log(".unsubscribe Record lst " + listener.getListenerName() + " Removed  " + describeSubscription(), true);
            }

            return requestChanged;
        }

        return false;
    }

    public String getLastPrice() {
        return lastPrice;
    }

    public void setCustomSymbol(String customSymbol) {
        this.customSymbol = customSymbol;
    }

    /** The key that the record's market data manager keeps it under. */
    public String getKey() {
        return MarketDataManager.keyOf(getContract(), parentContract, dataSource);
    }

    public String getDataSource() {
        return dataSource;
    }

    /** False once the record's quote row went from visible to invisible (QuotesSubscription.resetRecordFlag). */
    public boolean active = true;

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public void setParentContract(ComboContract parentContract) {
        this.parentContract = parentContract;
    }

    public boolean unsubscribeAll(RecordSource listener, boolean countBelowMonitor) {
        // Acts only on the legs' records. For a contract without legs nothing happens and false is
        // returned.
        return applyToChildren(false, listener, countBelowMonitor);
    }

    public String getTextDescription() {
        // Trims the last price once and caches it until the next invalidation. When lastPrice is
        // null the result is null and nothing is cached.
        if (formattedLastPrice == null) {
            formattedLastPrice = trimLeadingZeros(lastPrice, getSecType(), getDecimalPlaces());
        }

        return formattedLastPrice;
    }

    public String getCustomLabel() {
        return customLabel;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public boolean isProviderFlagged() {
        // A missing provider flag counts as false.
        return details.getProviderFlag() != null && details.getProviderFlag();
    }

    public void clearSubscriptionFields() {
        // createUpdateBuffer also drops the position list and margin info, and records margin info
        // going to null. So the buffer can be non-empty, and listeners told, even when none of the
        // fields below are set.
        MktDataChangeSet buffer = createUpdateBuffer();
        // Each held subscription field is recorded as going from its value to null, then cleared.
        // Fields already null add nothing.
        if (identifier != null) {
            buffer.add(FixTags.IDENTIFIER.getId(), MarketField.IDENTIFIER, identifier, null);
            identifier = null;
        }

        if (alternateId != null) {
            buffer.add(FixTags.ALTERNATE_ID.getId(), MarketField.ALTERNATE_ID, alternateId, null);
            alternateId = null;
        }

        if (ask != null) {
            buffer.add(FixTags.ASK.getId(), MarketField.ASK, ask, null);
            ask = null;
        }

        if (bid != null) {
            buffer.add(FixTags.BID.getId(), MarketField.BID, bid, null);
            bid = null;
        }

        if (midPrice != null) {
            buffer.add(FixTags.MID_PRICE.getId(), MarketField.MID_PRICE, midPrice, null);
            midPrice = null;
        }

        if (impliedVolatility != null) {
            buffer.add(FixTags.IMPLIED_VOLATILITY.getId(), MarketField.IMPLIED_VOLATILITY, impliedVolatility, null);
            impliedVolatility = null;
        }

        if (optionVolume != null) {
            buffer.add(FixTags.OPTION_VOLUME.getId(), MarketField.OPTION_VOLUME, optionVolume, null);
            optionVolume = null;
        }

        if (openInterest != null) {
            buffer.add(FixTags.OPEN_INTEREST.getId(), MarketField.OPEN_INTEREST, openInterest, null);
            openInterest = null;
        }

        if (!buffer.isEmpty()) {
            ListenerRegistry lr = listeners; // local copy

            if (lr != null) {
                lr.notifyIds(buffer.getColumnIds(), this, buffer);
                lr.notifyPartitionListeners(this);
            }
        }
    }

    public void setCustomLabel(String customLabel) {
        this.customLabel = customLabel;
    }

    public String getProviderValue(String providerKey) {
        return details.getProviderValue(providerKey);
    }

    public String getMarginChange() {
        return marginChange;
    }

    @Override
    public String getDescriptionText() {
        return "Record with conidEx '" + getConidEx() + "'";
    }

    public final void clearQuoteFields() {
        // Clears only these quote fields, without a buffer entry or any notification.
        // onMarketDataImpl calls it when the identifier turns to "0".
        markPrice = null;
        ask = null;
        lastTradeTime = null;
        openInterest = null;
        midPrice = null;
    }

    public String getProviderStatus() {
        return details.getProviderStatus();
    }

    public String getProviderSpecificValue(String... ids) {
        return details.getProviderSpecificValue(ids);
    }

    public String getLow() {
        return low;
    }

    public void resetSnapshotState() {
        // Puts snapshot tracking back to its starting state: no time, no pending request, time
        // base 0.
        snapshotTime = null;
        snapshotRequestSent.set(false);
        lastSnapshotRequestTime = 0L;
    }

    public String getProviderName() {
        return details.getProviderName();
    }

    public String getBondCoupon() {
        return bondCoupon;
    }

    public String getLiquidHours() {
        return liquidHours;
    }

    public Boolean getStopEligible() {
        return stopEligible;
    }

    public String getHoldingKeys() {
        // Returns null for a missing or empty map. Otherwise keys are joined with commas in the
        // HashMap's iteration order, so {a=x, b=null} may give "a,b" or "b,a".
        if (CommonUtils2.isEmptyMap(holdingMap)) {
            return null;
        }
        StringBuilder holdingKeys = new StringBuilder();
        for (String k : holdingMap.keySet()) {
            if (holdingKeys.length() > 0) {
                holdingKeys.append(",");
            }
            holdingKeys.append(k);
        }
        return holdingKeys.toString();
    }

    /**
     * Runs the update on the task runner when one is available, otherwise applies it at once.
     */
    @Override
    public void onMarketData(final FixMessage msg, final MktDataChangeSet buffer) {
        SerialTaskRunner runner = Control.getInstance().getTaskRunner();
        if (runner != null) {
            // The runner later applies the same message and buffer objects that were passed in.
            // Updates therefore run one after another on the runner rather than on the caller's
            // thread.
            Record record = this;
            runner.post(() -> record.applyQueuedMarketData(msg, buffer));
        } else { // immediate update
            onMarketDataImpl(msg, buffer);
        }
    }

    public String getTradingHours() {
        return tradingHours;
    }

    public String getNewsHeadline() {
        return newsHeadline;
    }

    public String getAvgVolume() {
        return avgVolume;
    }

    public Map<String, String> getHoldingMap() {
        return holdingMap;
    }

    public String getPaxosFlag() {
        // The force flag overrides whatever details report.
        return forceCryptoPaxos ? "CRYPTO_PAXOS" : details.getPaxosFlag();
    }

    public Double getInterestRate() {
        return interestRate;
    }

    public String getDividendYield() {
        return dividendYield;
    }

    @Override
    public Boolean isLocked() {
        return details.getLocked();
    }

    // null until a message carries them
    public Boolean lorreVikAvailable;
    public Boolean positionFlag;

    public Boolean isLorreVikAvailable() {
        return lorreVikAvailable;
    }

    public Boolean getPositionFlag() {
        return positionFlag;
    }

    public String getLastTradeTime() {
        return lastTradeTime;
    }

    public Boolean isMdStubRecord() {
        return mdStubRecord;
    }

    public String chart() {
        return chart;
    }

    public String altChart() {
        return altChart;
    }

    /** No message carries it yet; inactive until one does. */
    public final FeaturePreviewData featurePreviewData = new FeaturePreviewData();

    public FeaturePreviewData featurePreviewData() {
        return featurePreviewData;
    }

    public String getInterestRateText() {
        return interestRateText;
    }

    public boolean isPortfolioBound() {
        return PositionUtils.isBound(this);
    }

    public synchronized MarketRequest buildMarketRequest() {
        ListenerRegistry lr = listeners;
        if (lr != null) {
            // No request is built when there is no registry, or when the registry asks for no
            // fields and has no partition key; null is returned then.
            List<Integer> fields = lr.getFieldIds();
            String properties = listeners.partitionKey();
            if (!CommonUtils2.isEmpty(fields) || CommonUtils2.isNotEmpty(properties)) {
                // The order quantity is sent only when the ORDER_QUANTITY field is among those
                // requested.
                Integer orderQty = fields.contains(MarketField.ORDER_QUANTITY) ? orderQuantity : null;
                MarketRequest marketRequest = new MarketRequest(getRequestId(), getConidEx(), FieldBitSet.fromIds(fields), orderQty, properties, getSubscriptionTag());
                ComboContract contractIds = parentContract;
                // Leg records carry their combo's unique key, so the request is tied to that
                // combo.
                if (contractIds != null) {
                    marketRequest.setUniqueKey(contractIds.getUniqueKey());
                }
                marketRequest.setMirror(mirror);
                return marketRequest;
            }
        }
        return null;
    }

    public String getPortfolioDescription() {
        // getPortfolio never returns null here, but its account values may be null, and the method
        // then returns null.
        AccountValues val = getPortfolio().getAccountValues();
        return val != null ? val.getSma() : null;
    }

    public String getSubscriptionTag() {
        return subscriptionTag;
    }

    public String getImbalance() {
        return imbalance;
    }

    public String getPortfolioSymbol() {
        AccountValues val = getPortfolio().getAccountValues();
        return val != null ? val.getDefaultCode() : null;
    }

    public String getPositionPrice() {
        AccountValues val = getPortfolio().getAccountValues();
        return val != null ? val.getCapabilityValue() : null;
    }

    public void setSubscriptionTag(String subscriptionTag) {
        this.subscriptionTag = subscriptionTag;
    }

    public String getMidPrice() {
        return midPrice;
    }

    public final void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isPortfolioLinked() {
        return PositionUtils.isLinked(this);
    }

    public String getImpliedVolatility() {
        return impliedVolatility;
    }

    public boolean isMirror() {
        return mirror;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean hasPortfolio() {
        // A record without a contract never has a portfolio, and PositionUtils is not asked.
        return getContract() != null && PositionUtils.hasPosition(this);
    }

    public String getIssuer() {
        return details.getIssuer();
    }

    public String getCategory() {
        return details.getCategory();
    }

    public int getDecimalPlaces() {
        return details.getDecimalPlaces();
    }

    public String getMarginRequirement() {
        return marginRequirement;
    }

    public String getCreditRating() {
        return creditRating;
    }

    public String getStrategy() {
        return details.getStrategy();
    }

    public String getIndustry() {
        return details.getIndustry();
    }

    public String getBondAccruedInterest() {
        return bondAccruedInterest;
    }

    public String getBondRating() {
        return bondRating;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    public String getBidYield() {
        return bidYield;
    }

    public String getBondPrincipal() {
        return bondPrincipal;
    }

    public String getBondYieldToMaturity() {
        return bondYieldToMaturity;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getPort() {
        return port;
    }

    public String getAskYield() {
        return askYield;
    }

    public String getBondSpread() {
        return bondSpread;
    }

    public ParsedCodes getParsedCodes() {
        return parsedCodes;
    }

    @Override
    public String close() {
        return closeValue;
    }

    public String getCostBasis() {
        return costBasis;
    }

    public String getPeRatio() {
        return peRatio;
    }

    public String getBondCallDate() {
        return bondCallDate;
    }

    public List<String> getHoldingList() {
        return holdingList;
    }

    @Override
    public String getToken() {
        return token;
    }

    public String getAlias() {
        return alias;
    }

    public String getNoticeValue() {
        return noticeValue;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    /**
     * The account the record's data is for: the account of its account number, else the selected
     * account (AllocationAccount.findAccount), else the "all accounts" entry; never null.
     */
    public AllocationAccount getAccount() {
        AllocationAccount account = AllocationAccount.findAccount(accountNumber);
        return account != null ? account : AllocationAccount.allAccount;
    }

    public AccountNotice getAccountNotice() {
        return accountNotice;
    }

    public Boolean getFractional() {
        return details.getFractional();
    }

    public String getBondMaturity() {
        return bondMaturity;
    }

    public String getOptionVolume() {
        return optionVolume;
    }

    public boolean isOvernight() {
        Boolean flag = overnight;
        return flag != null && flag;
    }

    public String getLastYield() {
        return lastYield;
    }

    public void setKeepSubscription(boolean keepSubscription) {
        this.keepSubscription = keepSubscription;
    }

    public String getRegulatoryNotice() {
        return regulatoryNotice;
    }

    public String getDividendDate() {
        return dividendDate;
    }

    public String getSnapshotFlag() {
        return details.getSnapshotFlag();
    }

    public String getAuctionInfo() {
        return auctionInfo;
    }

    public String getAskSize() {
        return askSize;
    }

    public String getCountry() {
        return details.getCountry();
    }

    public void requestContractDetails(RecordListener listener, String position) {
        requestContractDetailsWithFlag(listener, position, false);
    }

    public String getHigh() {
        return high;
    }

    /** The position details shown under the contract description, and whether the market is crossed; no message carries them yet. */
    public String positionDetails;
    public boolean crossed;

    public String positionDetails() { return positionDetails; }

    public boolean isCrossed() { return crossed; }

    /** Values that no message of the code carries yet; they stay at their defaults until one does. */
    public String priceTimestamp, redirectFlag, overrideValue, torviTecName, titleDetail, titleExtra, underlyingName, priceRuleKey;
    public String dividendFirstField, dividendSecondField, dividendThirdField;
    public boolean destroyed, useUnderlyingName;

    /**
     * Named by the code only as x0/v0 (no message carries them yet; null until one does): x0 is the
     * value a quote opens its contract details with (Contract's legs position), v0 the text a trade's
     * price panel shows when its collapsing button is tapped.
     */
    public String x0Value, v0Value;

    public String getX0Value() { return x0Value; }

    public String getV0Value() { return v0Value; }

    public String getPriceTimestamp() { return priceTimestamp; }

    public String getRedirectFlag() { return redirectFlag; }

    public String getOverrideValue() { return overrideValue; }

    public String getTorviTecName() { return torviTecName; }

    public String getTitleDetail() { return titleDetail; }

    public String getTitleExtra() { return titleExtra; }

    public String getUnderlyingName() { return underlyingName; }

    public boolean useUnderlyingName() { return useUnderlyingName; }

    public String getPriceRuleKey() { return priceRuleKey; }

    public boolean isDestroyed() { return destroyed; }

    public String dividendFirstField() { return dividendFirstField; }

    public String dividendSecondField() { return dividendSecondField; }

    public String dividendThirdField() { return dividendThirdField; }

    /** Snapshot trading values (left/right columns of the value, high and low rows); no message carries them yet. */
    public String leftValue, rightValue, highLeftValue, highRightValue, lowLeftValue, lowRightValue;

    public String getLeftValue() { return leftValue; }

    public String getRightValue() { return rightValue; }

    public String getHighLeftValue() { return highLeftValue; }

    public String getHighRightValue() { return highRightValue; }

    public String getLowLeftValue() { return lowLeftValue; }

    public String getLowRightValue() { return lowRightValue; }

    public Boolean getAvailable() {
        // Null when details don't know. Otherwise the contract counts as available only if details
        // say so and it is not expired.
        return details.getAvailable() != null ? Boolean.valueOf(details.getAvailable().booleanValue() && !isExpired()) : null;
    }

    public String getExDividendDate() {
        return exDividendDate;
    }

    public final void requestContractDetailsWithFlag(final RecordListener listener, String position, boolean force) {
        // Cached details are handed to the listener at once, on the caller's thread, unless force
        // is set. Otherwise the details are asked from Control and the listener is called back.
        if (getContractDetails() != null && !force) {
            listener.onRecord(getContractDetails());
        } else {
            Control.getInstance().requestDetails(getConidEx(), new RecordListener() {
                @Override
                public void onError(String error) {
                    if (CommonUtils2.isLogEnabled()) {
                        Record.this.logger.log("ContractDetails FAIL: " + error);
                    }
                    listener.onError(error);
                }

                @Override
                public void onRecord(ContractDetails contractDetails) {
                    // saving last details
                    Record.this.setContractDetails(contractDetails);

                    if (CommonUtils2.isDebugEnabled()) {
                        CommonUtils2.logDebug("ContractDetails OK: underlying=" + contractDetails.getUnderlying() + "; description=" + contractDetails.getDescription()
                                + "; companyName=" + contractDetails.getCompanyName() + "; listingExchange=" + contractDetails.getListingExchange() + "; availableChartPeriods="
                                + contractDetails.getAvailableChartPeriods());
                    }
                    listener.onRecord(contractDetails);
                }
            }, position);
        }
    }

    public String getMarketValue() {
        // This getter and many below read from the base class's generic field storage by tag id,
        // not from the named fields that onMarketDataImpl fills.
        return getFieldValue(FixTags.MARKET_VALUE.getId());
    }

    public String getTotalBenefits() {
        return getFieldValue(FixTags.TOTAL_BENEFITS.getId());
    }

    public String getOptimalAction() {
        return getFieldValue(FixTags.OPTIMAL_ACTION.getId());
    }

    public String getTagLabel() {
        return getFieldValue(FixTags.TAG_LABEL.getId());
    }

    public String getStatusCode() {
        return getFieldValue(FixTags.STATUS_CODE.getId());
    }

    public String getSubTitle() {
        return getFieldValue(FixTags.SUBTITLE_TAG.getId());
    }

    public String getDetailText() {
        return getFieldValue(FixTags.DETAIL_TEXT.getId());
    }

    public String getDelta() {
        return getFieldValue(MarketField.DELTA);
    }

    public String getGamma() {
        return getFieldValue(MarketField.GAMMA);
    }

    public String getTheta() {
        return getFieldValue(MarketField.THETA);
    }

    public String getVega() {
        return getFieldValue(MarketField.VEGA);
    }

    public String getListingExchange() {
        return getFieldValue(FixTags.LISTING_EXCHANGE.getId());
    }

    public String getPrimaryExchange() {
        return getFieldValue(FixTags.PRIMARY_EXCHANGE.getId());
    }

    public String getMarketDataAvailability() {
        return getFieldValue(FixTags.MARKET_DATA_AVAILABILITY.getId());
    }

    public void setMktDataAvailability(String availability) {
        // Written into the same generic storage that getMarketDataAvailability, isFrozen and
        // isDelayed read.
        putField(FixTags.MARKET_DATA_AVAILABILITY, availability);
    }

    /** The reasons the contract can not be traded; null when the server sent none. */
    public String[] tradingIneligibilityReasons() {
        String reasons = getFieldValue(FixTags.TRADING_INELIGIBILITY_REASONS.getId());
        return CommonUtils2.isNotEmpty(reasons) ? StringUtils.split(reasons, FixUtils.FS_STRING).toArray(new String[0]) : null;
    }

    public boolean supportsRecurringInvestments() {
        // Counts as supported only when the field reads as true or 1. A missing field gives false.
        return isFlagSet(FixTags.ALLOW_RECURRING_INV.getId());
    }

    public AtomicBoolean snapshotReset() {
        return snapshotReset;
    }

    public String blockReason() {
        return blockReason;
    }

    public boolean isL1() {
        return l1;
    }

    // closing the position of this contract is restricted; no message carries it yet
    public boolean closeRestricted;

    public boolean isCloseRestricted() {
        return closeRestricted;
    }

    public String getUnrealizedPnl() {
        return getFieldValue(FixTags.UNREALIZED_PNL.getId());
    }

    public String getDailyPnl() {
        return getFieldValue(FixTags.DAILY_PNL.getId());
    }

    public String getPosition() {
        return getFieldValue(FixTags.POSITION.getId());
    }

    public String getVwap() {
        return getFieldValue(FixTags.VWAP.getId());
    }

    public String getCompanyName() {
        return getFieldValue(FixTags.COMPANY_NAME.getId());
    }

    /** Break-even of a buy, which pays the ask. */
    public String getAskBreakEven() {
        return getFieldValue(FixTags.BREAK_EVEN.getId());
    }

    /** Break-even of a sell, which gets the bid. */
    public String getBidBreakEven() {
        return getFieldValue(FixTags.BREAK_EVEN_SELL.getId());
    }

    public String getAskBreakEvenPercent() {
        return getFieldValue(FixTags.BREAK_EVEN_PERCENTAGE.getId());
    }

    public String getBidBreakEvenPercent() {
        return getFieldValue(FixTags.BREAK_EVEN_PERCENTAGE_SELL.getId());
    }

    public String getUnrealizedPnlPercent() {
        return getFieldValue(FixTags.UNREALIZED_PNL_PERC.getId());
    }

    public String getTimeValue() {
        return getFieldValue(FixTags.OPT_TIME_VALUE.getId());
    }

    /** The exchange codes of the NBBO ask. */
    public String getAskNbbo() {
        return getFieldValue(FixTags.ASK_NBBO_EXCHANGE_CODES.getId());
    }

    public String getBidNbbo() {
        return getFieldValue(FixTags.BID_NBBO_EXCHANGE_CODES.getId());
    }

    public String getLastNbbo() {
        return getFieldValue(FixTags.LAST_NBBO_EXCHANGE_CODES.getId());
    }

    @Override
    public ComboContract getComboContract() {
        return getContract();
    }

    public boolean isEventContract() {
        return SecType.EVENT_CONTRACTS.getCode().equals(getSecType());
    }

    public String getVolume() {
        return getFieldValue(FixTags.VOLUME.getId());
    }

    public String getDirectedExchange() {
        return getFieldValue(FixTags.DIRECTED_EXCHANGE.getId());
    }

    public String getInTheMoney() {
        return getFieldValue(FixTags.IN_THE_MONEY.getId());
    }

    public Integer getOrderQuantity() {
        return orderQuantity;
    }

    public String getQuantityFormat() {
        return quantityFormat;
    }

    public String getRecordValue() {
        return recordValue;
    }

    public String getMarketDataType() {
        return marketDataType;
    }

    public void forceContractDetails(RecordListener listener, String position) {
        requestContractDetailsWithFlag(listener, position, true);
    }

    @Override
    public String getAlternateId() {
        return alternateId;
    }

    public String getCurrency() {
        return details.getCurrency();
    }

    public void setOrderQuantity(Integer orderQuantity) {
        this.orderQuantity = orderQuantity;
    }

    public void setLastSnapshotRequestTime(long lastSnapshotRequestTime) {
        this.lastSnapshotRequestTime = lastSnapshotRequestTime;
    }

    public int getMultiplier() {
        return details.getMultiplier();
    }

    public JSONObject getPriceRules() {
        return details.getPriceRules();
    }

    public String getPaxosLabel() {
        return forcePaxosLabel ? "PaXoS" : details.getPaxosLabel();
    }

    public String getRegulatoryImbalance() {
        return regulatoryImbalance;
    }

    public String getAlternateSymbol() {
        return alternateSymbol;
    }

    public List<CdSection> getLegContracts() {
        return legContracts;
    }

    public String getSector() {
        return details.getSector();
    }

    public String getSettlementPrice() {
        return settlementPrice;
    }

    public boolean isRestricted() {
        return restricted == null ? false : restricted;
    }

    public void setLegContracts(List<CdSection> legContracts) {
        this.legContracts = legContracts;
    }

    public String getSubCategory() {
        return details.getSubcategory();
    }

    public final String describeSubscription() {
        return listeners == null ? "EMPTY" : listeners.getFieldIds() + " PP=" + CommonUtils2.safeToString(listeners.partitionKey());
    }

    /** A flag field counts as set when the server sent it as true or 1. */
    private boolean isFlagSet(int tag) {
        String value = getFieldValue(tag);
        return Boolean.parseBoolean(value) || IntStringMap.toBoolean(value);
    }

    public String dividend() {
        return getFieldValue(FixTags.DIVIDEND.getId());
    }

    /** Whether the server restricts the contract's chart; null when it did not say. */
    public Boolean restrictChart() {
        // Returns null when the field is absent, so callers can tell "not sent" apart from false.
        return getFieldValue(FixTags.RESTRICT_CHART.getId()) != null ? isFlagSet(FixTags.RESTRICT_CHART.getId()) : null;
    }

    public String avgDailyVolume() {
        return getFieldValue(FixTags.AVERAGE_DAILY_VOLUME.getId());
    }

    public String dailyPnlPercent() {
        return getFieldValue(FixTags.DAILY_PNL_PCT_FIELD.getId());
    }

    public String getDividend() {
        return getFieldValue(FixTags.DIVIDEND.getId());
    }

    public String getExpiryText() {
        return getFieldValue(FixTags.EXPIRY.getId());
    }

    /** The key of the same contract with its legs' sides flipped, when the server knows one. */
    public String getFlippedConidEx() {
        return getFieldValue(FixTags.CONIDEX_FLIPPED.getId());
    }

    /** The conid as text, as positions carry it; null without a contract. */
    @Override // portfolio.PositionUtils.PositionIdentity
    public String getConid() {
        return getContract() != null ? Integer.toString(getConId()) : null;
    }

    @Override // portfolio.PositionUtils.PositionIdentity
    public boolean isFlagged() {
        // The same flag rule applies: true only for "true" or 1.
        return isFlagSet(FixTags.FLAGGED.getId());
    }

    public boolean isFlaggedRecord() {
        return isFlagged();
    }

    public String getConidKey() {
        return getConidEx();
    }

    /** No message carries it yet; false until one does. */
    public boolean disabled;

    /** No message carries it yet; disabled until one does. */
    public final StrategyInfo strategyInfo = new StrategyInfo();

    public StrategyInfo getStrategyInfo() {
        return strategyInfo;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean hasTaxLots() {
        return isFlagSet(FixTags.CAN_SHOW_TAXLOTS.getId());
    }

    public String getImpactDescription() {
        return getFieldValue(FixTags.IMPACT_DESCRIPTION.getId());
    }

    public String impactFlag() {
        return getFieldValue(FixTags.IMPACT_FLAGS.getId());
    }

    /** The data came from the server's cache rather than a live feed. */
    public boolean isCached() {
        // Any non-empty CACHED_FLAGS text counts as cached, whatever its content.
        return CommonUtils2.isNotEmpty(getFieldValue(FixTags.CACHED_FLAGS.getId()));
    }

    public boolean isDeliverable() {
        return isFlagSet(FixTags.IS_PHYSICAL_DELIVERY_CONTRACT.getId());
    }

    public String getSpread() {
        return getFieldValue(FixTags.SPREAD.getId());
    }

    public String getNetExpense() {
        return getFieldValue(FixTags.FUND_TOTAL_NET_EXPENSE.getId());
    }

    public String getProfitProbability() {
        return getFieldValue(FixTags.PROFIT_PROBABILITY.getId());
    }

    /** The position is a delivery one when the record carries delivery text. */
    public boolean hasDelivery() {
        return CommonUtils2.isNotEmpty(getFieldValue(FixTags.DELIVERY.getId()));
    }

    /** A combo's legs as its quote carries them (FixTags.COMBO_LEGS): a row a leg, "<br>" between. */
    public String comboLegs() {
        return getFieldValue(FixTags.COMBO_LEGS.getId());
    }

    public String getPriceAttribute() {
        return getFieldValue(FixTags.WIDE_PRICE_ATTRIBUTES_STR.getId());
    }

    /** No message in the code carries the fund description or the streaming permission yet. */
    public String fundDescription;
    public String streamingPermission;

    public String getFundDescription() {
        return fundDescription;
    }

    public String getStreamingPermission() {
        return streamingPermission;
    }

    /** Null until the record carries the flag. */
    public Boolean getU1Flag() {
        return getFieldValue(MarketField.U1) != null ? isFlagSet(MarketField.U1) : null;
    }

    /** No message in the code carries these yet. */
    public boolean updatePending;
    public boolean snapshotOnly;
    public String currencySymbol;

    public boolean isUpdatePending() {
        return updatePending;
    }

    public boolean isSnapshotOnly() {
        return snapshotOnly;
    }

    public void setSnapshotOnly(boolean snapshotOnly) {
        this.snapshotOnly = snapshotOnly;
    }

    public String currencySymbol() {
        return currencySymbol;
    }

    /** The market data is frozen: the last values of a closed market, live or delayed. */
    public boolean isFrozen() {
        String availability = getMarketDataAvailability();
        return availability != null && (availability.contains(MarketDataAvailability.FROZEN.code)
                || availability.contains(MarketDataAvailability.DELAYED_FROZEN.code));
    }

    /** The key of the company logo: the conid of a stock; null for other security types, which have no logo. */
    public String companyLogoId() {
        return SecType.isStock(SecType.fromCode(getSecType())) && getConId() > 0 ? Integer.toString(getConId()) : null;
    }

    /** The market data comes delayed, live-less or frozen. */
    public boolean isDelayed() {
        String availability = getMarketDataAvailability();
        return availability != null && (availability.contains(MarketDataAvailability.DELAYED.code)
                || availability.contains(MarketDataAvailability.DELAYED_FROZEN.code)
                || availability.contains(MarketDataAvailability.DELAYED_ONLY.code));
    }

    public boolean isLong() {
        String position = getPosition();
        try {
            // Commas are removed before parsing. "1,200" gives 1200 and is long; "0", "-5", null
            // or text that isn't a number give false.
            return position != null && Double.parseDouble(position.replace(",", "").trim()) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public String legsPosition() {
        return getFieldValue(FixTags.LEG_POSITION.getId());
    }

    public String orderId() {
        return getFieldValue(FixTags.ORDER_ID.getId());
    }

    public String quantity() {
        return getFieldValue(MarketField.QUANTITY);
    }

    public String marginValue() {
        return getFieldValue(FixTags.MARGIN.getId());
    }

    /** How many trailing digits of the price are drawn as pips; 0 when the server sent none. */
    public int priceRenderingHint() {
        String value = getFieldValue(FixTags.PRICE_RENDERING_HINT.getId());
        try {
            // Surrounding spaces are trimmed: " 3 " gives 3. Text that isn't a number gives 0.
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getRealizedPnl() {
        return getFieldValue(FixTags.REAL_PNL.getId());
    }

    public String getStatus() {
        return getFieldValue(FixTags.STATUS.getId());
    }

    /** The symbol as shown: the one the user set for the contract, else the server's. */
    public String getSymbolText() {
        // An empty custom symbol falls back to the server's symbol.
        return CommonUtils2.isNotEmpty(customSymbol) ? customSymbol : getSymbol();
    }

    public String warningText() {
        return getFieldValue(FixTags.WARNING_MESSAGE.getId());
    }

    /** The kind of expiry the server sent (e.g. weekly or monthly); null when none or not a number. */
    public Integer getExpiryType() {
        String value = getFieldValue(FixTags.EXPIRY_TYPE.getId());
        try {
            return value != null ? Integer.valueOf(value.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The key of the BBO exchange list that the NBBO exchange codes refer to. */
    public String getBboExchange() {
        return getFieldValue(FixTags.BBO_EXCHANGE.getId());
    }

    public void setExpiryType(int expiryType) {
        // Stored as text in the generic fields, so getExpiryType parses it back to the same
        // number.
        putField(FixTags.EXPIRY_TYPE, Integer.toString(expiryType));
    }

    /** Implied volatility: the last value, the close, their change, and the last value against the historic volatility. */
    public String ivLast() {
        return getFieldValue(FixTags.IMPLIED_VOLUME_LAST.getId());
    }

    public String ivClose() {
        return getFieldValue(FixTags.IMPLIED_VOLUME_CLOSE.getId());
    }

    public String ivChange() {
        return getFieldValue(FixTags.IMPLIED_VOLUME_CHANGE.getId());
    }

    public String ivLastHistVolPct() {
        return getFieldValue(FixTags.HISTORIC_VOLUME_PERCENT.getId());
    }

    public String histVolPct() {
        return getFieldValue(MarketField.HIST_VOL_PCT);
    }

    public String histVolClosePct() {
        return getFieldValue(MarketField.HIST_VOL_CLOSE_PCT);
    }

    /** Where the implied volatility stands within its range over the past year, in percent. */
    public String impliedVolPercentile() {
        return getFieldValue(MarketField.IV_PERCENTILE);
    }

    /** Option market statistics: the put/call ratios of volume and open interest, and the option volume change. */
    public String putCallVolume() {
        return getFieldValue(FixTags.PUT_CALL_VOLUME.getId());
    }

    public String putCallInterest() {
        return getFieldValue(FixTags.PUT_CALL_INTEREST.getId());
    }

    public String optVolumeChangePct() {
        return getFieldValue(FixTags.OPT_VOLUME_CHANGE.getId());
    }

    /** The time value of the option as a percent of its price. */
    public String getTimeValuePercent() {
        return getFieldValue(MarketField.TIME_VALUE_PCT);
    }

    /** The exchanges where futures on the contract trade. */
    public String getFuturesExchanges() {
        return getFieldValue(FixTags.FUTURES_EXCHANGES.getId());
    }

    public String getFutureConidEx() {
        return futureConidEx;
    }

    public String getUnderlyingConid() {
        return getFieldValue(FixTags.UNDER_CONID.getId());
    }

    /** The link to the bond's report. */
    public String getBondReportLink() {
        return getFieldValue(FixTags.BOND_REPORT.getId());
    }

    /** Whether the contract can be traded in the impact app; null when the server did not say. */
    public Boolean getImpactEligible() {
        return getFieldValue(FixTags.IMPACT_TRADE_ELIGABLE.getId()) != null ? isFlagSet(FixTags.IMPACT_TRADE_ELIGABLE.getId()) : null;
    }

    /** The flags the server sent with the market data. */
    public String getDataFlags() {
        return getFieldValue(FixTags.DATA_FLAGS.getId());
    }

    /** The server marks the row's text to be drawn bold, or italic. */
    public boolean isTextBold() {
        return isFlagSet(FixTags.BOLD.getId());
    }

    public boolean isItalic() {
        return isFlagSet(FixTags.ITALIC.getId());
    }

    /** The widgets the monolith web app shows for the contract; null when the server sent none. */
    public String monolithWebappWidgets() {
        return getFieldValue(MarketField.MONOLITH_FIELD);
    }

    /** The calendar days left to the last trading date. */
    public String calDaysToLTD() {
        return getFieldValue(FixTags.CALENDARS_DAYS_TO_LTD.getId());
    }

    /** The parameters of the SSO service that upgrades the market data permission. */
    public String ssoParams() {
        return getFieldValue(FixTags.SSO_SERVICE_PARAMS.getId());
    }

    /** The minimum price movement fields of the contract, as the server sends them. */
    public String getMinMove() {
        return getFieldValue(FixTags.MINMOV.getId());
    }

    public String getMinMove2() {
        return getFieldValue(FixTags.MINMOV2.getId());
    }

    /** The financial lens alignment of the contract, and its flags (a comma separated list). */
    public String solvaLixAlignment() {
        return getFieldValue(FixTags.FINANCIAL_LENS_ALIGNMENT.getId());
    }

    public String solvaLixFlags() {
        return getFieldValue(FixTags.FINANCIAL_LENS_FLAGS.getId());
    }

    /** The ASX product data; null when the contract has none. */
    public String getAsxData() {
        return getFieldValue(FixTags.ASX_PRODUCT_DATA.getId());
    }

    public void setIndustry(String industry) {
        putField(FixTags.INDUSTRY, industry);
    }

    public void setAnalystRating(String analystRating) {
        this.analystRating = analystRating;
    }

    /** The server sent a security type that the app does not know. */
    public boolean isUnsupported() {
        String secType = getSecType();
        return CommonUtils2.isNotEmpty(secType) && SecType.isNullOrUnknown(SecType.fromCode(secType));
    }

    public String getRegion() {
        return getFieldValue(FixTags.REGION.getId());
    }

    public boolean canClose() {
        return isFlagSet(FixTags.CAN_CLOSE_POSITION.getId());
    }

    public boolean canTrade() {
        return isFlagSet(FixTags.CAN_BE_TRADED.getId());
    }

    /** Records of underlying contracts come from the underlying market data manager. */
    public boolean isUnderlyingRecord() {
        return false;
    }

    public AtomicBoolean getSnapshotRequestSent() {
        return snapshotRequestSent;
    }

    /**
     * Obfuscated members that no message of the code carries yet; they keep their defaults:
     * getP0() is the session label that a quote row stores, getR3() the bond data whose presence
     * shows the contract details' bond picture rows, isP() the flag that contract details need to
     * show a record's section.
     */
    private String p0;
    private String r3;
    private boolean p;

    public String getP0() {
        return p0;
    }

    public String getR3() {
        return r3;
    }

    public boolean isP() {
        return p;
    }

    /** The price panels' change percent (RecordTextUpdater's secondary views). */
    public String getSecondaryText() {
        return changePercent;
    }

    /** The price panels' change (RecordTextUpdater's primary views, coloured by its sign). */
    public String getPrimaryText() {
        return change;
    }

    public String getFuturesValue() {
        return futuresValue;
    }

    public String getWarrantValue() {
        return warrantValue;
    }

    public String getBondValue() {
        return bondValue;
    }

    public String getStatusPrice() {
        return statusPrice;
    }

    public String getStatusSize() {
        return statusSize;
    }

    public String getSizeInfo() {
        return sizeInfo;
    }

    public Boolean getEstimatedPriceRangeAvailable() {
        return estimatedPriceRangeAvailable;
    }

    public String impactBackendSymbol() {
        return impactBackendSymbol;
    }

    public Boolean isExchangeVisible() {
        return exchangeVisible;
    }

    public String getExchangeDetails() {
        return exchangeDetails;
    }

    public Boolean marketDataFlags() {
        return marketDataFlags;
    }

    public String delayedState() {
        return delayedState;
    }

    /** The tags of the sections that the record asks to show; null when none were named. */
    public List<String> instanceSection() {
        return instanceSection;
    }

    public boolean isOptionMode() {
        return optionMode;
    }

    public Boolean bookAllowed() {
        return bookAllowed;
    }

    public String getExternalLink() {
        return externalLink;
    }

    public int getActionFlags() {
        return actionFlags;
    }

    public String getPerformanceKey() {
        return performanceKey;
    }

    public String getPriceType() {
        return getFieldValue(FixTags.PRICE_TYPE.getId());
    }

    public String getTradingRestriction() {
        return getFieldValue(FixTags.TRADING_RESTRICTIONS.getId());
    }

    /** The contract details sections the server supports for this record, keyed by section code; null when none were sent. */
    public Map<String, String> supportedSections() {
        String val = getFieldValue(FixTags.CONTRACT_DETAILS4_SECTIONS.getId());
        if (CommonUtils2.isEmpty(val)) {
            return null;
        }
        Map<String, String> sections = new HashMap<>();
        // Entries are split by the field separator, then code and optional value by the record
        // separator. "A<RS>x" and "B" give {A=x, B=null}; for a repeated code the last entry wins.
        for (String k : StringUtils.split(val, FixUtils.FS_STRING)) {
            List<String> items = StringUtils.split(k, FixUtils.RS_STRING);
            if (items.size() > 0) {
                sections.put(items.get(0), items.size() > 1 ? items.get(1) : null);
            }
        }
        return sections;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public String performancePeriod() {
        return performancePeriod;
    }

    public String exerciseUrl() {
        return exerciseUrl;
    }

    /** The key of the option to exercise (its conidEx). */
    public String getOptionKey() {
        return getConidEx();
    }

    /** A record without a usable contract id, e.g. one restored from a stale saved entry. */
    public boolean isInvalid() {
        return getContract() == null || !getContract().hasConId();
    }

    @Override
    public synchronized void clearRecord(boolean clearPortfolio) {
        // The base class clears its own state first. Then the record's market values are set to
        // null, except realTime, which becomes FALSE.
        super.clearRecord(clearPortfolio);

        marketDataType = null;
        lastPrice = null;
        formattedLastPrice = null;
        changePercent = null;
        change = null;
        bidSize = null;
        lastSize = null;
        askSize = null;
        high = null;

        midPrice = null;
        impliedVolatility = null;
        historicalVolatility = null;
        optionVolume = null;

        low = null;
        open = null;
        priorClose = null;
        week52High = null;
        closeValue = null;

        week52Low = null;
        dividendYield = null;
        peRatio = null;
        lastTradeTime = null;
        identifier = null;

        alternateId = null;
        markPrice = null;
        exchangeList = null;
        ask = null;
        bid = null;

        openInterest = null;
        bidExchange = null;
        askExchange = null;
        lastExchange = null;
        bidYield = null;

        askYield = null;
        lastYield = null;
        marketCap = null;
        recordValue = null;
        earningsPerShare = null;
        costBasis = null;

        shortableShares = null;
        shortableLevel = null;
        positionList = null;
        marginRequirement = null;
        initialMargin = null;

        maintenanceMargin = null;
        marginChange = null;
        dividendDate = null;
        dividendAmount = null;
        exDividendDate = null;

        // Snapshot tracking is reset with the rest, so getPassedFromSnapshot then measures from
        // time 0.
        resetSnapshotState();

        bondCoupon = null;
        bondMaturity = null;
        bondRating = null;
        bondYieldToMaturity = null;
        bondCurrentYield = null;

        bondIssuer = null;
        bondCallDate = null;
        bondPrincipal = null;
        bondAccruedInterest = null;
        bondSpread = null;

        host = null;
        avgVolume = null;
        regulatoryNotice = null;
        auctionInfo = null;
        token = null;

        futuresOpenInterest = null;
        settlementPrice = null;
        stopEligible = null;
        realTime = Boolean.FALSE;
        marginInfo = null;

        parsedCodes = null;
        alternateSymbol = null;
        tickerSymbol = null;
        fundamentals = null;
        newsHeadline = null;

        shortFeeRate = null;
        rebateRate = null;
        marketOpenStatus = null;
        startDate = null;
        endDate = null;

        closeTime = null;
        openTime = null;
        halted = null;
        newsId = null;
        eventDate = null;

        newsSource = null;
        newsCount = null;
        newsTime = null;
        eventDescription = null;
        eventType = null;

        eventSource = null;
        tradingHours = null;

        // Only a full clear drops description, codes, holdings, direction and the registry. A
        // partial clear, as unsubscribe uses, keeps them.
        if (clearPortfolio) {
            contractDescription = null;
            companyHeader = null;
            listeners = null;

            underlyingConidEx = null;
            underlyingSymbol = null;
            primaryCode = null;
            secondaryCode = null;
            holdingMap = null;

            direction = null;
            optionsAvailable = null;
        }

        // Read after the possible drop above. A full clear therefore notifies nobody, while a
        // partial clear tells field listeners (with a null buffer) and partition listeners.
        ListenerRegistry lr = listeners;

        if (lr != null) { // notify clear
            lr.notifyFieldListeners(this, null);
            lr.notifyPartitionListeners(this);
        }
    }

    public String getLegDescriptions() {
        // Leg captions joined with commas in leg order. The result is an empty string when there
        // are no legs.
        StringBuilder combined = new StringBuilder();
        if (!CommonUtils2.isEmpty(legContracts)) {
            for (CdSection c : legContracts) {
                if (combined.length() > 0) {
                    combined.append(",");
                }
                combined.append(c.getCaption());
            }
        }
        return combined.toString();
    }

    public String getOpenInterest() {
        return openInterest;
    }

    public String getPriorClose() {
        return priorClose;
    }

    public String getSnapshotTime() {
        return snapshotTime;
    }

    @Override
    public MktDataChangeSet createUpdateBuffer() {
        MktDataChangeSet buffer = super.createUpdateBuffer();
        // Preparing a buffer also discards the position list and margin info. Margin info that was
        // present is recorded as going to null, so listeners of that column see it cleared.
        positionList = null;

        if (marginInfo != null) {
            buffer.add(FixTags.MARGIN_INFO.getId(), MarketField.MARGIN_INFO, marginInfo, null);
        }
        marginInfo = null;

        return buffer;
    }

    public List<String> getLegContractIds() {
        return legContractIds;
    }

    /** When the market closes, in epoch milliseconds; null when the server sent no time or not a number. */
    public Long getCloseTime() {
        return toMillis(closeTime);
    }

    private static Long toMillis(String time) {
        try {
            // Parses the text as a number after trimming: " 42 " gives 42. Null or text that isn't
            // a number gives null.
            return time != null ? Long.valueOf(time.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getLastExchange() {
        return lastExchange;
    }

    public String getClarificationKey() {
        return clarificationKey;
    }

    public String getRebateRate() {
        return rebateRate;
    }

    public String getAsk() {
        return ask;
    }

    public String getHolidayDate() {
        return holidayDate;
    }

    public JSONObject getMarginInfo() {
        return marginInfo;
    }

    public String getFundamentals() {
        return fundamentals;
    }

    public String getWeek52Low() {
        return week52Low;
    }

    public String getFuturesOpenInterest() {
        return futuresOpenInterest;
    }

    public String getTickerSymbol() {
        return tickerSymbol;
    }

    public String getExpiry() {
        return details.getExpiry();
    }

    public String getUnderlyingConidEx() {
        return underlyingConidEx;
    }

    public String getLocalSymbol() {
        return details.getLocalSymbol();
    }

    public Long getStartDate() {
        return startDate;
    }

    public void subscribeRecordListener(RecordSource listener) {
        // Plain subscribe: the request is re-sent here if it changed.
        subscribeWithFlag(listener, false);
    }

    public String getDividendAmount() {
        return dividendAmount;
    }

    public String getInitialMargin() {
        return initialMargin;
    }

    public Long getEndDate() {
        return endDate;
    }

    /** Set when the next subscribe must ask the server again even if the record holds data; that subscribe clears it. */
    public boolean forceRequest;

    public void setForceRequest(boolean forceRequest) {
        this.forceRequest = forceRequest;
    }

    /** A chart is offered when the contract's details name chart periods. */
    public boolean isChartAllowed() {
        return getContractDetails() != null && CommonUtils2.isNotEmpty(getContractDetails().getAvailableChartPeriods());
    }

    public synchronized boolean subscribeWithFlag(RecordSource listener, boolean countBelowMonitor) {
        boolean requestChanged = false;
        if (listener == null) {
            CommonUtils2.logWarning("Ignored: record.subscribe with null listener on " + this);
            return false;
        }

        // The registry is created lazily on the first subscribe.
        if (listeners == null) {
            listeners = new ListenerRegistry();
        }

        List<Integer> oldSetupIds = new ArrayList<>(listeners.getFieldIds());
        String oldProperties = listeners.partitionKey();

        if (Control.isVerboseLogging()) {
            logger.debug(".subscribe lst BEFORE ADD " + describeSubscription());
        }

        // register returns the field ids after the listener is added. These are compared with the
        // copy taken before, together with the partition key.
        List<Integer> newSetupIds = listeners.register(listener);
        if (Control.isVerboseLogging()) {
            logger.debug(".subscribe Listener added for record: " + this);
            listeners.logRecordListeners(this);
        }

        String newProperties = listeners.partitionKey();
        // forceRequest makes this subscribe count as a change even when ids and key are unchanged.
        // The flag is cleared either way, so it applies to one subscribe only.
        if (forceRequest || MarketField.idSetsDiffer(oldSetupIds, newSetupIds) || !CommonUtils2.equalStrings(oldProperties, newProperties)) {
            requestChanged = true;
        }
        forceRequest = false;

        Control control = Control.getInstance();
        if (!countBelowMonitor && requestChanged) {
            control.requestAllMarketData();
        }

        MessageHandler handler = control.getMessageHandler();
        try {
            // The new listener is called at once with the current values and a null buffer. The
            // message handler is then told the conidEx. Anything these throw is logged and does
            // not undo the subscription.
            listener.onUpdate(this, null);

            if (handler != null) {
                handler.handle(getConidEx());
            }
        } catch (Throwable t) {
            logger.err(".subscribe record notify error: " + atws.shared.log.FileLogger.getStackTrace(t), t);
        }

        if (Control.isVerboseLogging()) {
            logger.log(".subscribe lst " + listener.getListenerName() + " ADDED  " + describeSubscription(), true);
        }

        // True when the market-data request needs to change. With countBelowMonitor set, the
        // caller must then ask for it.
        return requestChanged;
    }

    @Override
    public String toString() {
        return "Record[m_conidExch=" + getConidEx() + ", " + getContractDetails() + "]@" + hashCode();
    }

    public String getBidSize() {
        return bidSize;
    }

    public MktOpenStatus getMarketOpenStatus() {
        return marketOpenStatus;
    }

    public boolean subscribeAll(RecordSource listener, boolean countBelowMonitor) {
        return applyToChildren(true, listener, countBelowMonitor);
    }

    public String getLastSize() {
        return lastSize;
    }

    public List<Record> getRelatedRecords() {
        Control control = Control.getInstance();
        ComboContract contract2 = getContract();

        List<Record> partialContractRecords = new ArrayList<Record>();
        // One record per leg, fetched from Control by the leg's contract with this record's
        // contract as parent and the same subscription tag. A contract without legs gives an empty
        // list.
        if (contract2.hasLegs()) { // combo
            for (ComboContract.ComboLeg subContract : contract2.getLegs()) {
                partialContractRecords.add(control.getRecord(subContract.getContract(), getContract(), getSubscriptionTag()));
            }
        }
        return partialContractRecords;
    }

    public String getMarkPrice() {
        return markPrice;
    }

    /**
     * Subscribes or unsubscribes the listener on the record of every combo leg.
     */
    public final boolean applyToChildren(boolean subscribe, RecordSource listener, boolean countBelowMonitor) {
        ComboContract contract = getContract();
        boolean isCombo = contract.hasLegs();
        // The result is true if the change altered the request for any leg's record.
        boolean requestChanged = false;
        if (isCombo) {
            Control control = Control.getInstance();
            for (ComboContract.ComboLeg leg : contract.getLegs()) {
                Record rec = control.getRecord(leg.getContract(), getContract(), getSubscriptionTag());
                requestChanged |= subscribe ? rec.subscribeWithFlag(listener, countBelowMonitor) : rec.unsubscribeWithFlag(listener, countBelowMonitor);
            }

            // A ConnectionListener is told it was unsubscribed only after every leg has been
            // unsubscribed, and only for combos.
            if (!subscribe && listener instanceof ConnectionListener) {
                ((ConnectionListener) listener).onUnsubscribed();
            }
        }
        return requestChanged;
    }

    public String getAveragePrice() {
        return getFieldValue(FixTags.AVERAGE_PRICE.getId());
    }

    public PositionList getPortfolio() {
        // Creates and stores an empty list on first use, so callers never get null. clearRecord
        // and createUpdateBuffer drop it again.
        PositionList portfolio = this.positionList;
        if (portfolio == null) {
            portfolio = new PositionList();
            this.positionList = portfolio;
        }
        return portfolio;
    }

    public String getExchangeList() {
        return exchangeList;
    }

    public boolean isCloseOnly() {
        return details.getCloseOnly() != null && details.getCloseOnly();
    }

    public JSONObject getPriceIncrements() {
        return details.getPriceIncrements();
    }

    public long getPassedFromSnapshot() {
        long nowSysTime = System.currentTimeMillis();
        long l;

        // The time base depends on state. With no request pending and a numeric snapshot time, the
        // base is that time minus Control's connected time. If the connected time is unknown
        // (Long.MAX_VALUE), parsing fails, no time was received or a request is still pending,
        // lastSnapshotRequestTime is the base.
        if (!snapshotRequestSent.get()) {
            if (CommonUtils2.isNotEmpty(snapshotTime)) {
                try {
                    long snapshotConnectedTime = Long.parseLong(snapshotTime);
                    long connectedTimeMs = Control.getInstance().getConnectedTime();
                    // Example: snapshotTime "5000" and connected time 2000 give a base of 3000,
                    // and the result is the current time minus 3000.
                    l = connectedTimeMs != Long.MAX_VALUE ? snapshotConnectedTime - connectedTimeMs : lastSnapshotRequestTime;
                } catch (NumberFormatException nfe) {
                    l = lastSnapshotRequestTime;
                    logger.warning(".getPassedFromSnapshot parse error for '" + snapshotTime + "' - use m_lastSnapshotRequestTime="
                            + lastSnapshotRequestTime);
                }
            } else {
                logger.warning(".getPassedFromSnapshot no snapshot time - use m_lastSnapshotRequestTime=" + lastSnapshotRequestTime);
                l = lastSnapshotRequestTime;
            }
        } else {
            logger.warning(".getPassedFromSnapshot snapshotRequestSent, no yet response - use m_lastSnapshotRequestTime="
                    + lastSnapshotRequestTime);
            l = lastSnapshotRequestTime;
        }
        // With a base of 0 (after resetSnapshotState) the result equals the current epoch time.
        return nowSysTime - l;
    }

    public String getEarningsPerShare() {
        return earningsPerShare;
    }

    public Boolean getOvernightTradable() {
        return details.getOvernightTradable();
    }

    public String getUnderlyingSymbol() {
        return underlyingSymbol;
    }

    public String getDisplayName() {
        String toReturn;
        SecType secType = SecType.fromCode(getSecType());
        // Forex, crypto and records without a symbol use the display key when it is non-empty;
        // other records use the symbol. An empty result falls back to the conidEx, so null is
        // returned only if the conidEx is null.
        if ((SecType.isForex(secType) || SecType.isCrypto(secType) || CommonUtils2.isEmpty(getSymbol())) && CommonUtils2.isNotEmpty(getDisplayKey())) {
            toReturn = getDisplayKey();
        } else {
            toReturn = getSymbol();
        }

        return CommonUtils2.isEmpty(toReturn) ? getConidEx() : toReturn;
    }

    public String getTradingClass() {
        return details.getTradingClass();
    }

    public String getMaintenanceMargin() {
        return maintenanceMargin;
    }

    public String getMarketRule() {
        return details.getMarketRule();
    }

    public Record getMirrorRecord() {
        // Built once through the market data manager for the same contract and marked as mirror.
        // The back-link makes the mirror's own getMirrorRecord return this record.
        if (mirrorRecord == null) {
            mirrorRecord = Control.getInstance().getMarketDataManager().createRecord(getContract());
            mirrorRecord.setMirror(true);

            mirrorRecord.mirrorRecord = this;
        }

        return mirrorRecord;
    }

    public String getValidExchanges() {
        return details.getValidExchanges();
    }

    public String getChange() {
        return change;
    }

    /** The change as the trade launchpad shows it: empty until the quote brings it. */
    public String change() {
        return CommonUtils2.nullToEmpty(change);
    }

    public Record(ComboContract conidEx) {
        // Takes the next generated id ("Q1", "Q2", ...) and sets details through createPortfolio.
        super(conidEx, nextRequestId());
        createPortfolio(conidEx);
    }

    /**
     * Market session states. onMarketDataImpl matches MARKET_OPEN_STATUS text against key().
     * Display names are translated once, when the enum is first loaded.
     */
    public enum MktOpenStatus {
        RTH("RTH", LocalizedStrings.translate(LocalizedStrings.marketOpen)),
        ORTH("ORTH", LocalizedStrings.translate(LocalizedStrings.outsideRegularHours)),
        CLOSED("CLOSED", LocalizedStrings.translate(LocalizedStrings.marketClosed));

        public String m_key;
        public String m_displayName;

        MktOpenStatus(String key, String displayName) {
            m_key = key;
            m_displayName = displayName;
        }

        public String displayName() {
            return m_displayName;
        }

        public String key() {
            return m_key;
        }
    }
}
