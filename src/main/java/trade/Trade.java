package trade;

import app.contract3.ComboContract;
import control.Record;
import control.StringSelector;
import app.message.FixMessage;
import app.text.tags.FixTags;
import text.StringChecks;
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
     * The "?" message type marks a plain trade record, not a request.
     */
    public Trade () {
        super("?");
    }

    public String getOrderAccount() {
        return FixTags.ORDER_ACCOUNT.getString(this);
    }

    public Double getLastPrice() {
        return FixTags.LAST_PRICE.getValue(this);
    }

    public String getSymbol() {
        return FixTags.SYMBOL.getString(this);
    }

    public String getSecurityType() {
        return FixTags.SECURITY_TYPE.getString(this);
    }

    public String getCounterparty() {
        return FixTags.COUNTERPARTY.getString(this);
    }

    public String getCurrency() {
        return FixTags.CURRENCY.getString(this);
    }

    public Double getQuantity() {
        return FixTags.QUANTITY.getValue(this);
    }

    public Character getSide() {
        return FixTags.SIDE.getValue(this);
    }

    public String getExecutionVenue() {
        return FixTags.EXECUTION_VENUE.getString(this);
    }

    public String getTradeId() {
        return FixTags.TRADE_ID.getString(this);
    }

    public boolean isReversed() {
        // An absent flag tag reads as false, and the same holds for every boolean getter below
        // that uses booleanOrDefault.
        return CommonUtils2.booleanOrDefault(FixTags.REVERSED.getValue(this), false);
    }

    public Double getCommission() {
        return FixTags.COMMISSION.getValue(this);
    }

    public String getTradeDate() {
        return FixTags.TRADE_DATE.getString(this);
    }

    public Double getFee() {
        return FixTags.FEE.getValue(this);
    }

    public Double getTax() {
        return FixTags.TAX.getValue(this);
    }

    public Boolean getPositionEffect() {
        return FixTags.POSITION_EFFECT.getValue(this);
    }

    public String getFirm() {
        return FixTags.FIRM.getString(this);
    }

    public String getClearingFirm() {
        return FixTags.CLEARING_FIRM.getString(this);
    }

    public boolean isManual() {
        return CommonUtils2.booleanOrDefault(FixTags.MANUAL.getValue(this), false);
    }

    public String getOrderId() {
        return FixTags.ORDER_ID.getString(this);
    }

    public boolean isAllocated() {
        return CommonUtils2.booleanOrDefault(FixTags.ALLOCATED.getValue(this), false);
    }

    public String getCounterpartyId() {
        return FixTags.COUNTERPARTY_ID.getString(this);
    }

    public Long getTradeTimestamp() {
        return FixTags.TRADE_TIMESTAMP.getValue(this);
    }

    public Double getNetAmount() {
        return FixTags.NET_AMOUNT.getValue(this);
    }

    public String getSubAccount() {
        return FixTags.SUB_ACCOUNT.getString(this);
    }

    public String getExecutionMarket() {
        return FixTags.EXECUTION_MARKET.getString(this);
    }

    public String getProductCategory() {
        // While the Record flag is set, a fixed category is returned and the tag value is ignored.
        if (Record.overrideProductCategory) {
            return "CRYPTO_PAXOS";
        }

        return FixTags.PRODUCT_CATEGORY.getString(this);
    }

    public String getSecurityId() {
        return FixTags.SECURITY_ID.getString(this);
    }

    public String getBookingId() {
        return FixTags.BOOKING_ID.getString(this);
    }

    /**
     * Parsed once and cached; an empty tag or bad JSON leaves the cache null, so the next call
     * parses again, and a bad string is logged on every call.
     */
    public JSONObject getAdditionalData() {
        if (this.additionalData == null) {
            String addDataJson = FixTags.ADDITIONAL_DATA.getString(this);
            if (StringChecks.isNotEmpty(addDataJson)) {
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
        return FixTags.CAPTURE_SOURCE.getString(this);
    }

    public String getStrategyCode() {
        return FixTags.STRATEGY_CODE.getString(this);
    }

    public String getDealType() {
        return FixTags.DEAL_TYPE.getString(this);
    }

    public String getLegId() {
        return FixTags.LEG_ID.getString(this);
    }

    public String getTicker() {
        return FixTags.TICKER.getString(this);
    }

    public String getTradeKey() {
        return FixTags.TRADE_KEY.getString(this);
    }

    public boolean isBusted() {
        return CommonUtils2.booleanOrDefault(FixTags.BUSTED.getValue(this), false);
    }

    public String getSystemCode() {
        // While the Record flag is set, a fixed system code replaces the tag value.
        if (Record.overrideSystemCode) {
            return "PaXoS";
        }

        return FixTags.SYSTEM_CODE.getString(this);
    }

    public String getBookingEntity() {
        return FixTags.BOOKING_ENTITY.getString(this);
    }

    public String getBankId() {
        return FixTags.BANK_ID.getString(this);
    }

    /**
     * The strategy code wins when present; otherwise the account taken from the execution market
     * (or the ticker when there is no market) is used, falling back to the order account when that
     * is empty.
     */
    @Deprecated
    public String getLegacyTicker() {
        return StringChecks.isEmpty(getStrategyCode()) ?
            StringSelector.pickNonEmpty(
                getExecutionMarket() != null ? ComboContract.extractAccount(getExecutionMarket()) : getTicker(),
                getOrderAccount()
            ) :
            getStrategyCode();
    }

    public String getCommissionCurrency() {
        return FixTags.COMMISSION_CURRENCY.getString(this);
    }

    public String getAssetClass() {
        return FixTags.ASSET_CLASS.getString(this);
    }

    public String getAccountNote() {
        return FixTags.ACCOUNT_NOTE.getString(this);
    }

    public boolean isAutoAllocated() {
        return CommonUtils2.booleanOrDefault(FixTags.AUTO_ALLOCATED.getValue(this), false);
    }

    /**
     * An explicit position effect decides the result; only when that tag is absent does an account
     * of "ZERO" mean a zero fee.
     */
    public boolean isZeroFee() {
        Boolean positionEffect = getPositionEffect();
        if (null != positionEffect) {
            return positionEffect;
        }

        final String account = getExecutionMarket() != null ? ComboContract.extractAccount(getExecutionMarket()) : getTicker();
        return "ZERO".equals(account);
    }

    public  boolean isSettled() {
        return CommonUtils2.booleanOrDefault(FixTags.SETTLED.getValue(this), false);
    }

    /**
     * Identity is the trade key alone, so two trades with equal keys are equal whatever their
     * other fields hold.
     */
    @Override
    public boolean equals(Object theOther) {

        if( this == theOther ) {
            return true;
        }

        if (theOther == null || getClass() != theOther.getClass()) {
            return false;
        }

        Trade theTrade = (Trade) theOther;
        return StringChecks.equal(getTradeKey(), theTrade.getTradeKey());
    }

    @Override
    public int hashCode() {
        String tradeKey = getTradeKey();
        // An empty or null key hashes to 0, which matches equals, since keys that compare equal
        // give equal hashes.
        return StringChecks.isNotEmpty(tradeKey) ? Objects.hash(tradeKey) : 0;
    }
}
