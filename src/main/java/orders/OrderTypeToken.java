/*
 * Defines the known order types as shared constants, each with a label, a display name and a code.
 * fromCode and fromDisplayName look them up through allTokens and return noneToken when nothing
 * matches. Tokens are equal when their classes match and their codes are equal, so the list checks
 * against defaultTokens, limitPriceTokens and advancedTokens go by code. isStopType,
 * isTrailingType and isRelativeToStock instead compare identity with the constants. toIbAlgoTokens
 * turns server algo strategies into algo tokens that always count as limit price types.
 */
package orders;

import app.locale.LocalizedStrings;
import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Factory for all available order types and algos.
 */
public class OrderTypeToken {
    /**
     * Returned by both lookups when nothing matches; it is not in allTokens.
     */
    public static final OrderTypeToken noneToken = new OrderTypeToken("", "", true);
    /**
     * The three-string constructor takes label, display name and code, so limitToken has display
     * name "LMT" and code "LIMIT".
     */
    public static final OrderTypeToken limitToken = new OrderTypeToken(LocalizedStrings.translate(LocalizedStrings.ORDER_TYPE_LIMIT), "LMT", "LIMIT");
    public static final OrderTypeToken marketToken = new OrderTypeToken(LocalizedStrings.translate(LocalizedStrings.ORDER_TYPE_MARKET), "MKT", "MARKET");
    public static final OrderTypeToken relativeToken = new OrderTypeToken(LocalizedStrings.translate(LocalizedStrings.ORDER_TYPE_RELATIVE), "REL", "RELATIVE");
    public static final OrderTypeToken stopToken = new OrderTypeToken(LocalizedStrings.translate(LocalizedStrings.ORDER_TYPE_STOP), "STP", "STOP");
    public static final OrderTypeToken stopLimitToken = new OrderTypeToken(LocalizedStrings.translate(LocalizedStrings.ORDER_TYPE_STOP_LIMIT), "STP LMT", "STOP_LIMIT");
    public static final OrderTypeToken trailingStopToken = new OrderTypeToken(LocalizedStrings.translate(LocalizedStrings.ORDER_TYPE_TRAILING_STOP), "TRAIL", "TRAILING_STOP");
    public static final OrderTypeToken trailingStopLimitToken = new OrderTypeToken(LocalizedStrings.translate(LocalizedStrings.ORDER_TYPE_TRAILING_STOP_LIMIT), "TRAIL LIMIT", "TRAILING_STOP_LIMIT");
    public static final OrderTypeToken midPriceToken = new OrderTypeToken(LocalizedStrings.translate(LocalizedStrings.ORDER_TYPE_MIDPRICE), "MIDPRICE", "MIDPRICE");
    /**
     * With the label, code and flag constructor the display name becomes the code and isAvailable
     * returns false.
     */
    public static final OrderTypeToken pegMarketToken = new OrderTypeToken("PegMkt", "PEGMKT", false);
    public static final OrderTypeToken pegMidpointToken = new OrderTypeToken("PegMidpoint", "PEGMID", false);
    public static final OrderTypeToken vwapToken = new OrderTypeToken("Vwap", "VWAP", false);
    public static final OrderTypeToken quoteToken = new OrderTypeToken("Quote", "QUOTE", false);
    public static final OrderTypeToken marketOnCloseToken = new OrderTypeToken(LocalizedStrings.translate(LocalizedStrings.ORDER_TYPE_MARKET_ON_CLOSE), "MOC", "MARKETONCLOSE");
    public static final OrderTypeToken limitOnCloseToken = new OrderTypeToken(LocalizedStrings.translate(LocalizedStrings.ORDER_TYPE_LIMIT_ON_CLOSE), "LOC", "LIMITONCLOSE");
    public static final OrderTypeToken fixPegToken = new OrderTypeToken("FIXPeg", "FIX_PEG", false);
    public static final OrderTypeToken relativeToStockToken = new OrderTypeToken("RelativeToStock", "RELATIVE_TO_STOCK",  false);
    public static final OrderTypeToken marketToLimitToken = new OrderTypeToken("Market To Limit", "MARKET_TO_LIMIT", false);
    public static final OrderTypeToken boxTopToken = new OrderTypeToken("BoxTop", "BOX_TOP", false);
    public static final OrderTypeToken marketProtectToken = new OrderTypeToken(LocalizedStrings.translate(LocalizedStrings.ORDER_TYPE_MARKET_PROTECT), "MKT PRT", "MKT_PROTECT");
    public static final OrderTypeToken stopProtectToken = new OrderTypeToken(LocalizedStrings.translate(LocalizedStrings.ORDER_TYPE_STOP_PROTECT), "STP PRT", "STPPRT");
    public static final OrderTypeToken alertToken = new OrderTypeToken("Alert", "ALERT", false);
    /**
     * Typed constructor without a display name, so the display name falls back to the code "MIT".
     */
    public static final OrderTypeToken marketIfTouchedToken = new OrderTypeToken(TokenType.OrderType, LocalizedStrings.translate(LocalizedStrings.ORDER_TYPE_MARKET_IF_TOUCHED), "MIT");
    public static final OrderTypeToken limitIfTouchedToken = new OrderTypeToken(TokenType.OrderType, LocalizedStrings.translate(LocalizedStrings.ORDER_TYPE_LIMIT_IF_TOUCHED), "LIT");
    public static final OrderTypeToken volatilityToken = new OrderTypeToken("Volatility", "VOLATILITY",  false);
    public static final OrderTypeToken autoToken = new OrderTypeToken("Auto", "AUTO",  false);
    public static final OrderTypeToken trailingMitToken = new OrderTypeToken("Trailing MIT", "TRAILING_MIT",  false);
    public static final OrderTypeToken trailingLitToken = new OrderTypeToken("Trailing LIT", "TRAILING_LIT",  false);
    /**
     * FakeType entries are listed in allTokens, so fromCode and fromDisplayName find them like
     * real order types.
     */
    public static final OrderTypeToken ibotToken = new OrderTypeToken(TokenType.FakeType, "IBot", "IBOT");
    public static final OrderTypeToken editPresetToken = new OrderTypeToken(TokenType.FakeType, "Edit Preset", "EDIT_PRESET");
    public static final OrderTypeToken basicAlgoSwitchToken = new OrderTypeToken(TokenType.FakeType, "FAKE_BASIC_ALGO_SWITCH", "FAKE_BASIC_ALGO_SWITCH");
    /**
     * The relative limit order type, which the order entry treats as a relative order priced by
     * its limit. Its code is a placeholder until the server's is known.
     */
    public static final OrderTypeToken RELATIVE_LIMIT = new OrderTypeToken(TokenType.OrderType, "Relative Limit", "RELATIVE_LIMIT");
    /**
     * The priced limit order type, which the order entry treats as a limit order. Its code is a
     * placeholder until the server's is known.
     */
    public static final OrderTypeToken PRICED_LIMIT = new OrderTypeToken(TokenType.OrderType, "Priced Limit", "PRICED_LIMIT");


    /**
     * Search order for fromCode and fromDisplayName, which return the first match. RELATIVE_LIMIT,
     * PRICED_LIMIT and noneToken are not listed, so the lookups never return the first two.
     */
    static public final OrderTypeToken[] allTokens = {
            limitToken,
            marketToken,
            relativeToken,
            stopToken,
            stopLimitToken,
            trailingStopToken,
            midPriceToken,
            pegMarketToken,
            pegMidpointToken,
            vwapToken,
            quoteToken,
            marketOnCloseToken,
            limitOnCloseToken,
            trailingStopLimitToken,
            fixPegToken,
            relativeToStockToken,
            marketToLimitToken,
            boxTopToken,
            marketProtectToken,
            alertToken,
            marketIfTouchedToken,
            limitIfTouchedToken,
            volatilityToken,
            autoToken,
            trailingMitToken,
            trailingLitToken,
            stopProtectToken,
            ibotToken,
            editPresetToken,
            basicAlgoSwitchToken
    };

    /**
     * These lists are mutable and public, so changes to them affect isInDefaultList, isLimitPriceType
     * and isAdvancedType for every caller.
     */
    public static final List<OrderTypeToken> defaultTokens = new ArrayList<>(Arrays.asList(
            limitToken,
            marketToken,
            stopLimitToken,
            relativeToken,
            limitIfTouchedToken,
            trailingStopLimitToken,
            trailingMitToken
    ));

    /**
     * isLimitPriceType checks membership through equals, that is, by code.
     */
    public static final List<OrderTypeToken> limitPriceTokens = new ArrayList<>(Arrays.asList(
            limitToken,
            limitOnCloseToken,
            stopLimitToken,
            trailingStopLimitToken,
            relativeToken,
            limitIfTouchedToken,
            trailingLitToken
    ));

    /**
     * isAdvancedType checks membership through equals, that is, by code.
     */
    public static final List<OrderTypeToken> advancedTokens = new ArrayList<>(Arrays.asList(
            stopToken,
            stopLimitToken,
            trailingStopToken,
            trailingStopLimitToken,
            stopProtectToken
    ));

    public static boolean isInDefaultList(final OrderTypeToken token) {
        // Null and noneToken are never in the default list.
        if (isNoneToken(token)) {
            return false;
        }
        return defaultTokens.contains(token);
    }

    public enum TokenType {
        OrderType,
        FakeType,
        IbAlgo;

        public boolean isIbAlgo() {
            return this == IbAlgo;
        }
    }

    /**
     * Exact, case-sensitive match on code; a null or unknown code gives noneToken.
     */
    public static OrderTypeToken fromCode(String code) {
        if (code != null) {
            for (OrderTypeToken token : allTokens) {
                if (token.getCode().equals(code)) {
                    return token;
                }
            }
        }
        return noneToken;
    }

    /**
     * Exact match on display name; a null, empty or unknown name gives noneToken.
     */
    public static OrderTypeToken fromDisplayName(String displayName) {
        if (CommonUtils2.isNotEmpty(displayName)) {
            for (OrderTypeToken token : allTokens) {
                if (token.getDisplayName().equals(displayName)) {
                    return token;
                }
            }
        }
        return noneToken;
    }

    /**
     * Marker field to separate order type tokens from algo tokens.
     */
    public final TokenType tokenType;
    public final String label;
    public final String displayName;
    public final String code;
    public final boolean available;
    /** Whether prices of this order type are rounded; false until a message carries it. */
    public boolean priceRounded;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrderTypeToken that = (OrderTypeToken) o;

        // Only the codes are compared once the classes match; an algo token from toIbAlgoTokens is
        // an anonymous subclass and so never equals a plain token with the same code.
        return CommonUtils2.equalStrings(this.code, that.getCode());
    }


    public OrderTypeToken(TokenType type, String label, String code) {
        this(type, label, null, code, true);
    }

    public OrderTypeToken(String label, String displayName, String code) {
        this(TokenType.OrderType, label, displayName, code, true);
    }

    public OrderTypeToken(String label, String code, boolean available) {
        this(TokenType.OrderType, label, null, code, available);
    }

    public OrderTypeToken(TokenType type, String label, String displayName, String code, boolean available) {
        this.tokenType = type;
        this.label = label;
        // A null or empty display name falls back to the code, so fromDisplayName finds such
        // tokens by their code.
        this.displayName = !CommonUtils2.isNotEmpty(displayName) ? code : displayName;
        this.code = code;
        this.available = available;
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCode() {
        return code;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isLimitPriceType() {
        // contains uses equals, so any token of this exact class with the same code counts, not
        // only the constant itself.
        return limitPriceTokens.contains(this);
    }

    public boolean isAdvancedType() {
        return advancedTokens.contains(this);
    }

    public boolean isPriceRounded() {
        return priceRounded;
    }

    public TokenType getTokenType() {
        return tokenType;
    }

    @Override
    public String toString() {
        return "OrderTypeToken[" + this.code + ']';
    }

    public static boolean isStopType(OrderTypeToken mainType) {
        // Identity check: only these shared constants count, not other instances with the same
        // codes.
        return mainType == stopToken || mainType == marketIfTouchedToken || mainType == stopProtectToken;
    }

    public static boolean isNoneToken(OrderTypeToken token) {
        // Compares codes, so null and any token whose code matches noneToken's code count as none.
        return token == null || CommonUtils2.equalStrings(token.getCode(), noneToken.getCode());
    }

    public static boolean isTrailingType(OrderTypeToken token) {
        return token == trailingStopToken || token == trailingStopLimitToken ||
               token == trailingMitToken || token == trailingLitToken;
    }

    public static boolean isRelativeToStock(OrderTypeToken token) {
        return token == relativeToStockToken;
    }

    public static Collection<OrderType> toIbAlgoTokens(Collection<IbAlgos.Strategy> algos) {
        List<OrderType> res = new ArrayList<>();
        // Each strategy becomes a token with its name as label and display name and its id as
        // code, wrapped as an OrderType.
        for (IbAlgos.Strategy algo : algos) {
            // Algo tokens always count as limit price types, whatever the limit price list holds.
            res.add(OrderType.fromToken(new OrderTypeToken(TokenType.IbAlgo, algo.getName(), algo.getName(), algo.getId(), true) {

                @Override public boolean isLimitPriceType() {
                    return true;
                }
            }));
        }
        return res;
    }
}
