/*
 * Holds the order-entry rules parsed from one server message, covering prices, sizes, increments,
 * order types, times in force, accounts and feature flags. fromRules reads each field from the
 * parsed field map into the setters. It builds the price thresholds and their labels from a second
 * parse of the message, then configures the price rule before handing it to the increment presets.
 * Later calls work on that state: labelForValue maps a price to its increment label through the
 * parallel thresholds and labels, parseOrderTypes caches order types until setOrderTypes changes
 * them, and the rounding and magnifier helpers use decimalPlaces and priceMagnifier. Static
 * helpers format quantities and amounts for display, and in this class they use the shared
 * grouping-free shortFormat only through copies.
 */
package orders;

import account.AllocationAccount;
import account.AllocationDataHolder;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.ui.component.TickSizeRules;
import atws.shared.util.BaseUIUtil;
import control.Control;
import control.PriceRule;
import app.contract3.SecType;
import app.message.FixFieldMap;
import app.message.FixParser;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import app.text.DelimitedTokenizer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Vector;


import utils.CommonUtils2;
import utils.NumberUtils;
import utils.StringList;
import utils.VectorList;

/**
 * Rules according to which an order can be submitted.
 */
public class OrderRulesResponse
{
    public enum QuantityDisplayMode {
        QUANTITY,
        AMOUNT;
    }

    /**
     * True only when TickSizeRules.isFractional(n) is false, a batch size is given, and n is
     * positive but not a whole multiple of it. With a batch of 100, 250 gives 250 % 100 = 50 and
     * is invalid, 50 is below 100 and is invalid, and 300 is valid. A null batch size, or n of
     * zero or less, is never invalid.
     */
    public static boolean isInvalidMultiple(double n, Integer batchSize) {
        return !TickSizeRules.isFractional(n) &&
                null != batchSize &&
                n > 0 &&
                (n < batchSize || n % batchSize != 0);
    }

    /**
     * Always prints three decimals, so 2 becomes "2.000". fromRules uses it as the size format
     * when the message has no decimal places, and formatValue uses it when no size format is
     * passed.
     */
    public static final DecimalFormat threeDecimalFormat = NumberUtils.createPatternFormat("0.000");
    public static final DecimalFormat shortFormat = NumberUtils.createFormat();

    static {
        // Grouping is turned off so formatPlain gives 12345.5 rather than a grouped string. This
        // instance is shared; formatPlain and getSizeStepText work on their own copies of it.
        shortFormat.setGroupingUsed(false);
    }

    /**
     * Built on first use by getPriceRules from priceDisplayRule and priceDisplayValue and kept
     * afterwards, so later changes to those two fields do not reach it.
     */
    public PriceRule priceRules;
    public Double limitPrice;
    public Double stopPrice;
    /**
     * Stays -1 until fromRules stamps the current time; fromRulesWithTime then replaces it with
     * the token's time.
     */
    public long timestampMillis = -1;

    public Integer priceDisplayRule;
    public String priceDisplayValue;
    public Integer sizeIncrement;

    public String accountId;
    public Double minimumSize;
    public Double orderSize;
    public String orderTypes;
    public String optAccounts;
    public List<ExchangeCapabilities> timesInForce;
    public boolean fractionalSizesAllowed;
    /**
     * Filled by fromRules from the increment list field; getOptionalValues returns this same list.
     */
    public List<String> priceIncrementList = new ArrayList<String>();

    /**
     * Holds one label per entry of thresholds, in the same order; addThreshold appends here while
     * it writes thresholds by index.
     */
    public final StringList labels = new StringList();

    public String sizeLabel;
    public String priceLabel;

    /**
     * Decimal places which should be used; null or a special value means no rounding.
     */
    public Integer decimalPlaces;

    public Integer priceMagnifier;
    public Integer requiredMultiple;
    public Integer pricePrecision;
    /**
     * Set by fromRules with exactly as many fraction digits as the message's decimal places, or to
     * threeDecimalFormat when there are none.
     */
    public DecimalFormat sizeFormat;
    /**
     * Result of parseOrderTypes, reused until setOrderTypes clears it on a changed order type
     * string.
     */
    public ContactUsFetcher orderTypeCache;
    /**
     * Price levels paired by position with labels. labelForValue stops at the first level above a
     * value, so the levels are read as ascending.
     */
    public double[] thresholds;
    public PrecisionRule precisionRule;
    public OrderPresets incrementRule;
    public boolean cashQtyEnabled;
    public boolean fractionalAmountAllowed;
    public boolean fractionalSupported;
    public OrderRulesType rulesType;
    public String amountLabel;
    public OrderInfo info;
    public OrderNotice notice;
    public OrderConditions orderConditions;
    public boolean overnightEligible;
    public String currency;
    public Integer cashIncrement;
    public List<String> accountNames;
    public boolean algoEligible;
    /** The accounts the order may be placed for; null when the rules name none. */
    public List<String> allocations;
    public List<IbAlgos.Strategy> ibAlgoStrategies = new ArrayList<>();
    /** The order attribute characters the rules offer; null until a message carries them. */
    public Vector attributeOptions;
    public boolean cashQuantityWarning;
    /** No message of the code carries it yet; false until one does. */
    public boolean valid;
    public String cashQuantityHint;

    /**
     * Builds rules response from the given message.
     */
    public static OrderRulesResponse fromRules(MessageProxy message) {
        OrderRulesResponse responseInstance = new OrderRulesResponse();
        final FixFieldMap fieldMap = message.getParsedMessage();

        // Stamped with the current time here; fromRulesWithTime overwrites it with the token's own
        // time afterwards.
        responseInstance.setTimestampMillis(System.currentTimeMillis());

        responseInstance.setAccountId(message.getRawMessage());
        responseInstance.setLimitPrice(FixTags.LIMIT_PRICE_2.readValue(fieldMap));
        responseInstance.setStopPrice(FixTags.STOP_PRICE_2.readValue(fieldMap));
        responseInstance.setPriceDisplayRule(FixTags.PRICE_DISPLAY_RULE.readValue(fieldMap));
        responseInstance.setPriceDisplayValue(FixTags.PRICE_DISPLAY_VALUE.readFrom2(fieldMap));
        responseInstance.setSizeIncrement(FixTags.SIZE_INCREMENT.readValue(fieldMap));
        Number orderSize = FixTags.ORDER_SIZE.readFrom3(fieldMap);
        // Stays null when the field is missing; any Number form is turned into a double.
        responseInstance.setOrderSize(orderSize != null ? orderSize.doubleValue() : null);
        responseInstance.setMinimumSize(NumberUtils.parseDoubleSafe(FixTags.MINIMUM_SIZE.readFrom2(fieldMap)));
        responseInstance.setRequiredMultiple(FixTags.REQUIRED_MULTIPLE.readValue(fieldMap));
        responseInstance.setOptAccounts(FixTags.OPT_ACCOUNTS.readFrom2(fieldMap));
        responseInstance.setOrderTypes(FixTags.ORDER_TYPES.readFrom2(fieldMap));
        responseInstance.setTimesInForce(FixTags.TIMES_IN_FORCE.readFrom2(fieldMap));
        responseInstance.setSizeLabel(FixTags.SIZE_LABEL.readFrom2(fieldMap));
        responseInstance.setPriceLabel(FixTags.PRICE_LABEL.readFrom2(fieldMap));
        final Integer decPlaces = FixTags.DECIMAL_PLACES.readValue(fieldMap);
        responseInstance.setDecimalPlaces(decPlaces);
        // Uses the value read from the message, with equal minimum and maximum fraction digits, so
        // 2 places format 5 as "5.00".
        if (decPlaces != null) {
            final DecimalFormat decimalFormat = NumberUtils.createFormat();
            decimalFormat.setMinimumFractionDigits(decPlaces);
            decimalFormat.setMaximumFractionDigits(decPlaces);
            responseInstance.setSizeFormat(decimalFormat);
        } else {
            responseInstance.setSizeFormat(threeDecimalFormat);
        }
        responseInstance.setPricePrecision(FixTags.PRICE_PRECISION.readValue(fieldMap));
        responseInstance.setAmountLabel(FixTags.AMOUNT_LABEL.readFrom2(fieldMap));

        responseInstance.setPriceMagnifier(FixTags.PRICE_MAGNIFIER.readValue(fieldMap));
        final boolean fractionalEnabled = CommonUtils2.booleanOrDefault(FixTags.FRACTIONAL_SIZES_ALLOWED.readValue(fieldMap), false);
        responseInstance.setFractionalSizesAllowed(fractionalEnabled);
        final String priceRules = FixTags.PRICE_INCREMENT_LIST.readFrom2(fieldMap);
        if (!CommonUtils2.isEmpty(priceRules)) {
            // Splits on AllocationDataHolder.codeSeparator when the allowed features ask for it,
            // otherwise on commas. A missing or empty field leaves the list empty.
            final String priceDelimiter = Control.getInstance().getAllowedFeatures().useCodeSeparator()
                    ? AllocationDataHolder.codeSeparator
                    : ",";
            responseInstance.priceIncrementList.addAll(Arrays.asList(priceRules.split(priceDelimiter)));
        }

        // The repeated threshold and label fields are read as lists from a fresh parse of the
        // whole message rather than from fieldMap.
        final FixFieldMap parsedMessage = FixParser.parseToMap(message.getMessage());

        List<String> priceDisplayRules = parsedMessage.getList(FixTags.PRICE_THRESHOLDS.getId());
        List<String> priceLabels = parsedMessage.getList(FixTags.PRICE_INCREMENT_LABELS.getId());
        final int labelCount = priceDisplayRules.size();
        responseInstance.thresholds = new double[labelCount];
        // Must come after setPriceDisplayRule and setPriceDisplayValue above, because
        // getPriceRules builds and caches the rule from them on its first call.
        final PriceRule rule = responseInstance.getPriceRules();
        // Each threshold string is parsed with the price rule and paired with the label at the
        // same position, so the labels list must be at least as long as the thresholds list.
        for (int i = 0; i < labelCount; i++) {
            responseInstance.addThreshold(rule.parse(priceDisplayRules.get(i)).toDouble(), priceLabels.get(i), i);
        }
        rule.setFractional(fractionalEnabled);
        rule.setNegativeCapable(CommonUtils2.booleanOrDefault(FixTags.NEGATIVE_CAPABLE.readValue(fieldMap), false));
        // The presets get the rule only after its fractional and negative flags are set, so they
        // see the configured rule.
        responseInstance.setIncrementRule(OrderPresets.fromJson(FixTags.INCREMENT_RULE.readSubString(parsedMessage, 0), rule));


        // With no thresholds both arrays stay empty, hasPriceLabels returns false and toString
        // shows no increment.
        if (labelCount == 0) {
            CommonUtils2.logErrorMessage("Empty price increment rules received:" + message);
        }
        final String rulesPrecisionConfig = FixTags.RULES_PRECISION.readFrom2(parsedMessage);
        // A missing precision field leaves precisionRule null.
        if (rulesPrecisionConfig != null) {
            responseInstance.setRulesPrecision(PrecisionRule.fromString(rulesPrecisionConfig));
        }
        responseInstance.setFractionalSizesAllowed(fractionalEnabled);
        rule.setFractional(fractionalEnabled);
        // Defaults to false when the field is missing, like the neighbouring flags.
        responseInstance.fractionalSupported = CommonUtils2.booleanOrDefault(FixTags.FRACTIONAL_SUPPORTED.readValue(fieldMap), false);
        responseInstance.setCashQtyEnabled(CommonUtils2.booleanOrDefault(FixTags.CASH_QTY_ENABLED.readValue(fieldMap), false));
        responseInstance.setFractionalAmountAllowed(CommonUtils2.booleanOrDefault(FixTags.FRACTIONAL_AMOUNT_ALLOWED.readValue(fieldMap), false));
        responseInstance.overnightEligible = CommonUtils2.booleanOrDefault(FixTags.OVERNIGHT_ELIGIBLE.readValue(fieldMap), false);
        responseInstance.currency = FixTags.CURRENCY.readValue(fieldMap);
        responseInstance.cashIncrement = FixTags.CASH_QUANTITY_INCREMENT.readValue(fieldMap);
        responseInstance.algoEligible = CommonUtils2.booleanOrDefault(FixTags.ALGO_ELIGIBLE.readValue(fieldMap), false);
        // Accounts are split on ";", as AllocationDataHolder splits its account lists.
        final String allocations = FixTags.ALLOWED_ALLOCATIONS.readFrom2(fieldMap);
        // For example, "A1;A2" gives [A1, A2]; a missing or empty field gives null rather than an
        // empty list.
        responseInstance.allocations = CommonUtils2.isNotEmpty(allocations) ? Arrays.asList(allocations.split(";")) : null;
        responseInstance.ibAlgoStrategies = IbAlgos.parse(FixTags.INCLUDE_ALGOS.readFrom2(fieldMap));
        final String info = FixTags.ORDER_INFO.readFrom2(fieldMap);
        // info and notice stay null when their fields are missing; the notice takes its id and
        // text from two fields.
        responseInstance.info = info != null ? new OrderInfo(info) : null;
        final String noticeId = FixTags.MUNI_COMPLIANCE.readFrom2(fieldMap);
        responseInstance.notice = noticeId != null ? new OrderNotice(noticeId, FixTags.MUNI_COMPLIANCE_STR.readFrom2(fieldMap)) : null;

        return responseInstance;
    }

    /**
     * Builds rules response from the timed token, keeping the token's timestamp.
     */
    public static OrderRulesResponse fromRulesWithTime(TimedToken token) {
        // The token's text is parsed exactly as a message is in fromRules; only the timestamp
        // differs.
        OrderRulesResponse response = fromRules(new MessageProxy(token.getToken()));
        response.setTimestampMillis(token.getTimestamp());
        return response;
    }

    /**
     * Splits on ";" and numbers only the tokens that ExchangeCapabilities accepts, counting from
     * 0, so a rejected token is logged and uses no number. For "A;B;C" with B rejected, A gets 0
     * and C gets 1. Null or empty input gives an empty list.
     */
    public static List parseTifs(String tifs) {
        List result = new ArrayList();
        if (CommonUtils2.isNotEmpty(tifs)) {
            DelimitedTokenizer tokenizer = new DelimitedTokenizer(tifs, ";");
            int tifNum = 0;
            while (tokenizer.hasMoreTokens()) {
                final String nextToken = tokenizer.nextToken();
                if (ExchangeCapabilities.isValidExchange(nextToken)) {
                    result.add(new ExchangeCapabilities(nextToken, tifNum++));
                } else {
                    CommonUtils2.logErrorMessage(String.format("OrderRulesResponse.parseTifs: unknown tif \"%s\"", nextToken));
                }
            }
        }
        return result;
    }

    /**
     * Divides the amount by the price magnifier when the rules are magnified.
     *
     * @param amount        amount.
     * @param rulesResponse rules response.
     * @return Scaled amount.
     */
    public static Double scaleForMagnifier(Double amount, OrderRulesResponse rulesResponse) {
        // Divides only when CommonUtils2 finds the amount neither null nor special and the rules
        // are magnified, meaning a magnifier above 1. A magnifier of 100 turns 250 into 2.5.
        // Otherwise the amount, null included, comes back unchanged.
        if (!CommonUtils2.isNullOrSpecialDouble(amount) && rulesResponse != null && rulesResponse.isMagnified()) {
            return amount / CommonUtils2.intOrDefault(rulesResponse.getPriceMagnifier(), 1);
        } else {
            return amount;
        }
    }

    public static OrderRulesResponse createDefault() {
        return createWithIncrement("1");
    }

    /** Creates OrderRules response with supplied price increment as its only label */
    public static OrderRulesResponse createWithIncrement(String incrementString) {
        OrderRulesResponse response = new OrderRulesResponse();
        // A single level at 1 with the given label, so labelForValue returns that label for every
        // value.
        response.thresholds = new double[]{1};
        response.addThreshold(1, incrementString, 0);
        return response;
    }

    /**
     * Null rules never allow a cash quantity.
     */
    public static boolean isCashQtyAllowed(OrderRulesResponse rules) {
        if (rules != null) {
            return rules.isCashQtyEnabled();
        }
        return false;
    }

    public static String formatValue(double v, SecType sectype, char orderQtyVal, DecimalFormat sizeFormat) {
        // Fractional quantity types use the given size format, or three fixed decimals when it is
        // null; other types use formatPlain. So 2 gives "2.000" in the first case and "2" in the
        // second.
        if (OrderUtils.isFractionalQuantityType(orderQtyVal, sectype)) {
            return sizeFormat != null ? sizeFormat.format(v) : threeDecimalFormat.format(v);
        } else {
            return formatPlain(v);
        }
    }

    public static String formatPlain(double v) {
        // Whole values print with no fraction, so 12.0 gives "12"; other values keep as many
        // decimals as their decimal scale.
        if (v == (long)v)
            return Long.toString((long)v);
        else {
            DecimalFormat format = (DecimalFormat) shortFormat.clone();
            // The decimal scale of the value sets the maximum digits. Only a copy of the shared
            // shortFormat is changed.
            format.setMaximumFractionDigits(BigDecimal.valueOf(v).scale());
            return format.format(v);
        }
    }

    public static String formatQuantity(final Double val, boolean hasAlgo, SecType sectype, char orderQtyTag, QuantityDisplayMode qtyDisplayMode, final String orderSizeUnitStr, final String secTypeCurrency) {
        // val is unboxed for formatValue, so it must not be null. No size format is passed, so
        // fractional types get three decimals.
        String res = formatValue(val, sectype, orderQtyTag, null);

        // Algo orders show the bare number with no unit or currency.
        if (hasAlgo)
            return res;

        switch (qtyDisplayMode) {
            case QUANTITY:
                // In right-to-left layouts the unit goes first, so 100 with unit U gives "U 100";
                // otherwise it gives "100 U".
                if (BaseUIUtil.isRtl()) {
                    res = orderSizeUnitStr + ' ' + res;
                } else {
                    res = res + ' ' + orderSizeUnitStr;
                }
                break;
            case AMOUNT:
                // Only USD gets a symbol prefix, as in "$150"; any other currency follows the
                // number after a space, as in "150 EUR".
                if ("USD".equals(secTypeCurrency)) {
                    res = "$" + res;
                } else {
                    res = res + ' ' + secTypeCurrency;
                }
                break;
        }

        return res;
    }

    public static String formatAmount(final Double amount, boolean hasAlgo, final String amountLabel, SecType sectype, final String secTypeCurrency, final boolean usSecTypeCurrency, char authOrderQtyVal, boolean addCurrencyNumberInBrackets, DecimalFormat sizeFormat) {
        // amount is unboxed here, so it must not be null.
        String res = formatValue(amount, sectype, authOrderQtyVal, sizeFormat);

        if (hasAlgo)
            return res;

        // A non-empty amount label is a format pattern applied with the formatted number as its
        // only argument, and it takes precedence over the currency handling below.
        if (CommonUtils2.isNotEmpty(amountLabel))
            return String.format(amountLabel, res);

        // These branches format with formatPlain, not the size format, so 12.5 in EUR without a
        // symbol gives "12.5 EUR". The symbol is looked up only when addCurrencyNumberInBrackets
        // is set, and it is used only when non-empty.
        if (usSecTypeCurrency && CommonUtils2.isNotEmpty(secTypeCurrency)) {
            String currencySymbol = null;
            if (addCurrencyNumberInBrackets) {
                currencySymbol = OrderUtils.getCurrencySymbol(secTypeCurrency);
            }
            if (CommonUtils2.isNotEmpty(currencySymbol)) {
                return BaseUIUtil.applyBidi(currencySymbol + formatPlain(amount)).toString();
            } else {
                return BaseUIUtil.applyBidi(formatPlain(amount) + ' ' + secTypeCurrency).toString();
            }
        }

        return res;
    }

    public Double getLimitPrice() {
        return limitPrice;
    }

    /**
     * Checks the price against the given order type.
     *
     * @param orderType order type.
     * @param price     price.
     */
    public boolean isEditableFor(OrderType orderType, Double price) {
        return TickSizeRules.isFractional(price) &&
               orderType != null &&
               !orderType.hasFractionalQuantity();
    }

    public void setLimitPrice(Double limitPrice) {
        this.limitPrice = limitPrice;
    }

    public boolean isInvalidSize(double size) {
        // With requiredMultiple null no size is invalid; see isInvalidMultiple for the arithmetic.
        return isInvalidMultiple(size, requiredMultiple);
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public PrecisionRule getRulesPrecision() {
        return precisionRule;
    }

    public void setRulesPrecision(PrecisionRule rulesPrecision) {
        this.precisionRule = rulesPrecision;
    }

    public void setFractionalSizesAllowed(boolean fractionalSizesAllowed) {
        this.fractionalSizesAllowed = fractionalSizesAllowed;
    }

    public void setOptAccounts(String optAccounts) {
        this.optAccounts = optAccounts;
    }

    public OrderPresets getIncrementRule() {
        return incrementRule;
    }

    public void setIncrementRule(OrderPresets incrementRule) {
        this.incrementRule = incrementRule;
    }

    /**
     * @return increment rule, if present.
     */
    public Optional<OrderPresets> findIncrementRule() {
        return Optional.ofNullable(incrementRule);
    }

    public Double getOrderSize() {
        return orderSize;
    }

    public void setOrderSize(Double orderSize) {
        this.orderSize = orderSize;
    }

    /**
     * Depending on the decimal places, calculates order size step as fraction, so that order size can be incremented this way.
     *
     * @return Text representing step fraction.
     */
    public String getSizeStepText() {
        // Null or special decimal places give null instead of a step.
        if (CommonUtils2.isNullOrSpecialInt(decimalPlaces)) {
            return null;
        }
        // For example, 3 decimal places give a step of 0.001. Only a copy of the shared
        // shortFormat is changed.
        double stepFraction = 1 / Math.pow(10, decimalPlaces);
        DecimalFormat format = (DecimalFormat) shortFormat.clone();
        format.setMaximumFractionDigits(decimalPlaces);
        return format.format(stepFraction);
    }

    public String getOrderTypes() {
        return orderTypes;
    }

    public void setOrderTypes(String orderTypes) {
        // The cache is cleared only when the new string differs, compared ignoring case; an equal
        // string keeps the cached order types.
        if (!CommonUtils2.equalsIgnoreCaseNullable(this.orderTypes, orderTypes)) {
            this.orderTypes = orderTypes;
            // invalidate OrderType cache
            if (!CommonUtils2.isEmptyCollection(orderTypeCache)) {
                orderTypeCache.clear();
            }
        }
    }

    public void setFractionalAmountAllowed(boolean fractionalAmountAllowed) {
        this.fractionalAmountAllowed = fractionalAmountAllowed;
    }

    public boolean isFractionalAmountAllowed() {
        return fractionalAmountAllowed;
    }

    public void setPriceDisplayRule(Integer priceDisplayRule) {
        this.priceDisplayRule = priceDisplayRule;
    }

    public void setPriceDisplayValue(String priceDisplayValue) {
        this.priceDisplayValue = priceDisplayValue;
    }

    /**
     * @param index label index.
     * @return label at specified index.
     */
    public String labelAt(int index) {
        return labels.getString(index);
    }

    public String labelForValue(double value) {
        int index = 0;
        // The update "index = i++" records each level the value reaches before moving on, so index
        // ends at the last level not above the value, or 0 when the value is below the first. With
        // thresholds {0, 1, 10}, 5 gives index 1, 20 gives 2 and -1 gives 0.
        for (int i = 0; i < thresholds.length && value >= thresholds[i]; index = i++) {}
        return labels.getString(index);
    }

    public String labelForPrice(String priceStr) {
        // The price string is parsed with the cached price rule before its label is looked up.
        return labelForValue(getPriceRules().parse(priceStr).toDouble());
    }

    /**
     * index must equal the number of labels already added and lie within the thresholds array,
     * which the caller allocates beforehand; otherwise the two fall out of step.
     */
    public void addThreshold(double threshold, String label, int index) {
        thresholds[index] = threshold;
        labels.add(label);
    }

    public Integer getPriceMagnifier() {
        return priceMagnifier;
    }

    public void setPriceMagnifier(Integer priceMagnifier) {
        this.priceMagnifier = priceMagnifier;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isCompatible() {
        return fractionalSupported;
    }

    public List<String> getOptionalValues() {
        return this.priceIncrementList;
    }

    public void setDecimalPlaces(Integer decimalPlaces) {
        // When SecType.isSessionReady() is true the given value is not kept and 16 is stored
        // instead.
        this.decimalPlaces = SecType.isSessionReady() ? Integer.valueOf(16) : decimalPlaces;
    }

    public Integer getDecimalPlaces() {
        return decimalPlaces;
    }

    public boolean hasValidIncrement() {
        // False when there is no increment rule.
        return findIncrementRule().filter(OrderPresets::isNoChild).isPresent();
    }

    public Integer getRequiredMultiple() {
        return requiredMultiple;
    }

    public Integer getPricePrecision() {
        return pricePrecision;
    }

    public void setRequiredMultiple(Integer requiredMultiple) {
        this.requiredMultiple = requiredMultiple;
    }

    public void setPricePrecision(Integer pricePrecision) {
        this.pricePrecision = pricePrecision;
    }

    public String getSizeLabel() {
        return sizeLabel;
    }

    public void setSizeLabel(String sizeLabel) {
        this.sizeLabel = sizeLabel;
    }

    public String getPriceLabel() {
        return priceLabel;
    }

    public Double getMinimumSize() {
        return minimumSize;
    }

    public void setPriceLabel(String priceLabel) {
        this.priceLabel = priceLabel;
    }

    public void setMinimumSize(Double minimumSize) {
        this.minimumSize = minimumSize;
    }

    public Integer getSizeIncrement() {
        return sizeIncrement;
    }

    public void setCashQtyEnabled(boolean cashQtyEnabled) {
        this.cashQtyEnabled = cashQtyEnabled;
    }

    public void setSizeIncrement(Integer sizeIncrement) {
        this.sizeIncrement = sizeIncrement;
    }

    public boolean isCashQtyEnabled() {
        return cashQtyEnabled;
    }

    public Double getStopPrice() {
        return stopPrice;
    }

    public void setStopPrice(Double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public boolean hasIncrementPrecision() {
        // False when there is no increment rule.
        return findIncrementRule().filter(OrderPresets::isScenarioOnly).isPresent();
    }

    public DecimalFormat getSizeFormat() {
        return sizeFormat;
    }

    public List<ExchangeCapabilities> getTimesInForce() {
        return timesInForce;
    }

    public void setSizeFormat(DecimalFormat sizeFormat) {
        this.sizeFormat = sizeFormat;
    }

    public void setTimesInForce(String tifs) {
        // Replaces the list with a freshly parsed one; see parseTifs.
        timesInForce = parseTifs(tifs);
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public void setTimestampMillis(long timestampMillis) {
        this.timestampMillis = timestampMillis;
    }

    public VectorList toCharList() {
        // Each character of optAccounts becomes one element, so "AB" gives 'A' and 'B'; null or
        // empty gives an empty list.
        VectorList list = new VectorList();
        if (CommonUtils2.isNotEmpty(optAccounts)) {
            for (int i = 0; i < optAccounts.length(); ++i) {
                list.add(new Character(optAccounts.charAt(i)));
            }
        }
        return list;
    }

    public String getAmountLabel() {
        return amountLabel;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer("OrderRulesResponse[limitPrice=").append(limitPrice);
        buffer.append(", stopPrice=").append(stopPrice);
        buffer.append(", orderSize=").append(orderSize);
        buffer.append(", sizeIncrement=").append(sizeIncrement);
        buffer.append(", orderTypes=").append(orderTypes);
        buffer.append(", optAccounts=").append(optAccounts);
        buffer.append(", priceDisplayRule=").append(priceDisplayRule);
        buffer.append(", priceDisplayValue=").append(priceDisplayValue);
        // requiredMultiple is printed only when set, and the increment shown is the first label.
        if (requiredMultiple != null) {
            buffer.append(", requiredMultiple=").append(requiredMultiple);
        }
        String increment = hasPriceLabels() ? labelAt(0) : "NOT AVAILABLE";
        buffer.append(", priceIncrement=").append(increment);
        return buffer.append(']').toString();
    }

    public ContactUsFetcher parseOrderTypes(boolean ignoreWebOnly) {
        // The list is built only while the cache is empty, and ignoreWebOnly applies only then, so
        // a later call returns the cached list whatever flag it passes. With the flag set, types
        // whose token is not available are dropped.
        if (CommonUtils2.isEmptyCollection(orderTypeCache)) {
            ContactUsFetcher result = new ContactUsFetcher();
            if (CommonUtils2.isNotEmpty(orderTypes)) {
                DelimitedTokenizer tokenizer = new DelimitedTokenizer(orderTypes, ";");
                while (tokenizer.hasMoreTokens()) {
                    OrderType type = new OrderType(tokenizer.nextToken());
                    if (ignoreWebOnly && !type.getToken().isAvailable()) {
                        continue;
                    }
                    result.add(type);
                }
                // Stored only when orderTypes is non-empty; if every type was dropped the stored
                // list is empty and the next call rebuilds it.
                orderTypeCache = result;
            }
        }
        // When nothing is cached a new empty fetcher is returned and not stored.
        return !CommonUtils2.isEmptyCollection(orderTypeCache) ? orderTypeCache : new ContactUsFetcher();
    }

    public void setAmountLabel(String amountLabel) {
        this.amountLabel = amountLabel;
    }

    /** Whether the order may also trade in the overnight session. */
    public boolean supportsOvernight() {
        return overnightEligible;
    }

    public OrderInfo getInfo() {
        return info;
    }

    public OrderNotice getNotice() {
        return notice;
    }

    /** The bonds comparable to the order's bond; no message of the code carries them yet, so null until one does. */
    public ComparableBonds comparableBonds;

    public ComparableBonds getComparableBonds() {
        return comparableBonds;
    }

    public OrderConditions getOrderConditions() {
        return orderConditions;
    }

    public PriceRule getPriceRules() {
        // Created once from priceDisplayRule and priceDisplayValue, so those must be set before
        // the first call; changes to them after that are not picked up.
        if (priceRules == null) {
            priceRules = PriceRule.create(priceDisplayRule, priceDisplayValue);
        }
        return priceRules;
    }

    public OrderRulesType getRulesType() {
        return rulesType;
    }

    /**
     * Used to round user input to the client precision.
     *
     * @param price price.
     * @return rounded price.
     */
    public double roundToDecimals(double price) {
        // Rounds half down to decimalPlaces, so with 2 places 1.005 gives 1.00 and 1.006 gives
        // 1.01. The price passes through unchanged when TickSizeRules.isFractional says no, or
        // when the places are null or special.
        return TickSizeRules.isFractional(Double.valueOf(price)) && !CommonUtils2.isNullOrSpecialInt(decimalPlaces)
                ?
                BigDecimal.valueOf(price).setScale(decimalPlaces, RoundingMode.HALF_DOWN).doubleValue()
                :
                price;
    }

    public void setRulesType(OrderRulesType rulesType) {
        this.rulesType = rulesType;
    }

    public boolean isMagnified() {
        // A magnifier of 1 or less, null or special counts as not magnified, so scaleForMagnifier
        // never divides by it.
        return !CommonUtils2.isNullOrSpecialInt(priceMagnifier) && priceMagnifier > 1;
    }

    public boolean isRoundingNeeded(Double amount) {
        if (TickSizeRules.isFractional(amount)) {
            // Without usable decimal places, any amount that passes isFractional needs rounding.
            if (CommonUtils2.isNullOrSpecialInt(decimalPlaces)) {
                return true;
            }
            // Otherwise rounding is needed only if half-down rounding changes the amount: with 2
            // places, 1.25 stays the same and 1.255 becomes 1.25.
            double rounded = BigDecimal.valueOf(amount).setScale(decimalPlaces, RoundingMode.HALF_DOWN).doubleValue();
            return rounded != amount;
        }
        return false;
    }

    public boolean isCashAmountAllowed(AllocationAccount alloc, Double amount, final SecType secType) {
        // Requires a stock, an amount that passes TickSizeRules.isFractional, and a single
        // non-group allocation account.
        return SecType.isStock(secType) &&
                TickSizeRules.isFractional(amount) &&
                alloc != null &&
                !alloc.isGroupAllocation();
    }

    public boolean hasPriceLabels() {
        return labels.size() > 0;
    }

    /** Currency of the cash quantity. */
    public String currency() {
        return currency;
    }

    /** Whether the order may use the server's algo strategies. */
    public boolean supportsIbAlgo() {
        return algoEligible;
    }

    public Vector getAttributeOptions() {
        return attributeOptions;
    }

    /** Whether a cash quantity order needs the cash quantity warning first. */
    public boolean hasCashQuantityWarning() {
        return cashQuantityWarning;
    }

    public String getCashQuantityHint() {
        return cashQuantityHint;
    }

    public List<String> getAllocations() {
        return allocations;
    }

    public List<IbAlgos.Strategy> getIbAlgoStrategies() {

        return ibAlgoStrategies;
    }

    public Integer cashIncrement() {

        return cashIncrement;
    }

    /** Account names sent with the rules; null when none came. */
    public List<String> accountNames() {
        return accountNames;
    }

    public boolean isBelowMinimum(Double quantity) {
        // False when either value is missing; with a minimum of 10, 5 is below it and 10 is not.
        return minimumSize != null && quantity != null && quantity < minimumSize;
    }

    /** The rule for quantities: as many decimals as the rules allow for the size. */
    public PriceRule quantityRule() {
        // A new rule on each call, with 0 decimals when decimalPlaces is null.
        PriceRule rule = PriceRule.createDefault();
        rule.setDecimals(CommonUtils2.intOrDefault(decimalPlaces, 0));
        return rule;
    }

    /** The check above on the opt accounts and the limit price that these rules hold. */
    public boolean hasOptAccountsAndPrice() {
        // Uses this object's own opt accounts and limit price as the arguments.
        return hasOptAccountsAndPrice(optAccounts, getLimitPrice());
    }

    public boolean hasOptAccountsAndPrice(String optAccounts, Double price) {

        return TickSizeRules.isFractional(price) && CommonUtils2.isNotEmpty(optAccounts);
    }
}
