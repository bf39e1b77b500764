package trade;

import app.contract3.ComboContract;
import control.Record;
import control.RecordBase;
import app.message.FixMessage;
import app.text.tags.FixTags;
import utils.CommonUtils2;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single trade execution.
 *
 */
public class Trade extends FixMessage {
    // Parsed lazily from the additional-data tag.
    public JSONObject additionalData;
    /**
     * A plain field, not backed by a tag; isRegulatoryFee returns whatever was last assigned here.
     */
    public boolean regulatoryFee;

    public Trade () {
        // The request classes pass "k" or "j" here; a trade is created with "?" and gets its
        // fields added later.
        super("?");
    }

    public String getOrderAccount() {
        return FixTags.ORDER_ACCOUNT.getFrom(this);
    }

    public boolean isRegulatoryFee() {
        return regulatoryFee;
    }

    /** No tag of the code carries it yet; it stays false until one does. */
    public boolean complete;

    public boolean isComplete() {
        return complete;
    }

    public Double getLastPrice() {
        String lastPrice = FixTags.LAST_PRICE.getFrom(this);
        // Returns null when the tag is empty or missing; non-numeric text makes Double.valueOf
        // throw NumberFormatException.
        return CommonUtils2.isNotEmpty(lastPrice) ? Double.valueOf(lastPrice) : null;
    }

    public String getSymbol() {
        return FixTags.SYMBOL.getFrom(this);
    }

    public String getSecurityType() {
        return FixTags.SECURITY_TYPE.getFrom(this);
    }

    public String getCounterparty() {
        return FixTags.COUNTERPARTY.getFrom(this);
    }

    public String getCurrency() {
        return FixTags.CURRENCY.getFrom(this);
    }

    public Double getQuantity() {
        return FixTags.QUANTITY.getFrom(this);
    }

    public Character getSide() {
        return FixTags.SIDE.getFrom(this);
    }

    public String getExecutionVenue() {
        return FixTags.EXECUTION_VENUE.getFrom(this);
    }

    public String getTradeId() {
        return FixTags.TRADE_ID.getFrom(this);
    }

    public boolean isReversed() {
        // A missing tag counts as false, and the same default holds for every getter in this class
        // that calls booleanOrDefault.
        return CommonUtils2.booleanOrDefault(FixTags.REVERSED.getFrom(this), false);
    }

    public Double getCommission() {
        return FixTags.COMMISSION.getFrom(this);
    }

    public String getTradeDate() {
        return FixTags.TRADE_DATE.getFrom(this);
    }

    public Double getFee() {
        return FixTags.FEE.getFrom(this);
    }

    public Double getTax() {
        return FixTags.TAX.getFrom(this);
    }

    public Boolean getPositionEffect() {
        return FixTags.POSITION_EFFECT.getFrom(this);
    }

    public String getFirm() {
        return FixTags.FIRM.getFrom(this);
    }

    public String getClearingFirm() {
        return FixTags.CLEARING_FIRM.getFrom(this);
    }

    public boolean isManual() {
        return CommonUtils2.booleanOrDefault(FixTags.MANUAL.getFrom(this), false);
    }

    public String getOrderId() {
        return FixTags.ORDER_ID.getString(this);
    }

    public boolean isAllocated() {
        return CommonUtils2.booleanOrDefault(FixTags.ALLOCATED.getFrom(this), false);
    }

    public String getCounterpartyId() {
        return FixTags.COUNTERPARTY_ID.getFrom(this);
    }

    public Long getTradeTimestamp() {
        return FixTags.TRADE_TIMESTAMP.getFrom(this);
    }

    public Double getNetAmount() {
        return FixTags.NET_AMOUNT.getFrom(this);
    }

    public String getSubAccount() {
        return FixTags.SUB_ACCOUNT.getFrom(this);
    }

    public String getExecutionMarket() {
        return FixTags.EXECUTION_MARKET.getFrom(this);
    }

    public String getProductCategory() {
        // When the static flag Record.forceCryptoPaxos is set, every trade reports "CRYPTO_PAXOS"
        // and the tag is not read.
        if (Record.forceCryptoPaxos) {
            return "CRYPTO_PAXOS";
        }

        return FixTags.PRODUCT_CATEGORY.getFrom(this);
    }

    public String getSecurityId() {
        return FixTags.SECURITY_ID.getFrom(this);
    }

    public String getBookingId() {
        return FixTags.BOOKING_ID.getFrom(this);
    }

    public JSONObject getAdditionalData() {
        // The parsed object is cached after the first successful parse. An empty tag or invalid
        // JSON leaves the field null, so later calls read and parse the tag again, and a bad value
        // is logged each time.
        if (this.additionalData == null) {
            String addDataJson = FixTags.ADDITIONAL_DATA.getFrom(this);
            if (CommonUtils2.isNotEmpty(addDataJson)) {
                try {
                    this.additionalData = new JSONObject(addDataJson);
                }
                catch (JSONException e) {
                    CommonUtils2.logErrorMessage("Trade.cqeAdditionalData JSON object was not created from string: " + addDataJson);
                }
            }
        }

        return this.additionalData;
    }

    public String getCaptureSource() {
        return FixTags.CAPTURE_SOURCE.getFrom(this);
    }

    public String getStrategyCode() {
        return FixTags.STRATEGY_CODE.getFrom(this);
    }

    public String getDealType() {
        return FixTags.DEAL_TYPE.getFrom(this);
    }

    public String getLegId() {
        return FixTags.LEG_ID.getFrom(this);
    }

    public String getTicker() {
        return FixTags.TICKER.getFrom(this);
    }

    public String getTradeKey() {
        return FixTags.TRADE_KEY.getFrom(this);
    }

    public boolean isBusted() {
        return CommonUtils2.booleanOrDefault(FixTags.BUSTED.getFrom(this), false);
    }

    public String getSystemCode() {
        // Record.forcePaxosLabel overrides the tag in the same way, returning "PaXoS" for every
        // trade.
        if (Record.forcePaxosLabel) {
            return "PaXoS";
        }

        return FixTags.SYSTEM_CODE.getFrom(this);
    }

    public String getBookingEntity() {
        return FixTags.BOOKING_ENTITY.getFrom(this);
    }

    public String getBankId() {
        return FixTags.BANK_ID.getFrom(this);
    }

    @Deprecated
    public String getLegacyTicker() {
        // A non-empty strategy code is returned as it is. Otherwise the first candidate is the
        // account extracted from the execution market, or the ticker when there is no execution
        // market, and it goes with the order account to RecordBase.pickNonEmpty. E.g. strategy "",
        // execution market null and ticker "T1" pass "T1" together with the order account.
        return CommonUtils2.isEmpty(getStrategyCode()) ?
            RecordBase.pickNonEmpty(
                getExecutionMarket() != null ? ComboContract.extractAccount(getExecutionMarket()) : getTicker(),
                getOrderAccount()
            ) :
            getStrategyCode();
    }

    public String getCommissionCurrency() {
        return FixTags.COMMISSION_CURRENCY.getFrom(this);
    }

    public String getAssetClass() {
        return FixTags.ASSET_CLASS.getFrom(this);
    }

    public String getAccountNote() {
        return FixTags.ACCOUNT_NOTE.getFrom(this);
    }

    public boolean isAutoAllocated() {
        return CommonUtils2.booleanOrDefault(FixTags.AUTO_ALLOCATED.getFrom(this), false);
    }

    public boolean isZeroFee() {
        // A position effect tag, when present, decides the result alone, e.g. FALSE gives false
        // even for a "ZERO" account.
        Boolean positionEffect = getPositionEffect();
        if (null != positionEffect) {
            return positionEffect;
        }

        // The account is derived as in getLegacyTicker, and only the exact, case-sensitive text
        // "ZERO" counts.
        final String account = getExecutionMarket() != null ? ComboContract.extractAccount(getExecutionMarket()) : getTicker();
        return "ZERO".equals(account);
    }

    public  boolean isSettled() {
        return CommonUtils2.booleanOrDefault(FixTags.SETTLED.getFrom(this), false);
    }

    public String getExchange() {
        return FixTags.EXCHANGE.getFrom(this);
    }

    public String getSecType() {
        return FixTags.SEC_TYPE.getFrom(this);
    }

    public String getAccount() {
        return FixTags.ACCOUNT.getFrom(this);
    }

    // the account's display name
    public String getAccountName() {
        return FixTags.ACCOUNT_ALIAS.getFrom(this);
    }

    public String getAccountId() {
        return FixTags.ACCOUNT_ID.getFrom(this);
    }

    public String getConidex() {
        return FixTags.CONID_EX.getFrom(this);
    }

    public String getAction() {
        return FixTags.ACTION.getFrom(this);
    }

    public String getSize() {
        return FixTags.FORMATTED_SIZE.getFrom(this);
    }

    public String getSizeFilled() {
        return FixTags.FORMATTED_CUM_FILL.getFrom(this);
    }

    public String getPrice() {
        return FixTags.LAST.getFrom(this);
    }

    public String getExecId() {
        return FixTags.EXECUTION_ID.getFrom(this);
    }

    public String getExchOrderId() {
        return FixTags.EXCH_ORDER_ID.getFrom(this);
    }

    public String getOrderDescription() {
        return FixTags.ORDER_DESCRIPTION.getFrom(this);
    }

    public String getPosition() {
        return FixTags.POSITION.getFrom(this);
    }

    public String getPositionText() {
        return FixTags.FORMATTED_POSITION.getFrom(this);
    }

    public boolean isTaxEligible() {
        return CommonUtils2.booleanOrDefault(FixTags.TAX_ELIGIBLE.getFrom(this), false);
    }

    // a trade of a recurring investment
    public boolean isTorviTec() {
        return CommonUtils2.booleanOrDefault(FixTags.IS_RECURRING_INV.getFrom(this), false);
    }

    public boolean isClosable() {
        return CommonUtils2.booleanOrDefault(FixTags.CAN_CLOSE_POSITION.getFrom(this), false);
    }

    // duplicate and opposite orders may be made from the trade
    public boolean allowsOrderCopy() {
        return CommonUtils2.booleanOrDefault(FixTags.ALLOW_DUPLICATE_OPPOSITE.getFrom(this), false);
    }

    // an exit strategy may be started from the trade
    public boolean allowsLorreVik() {
        return CommonUtils2.booleanOrDefault(FixTags.EXIT_STRATEGY_TOOL_AVAILABILITY.getFrom(this), false);
    }

    @Override
    public boolean equals(Object theOther) {

        if( this == theOther ) {
            return true;
        }

        // Because of the getClass comparison, a Trade and an instance of a subclass are never
        // equal, even with the same trade key.
        if (theOther == null || getClass() != theOther.getClass()) {
            return false;
        }

        Trade theTrade = (Trade) theOther;
        // The trade key alone decides equality; all other tags are ignored.
        return CommonUtils2.equalObjects(getTradeKey(), theTrade.getTradeKey());
    }

    @Override
    public int hashCode() {
        String tradeKey = getTradeKey();
        // Null or empty keys hash to 0, which keeps equal keys hashing alike.
        return CommonUtils2.isNotEmpty(tradeKey) ? Objects.hash(tradeKey) : 0;
    }
}
