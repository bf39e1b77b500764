/*
 * Collects the contract fields of an order request through chainable setters and writes them as
 * FIX tags with appendTo, which BuilderMessage.create calls to fill a message body. Every setter
 * stores its value and returns the same builder, so calls can be chained and a later call
 * overwrites an earlier one. The fields are also public and are read directly at write time.
 */
package app.contract3;

import app.text.tags.FixTags;

import org.json.JSONObject;

import common.BaseUtils;

public class OrderMessageBuilder {

    public SecType secType;
    public String right, symbol, currency, expiry, strike;
    public String exchange, localSymbol, multiplier, tradingClass;
    /**
     * Kept by reference and turned into a string only when appendTo runs, so later changes to the
     * object are written.
     */
    public JSONObject extra;

    public OrderMessageBuilder withExtra(JSONObject extraJson) {
        extra = extraJson;
        return this;
    }

    public JSONObject getExtra() {
        return extra;
    }

    public OrderMessageBuilder withExchange(String exchange) {
        this.exchange = exchange;
        return this;
    }

    public OrderMessageBuilder withRight(String right) {
        this.right = right;
        return this;
    }

    public String getRight() {
        return right;
    }

    public OrderMessageBuilder withSymbol(String symbol) {
        this.symbol = symbol;
        return this;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getCurrency() {
        return currency;
    }

    public OrderMessageBuilder withCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public OrderMessageBuilder withLocalSymbol(String localSymbol) {
        this.localSymbol = localSymbol;
        return this;
    }

    public String getLocalSymbol() {
        return localSymbol;
    }

    public OrderMessageBuilder withTradingClass(String tradingClass) {
        this.tradingClass = tradingClass;
        return this;
    }

    public String getTradingClass() {
        return tradingClass;
    }

    public OrderMessageBuilder withExpiry(String expiry) {
        this.expiry = expiry;
        return this;
    }

    public String getExpiry() {
        return expiry;
    }

    /**
     * secType must be set, or toString fails. Sec type and exchange are always written. The other
     * fields depend on the isNotEmpty checks.
     */
    public void appendTo(StringBuffer sb) {
        // Tags go out in a fixed order: sec type, exchange, then the optional currency, strike,
        // expiry, right, multiplier, trading class, local symbol and extra. The exchange is
        // written under EXCHANGE_CONIDEX.
        FixTags.SEC_TYPE.write(sb, secType.toString());
        FixTags.EXCHANGE_CONIDEX.write(sb, exchange);
        // With only sec type, exchange and expiry set, the output holds three tags: SEC_TYPE,
        // EXCHANGE_CONIDEX and EXPIRY.
        if (BaseUtils.isNotEmpty(currency)) {
            FixTags.CURRENCY.write(sb, currency);
        }
        if (BaseUtils.isNotEmpty(strike)) {
            FixTags.STRIKE.write(sb, strike);
        }
        if (BaseUtils.isNotEmpty(expiry)) {
            FixTags.EXPIRY.write(sb, expiry);
        }
        if (BaseUtils.isNotEmpty(right)) {
            FixTags.RIGHT.write(sb, right);
        }
        if (BaseUtils.isNotEmpty(multiplier)) {
            FixTags.ORDER_MULTIPLIER.write(sb, multiplier);
        }
        if (BaseUtils.isNotEmpty(tradingClass)) {
            FixTags.TRADE_CLASS.write(sb, tradingClass);
        }
        if (BaseUtils.isNotEmpty(localSymbol)) {
            FixTags.LOCAL_SYMBOL.write(sb, localSymbol);
        }
        // extra is checked against null only, so an empty JSON object is still written.
        if (extra != null) {
            FixTags.EXTRA.write(sb, extra.toString());
        }
    }

    public OrderMessageBuilder withSecType(SecType type) {
        secType = type;
        return this;
    }

    /**
     * The strike is a string and is written as given, with no number formatting.
     */
    public OrderMessageBuilder withStrike(String strike) {
        this.strike = strike;
        return this;
    }

    public String getStrike() {
        return strike;
    }

    public OrderMessageBuilder withMultiplier(String multiplier) {
        this.multiplier = multiplier;
        return this;
    }

    public String getMultiplier() {
        return multiplier;
    }
}
