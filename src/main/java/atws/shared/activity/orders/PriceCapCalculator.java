/*
 * Static helpers that turn quote fields and order rules into the price and value shown for
 * price-capped orders. Most price paths end in scaleForMagnifier. Double.MAX_VALUE, or an empty
 * string for text, is returned where a value cannot be computed. The shared shownWarnings set
 * records contract ids whose magnifier dialog has already been shown, so showWarningDialog shows
 * it once per contract until clearShownWarnings empties the set.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import account.AllocationAccount;

import app.contract3.ComboContract;
import app.contract3.SecType;

import atws.shared.util.BaseUIUtil;

import control.AccountInfo;
import control.Record;

import java.util.HashSet;

import orders.OrderRequest2;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

import utils.CommonUtils2;
import utils.NumberUtils;
import utils.StringUtils;

public class PriceCapCalculator {
    /**
     * Shared by every caller; a HashSet is not synchronized.
     */
    public static HashSet<Integer> shownWarnings = new HashSet<>();

    public static double calculateRuleValue (AccountInfo bid_ask, OrderRulesResponse rule, AllocationAccount account, double quantity, boolean usePercentage) {
        Double value = parseRecordPrice(bid_ask, rule);

        // A missing price, a zero or max quantity, or no account returns MAX_VALUE instead of a
        // computed amount.
        if (value == null || CommonUtils2.isNullOrSpecialDouble(value) || CommonUtils2.isZeroOrMaxDouble(quantity) || account == null) {
            return Double.MAX_VALUE;
        } else {
            return OrderUtils.calculateQuantity(rule, value, usePercentage, isPriceCapEnabled(rule, account), quantity);
        }
    }

    public static void clearShownWarnings() {
        shownWarnings.clear();
    }

    public static void showWarningDialog(ComboContract contract, OrderRulesResponse rules, Activity activity) {
        // Shown only for a set contract with magnified rules and an activity, and only the first
        // time for its contract id.
        if (!ComboContract.isNullOrUnset(contract) && rules != null && activity != null && rules.isMagnified() && !shownWarnings.contains(contract.getConId())) {
            shownWarnings.add(contract.getConId());
            Bundle bundle = new Bundle();
            bundle.putString("atws.order.rule.trading.currency", rules.getAmountLabel());
            bundle.putString("atws.order.rule.price.magnifier", "" + rules.getPriceMagnifier());
            activity.showDialog(165, bundle);
        }
    }

    public static String formatRuleValue(AccountInfo bid_ask, OrderRulesResponse rule, AllocationAccount account, double quantity, boolean isPercentage) {
        Double value = parseRecordPrice(bid_ask, rule);

        if (value == null || CommonUtils2.isNullOrSpecialDouble(value) || CommonUtils2.isZeroOrMaxDouble(quantity) || account == null) {
            return "";
        } else {
            // Uses the same guards as calculateRuleValue, but here a failure yields an empty
            // string.
            String parsedValue = OrderUtils.formatOrderValue(rule, value, OrderEntryDataHolder.CASH_QTY_LABEL, false, isPriceCapEnabled(rule, account), quantity, isPercentage, true);
            return parsedValue;
        }
    }

    public static String formatRuleValueText(AccountInfo record, String priceToken, OrderRulesResponse rule, AllocationAccount account, boolean isPercentage) {
        Double quantity = BaseUIUtil.parseNumber(priceToken);
        return formatRuleValue(record, rule, account, quantity, isPercentage);
    }

    public static Double resolveRecordPrice(Record record, String conid, OrderTypeToken type, Double limit, Double stop, Character side, OrderRulesResponse rules) {
        Double value = Double.MAX_VALUE;


        // Without a record, contract id or side there is no price; SBL securities also return
        // MAX_VALUE without scaling.
        if (record == null || conid == null || side == null) {
            return value;
        }

        SecType secType = SecType.fromCode(record.getSecType());
        if (secType == SecType.SBL) {
            return value;
        }

        // Limit-type orders use the limit compared against the book, stop limit uses its limit,
        // other stop types use the stop, and the listed market-like types use the record price.
        if (type == OrderTypeToken.limitToken || type == OrderTypeToken.limitIfTouchedToken || type == OrderTypeToken.limitOnCloseToken) {
            value = calculateAdjustedPrice(record, side, conid, limit, rules);
        } else if (type == OrderTypeToken.stopLimitToken) {
            value = OrderRulesResponse.scaleForMagnifier(limit, rules);
        } else if (OrderTypeToken.isStopType(type)) {
            value = OrderRulesResponse.scaleForMagnifier(stop, rules);
        } else if (!OrderTypeToken.isTrailingType(type) && !OrderTypeToken.isRelativeToStock(type)
                && (type == OrderTypeToken.marketToken
                || type == OrderTypeToken.marketProtectToken
                || type == OrderTypeToken.marketToLimitToken
                || type == OrderTypeToken.pegMarketToken
                || type == OrderTypeToken.pegMidpointToken
                || type == OrderTypeToken.marketOnCloseToken
                || type == OrderTypeToken.boxTopToken
                || type == OrderTypeToken.relativeToken
                || type == OrderTypeToken.volatilityToken)) {
            value = parseRecordPrice(record, rules);
        }

        // Any null or special result falls back to the record price.
        if (CommonUtils2.isNullOrSpecialDouble(value)) {
            value = parseRecordPrice(record, rules);
        }
        return value;
    }

    public static Double resolveOrderPrice(Record record, OrderRequest2 rule, OrderRulesResponse rules) {
        // Reads type, contract, limit, stop and side from the request and resolves them through
        // resolveRecordPrice.
        if (record == null || rule == null) {
            return Double.MAX_VALUE;
        }
        OrderTypeToken type = OrderTypeToken.fromCode(rule.getOrderType());
        return resolveRecordPrice(record, rule.getConidex(), type, rule.getLimitPrice(), rule.getStopPrice(), rule.getSide(), rules);
    }

    public static String formatRuleValueFixed(AccountInfo bid_ask, OrderRulesResponse rules, AllocationAccount account, Double quantity, boolean isPercentage) {
        Double value = parseRecordPrice(bid_ask, rules);

        // Unlike formatRuleValue, the quantity is checked only with isNullOrSpecialDouble, and
        // true is passed as the fourth formatting flag.
        if (value == null || CommonUtils2.isNullOrSpecialDouble(value) || CommonUtils2.isNullOrSpecialDouble(quantity) || account == null) {
            return "";
        } else {
            String parsedValue = OrderUtils.formatOrderValue(rules, value, OrderEntryDataHolder.CASH_QTY_LABEL, true, isPriceCapEnabled(rules, account), quantity, isPercentage, true);
            return parsedValue;
        }
    }

    public static Double calculateAdjustedPrice(Record record, Character side, String conid, Double limit, OrderRulesResponse rules) {
        // An empty contract id returns MAX_VALUE without magnifier scaling.
        if (CommonUtils2.isEmptyText(conid)) {
            return Double.MAX_VALUE;
        }

        Double limitPrice = CommonUtils2.doubleOrDefault(limit, Double.MAX_VALUE);
        // Buyers are capped by the ask and sellers floored by the bid: a buy limit of 10.5 with an
        // ask of 10.2 gives 10.2, and a sell limit of 10.0 with a bid of 10.3 gives 10.3. When the
        // limit itself is null or special, the book price replaces it. Any side other than 'B' is
        // treated as a sell.
        if ('B' == side.charValue()) {
            Double bestOffer = NumberUtils.parseDoubleSafe(record.getAsk());
            if (!CommonUtils2.isNullOrSpecialDouble(bestOffer)) {
                limitPrice = CommonUtils2.isNullOrSpecialDouble(limitPrice) ? bestOffer : Math.min(limitPrice, bestOffer);
            }
        } else {
            Double bestBid = NumberUtils.parseDoubleSafe(record.getBid());
            if (!CommonUtils2.isNullOrSpecialDouble(bestBid)) {
                limitPrice = CommonUtils2.isNullOrSpecialDouble(limitPrice) ? bestBid : Math.max(limitPrice, bestBid);
            }
        }

        return OrderRulesResponse.scaleForMagnifier(limitPrice, rules);
    }

    public static Double parseRecordPrice(AccountInfo record, OrderRulesResponse rule) {
        Double value = Double.MAX_VALUE;
        if (record == null) {
            return value;
        }

        // Takes the first non-blank of getHost, getPort, close and getToken, stripping non-numeric
        // characters from the middle two. If all are blank, MAX_VALUE is still passed to
        // scaleForMagnifier.
        if (CommonUtils2.isNotBlank(record.getHost())) {
            value = NumberUtils.parseDoubleSafe(record.getHost());
        } else if (CommonUtils2.isNotBlank(record.getPort())) {
            value = NumberUtils.parseDoubleSafe(StringUtils.stripNonNumeric(record.getPort()));
        } else if (CommonUtils2.isNotBlank(record.close())) {
            value = NumberUtils.parseDoubleSafe(StringUtils.stripNonNumeric(record.close()));
        } else if (CommonUtils2.isNotBlank(record.getToken())) {
            value = NumberUtils.parseDoubleSafe(record.getToken());
        }
        return OrderRulesResponse.scaleForMagnifier(value, rule);
    }

    public static boolean isUsableStatus(SecType type) {
        // Futures, options and futures options are excluded, as is null.
        return type != null && type != SecType.FUTURES && type != SecType.OPTIONS && type != SecType.FUTURES_OPTIONS;
    }

    public static boolean isPriceCapEnabled(OrderRulesResponse rule, AllocationAccount account) {
        // Needs set decimal places, a market order type that allows fractional quantity, and an
        // account that allows fractions; the account must be non-null.
        OrderType marketOrderType = rule.parseOrderTypes(true).findByToken(OrderTypeToken.marketToken);
        return !CommonUtils2.isNullOrSpecialInt(rule.getDecimalPlaces()) && marketOrderType != null && marketOrderType.hasFractionalQuantity() && account.allowsFractions();
    }
}
