/*
 * Parses an order rules JSON payload into preset values and flags. Static helpers build a
 * secondary request, attach sub-results for profit taker and stop loss, and merge one parsed
 * result into another. The constructor reads the "DV" entry into an OrderPreset, the "D" entry
 * into size, time in force and account fields, and the top-level error, name, display message and
 * "FG" flags. Steps that meet an invalid marker record an index in invalidFields, a shared set
 * that attachPresets and mergeFrom keep adding rule ids to. Parsing stops at the first
 * JSONException and keeps whatever fields were already set.
 */
package orders;

import account.AllocationAccount;
import account.AllocationDataHolder;

import control.AllowedFeatures;
import control.Control;
import control.PriceRule;
import control.PriceValue;
import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPresets {

    /**
     * Descriptors for keys of the "D" entry. The constructor reads them through parseTif and
     * parseField, and buildSecondaryRequest writes values back under the same keys.
     */
    public static final OrderPreset.OrderPresetField TIF_FIELD = new OrderPreset.OrderPresetField("TIF", 8, 14, 15);
    public static final OrderPreset.OrderPresetField SIZE_FIELD = new OrderPreset.OrderPresetField("SIZE", 2);
    public static final OrderPreset.OrderPresetField CASH_SIZE_FIELD = new OrderPreset.OrderPresetField("CASH_SIZE", 2);
    public static final OrderPreset.OrderPresetField DSZ_FIELD = new OrderPreset.OrderPresetField("DSZ", 3);

    /**
     * Indices of invalid fields plus preset rule ids. The LinkedHashSet drops duplicates and keeps
     * first-insertion order.
     */
    public Set<Integer> invalidFields = new LinkedHashSet<>();
    public OrderPreset preset;

    public boolean hasDefault;
    public TimeInForce tif;
    public String pax;
    public String mktTif;
    public String defaultAccount;
    public boolean hasDifferentDefaultAccount;
    public Double size;
    public Double cashSize;
    public Double dsz;
    public Boolean pmAlgo;
    public String strategy;
    public String errorMessage;
    public String presetName;
    public boolean costReport;
    public String url;

    /**
     * Null when the payload has no "FG" array, false when the array lacks "BLK", and true when
     * "BLK" appears.
     */
    public Boolean blocked;
    /** Whether the preset is blank; null until a message carries it. */
    public Boolean blank;
    public boolean closeOnly;
    public boolean scenarioOnly;
    public boolean pnsOnly;
    public boolean noChild;
    public boolean brEnabled;

    /**
     * When content is empty it logs and returns with every field at its default; fromJson avoids
     * building such an instance by returning null.
     */
    public OrderPresets(String content, final PriceRule priceRule) {
        if (!CommonUtils2.isNotEmpty(content)) {
            CommonUtils2.logErrorMessage("JSON payload (8082) in OrderRulesResponse message is null. Cannot create Order Presets.");
            return;
        }
        try {
            JSONObject json = new JSONObject(content);

            if (Control.isDebugEnabled()) CommonUtils2.logMessage("OrderPresets<> json=" + json);

            JSONObject dv = json.optJSONObject("DV");
            if (dv == null) dv = new JSONObject();
            Iterator<String> it = dv.keys();
            // Only the first key of "DV" is read; any further keys are ignored.
            if (it.hasNext()) {
                String str = it.next();
                OrderTypeToken token = OrderTypeToken.fromDisplayName(str);
                // A key resolving to noneToken yields a placeholder preset, index 16 and
                // hasDefault only when OrderPreset.isInvalid accepts it; otherwise no preset is
                // set at all.
                if (OrderTypeToken.noneToken.equals(token)) {
                    if (OrderPreset.isInvalid(str)) {
                        OrderPreset dummy = new OrderPreset();
                        dummy.setOrderType(OrderTypeToken.noneToken);
                        setPreset(dummy);
                        invalidFields.add(16);
                        hasDefault = true;
                    }
                } else {
                    JSONObject dvField = dv.getJSONObject(str);
                    // Any other order type is parsed by OrderPreset.fromJson, and its rule ids
                    // join invalidFields only when a preset comes back.
                    OrderPreset preset = OrderPreset.fromJson(token, dvField, priceRule);
                    if (preset != null) {
                        setPreset(preset);
                        invalidFields.addAll(preset.getRuleIds());
                    }
                }
                if (Control.isDebugEnabled()) CommonUtils2.logMessage(" invalidFields=" + invalidFields);
            }

            // A payload lacking D, such as an error-only one, is read as an empty D.
            JSONObject d = json.optJSONObject("D");
            if (d == null) d = new JSONObject();
            tif = parseTif(d);
            // PAX falls back to "5" when the key is missing.
            pax = d.optString("PAX", "5");
            mktTif = d.optString("MKT_TIF");
            boolean promoPush = AllowedFeatures.isPromoPush();
            // Both default account fields are read only when promo push is allowed; otherwise the
            // account stays null and the flag false.
            defaultAccount = promoPush ? d.optString("DEFAULT_ACCT") : null;
            hasDifferentDefaultAccount = promoPush && d.optBoolean("HAS_DIFFERENT_DEFAULT_ACCT");

            size = parseField(d, SIZE_FIELD);
            cashSize = parseField(d, CASH_SIZE_FIELD);
            dsz = parseField(d, DSZ_FIELD);
            // isNull is true for a missing key or JSON null, leaving pmAlgo null. A present
            // non-boolean value makes getBoolean throw, which jumps to the catch and leaves every
            // later field unset.
            pmAlgo = d.isNull("PMALGO") ? null : d.getBoolean("PMALGO");
            strategy = d.optString("STRATEGY");

            errorMessage = json.optString("ERR");
            presetName = json.optString("PN");
            // The simulation feature turns the cost report on regardless of the payload.
            costReport = AllowedFeatures.EU_COST_REPORT_SIMULATION.isEnabled() || json.optBoolean("COST_REPORT");

            JSONObject msg = json.optJSONObject("displayMessage");
            if (msg != null) {
                url = msg.optString("url");
            }

            JSONArray array = json.optJSONArray("FG");
            if (Control.isDebugEnabled()) CommonUtils2.logMessage(" FLAGS=" + array);
            if (array != null) {
                blocked = false;
                // Flags only ever switch on, so scanning backwards gives the same result as
                // scanning forwards; unknown strings are ignored and repeated flags are harmless.
                for (int i = array.length() - 1; i >= 0; i--) {
                    String s = array.getString(i);
                    if (CommonUtils2.equalStrings(s, "BLK")) {
                        blocked = true;
                    } else if (CommonUtils2.equalStrings(s, "CLS")) {
                        closeOnly = true;
                    } else if (CommonUtils2.equalStrings(s, "SCN")) {
                        scenarioOnly = true;
                    } else if (CommonUtils2.equalStrings(s, "PNS")) {
                        pnsOnly = true;
                    } else if (CommonUtils2.equalStrings(s, "NOCHILD")) {
                        noChild = true;
                    } else if (CommonUtils2.equalStrings(s, "BR")) {
                        brEnabled = true;
                    }
                }
            }
        } catch (JSONException e) {
            // Fields parsed before the failing call keep their values and the rest stay at
            // defaults.
            CommonUtils2.logErrorMessage("Could not parse json payload (8082) from OrderRulesResponse message.");
        }
    }

    // skips null values
    public static void putIfNotNull(JSONObject json, String key, Object val) throws JSONException {
        if (val != null) json.put(key, val);
    }

    /**
     * Resets the order preset to a default limit order with the given price.
     *
     * @param preset    order presets
     * @param price     default limit price
     * @param response  order rules response (supported order types)
     */
    public static void convertToDefaultLimitOrderWithInitialPrice(final OrderPresets preset, Double price, OrderRulesResponse response) {
        if (preset == null) return;
        // The time in force is read before any change so that a NONE value can be replaced by DAY
        // at the end.
        TimeInForce tif = preset.getTif();
        OrderTypeToken token = OrderTypeToken.limitToken;
        // validate that requested order type is supported
        String code = token.getCode();
        // When limit is not among the types from parseOrderTypes(true), the method logs a warning
        // and returns, leaving the preset, error message and time in force untouched.
        ArrayList<OrderType> supportedOrderTypes = response.parseOrderTypes(true);
        if (!supportedOrderTypes.contains(new OrderType(code))) {
            String msg = String.format("OrderPresets.convertToDefaultLimitOrderWithInitialPrice->%s failed, %s is NOT supported(%s)",
                    price, code, supportedOrderTypes);
            CommonUtils2.logWarning(msg);
            return;
        }
        OrderPreset orderPreset = preset.getPreset();
        if (orderPreset != null) {
            orderPreset.setOrderType(token);
            orderPreset.setLimitPrice(price);
        }
        // Once limit is allowed the error is cleared to an empty string, and only NONE is turned
        // into DAY; any other value, null included, is kept.
        preset.setErrorMessage("");
        if (TimeInForce.NONE.equals(tif)) {
            preset.setTif(TimeInForce.DAY);
        }
    }

    public static OrderPresets fromJson(final String json, final PriceRule priceRule) {
        // Empty text gives null rather than an instance whose fields all stay at defaults.
        return CommonUtils2.isEmptyText(json) ? null : new OrderPresets(json, priceRule);
    }

    /**
     * Builds a secondary order rules request.
     * Values which are NULL will be ignored.
     *
     * @param size          Size to trade
     * @param cashSize      Cash Size to trade
     * @param dsz           Down Stream size
     * @param orderType     orderType
     * @param limitPrice    limit price
     */
    public static JSONObject buildSecondaryRequest(PriceRule priceRule, OrderRulesType requestType, boolean isDestination,
            Object size, Object cashSize, Object dsz, String orderType, Object limitPrice, Object stopPrice, Object trailingValue,
            Object referenceOffset, Object trailAmount, Object tif, Object orth, Object trailUnits,
            String slOrderType, Object slStopPrice, Object slLimitPrice) {
        try {
            // Produces {"D": {...}, "DV": {orderType: {...}}}. For example ATTACH_STOP_LOSS with
            // slOrderType and every optional value null gives {"D":{},
            // "DV":{orderType:{"SLOD":{"invalid":{}}}}}.
            JSONObject request = new JSONObject();
            JSONObject detail = new JSONObject();
            // fill Detail
            putIfNotNull(detail, SIZE_FIELD.getJsonKey(), size);
            putIfNotNull(detail, CASH_SIZE_FIELD.getJsonKey(), cashSize);
            putIfNotNull(detail, DSZ_FIELD.getJsonKey(), dsz);
            putIfNotNull(detail, TIF_FIELD.getJsonKey(), tif);
            request.put("D", detail);

            JSONObject field = new JSONObject();
            // set child field
            JSONObject dv = new JSONObject();
            // For a destination request the price, offset and trailing values are left out, but
            // ORTH and the attached order entries are still written.
            if (!isDestination) {
                // Limit, stop and trailing values pass through convertPrice so Doubles take the
                // price rule's form; offsets, amounts and units are written as given.
                putIfNotNull(dv, OrderPreset.limitPriceSpec.getJsonKey(), convertPrice(priceRule, limitPrice));
                putIfNotNull(dv, OrderPreset.stopPriceSpec.getJsonKey(), convertPrice(priceRule, stopPrice));
                putIfNotNull(dv, OrderPreset.referenceOffsetSpec.getJsonKey(), referenceOffset);
                putIfNotNull(dv, OrderPreset.trailAmountSpec.getJsonKey(), trailAmount);
                putIfNotNull(dv, OrderPreset.trailUnitsSpec.getJsonKey(), trailUnits);
                putIfNotNull(dv, OrderPreset.trailingValueSpec.getJsonKey(), convertPrice(priceRule, trailingValue));
            }
            putIfNotNull(dv, "ORTH", orth);

            // profit taker: empty limit order entry
            if (requestType == OrderRulesType.ATTACH_PROFIT_TAKER || requestType == OrderRulesType.ATTACH_BRACKET) {
                JSONObject ptod = new JSONObject();
                String limit = OrderTypeToken.limitToken.getDisplayName();
                ptod.put(limit, new JSONObject());
                dv.put("PTOD", ptod);
            }
            // stop loss: entry keyed by its order type, "invalid" when none is given
            if (requestType == OrderRulesType.ATTACH_STOP_LOSS || requestType == OrderRulesType.ATTACH_BRACKET) {
                String key = "invalid";
                JSONObject slod = new JSONObject();
                // Stop-loss prices are written only when a stop-loss order type is given; without
                // one the entry stays empty under the "invalid" key.
                if (slOrderType != null) {
                    key = slOrderType;
                    putIfNotNull(slod, OrderPreset.limitPriceSpec.getJsonKey(), convertPrice(priceRule, slLimitPrice));
                    putIfNotNull(slod, OrderPreset.stopPriceSpec.getJsonKey(), convertPrice(priceRule, slStopPrice));
                }
                JSONObject temp = new JSONObject();
                temp.put(key, slod);
                dv.put("SLOD", temp);
            }
            field.put(orderType, dv);
            request.put("DV", field);
            return request;
        } catch (JSONException e) {
            // Returns null on failure, so callers must check before sending.
            CommonUtils2.logErrorMessage("Could not create secondary order rules request");
            return null;
        }
    }

    public static Object convertPrice(PriceRule priceRule, Object price) {
        // Only a Double with a non-null rule is converted. Other types, a null rule, or a null
        // result from toPriceValue return the input unchanged.
        if (priceRule != null && price != null && price instanceof Double) {
            PriceValue priceValue = priceRule.toPriceValue((Double) price);
            if (priceValue != null) {
                return priceValue.getValue();
            }
        }
        return price;
    }

    public static OrderPreset defaultLimitPreset() {
        // A fresh preset with only the limit type set; attachPresets falls back to it when a
        // profit-taker response has none.
        OrderPreset preset = new OrderPreset();
        preset.setOrderType(OrderTypeToken.limitToken);
        return preset;
    }

    public static OrderPreset createDefaultPreset() {
        // A none-type preset carrying rule id 11; attachPresets falls back to it when a stop-loss
        // response has no stop-loss preset.
        OrderPreset preset = new OrderPreset();
        preset.setOrderType(OrderTypeToken.noneToken);
        preset.getRuleIds().add(11);
        return preset;
    }

    public static void attachPresets(OrderRulesType requestType, OrderPresets presets, OrderPresets subPresets) {
        // Copies the profit taker or stop loss from a sub-response onto the parent preset, or a
        // default preset when that part is missing. Other request types, ATTACH_BRACKET included,
        // attach nothing but still add the parent preset's rule ids. The error message is copied
        // whenever both objects exist, even without a parent preset, and may be null.
        if (presets == null || subPresets == null) return;
        OrderPreset preset = presets.getPreset();
        if (preset != null) {
            OrderPreset subPreset = subPresets.getPreset();

            if (OrderRulesType.ATTACH_PROFIT_TAKER == requestType) {
                OrderPreset subTaker = subPreset == null ? null : subPreset.getProfitTakerPreset();
                if (subTaker == null) {
                    subTaker = defaultLimitPreset();
                }
                preset.setProfitTakerPreset(subTaker);
            } else if (OrderRulesType.ATTACH_STOP_LOSS == requestType) {
                OrderPreset subSl = subPreset == null ? null : subPreset.getStopLossPreset();
                if (subSl == null) {
                    subSl = createDefaultPreset();
                }
                preset.setStopLossPreset(subSl);
            }
            presets.getInvalidFields().addAll(preset.getRuleIds());
        }
        presets.setErrorMessage(subPresets.getErrorMessage());
    }

    public static void mergeFrom(OrderPresets destination, OrderPresets source) {
        // Only non-null source values replace destination ones, and hasDefault can be switched on
        // but never off. For example, a source with size 100 and null cash size sets size to 100
        // and keeps the old cash size. The error message is replaced in every case, null included.
        if (destination == null || source == null) return;
        if (source.getSize() != null) {
            destination.setSize(source.getSize());
        }
        if (source.getCashSize() != null) {
            destination.setCashSize(source.getCashSize());
        }
        if (source.getTif() != null) {
            destination.setTif(source.getTif());
        }
        if (source.getDsz() != null) {
            destination.setDsz(source.getDsz());
        }
        if (source.getPmAlgo() != null) {
            destination.setPmAlgo(source.getPmAlgo());
        }
        if (source.hasDefault()) {
            destination.setHasDefault(true);
        }
        OrderPreset preset = destination.getPreset();
        OrderPreset subPreset = source.getPreset();
        // With both presets present, each non-null source field is copied onto the existing
        // destination preset object.
        if (preset != null) {
            if (subPreset != null) {
                if (subPreset.getOrderType() != null) {
                    preset.setOrderType(subPreset.getOrderType());
                }
                if (subPreset.getLimitPrice() != null) {
                    preset.setLimitPrice(subPreset.getLimitPrice());
                }
                if (subPreset.getAuxPrice() != null) {
                    preset.setAuxPrice(subPreset.getAuxPrice());
                }
                if (subPreset.getStopPrice() != null) {
                    preset.setStopPrice(subPreset.getStopPrice());
                }
                if (subPreset.getTrailAmount() != null) {
                    preset.setTrailAmount(subPreset.getTrailAmount());
                }
                if (subPreset.getTrailUnits() != null) {
                    preset.setTrailUnits(subPreset.getTrailUnits());
                }
                if (subPreset.getReferenceOffset() != null) {
                    preset.setReferenceOffset(subPreset.getReferenceOffset());
                }
                if (subPreset.getTrailingValue() != null) {
                    preset.setTrailingValue(subPreset.getTrailingValue());
                }
            } else {
                // reset preset to default/dummy (none) order type
                preset.setOrderType(OrderTypeToken.noneToken);
            }
        } else {
            // The source preset object itself is adopted, possibly null, so both results then
            // share it.
            destination.setPreset(subPreset);
        }
        if (subPreset != null) {
            // Rule ids are added even when the destination has just adopted this same preset.
            destination.getInvalidFields().addAll(subPreset.getRuleIds());
        }
        destination.setErrorMessage(source.getErrorMessage());
    }

    public TimeInForce parseTif(JSONObject d) {
        // An invalid marker records 8, 14 and 15, the same indices given to TIF_FIELD, and yields
        // NONE. An empty marker yields NONE without recording anything. Other text goes to
        // TimeInForce.parse without ad hoc values, so an unknown code becomes DAY.
        String val = d.optString(TIF_FIELD.getJsonKey());
        if (OrderPreset.isInvalid(val)) {
            invalidFields.add(8);
            invalidFields.add(14);
            invalidFields.add(15);
            return TimeInForce.NONE;
        }
        if (OrderPreset.isEmpty(val)) {
            return TimeInForce.NONE;
        }
        return TimeInForce.parse(val, false);
    }

    public String getPax() {
        // pax and presetName stay null after an early return or a failure before they are read, so
        // these getters hand back an empty string instead.
        return CommonUtils2.nullToEmpty(pax);
    }

    public String getPresetName() {
        return CommonUtils2.nullToEmpty(presetName);
    }

    public void setHasDefault(boolean hasDefault) {
        this.hasDefault = hasDefault;
    }

    public boolean hasDefault() {
        return hasDefault;
    }

    public Double getSize() {
        return size;
    }

    public void setSize(Double size) {
        this.size = size;
    }

    public boolean isCloseOnly() {
        return closeOnly;
    }

    public boolean isPnsOnly() {
        return pnsOnly;
    }

    public boolean isScenarioOnly() {
        return scenarioOnly;
    }

    public TimeInForce getTif() {
        return tif;
    }

    public void setTif(TimeInForce tif) {
        this.tif = tif;
    }

    public Boolean getPmAlgo() {
        return pmAlgo;
    }

    public void setPmAlgo(Boolean pmAlgo) {
        this.pmAlgo = pmAlgo;
    }

    public boolean isNoChild() {
        return noChild;
    }

    public boolean isBrEnabled() {
        return brEnabled;
    }

    public Double getCashSize() {
        return cashSize;
    }

    public void setCashSize(Double cashSize) {
        this.cashSize = cashSize;
    }

    public AllocationAccount getDefaultAccountData() {
        // Returns null without a lookup when defaultAccount is empty; otherwise
        // AllocationDataHolder searches by id or name.
        String account = defaultAccount;
        if (CommonUtils2.isEmptyText(account)) {
            return null;
        }
        return AllocationDataHolder.findAccountByIdOrName(account);
    }

    public OrderPreset getPreset() {
        return preset;
    }

    public void setPreset(OrderPreset preset) {
        this.preset = preset;
    }

    public boolean isDifferentDefaultAccount() {
        return hasDifferentDefaultAccount;
    }

    public String getUrl() {
        return url;
    }

    public final Double parseField(JSONObject d, OrderPreset.OrderPresetField field) {
        // Returns null for missing text or for text that fails to parse as a number. Invalid and
        // empty markers both give Double.MAX_VALUE, but only the invalid one records the field's
        // index; "250" gives 250.0. Being final, the constructor's call cannot reach a subclass
        // override.
        String val = d.optString(field.getJsonKey());
        if (CommonUtils2.isEmptyText(val)) {
            return null;
        }
        if (OrderPreset.isInvalid(val)) {
            invalidFields.add(field.getIndex());
            return Double.MAX_VALUE;
        }
        if (OrderPreset.isEmpty(val)) {
            return Double.MAX_VALUE;
        }
        try {
            return Double.parseDouble(val);
        } catch (NumberFormatException e) {
        }
        return null;
    }

    public Double getDsz() {
        return dsz;
    }

    public void setDsz(Double dsz) {
        this.dsz = dsz;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getStrategy() {
        return strategy;
    }

    public Set<Integer> getInvalidFields() {
        // Returns the live set, not a copy; attachPresets and mergeFrom add to it through this
        // getter.
        return invalidFields;
    }

    public Boolean getBlocked() {
        return blocked;
    }

    public Boolean isBlank() {
        return blank;
    }

    public boolean isCostReport() {
        return costReport;
    }

    public String getMktTif() {
        return mktTif;
    }

}
