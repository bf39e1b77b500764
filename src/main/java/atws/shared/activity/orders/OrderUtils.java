/*
 * Static helpers for order entry that turn prices and quantities into display text, parse price
 * strings against an OrderRulesResponse, validate a quantity, pick an account, and request or
 * publish EU cost reports. Most methods keep no state and read their rules from the
 * OrderRulesResponse they are given. formatOrderValueWithContext gets its number from
 * calculateQuantity and its currency text from formatQuantityWithCurrency. Cost reports go from
 * fetchCostReport to either a cached link or a links request, then to publishCostReport, which
 * encrypts the JSON params and hands the result to the callback; every failure ends in
 * reportCostReportError. The shared state is the quantityFormat formatter and the mutable
 * sensitiveJsonKeys list that the JSON logging helper reads.
 */
package atws.shared.activity.orders;

import android.util.Base64;
import android.util.Base64OutputStream;

import account.AllocationAccount;

import atws.shared.app.DefaultAccountManager;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.component.TickSizeRules;
import atws.shared.util.BaseUIUtil;

import app.cloud.CloudStorage;

import app.contract3.SecType;

import control.AllowedFeatures;
import control.Control;
import control.LinksManager;
import control.PriceRule;
import control.PriceValue;
import control.Record;

import com.connection.auth2.EncryptionProvider;

import app.ids.StringIds;

import app.links.Link;
import app.links.LinksListener;

import app.jaltavio.LiveOrderRow;

import logic.BaseOrderRow;

import orders.Allocations;
import orders.ExchangeCapabilities;
import orders.OrderRecord;
import orders.OrderRulesResponse;
import orders.OrderStatusChecker;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.TimeInForce;

import app.resources.AndroidResources;

import common.BaseUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApplicationState;
import utils.Defaults;
import utils.ListFilter;
import utils.Optional2;
import utils.StringUtils;

/**
 * Helpers for order entry: value formatting, quantity checks, account selection and cost reports.
 */
public class OrderUtils {

    /** Shared DecimalFormat used by quantity formatting. */
    public static final DecimalFormat quantityFormat = utils.NumberUtils.createFormat();

    /** JSON keys whose values should be obfuscated before logging. */
    public static List<String> sensitiveJsonKeys = new ArrayList<>(Collections.singletonList("cashBalance"));

    /**
     * Formats a numeric price amount with the given price rule for display.
     *
     * @param price the numeric price value
     * @param priceRule the price rule used for formatting
     * @param currency optional currency put in front of the value
     * @return the formatted price string
     */
    public static String formatValue(Double price, PriceRule priceRule, String currency) {
        // Passes false for the space flag, so a currency is glued to the number, e.g. currency
        // "USD" and text "1.5" give "USD1.5".
        return formatAmount(price, priceRule, currency, false);
    }

    /**
     * Returns "" in three cases: ignoreMax is set and the value is the max sentinel, a rule is
     * given but cannot turn the value into a PriceValue, or there is no rule and the value is
     * null. With no rule, or with a sentinel value that is not being ignored, the raw
     * Double.toString text is shown instead of rule formatting.
     */
    public static String formatDisplayValue(Double value, PriceRule priceRule, boolean ignoreMax) {
        String strValue = "";
        // When ignoreMax is false this guard always passes, so a sentinel value falls into the raw
        // toString branch below.
        if (!ignoreMax || !PriceRule.isMaxSentinel(value)) { // ignore max_double
            if (priceRule == null || PriceRule.isMaxSentinel(value)) {
                if (value != null) {
                    strValue = BaseUIUtil.wrapText(value.toString()).toString();
                }
            } else {
                // Rule formatting is attempted only when the rule accepts the value; otherwise the
                // result stays "".
                if (priceRule.toPriceValueOrNull(value) != null) {
                    strValue = formatValueDefault(value, priceRule);
                }
            }
        }
        return strValue;
    }

    /**
     * Same as formatOrderValueWithContext with a null SecType.
     */
    public static String formatOrderValue(OrderRulesResponse orderRulesResponse, Double value, String currency, boolean useQuantitySuffix,
            boolean reduceMaxPrecision, Double orderPrice, boolean requestFailed, boolean secTypeIsCash) {
        return formatOrderValueWithContext(orderRulesResponse, value, currency, useQuantitySuffix, reduceMaxPrecision, orderPrice, requestFailed,
                secTypeIsCash, null);
    }

    /**
     * Converts between a cash amount and a share quantity using the order price, then formats the
     * result with a precision taken from the rules. If the rules are missing, or the value or
     * price is unset, the currency argument comes back unchanged, and that may be null.
     */
    public static String formatOrderValueWithContext(OrderRulesResponse orderRulesResponse, Double value, String currency, boolean useQuantitySuffix,
            boolean reduceMaxPrecision, Double orderPrice, boolean requestFailed, boolean secTypeIsCash, SecType secType) {
        if (orderRulesResponse == null || utils.CommonUtils2.isUnset(value) || utils.CommonUtils2.isUnset(orderPrice)) {
            return currency;
        }

        int decimals;

        DecimalFormat precisionFormat = utils.NumberUtils.createFormat();

        // A null decimal-places value counts as 0.
        int displayPrecision = utils.CommonUtils2.intOrDefault(orderRulesResponse.getDecimalPlaces(), 0);

        // With the suffix (quantity display), decimalPlaces 4 and reduceMaxPrecision true give 2
        // decimals for a non-bond and 4 for a bond. When reduceMaxPrecision is false or
        // decimalPlaces is 0, the result is 0 decimals.
        if (useQuantitySuffix) {
            decimals = reduceMaxPrecision && !BaseUtils.isZero(displayPrecision) ? (
                    SecType.isBond(secType)
                            // further precision for BOND is not defined explicitly, use Qty. precision instead
                            ? displayPrecision
                            // limit Fractional Qty. with max 2 digit precision number
                            : Math.min(displayPrecision, 2))
                    : 0; // showing full number (no fraction part)
        } else {
            // Without the suffix, displayPrecision is raised to at least the quantity rule's
            // decimals. Only bonds use it; other types use the rule's decimals directly. Example:
            // decimalPlaces 1 and rule decimals 3 give 3 either way.
            PriceRule quantityRules = orderRulesResponse.quantityRule();
            displayPrecision = Math.max(displayPrecision, quantityRules.getDecimals());
            // show precision not less than Qty. precision for BOND
            decimals = SecType.isBond(secType) ? displayPrecision : quantityRules.getDecimals();
        }

        precisionFormat.setMaximumFractionDigits(decimals);
        // A leading "~" marks the number as approximate when the rules request failed.
        String approxFlag = requestFailed ? "~" : "";
        // The unset checks at the top already passed for both numbers, so calculateQuantity does
        // not hit its Double.MAX_VALUE fallback here.
        double quantity = calculateQuantity(orderRulesResponse, value, useQuantitySuffix, reduceMaxPrecision, orderPrice);
        if (useQuantitySuffix) {
            return BaseUIUtil.wrapText(approxFlag + utils.NumberUtils.formatWithSuffix(quantity, precisionFormat)).toString();
        } else {
            return formatQuantityWithCurrency(orderRulesResponse, secTypeIsCash, quantity, precisionFormat, approxFlag);
        }
    }

    /** The slider warns of a market order for the contracts that can be traded at all. */
    public static boolean needsMarketWarning(SecType secType) {
        return SecType.isInTradableTypes(secType);
    }

    public static boolean isAllowedCurrency(final String currency) {
        // The currency must be supported by the portfolio currencies and must also have text left
        // after cleaning.
        return portfolio.PortfolioCurrencies.isSupported(currency) && utils.CommonUtils2.hasText(StringUtils.clean(currency));
    }

    /**
     * Whether CSHQTY order param is able to applied
     */
    public static boolean isCashQuantityModeAllowed(OrderType orderType, OrderRulesResponse orderRulesResponse, AllocationAccount account, SecType secType) {
        // Cash quantity needs an order type that supports it, rules that give both a currency and
        // a cash increment, and a usable status for the sec type. A null or all-accounts selection
        // passes the account test without the FA check.
        boolean isValidParamLevel = orderType != null && orderType.hasCashQuantity()
                && orderRulesResponse != null
                && orderRulesResponse.currency() != null
                && orderRulesResponse.cashIncrement() != null
                // onlyOurFa
                && (AllocationAccount.isNullOrAllAccount(account) || account.isOurFa())
                && PriceCapCalculator.isUsableStatus(secType);

        // Extended logging only. Each argument is null-guarded so that building the message never
        // dereferences a missing rules object or account.
        if (Control.isExtLogEnabled()) {
            utils.CommonUtils2.logDebug(String.format("OrderParamItemQty.isCashQuantityModeAllowed=%s{ orderType=%s, currency=%s, cashInc=%s, accSupport=%s, SecType=%s }",
                isValidParamLevel, orderType,
                orderRulesResponse != null ? orderRulesResponse.currency() : "no rules",
                orderRulesResponse != null ? orderRulesResponse.cashIncrement() : "no rules",
                !AllocationAccount.isNullOrAllAccount(account) ? account.isOurFa() : " no acc",
                secType != null ? secType.getCode() : "no value"));
        }
        return isValidParamLevel;
    }

    public static boolean isFractionalQuantityType(Character quantityType, SecType secType) {
        // Fractional only for quantity type codes 'F' or 'S', and only when the sec type supports
        // fractions. A null code gives false.
        return quantityType != null && SecType.supportsFractions(secType) && ( quantityType == 'F' || quantityType == 'S' );
    }

    public static boolean isFiniteValue(Double value) {
        // Only null and exactly Double.MAX_VALUE are rejected.
        return value != null && !BaseUtils.equalObjects(Double.MAX_VALUE, value);
    }

    public static DefaultAccountManager.DefaultAccountState lookupAccountByResponse(final OrderRulesResponse response, DefaultAccountManager instance) {
        // The response is wrapped with ofNullable, so a null response is passed on as an empty
        // optional rather than failing here.
        return instance.resolveDefaultAccount(Optional2.ofNullable(response));
    }

    public static boolean isSameOrderType(OrderTypeToken type, OrderType value) {
        // value must be non-null because its token is read first. The token comparison itself
        // accepts null.
        return BaseUtils.equalObjects(value.getToken(), type);
    }

    public static boolean matchesParamValueName(final String paramValueName, final OrderParamValueHolder pair) {
        // The holder's value must be an ExchangeCapabilities or the cast throws. A match is made
        // on the code or the label of its TimeInForce, ignoring case, and a missing TimeInForce
        // never matches.
        ExchangeCapabilities orderParamValue = (ExchangeCapabilities) pair.getValue();
        TimeInForce timeInForce = orderParamValue != null ? orderParamValue.getExchange() : null;
        return timeInForce != null &&
                        (utils.CommonUtils2.equalsIgnoreCaseNullable(timeInForce.getCode(), paramValueName)
                        || utils.CommonUtils2.equalsIgnoreCaseNullable(timeInForce.getLabel(), paramValueName));
    }

    public static boolean isAccountEligible(AllocationAccount account, boolean requireOurFaAccount) {
        // Eligible when the restriction is off, when no account is chosen, or when the account is
        // our FA account.
        return !requireOurFaAccount || account == null || account.isOurFa();
    }

    public static boolean isOrderTypeEligible(OrderType orderType, boolean orderTypeCheck) {
        // Eligible when the check is off, when the type is the default one, or when the type
        // supports cash quantity.
        return !orderTypeCheck || OrderType.isDefault(orderType) || orderType.hasCashQuantity();
    }

    /**
     * Re-encodes the values under the top-level "data" object whose keys appear in
     * sensitiveJsonKeys, using CloudStorage.encodeKey. Empty input and text that does not parse as
     * a JSON object come back unchanged. Example: {"data":{"cashBalance":"100","x":1}} keeps x and
     * replaces the cashBalance value with its encoded form.
     */
    public static String obfuscateJsonForLog(String params) {
        if (BaseUtils.isEmpty(params)) {
            return params;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(params);
            JSONObject data = jsonObject.optJSONObject("data");
            JSONObject encryptedData = null;
            if (data != null) {
                // The puts go into a copy because data's key iterator is in use in the loop below.
                encryptedData = new JSONObject(data.toString());
            }
            Iterator<String> encryptedKeys = null;
            if (data != null) {
                encryptedKeys = data.keys();
            }
            if (encryptedKeys != null) {
                while(encryptedKeys.hasNext()) {
                    String sensitiveKey = encryptedKeys.next();
                    if (sensitiveJsonKeys.contains(sensitiveKey)) {
                        encryptedData.put(sensitiveKey, CloudStorage.encodeKey(data.optString(sensitiveKey)));
                    }
                }
                // The original data object is replaced by the copy holding the encoded values.
                jsonObject.put("data", encryptedData);
            }
        } catch (JSONException e) {
            utils.CommonUtils2.logErrorMessage("OrderUtils.obfuscateJsonFoLogIfNeeded:" + e);
        }
        // If parsing succeeded but a later put threw, the partly built object is still returned.
        return jsonObject != null ? jsonObject.toString() : params;
    }

    /**
     * Returns null for empty or unparsable text; "1e3" gives 1000.0.
     */
    public static Double parseDoubleOrNull(String value) {
        if (BaseUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Turns price text into a Double. Empty text gives UNSET, the "none" text gives MIN_SENTINEL,
     * and with no response the text goes straight to Double.parseDouble, which may throw
     * NumberFormatException. With a response, parsing uses its quantityRule(), and text the rule
     * cannot parse gives UNSET.
     */
    public static Double parsePrice(String priceString, OrderRulesResponse response) {
        Double result;
        if (BaseUtils.isEmpty(priceString)) {
            result = PriceRule.UNSET;
        } else {
            // Normalization runs before any checks, so the checks below see the normalized text.
            priceString = BaseUIUtil.normalizeDecimal(priceString);
            if (PriceRule.isNone(priceString)) {
                result = PriceRule.MIN_SENTINEL;
            } else if (response == null) {
                result = Double.parseDouble(priceString);
            } else if (BaseUtils.isEmpty(priceString) || BaseUtils.sameText(Double.toString(PriceRule.UNSET), priceString)) {
                result = PriceRule.UNSET;
            } else {
                PriceRule priceRule = response.quantityRule();
                PriceValue priceValue = priceRule != null
                        ? priceRule.parse(priceString)
                        : null;
                // if the price can not be determined, return PriceRule.UNSET
                result = priceValue != null ? priceValue.getValue() : PriceRule.UNSET;
            }
        }
        return result;
    }

    /**
     * Looks up the cost report link by name and passes the params to the callback with a null
     * payload and the link URL. A links error, or any exception while using the result, is
     * reported to the callback as a costReportFailed message.
     */
    public static void requestEuCostsReport(JSONObject params,
                                            final ICostReportCallback callback) {
        LinksManager.getInstance().requestLinks("eu_costs_report_ibkr", new LinksListener() {
            @Override
            public void report(String error) {
                notifyCostReportCallback(callback, AndroidResources.getString(StringIds.costReportFailed),
                        error);
            }

            @Override
            public void onLinks(Map<String, List<Link>> linksMap) {
                try {
                    Link costReportLink = LinksManager.findLink("eu_costs_report_ibkr", linksMap);
                    // If findLink returns null, getUrl throws and the catch below reports the
                    // failure.
                    callback.onReportReceived(params, null, costReportLink.getUrl());
                } catch (Exception e) {
                    notifyCostReportCallback(callback, AndroidResources.getString(StringIds.costReportFailed),
                            e.getMessage());
                }
            }
        });
    }

    /**
     * Chooses one of four link names: GET or save, and a combo variant for BAG contracts. An
     * already loaded link is published right away; otherwise the services link group is requested
     * first. If the name is still missing after that, publishCostReport receives null and reports
     * linksNotReceived.
     */
    public static void fetchCostReport(String secType, final JSONObject params, ICostReportCallback.CostReportType type, final ICostReportCallback callback) {
        final String linkName;
        SecType orderSecType = SecType.fromCode(secType);
        if (type == ICostReportCallback.CostReportType.GET) {
            // For combo we must use a special link
            if (orderSecType == SecType.BAG) {
                linkName = "eu_cost_report_combo_get";
            } else {
                linkName = "eu_cost_report_get";
            }
        } else {
            // For combo we must use a special link
            if (orderSecType == SecType.BAG) {
                linkName = "eu_cost_report_combo_save";
            } else {
                linkName = "eu_cost_report_save";
            }
        }
        Link costReportLink = LinksManager.getInstance().getLink(linkName);
        if (costReportLink != null) {
            publishCostReport(costReportLink, params, callback);
        } else {
            LinksManager.getInstance().requestLinks("eu_costs_report_services", new LinksListener() {
                @Override
                public void onLinks(Map<String, List<Link>> linksMap) {
                    Link costReportLink = LinksManager.findLink(linkName, linksMap);
                    resendCostReport(costReportLink, params, callback);
                }

                @Override
                public void report(String error) {
                    notifyCostReportCallback(callback, AndroidResources.getString(StringIds.costReportFailed), error);
                }
            });
        }

    }

    /**
     * Encrypts the params JSON as UTF-8 bytes into a Base64 stream with no padding and no line
     * wraps, then gives the callback the params, the encoded text and the link URL. Any exception
     * becomes a costReportFailed message, and a null link becomes linksNotReceived.
     */
    public static void publishCostReport(Link costReportLink,
                                         JSONObject params,
                                         ICostReportCallback callback) {
        if ( costReportLink != null) {
            try {
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                     Base64OutputStream base64os = new Base64OutputStream(baos, Base64.NO_PADDING | Base64.NO_WRAP);
                     ByteArrayInputStream byteInput = new ByteArrayInputStream(params.toString().getBytes(StandardCharsets.UTF_8.name()))) {
                    // acceptIndex is passed as the progress callback and does nothing.
                    EncryptionProvider.getInstance().encrypt(byteInput, base64os, OrderUtils::acceptIndex);
                    callback.onReportReceived(params, baos.toString(StandardCharsets.UTF_8.name()), costReportLink.getUrl());
                }
            } catch (Exception e) {
                reportCostReportError(callback, AndroidResources.getString(StringIds.costReportFailed), e.getMessage());
            }
        } else {
            reportCostReportError(callback, AndroidResources.getString(StringIds.linksNotReceived), "links data was not received");
        }
    }

    /**
     * Snaps qty to a multiple of increment when qty/increment has a fraction. Quantities round
     * down and other values round up. Example: qty 7.0 and increment 2.0 divide to 3.5 at the
     * dividend's scale of 1; with isQty that gives floor 3, so 6.0, and otherwise ceil 4, so 8.0.
     */
    public static double roundToIncrement(double qty, Double increment, boolean isQty) {
        boolean needsRounding;
        try {
            BigDecimal bdQty = BigDecimal.valueOf(qty);
            BigDecimal bdInc = BigDecimal.valueOf(increment);
            // BigDecimal.valueOf keeps the decimal text of each double, so the fraction test
            // avoids binary error such as 0.3/0.1. If the BigDecimal path throws, the plain double
            // division below is used.
            double qtyValue = bdQty.divide(bdInc, RoundingMode.CEILING).doubleValue();
            needsRounding = TickSizeRules.isFractional(qtyValue);
        } catch (Exception e) {
            needsRounding = TickSizeRules.isFractional(qty / increment);
        }
        if ( needsRounding ) {
            double floatRoundedQty = isQty ? Math.floor(qty / increment) : Math.ceil(qty / increment);
            qty = floatRoundedQty * increment;
        }
        return qty;
    }

    /**
     * False whenever the account, order type or rules are missing. Editing needs non-zero decimal
     * places and an order type that supports fractional quantity, and forex also needs a fixed
     * account.
     */
    public static boolean isQuantityEditable(OrderRulesResponse orderRulesResponse, AllocationAccount account, OrderType orderType, SecType secType) {
        boolean editable = false;

        if (account != null && orderType != null && orderRulesResponse != null) {
            if (SecType.isForex(secType)) {
                editable = !utils.CommonUtils2.isNullOrZero(orderRulesResponse.getDecimalPlaces())
                        && orderType.hasFractionalQuantity()
                        && account.isFixed();
            } else {
                editable = !utils.CommonUtils2.isNullOrZero(orderRulesResponse.getDecimalPlaces())
                        && orderType.hasFractionalQuantity();
            }
        }
        return editable;
    }

    /**
     * The buying power text as it is, or naText when there is none.
     */
    public static String formatBuyingPower(String value, String naText) {
        // Whitespace-only text counts as no value.
        return value == null || value.trim().isEmpty() ? naText : value;
    }

    /**
     * Exactly -1.0 shows as "-0". Other non-positive values are shifted up by one before display,
     * so 0 shows as "1" and -3.5 as quantityFormat's form of -2.5. Whole numbers print without
     * decimals, so 5.0 gives "5".
     */
    public static String formatQuantityValue(double quantity) {
        if (BaseUtils.equalObjects(quantity, -1.0)) {
            return "-0";
        }
        quantity = quantity > 0 ? quantity : quantity + 1;
        boolean isInteger = Math.floor(quantity) == Math.ceil(quantity);
        String displayQty = isInteger ? Integer.toString((int) (quantity)) : quantityFormat.format(quantity);
        return displayQty;
    }

    /**
     * Returns the first error that applies, in the order of the checks below, or null when the
     * rules are missing or no check fails. Each check calls the rules helper named in it and
     * reports its own message string.
     */
    public static String getQuantityErrorMessage(final Double quantity, final String currency, final AllocationAccount account,
                                                  final OrderType orderType, final OrderRulesResponse orderRulesResponse, boolean restrictNonFaAccounts, Allocations.Profile allocationProfile, SecType secType) {
        String errorMessage = null;
        if (orderRulesResponse != null) {
            // A missing, zero or negative quantity is reported before any rule check.
            if (quantity == null || utils.CommonUtils2.isNotPositive(quantity)) {
                errorMessage = AndroidResources.getString(StringIds.quantityRequired);
            } else if (orderRulesResponse.isBelowMinimum(quantity)) {
                Double minimumQuantity = orderRulesResponse.getMinimumSize();
                // The minimum size may be absent, and then the "not defined" text is shown in its
                // place.
                errorMessage = AndroidResources.getFormattedString(StringIds.quantityBelowMinimum, quantity.toString(),
                        minimumQuantity != null ? minimumQuantity.toString() : AndroidResources.getString(StringIds.notDefined));
            } else if (orderRulesResponse.isCashAmountAllowed(account, quantity, secType)) {
                errorMessage = AndroidResources.getFormattedString(StringIds.quantityExceedsLimit, account != null ? account.getDisplayAlias() : "");
            } else if (orderRulesResponse.isEditableFor(orderType, quantity)) {
                errorMessage = AndroidResources.getFormattedString(StringIds.quantityNotAllowedForOrderType, orderType.getToken().getDisplayName());
            } else if (orderRulesResponse.isRoundingNeeded(quantity)) {
                // When the rules carry a cash quantity currency, the message names both the order
                // currency and that currency; otherwise it names the quantity.
                String cashQtyCurrency = orderRulesResponse.currency();
                if (BaseUtils.isNotEmpty(cashQtyCurrency)) {
                    errorMessage = AndroidResources.getFormattedString(StringIds.cashQuantityCurrency, currency, cashQtyCurrency);
                } else {
                    errorMessage = AndroidResources.getFormattedString(StringIds.invalidQuantity, quantity.toString());
                }
            } else if (!isAccountEligible(account, restrictNonFaAccounts)) {
                errorMessage = AndroidResources.getFormattedString(StringIds.notAllowedForAllocation, account.getDisplayAlias());
            } else if (!isOrderTypeEligible(orderType, restrictNonFaAccounts)) {
                errorMessage = AndroidResources.getFormattedString(StringIds.notAllowedForAllocation, orderType.getToken().getDisplayName());
            } else if (allocationProfile != null && orderRulesResponse.hasOptAccountsAndPrice(allocationProfile.name(), quantity)) {
                errorMessage = AndroidResources.getFormattedString(StringIds.quantityExceedsLimit, allocationProfile.name());
            }
        }
        return errorMessage;
    }

    /**
     * Same as publishCostReport.
     */
    public static void resendCostReport(Link link, JSONObject params, ICostReportCallback callback) {
        publishCostReport(link, params, callback);
    }

    /**
     * Same as reportCostReportError.
     */
    public static void notifyCostReportCallback(ICostReportCallback cb, String message, String controlServerReason) {
        reportCostReportError(cb, message, controlServerReason);
    }

    /**
     * Cost reports are skipped for a null or final order status, in restricted mode, or when the
     * app runs standalone in paper mode.
     */
    public static boolean shouldSkipCostReport(String orderStatus) {
        boolean isPaperMode = false;
        ApplicationState appState = Defaults.defaultState;
        if (appState.isStandalone() && appState.isPaperMode()) {
            isPaperMode = true;
        }
        return orderStatus == null || OrderStatusChecker.isFinalStatus(orderStatus) || AllowedFeatures.isRestrictedMode() || isPaperMode;
    }

    /**
     * Here the third argument to calculateQuantity is the quantity flag and reduceMaxPrecision is
     * true, so no floor is applied there. A quantity result is rounded to the rules' decimal
     * places, e.g. 2 places turn 33.333 into round(3333.3)/100 = 33.33. Any other result is
     * rounded to a whole number.
     */
    public static double roundQuantity(OrderRulesResponse orderRulesResponse, Double orderPrice, boolean quantity, double value) {
            double calculatedQuantity = calculateQuantity(orderRulesResponse, orderPrice, quantity, true, value);

            // Double.MAX_VALUE is the "cannot compute" result of calculateQuantity and is turned
            // into 0.
            if (calculatedQuantity == Double.MAX_VALUE) {
                // can be edge case, when can't determine quantity
                calculatedQuantity = 0;
            } else if (quantity) {
                double orderDisplayPrecisionBase = Math.pow(10, utils.CommonUtils2.isNullOrZero(orderRulesResponse.getDecimalPlaces())
                        ? 0
                        : utils.CommonUtils2.intOrDefault(orderRulesResponse.getDecimalPlaces(), 0));
                calculatedQuantity = Math.round(calculatedQuantity * orderDisplayPrecisionBase) / orderDisplayPrecisionBase;
            } else {
                calculatedQuantity = Math.round(calculatedQuantity);
            }
        return calculatedQuantity;
    }

    /**
     * Returns Double.MAX_VALUE when the rules are missing or either number is unset. With the
     * suffix it divides value by price, otherwise it multiplies them. Example: value 1000, price
     * 30, with the suffix and reduceMaxPrecision false gives floor(33.33) = 33.
     */
    public static double calculateQuantity(OrderRulesResponse orderRulesResponse,
                                            Double orderPrice, boolean useQuantitySuffix, boolean reduceMaxPrecision,
                                            double value) {
        double quantity = Double.MAX_VALUE;

        if (orderRulesResponse != null) {
            if (!utils.CommonUtils2.isUnset(orderPrice) && !utils.CommonUtils2.isUnset(value)) {
                if (useQuantitySuffix) {
                    quantity = value / orderPrice;
                } else {
                    quantity = value * orderPrice;
                }
                if (!reduceMaxPrecision && useQuantitySuffix) {
                    quantity = Math.floor(quantity);
                }
            }
        }
        return quantity;
    }

    /**
     * Same as selectAccountForOrder with managedOnly false.
     */
    public static AllocationAccount findAccountForOrder(AllocationAccount selectedAccount, OrderRulesResponse response, boolean orderEdit,
                                                         boolean requireOurFaAccount, String secType) {
        return selectAccountForOrder(selectedAccount, response, false, orderEdit, requireOurFaAccount, secType);
    }

    /**
     * Keeps the selected account when it is in the allowed list, or when that list is empty.
     * Otherwise it asks the default account manager, if one exists, for the default account of
     * this response, and lets chooseDefaultAccount pick from the allowed list.
     */
    public static AllocationAccount selectAccountForOrder(AllocationAccount selectedAccount, OrderRulesResponse response, boolean managedOnly,
                                                           boolean orderEdit, boolean requireOurFaAccount, String secType) {
        final List<AllocationAccount> allowedAccounts = managedOnly ? OrderEntrySubscription.filterAccountsBasic(response) : OrderEntrySubscription.filterAccounts(response);
        if (selectedAccount != null && (utils.CommonUtils2.isEmpty(allowedAccounts) || allowedAccounts.contains(selectedAccount))) {
            return selectedAccount;
        }
        AllocationAccount defaultAccountValue = (AllocationAccount) DefaultAccountManager.getInstance()
                .map(manager -> lookupAccountByResponse(response, manager))
                .map(DefaultAccountManager.DefaultAccountState::getAccount)
                .orElse(null);
        return OrderEntrySubscription.chooseDefaultAccount(allowedAccounts, selectedAccount, defaultAccountValue, orderEdit, requireOurFaAccount, secType);
    }

    /**
     * The callback must be non-null because the user message is always sent. The server reason is
     * logged only when it is non-empty.
     */
    public static void reportCostReportError(ICostReportCallback callback, String message, String controlServerReason) {
        callback.onMessage(message);
        if (BaseUtils.isNotEmpty(controlServerReason)) {
            String msg = "atws.shared.activity.orders.OrderUtils.prepareCostReportJsonToPublish.fail Reason:" + controlServerReason;
            utils.CommonUtils2.logErrorMessage(msg);
        }
    }

    /**
     * Returns the first allowed type whose token equals the selected token, or null when none
     * match. The list entries must be non-null.
     */
    public static OrderType findOrderType(List<OrderType> allowedOrderTypes, OrderTypeToken selectedOrderTypeToken) {
        List<OrderType> newOrderType = ListFilter.filter(allowedOrderTypes, orderType -> isSameOrderType(selectedOrderTypeToken, orderType));
        return !utils.CommonUtils2.isEmpty(newOrderType)
                ? newOrderType.get(0)
                : null;
    }

    /**
     * Wraps each capability in a holder and reuses the name matching below. A null or empty list
     * gives the default holder.
     */
    public static OrderParamValueHolder<ExchangeCapabilities> findOrderParamValue(List<ExchangeCapabilities> newOrderParamValue, String dynamicAmountParamValue) {
        List<OrderParamValueHolder<ExchangeCapabilities>> candidates = new ArrayList<>();
        if (utils.CommonUtils2.isNotEmpty(newOrderParamValue)) {
            for (ExchangeCapabilities param : newOrderParamValue) {
                candidates.add(new OrderParamValueHolder<>(param));
            }
        }
        return findFirstOrderParamValue(candidates, dynamicAmountParamValue);
    }

    /**
     * Never returns null. When nothing matches, or there are no candidates, a new holder around
     * ExchangeCapabilities.createDefault() is returned.
     */
    public static OrderParamValueHolder<ExchangeCapabilities> findFirstOrderParamValue(List<OrderParamValueHolder<ExchangeCapabilities>> candidates, String paramValueName) {
        List<OrderParamValueHolder<ExchangeCapabilities>> filteredParams = utils.CommonUtils2.isNotEmpty(candidates)
                ? BaseUIUtil.filter(candidates, holder -> matchesParamValueName(paramValueName, holder))
                : null;
        return utils.CommonUtils2.isNotEmpty(filteredParams) ? filteredParams.get(0) : new OrderParamValueHolder<>(ExchangeCapabilities.createDefault());
    }

    /**
     * Empty text gives defaultNum, numeric text is reprinted through formatPlain, and anything
     * else is returned as it came.
     */
    public static String normalizeNumericString(String msgTextStartKey, String defaultNum) {
        String result = msgTextStartKey;
        if (BaseUtils.isEmpty(msgTextStartKey)) {
            result = defaultNum;
        } else {
            Double number = parseDoubleOrNull(msgTextStartKey);
            if (number != null) {
                result = utils.NumberUtils.formatPlain(number);
            }
        }
        return result;
    }

    /**
     * priceRule must be non-null. A fractional rule with a price of exactly 0 gives "0". Otherwise
     * the text is built as integer part, separator and fraction part; a fractional rule with a
     * zero integer part drops the integer digits and keeps only a minus sign for negative prices.
     */
    public static String formatAmount(final Double price, PriceRule priceRule, String currency, boolean prependCurrencyWithSpace) {
        final PriceValue pv = priceRule.toPriceValueOrNull(price);

        boolean isIntegerPrice = priceRule.isFractional() && price != null && price == 0;
        String strPrice;
        if (isIntegerPrice) {
            strPrice = "0";
        } else {
            StringBuilder builder = new StringBuilder();
            if (priceRule.isFractional() && pv.integerPart() == 0) {
                if (price < 0) {
                    builder.append('-');
                }
            } else {
                builder.append(pv.integerString());
            }
            strPrice = BaseUIUtil.wrapText(builder.append(pv.separator()).append(pv.fractionPart())).toString();
        }

        // With a currency, the text becomes currency + optional space + price; the space depends
        // on the flag.
        if (BaseUtils.isNotEmpty(currency)) {
            strPrice = BaseUIUtil.wrapText(currency + (prependCurrencyWithSpace ? " " : "") + strPrice).toString();
        }

        return strPrice;
    }

    /**
     * USD gets "$" between the prefix and the text. Other currencies follow the text after a
     * space, e.g. ("EUR", true, "12.5", "~") gives "~12.5 EUR". Without a currency, or when
     * isFractional is false, the result is just prefix + text.
     */
    public static String formatCurrencyAmount(String currency, boolean isFractional, CharSequence charSequence, String prefix) {
        if (!BaseUtils.isEmpty(currency) && isFractional) {
            if (BaseUtils.sameText("USD", currency)) {
                String currencyPrefix = prefix + "$";
                return BaseUIUtil.wrapText(currencyPrefix + charSequence).toString();
            }
            return BaseUIUtil.wrapText(prefix + charSequence) + " " + currency;
        } else {
            return BaseUIUtil.wrapText(prefix + charSequence).toString();
        }
    }

    /**
     * Same layout as formatCurrencyAmount, with the cash flag and text built by formatWithSuffix.
     * The currency is shown only for a cash sec type with a non-empty currency.
     */
    public static String formatQuantityWithCurrency(OrderRulesResponse orderRulesResponse, boolean secTypeIsCash, double quantity, DecimalFormat precisionFormat, String approx) {
        String currencyPrefix;
        String currency = orderRulesResponse.currency();
        if (!BaseUtils.isEmpty(currency) && secTypeIsCash) {
            if (BaseUtils.sameText("USD", currency)) {
                currencyPrefix = approx + "$";
                return BaseUIUtil.wrapText(currencyPrefix + utils.NumberUtils.formatWithSuffix(quantity, precisionFormat)).toString();
            } else {
                return BaseUIUtil.wrapText(approx + utils.NumberUtils.formatWithSuffix(quantity, precisionFormat)) + " " + currency;
            }
        } else {
            return BaseUIUtil.wrapText(approx +
                    utils.NumberUtils.formatWithSuffix(quantity, precisionFormat)).toString();
        }
    }

    /**
     * Uses the names supplied by the rules when there are any. Otherwise it builds names from the
     * filtered accounts, using the display alias and falling back to the account number when the
     * alias is empty. Null rules give an immutable empty list.
     */
    public static List<String> getAccountDisplayNames(OrderRulesResponse orderRulesResponse) {
        if (orderRulesResponse == null) {
            return Collections.emptyList();
        }

        List<String> accountDisplayNames = orderRulesResponse.accountNames();
        if (utils.CommonUtils2.isEmpty(accountDisplayNames)) {
            List<AllocationAccount> allowedAccounts = OrderEntrySubscription.filterAccounts(orderRulesResponse);
            accountDisplayNames = new ArrayList<>();
            for (AllocationAccount account : allowedAccounts) {
                String accountDisplayName = account.getDisplayAlias();
                if (BaseUtils.isEmpty(accountDisplayName)) {
                    accountDisplayName = account.getAccountNumber();
                }
                accountDisplayNames.add(accountDisplayName);
            }
        }
        return accountDisplayNames;
    }

    /**
     * Starts from the ticker. An empty ticker on a bond, bill or fund takes the resolved
     * description. If it is still empty, the setting is on and the row is a LiveOrderRow,
     * getAccount2 is used. Last of all, any bond gets null whatever was found before.
     */
    public static String resolveSymbol(BaseOrderRow orderRow) {
        String symbol = orderRow.getTicker();
        OrderRecord orderRecord = orderRow.getOrderRecord();
        String secType = orderRecord != null ? orderRecord.getSecurityType() : null;
        if (BaseUtils.isEmpty(symbol) && SecType.fromCode(secType).isBondBillOrFund()) {
            symbol = orderRecord != null ? orderRecord.getResolvedDescription() : null;
        }

        boolean showCompanyName = BaseUtils.isEmpty(symbol) && TwsPersistentSettings.instance.isShowCompanyName() && orderRow instanceof LiveOrderRow;
        if (showCompanyName) {
            symbol = ((LiveOrderRow) orderRow).getAccount2();
        }

        if (secType != null && SecType.isBond(SecType.fromCode(secType))) {
            symbol = null;
        }

        return symbol;
    }

    /**
     * Only USD maps to "$"; every other currency gives null.
     */
    public static String getCurrencySymbol(String currency) {
        String currencySymbol = null;
        if (BaseUtils.sameText("USD", currency)) {
            currencySymbol = "$";
        }
        return currencySymbol;
    }

    /**
     * Text that is present is returned as is. A null value uses the default with US grouping, e.g.
     * 1500 gives "1,500". A null default, or one whose intValue is 0 such as 0.5, gives "0".
     */
    public static String defaultNumericText(String value, final Number defaultValue) {
        if (value == null) {
            value = defaultValue != null && defaultValue.intValue() != 0
                    ? NumberFormat.getNumberInstance(Locale.US).format(defaultValue)
                    : "0";
        }
        return value;
    }

    public static String formatOrderQuantity(final OrderRecord order) {
        String result = "";

        // A cash quantity wins over size. equals(0) compares with an Integer zero, so the size
        // text replaces it only for an Integer 0, and any other value is shown as "amount
        // currency".
        final Number filledQty = order.cashQuantity();
        if (filledQty != null) {
            result = filledQty.equals(0) ? order.sizeText() : filledQty + " " + order.currency();
            return result;
        }

        final Number cqty = order.getSize();

        // Same Integer-zero comparison: a non-zero size prints as is, otherwise the size text is
        // shown.
        if (cqty != null && !cqty.equals(0)) {
            result = "" + cqty;
        } else {
            result = order.sizeText();
        }
        return result;
    }

    /**
     * Snaps the quantity to the quantity rule by going to text and back through the rule. Null or
     * a max-sentinel quantity counts as 0, and missing rules give 0.0.
     */
    public static double toQuantityValue(Double setQuantity, OrderRulesResponse rules) {
        if (rules == null) {
            return 0.0;
        }
        String quantityVal = rules.quantityRule().toPriceValue((setQuantity != null && !PriceRule.isMaxSentinel(setQuantity)) ? setQuantity : 0).getRawText();
        return rules.quantityRule().parse(quantityVal).getValue();

    }

    /**
     * Picks a reference price in this order: the bid for a buy or the ask for a sell, then the
     * midpoint of bid and ask, then the last price, then any bid, then any ask, and finally 0.0.
     * Example: bid 10, ask 10.5 and side 'X' give the midpoint 10.25 parsed through the rules.
     * NumberFormatException can only come out of parsePrice when the response is null, and it is
     * caught so a bad field is treated as missing.
     */
    public static Double getOrderPrice(Record order, char side, OrderRulesResponse response) {
        if (order != null) {
            String bid = order.getBid();
            String ask = order.getAsk();
            Double bidCache = null;
            try {
                bidCache = BaseUtils.isNotEmpty(bid) ? parsePrice(bid, response) : null;
            } catch (NumberFormatException ignored) {
            }
            Double askCache = null;
            try {
                askCache = BaseUtils.isNotEmpty(ask) ? parsePrice(ask, response) : null;
            } catch (NumberFormatException ignored) {
            }
            // Side 'B' prefers the bid and side 'S' the ask; if the preferred side is unset, the
            // fallbacks below are tried.
            if ((side) == 'B') {
                if (!utils.CommonUtils2.isUnset(bidCache)) {
                    return bidCache;
                }
            } else if ((side) == 'S' && !utils.CommonUtils2.isUnset(askCache)) {
                return askCache;
            }
            if (!utils.CommonUtils2.isUnset(bidCache) && !utils.CommonUtils2.isUnset(askCache)) {
                try {
                    return parsePrice(Double.valueOf((bidCache + askCache) / 2).toString(), response);
                } catch (NumberFormatException ignored) {
                }
            }
            String lastPriceValue = StringUtils.clean(BaseUtils.asString(order.getLastPrice()));
            if (BaseUtils.isNotEmpty(lastPriceValue)) {
                try {
                    Double lastPrice = parsePrice(lastPriceValue, response);
                    if (!utils.CommonUtils2.isUnset(lastPrice)) {
                        return lastPrice;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            if (!utils.CommonUtils2.isUnset(bidCache)) {
                return bidCache;
            }
            if (!utils.CommonUtils2.isUnset(askCache)) {
                return askCache;
            }
        }
        return 0.0;
    }

    /**
     * Formats with no currency text.
     */
    public static String formatValueDefault(Double price, PriceRule priceRule) {
        return formatValue(price, priceRule, null);
    }

    /** No-op progress callback for cost report encryption. */
    public static void acceptIndex(int i) {}
}
