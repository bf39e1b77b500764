/*
 * Builds an order preview request and turns the server's reply into plain Java objects.
 * OrderPreview is the outgoing message: its constructor stamps a new id and a preview mode chosen
 * from the allowed features, and it always expects a reply. OrderPreviewResponse reads the reply's
 * parsed FIX fields. It takes either a two-currency impact (ImpactData holding two CurrencyImpact
 * entries) or a JSON cost report with plain-tag fallbacks, then collects infos, comments,
 * warnings, errors, effects and flags. The static requestCounter is shared by all responses and
 * only advances when an EU cost report is wrapped; resetRequestCounter restarts the numbering.
 */
package feedback.state;

import atws.shared.activity.orders.OrderFailResponse;

import utils.CommonUtils2;

import control.Control;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.message.FixParser;
import app.message.FixFieldMap;
import app.message.MessageProxy;

import app.text.tags.FixTags;

import orders.OrderSubmitMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.StringUtils;
import utils.VectorList;

public class OrderPreview extends OrderSubmitMessage {

    /**
     * Shared by every response in the process, and AtomicInteger keeps concurrent increments
     * distinct. Because the response constructor uses incrementAndGet, the first report wrapped
     * after a reset gets id 1.
     */
    public static final AtomicInteger requestCounter = new AtomicInteger(0);

    /**
     * The preview mode is fixed when the request is built, so a later change in allowed features
     * does not alter a request that already exists; setPreviewType can be called afterwards to set
     * the preview type field.
     */
    public OrderPreview() {
        super("q");
        addNewId();
        addField(FixTags.PREVIEW_MODE.create(
                String.valueOf(getPreviewMode())
        ));
    }

    /** The field that tells the server which kind of preview to send back (e.g. a cost report). */
    public void setPreviewType(app.text.tags.FixTag previewType) {
        replaceField(previewType);
    }

    @Override public String buildRequest(String x0) {
        return buildDefaultRequest(x0);
    }

    /**
     * The reply is awaited (see expectsReply) with a limit of 30000 in whatever unit the base
     * class uses for timeouts.
     */
    @Override public long getTimeout() {
        return 30000L;
    }

    @Override public boolean expectsReply() {
        return true;
    }

    /**
     * @return counter that gives each wrapped EU cost report its request id.
     */
    public static AtomicInteger getRequestCounter() {
        return requestCounter;
    }

    /**
     * Resets the request counter to zero.
     */
    public static void resetRequestCounter() {
        requestCounter.set(0);
    }

    /**
     * Returns 3 when the extended preview feature is allowed and 1 otherwise; the constructor
     * sends this number as text in the preview mode field.
     */
    public static int getPreviewMode() {
        if (Control.getInstance().getAllowedFeatures().usesExtendedPreview()) {
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * One currency's before-trade and after-trade figures from the dual-currency impact JSON; the
     * after-trade figure can be a single value, a min/max range, or both.
     */
    public static class CurrencyImpact {
        public String currency;
        public Double current;
        public Double afterTrade;
        public Double afterTradeMin;
        public Double afterTradeMax;

        /**
         * currency and current are required: getString and getDouble throw JSONException when they
         * are missing, and ImpactData catches that. The after_trade fields use optDouble, which
         * returns NaN instead of throwing when a key is absent, so missing values show up as NaN,
         * not null.
         */
        public CurrencyImpact(JSONObject impact) throws JSONException {
            currency = impact.getString("currency");

            current = impact.getDouble("current");
            afterTrade = impact.optDouble("after_trade");

            afterTradeMin = impact.optDouble("after_trade_min");
            afterTradeMax = impact.optDouble("after_trade_max");
        }

        /**
         * Treats both null and NaN as missing, which matches how optDouble marks absent keys.
         */
        public static boolean isValidNumber(Double num) {
            return num != null && !num.isNaN();
        }

        /**
         * A usable entry needs a non-empty currency, a current value, and either a valid
         * after_trade or both range bounds. For example, after_trade absent with min 10 and max 12
         * passes, while min 10 with max absent fails.
         */
        public static boolean isValid(CurrencyImpact item) {
            return item != null &&
                    CommonUtils2.isNotEmpty(item.getCurrency()) &&
                    item.getCurrent() != null &&
                    (CurrencyImpact.isValidNumber(item.getAfterTrade())
                            || (CurrencyImpact.isValidNumber(item.getAfterTradeMin())
                            && CurrencyImpact.isValidNumber(item.getAfterTradeMax()))
                    );
        }

        public String getCurrency() {
            return currency;
        }

        public Double getCurrent() {
            return current;
        }

        public Double getAfterTrade() {
            return afterTrade;
        }

        public Double getAfterTradeMin() {
            return afterTradeMin;
        }

        public Double getAfterTradeMax() {
            return afterTradeMax;
        }

        public boolean hasRange() {
            return isValidNumber(afterTradeMin) && isValidNumber(afterTradeMax);
        }

        /**
         * Formats both bounds with the caller's formatter and collapses them to one string when
         * they print the same. With a formatter fixed at two decimals, 1.234 and 1.236 both print
         * as 1.23, so the result is 1.23; 1.2 and 1.5 give 1.20 ~ 1.50. The space after the tilde
         * is non-breaking, so the upper bound does not wrap away from it.
         */
        public String formatRange(NumberFormat formatter) {
            String strMin = formatter.format(afterTradeMin);
            String strMax = formatter.format(afterTradeMax);

            if (CommonUtils2.equalStrings(strMin, strMax)) {
                return strMin;
            } else {
                return strMin + " ~\u00a0" + strMax;
            }
        }
    }

    /**
     * Holds the two currency entries of a dual-currency impact. Either entry may be null if
     * parsing failed.
     */
    public static class ImpactData {
        public CurrencyImpact first;
        public CurrencyImpact second;

        /**
         * Valid only when both entries were parsed and each passes CurrencyImpact.isValid, so it
         * also detects a constructor that failed part way.
         */
        public static boolean isValid(ImpactData impact) {
            return impact != null && CurrencyImpact.isValid(impact.getFirst()) && CurrencyImpact.isValid(impact.getSecond());
        }

        /**
         * Parse errors never escape. A wrong currency count, or a JSON or number failure, is
         * logged and leaves the fields null. Because first is assigned before the second entry is
         * parsed, a failure on the second entry leaves first set and second null.
         */
        public ImpactData(String impact) {
            try {
                JSONObject impactJson = new JSONObject(impact);
                JSONArray currencies = impactJson.getJSONArray("currencies");

                // Exactly two entries are accepted; an array with one or three entries is logged
                // as malformed and both fields stay null.
                if (currencies.length() == 2) {
                    JSONObject firstJson = currencies.getJSONObject(0);
                    first = new CurrencyImpact(firstJson);

                    JSONObject secondJson = currencies.getJSONObject(1);
                    second = new CurrencyImpact(secondJson);
                } else {
                    CommonUtils2.logErrorMessage("Malformed Impact json. Should be 2 currencies. json=" + impact);
                }
            } catch (JSONException | NumberFormatException e) {
                CommonUtils2.logErrorWithCause("Could not parse OrderPreviewMessageResponse impact data", e);
            }
        }

        public CurrencyImpact getFirst() {
            return first;
        }

        public CurrencyImpact getSecond() {
            return second;
        }
    }

    /**
     * A key/value pair from an impact effects tag. EMPTY is a shared marker for a blank slot, and
     * isEmpty recognises it by identity.
     */
    public static class ImpactEffect {
        public static final ImpactEffect EMPTY = new ImpactEffect();

        public String key;
        public String value;

        public static List<ImpactEffect> parseEffects(MessageProxy proxy) {
            return parseList(FixTags.IMPACT_EFFECTS, proxy);
        }

        public static List<ImpactEffect> parseAltEffects(MessageProxy proxy) {
            return parseList(FixTags.ALT_IMPACT_EFFECTS, proxy);
        }

        /**
         * Returns null when the tag is absent or empty, and hasImpact relies on this to tell
         * missing data from an empty list. Items are split on ';' and each item on the 0x1E
         * character. Items that do not split into exactly two parts are logged and dropped, while
         * blank items become EMPTY.
         */
        public static List<ImpactEffect> parseList(FixTags.StringTag tag, MessageProxy proxy) {
            String source = tag.readFrom2(proxy.getParsedMessage());
            if (!CommonUtils2.isNotEmpty(source)) {
                return null;
            }
            List<ImpactEffect> result = new ArrayList();

            if (source.contains(";")) {
                // String.split keeps leading empty strings but drops trailing ones. So ';k<0x1E>v'
                // splits into a blank item and the pair, giving EMPTY followed by the effect.
                // 'a;b;' loses its trailing blank. A source made only of ';' splits to nothing and
                // yields an empty, non-null list.
                String[] elements = source.split(";");

                if (elements.length == 1 && source.startsWith(";")) { // starts with delimiter
                    result.add(EMPTY);
                }

                for (String element : elements) {
                    ImpactEffect effect = parseEffect(element);
                    if (effect != null) {
                        result.add(effect);
                    }
                }

                // Restores the trailing blank that split dropped, but only when the source holds a
                // single item: 'k<0x1E>v;' gives the effect followed by EMPTY.
                if (elements.length == 1 && source.endsWith(";")) {  // ends with delimiter
                    result.add(EMPTY);
                }

            } else {
                // With no delimiter, the whole value is treated as one item.
                ImpactEffect effect = parseEffect(source);
                if (effect != null) {
                    result.add(effect);
                }
            }

            return result;
        }

        /**
         * Blank input gives EMPTY, a well-formed pair gives a new effect, and anything else is
         * logged and gives null, so callers must skip nulls as parseList does.
         */
        public static ImpactEffect parseEffect(String item) {
            if (CommonUtils2.isEmpty(item)) {
                return EMPTY;
            }
            List<String> pair = StringUtils.split(item, "\u001e"); // 0x1E
            if (pair.size() == 2) {
                ImpactEffect effect = new ImpactEffect();
                effect.key = pair.get(0);
                effect.value = pair.get(1);
                return effect;
            } else {
                CommonUtils2.logErrorMessage("Malformed Impact Effect Data in preview message: " + item);
            }
            return null;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        /**
         * Uses an identity check, so only the shared EMPTY instance counts, not an effect whose
         * key and value happen to be null.
         */
        public static boolean isEmpty(ImpactEffect item) {
            return item == null || item == EMPTY;
        }
    }

    /**
     * Same format and parsing rules as ImpactEffect, read from the impact flag tags, with its own
     * EMPTY marker.
     */
    public static class ImpactFlag {
        public static final ImpactFlag EMPTY = new ImpactFlag();

        public String key;
        public String value;

        public static List<ImpactFlag> parseFlags(MessageProxy proxy) {
            return parseFlagList(FixTags.IMPACT_FLAGS, proxy);
        }

        public static List<ImpactFlag> parseAltFlags(MessageProxy proxy) {
            return parseFlagList(FixTags.ALT_IMPACT_FLAGS, proxy);
        }

        /**
         * Mirrors ImpactEffect.parseList step for step, including null for an absent tag, EMPTY
         * for blank items, and an added EMPTY after a single item that ends with ';'.
         */
        public static List<ImpactFlag> parseFlagList(FixTags.StringTag tag, MessageProxy proxy) {
            String source = tag.readFrom2(proxy.getParsedMessage());
            if (!CommonUtils2.isNotEmpty(source)) {
                return null;
            }
            List<ImpactFlag> result = new ArrayList();

            if (source.contains(";")) {
                String[] elements = source.split(";");

                if (elements.length == 1 && source.startsWith(";")) { // starts with delimiter
                    result.add(EMPTY);
                }

                for (String element : elements) {
                    ImpactFlag flag = parseFlag(element);
                    if (flag != null) {
                        result.add(flag);
                    }
                }

                if (elements.length == 1 && source.endsWith(";")) { // ends with delimiter
                    result.add(EMPTY);
                }

            } else {
                ImpactFlag flag = parseFlag(source);
                if (flag != null) {
                    result.add(flag);
                }
            }

            return result;
        }

        public static ImpactFlag parseFlag(String item) {
            if (CommonUtils2.isEmpty(item)) {
                return EMPTY;
            }
            List<String> pair = StringUtils.split(item, "\u001e"); // 0x1E
            if (pair.size() == 2) {
                ImpactFlag flag = new ImpactFlag();
                flag.key = pair.get(0);
                flag.value = pair.get(1);
                return flag;
            } else {
                CommonUtils2.logErrorMessage("Malformed Impact Flags Data in preview message: " + item);
            }
            return null;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        /**
         * Only this class's EMPTY counts; ImpactEffect.EMPTY is a different object and is not
         * recognised here.
         */
        public static boolean isEmpty(ImpactFlag item) {
            return item == null || item == EMPTY;
        }
    }

    /**
     * Holds one preview reply and is filled entirely in the constructor. The string and warning
     * lists are created up front and stay empty, never null, when their tags are missing, while
     * the effect and flag lists stay null when absent.
     */
    public static class OrderPreviewResponse {
        /**
         * False after the no-argument constructor. Otherwise it holds the preview-ok tag's value,
         * which controls whether the impact and info data are parsed at all.
         */
        public final boolean ok;

        public Integer requestId;

        public ImpactData impactData;

        /**
         * Set from the impact JSON on the single-currency path. When either field stays null, the
         * matching plain tags fill the string lists below instead.
         */
        public CostDetails impactSummary;
        public CostSection impactAmounts;

        /**
         * Holds either the raw eu_cost_report object or, when the wrapping feature is on, a
         * wrapper holding requestID and data.
         */
        public JSONObject euCostReport;
        public boolean fundSwapTaxFree;

        public OrderFailResponse orderInfo;

        public List<ImpactEffect> impactEffects;
        public List<ImpactFlag> impactFlags;
        public List<ImpactEffect> altImpactEffects;
        public List<ImpactFlag> altImpactFlags;

        /**
         * Semicolon-separated tag values split into items. amounts is filled both on the
         * dual-currency path and as the fallback when there is no impact summary.
         */
        public final List<String> amounts = new ArrayList<>();
        public final List<String> equities = new ArrayList<>();
        public final List<String> margins = new ArrayList<>();
        public final List<String> maintenances = new ArrayList<>();
        public final List<String> positions = new ArrayList<>();

        /**
         * comments, warnings and errors are collected even when ok is false; infos, notes and
         * alerts are collected only when it is true.
         */
        public final List<String> comments = new ArrayList<>();
        /**
         * FIX 7035 tag
         */
        public final List<PreviewWarning> warnings = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();
        public final List<String> infos = new ArrayList<>();
        public final List<String> notes = new ArrayList<>();
        public final List<String> alerts = new ArrayList<>();

        public String status;
        public String message;

        /**
         * Creates a failed, empty response whose requestId and other object fields are null.
         */
        public OrderPreviewResponse() {
            ok = false;
        }

        public OrderPreviewResponse(MessageProxy proxy) {
            FixFieldMap parsed = proxy.getParsedMessage();

            ok = FixTags.PREVIEW_OK.readValue(parsed);
            requestId = FixTags.REQUEST_ID.getInt(parsed);
            if (ok) {
                String impact = FixTags.IMPACT.readFrom2(parsed);

                // A non-empty dual-currency tag selects the two-currency path. That path skips the
                // JSON cost report and reads only amounts from the plain tags.
                if (CommonUtils2.isNotEmpty(FixTags.DUAL_CURRENCY.readFrom2(parsed))) {
                    if (CommonUtils2.isNotEmpty(impact)) {
                        impactData = new ImpactData(impact);
                    }

                    String strAmounts = FixTags.AMOUNTS.readFrom2(parsed);
                    if (CommonUtils2.isNotEmpty(strAmounts)) {
                        amounts.addAll(StringUtils.split(strAmounts, ";"));
                    }
                } else {
                    // On the single-currency path the impact tag carries JSON. If parsing throws
                    // part way, fields set before the failure keep their values and the rest stay
                    // null, which then triggers the tag fallbacks below.
                    if (impact != null) {
                        try {
                            JSONObject impactJson = new JSONObject(impact);
                            impactSummary = CostDetails.parse(impactJson);
                            impactAmounts = CostSection.parse(impactJson);

                            euCostReport = impactJson.optJSONObject("eu_cost_report");

                            // With the feature on, each present report gets the next counter
                            // value, so two responses parsed one after another after a reset get
                            // requestID 1 and 2. With the feature off, the report is kept
                            // unwrapped and the counter is left alone.
                            if (Control.getInstance().getAllowedFeatures().wrapsEuCostReport()) {
                                if (euCostReport != null) {
                                    euCostReport = wrapWithRequestId(euCostReport, getRequestCounter().incrementAndGet());
                                } else {
                                    euCostReport = null;
                                }
                            }

                            // optBoolean gives false when the key is missing.
                            fundSwapTaxFree = impactJson.optBoolean("fund_swap_tax_free");
                        } catch (JSONException e) {
                            CommonUtils2.logErrorWithCause("OrderPreviewMessageResponse has data in FIX(8082), but failed to parse it as JSON.", e);
                        }
                    }
                    // Plain tag values are only used when the JSON data is missing.
                    if (impactSummary == null) {
                        String strAmounts = FixTags.AMOUNTS.readFrom2(parsed);
                        if (CommonUtils2.isNotEmpty(strAmounts)) {
                            amounts.addAll(StringUtils.split(strAmounts, ";"));
                        }
                    }
                    if (impactAmounts == null) {
                        String strEquities = FixTags.EQUITIES.readFrom2(parsed);
                        if (CommonUtils2.isNotEmpty(strEquities)) {
                            equities.addAll(StringUtils.split(strEquities, ";"));
                        }
                        String strMargins = FixTags.MARGINS.readFrom2(parsed);
                        if (CommonUtils2.isNotEmpty(strMargins)) {
                            margins.addAll(StringUtils.split(strMargins, ";"));
                        }
                        String strMaintenances = FixTags.MAINTENANCES.readFrom2(parsed);
                        if (CommonUtils2.isNotEmpty(strMaintenances)) {
                            maintenances.addAll(StringUtils.split(strMaintenances, ";"));
                        }
                        String strPositions = FixTags.POSITIONS.readFrom2(parsed);
                        if (CommonUtils2.isNotEmpty(strPositions)) {
                            positions.addAll(StringUtils.split(strPositions, ";"));
                        }
                    }
                }

                // Each INFO occurrence starts a group in the raw message. Within a group, info,
                // notes and alert are read independently, and empty values are skipped.
                VectorList paramsList = FixParser.parseByTag(FixTags.INFO.getId(), proxy.getMessage());

                for (int i = 0; i < paramsList.size(); i++) {
                    FixFieldMap item = (FixFieldMap) paramsList.get(i);
                    String info = FixTags.INFO.readFrom2(item);
                    if (CommonUtils2.isNotEmpty(info)) {
                        this.infos.add(info);
                    }

                    String notes = FixTags.NOTES.readFrom2(item);
                    if (CommonUtils2.isNotEmpty(notes)) {
                        this.notes.add(notes);
                    }

                    String alert = FixTags.ALERT.readFrom2(item);
                    if (CommonUtils2.isNotEmpty(alert)) {
                        this.alerts.add(alert);
                    }
                }
            }

            // The raw message is parsed again into a map that can hold repeated tags, so every
            // occurrence of comment, warning and error is collected, not just one.
            FixFieldMap multipartFix = FixParser.parseToMap(proxy.getMessage());
            if (!multipartFix.isEmpty()) {
                for (String comment : multipartFix.getList(FixTags.COMMENT.getId())) {
                    if (CommonUtils2.isNotEmpty(comment)) {
                        this.comments.add(comment);
                    }
                }
                for (String warning : multipartFix.getList(FixTags.WARNING.getId())) {
                    if (CommonUtils2.isNotEmpty(warning)) {
                        try {
                            // A warning with no message text is logged and dropped, so it does not
                            // fail the whole response.
                            this.warnings.add(new PreviewWarning(warning));
                        } catch (IllegalArgumentException e) {
                            CommonUtils2.logErrorMessage("Malformed warning in tag '7035', no message text: " + warning);
                        }
                    }
                }
                for (String error : multipartFix.getList(FixTags.ERROR.getId())) {
                    if (CommonUtils2.isNotEmpty(error)) {
                        this.errors.add(error);
                    }
                }
            }

            // Order details are attached only when the reply carries an order id.
            if (FixTags.ORDER_ID.readValue(parsed) != null) {
                this.orderInfo = new OrderFailResponse(proxy);
            }

            // impactEffects and impactFlags are read from the ALT_ tags, and altImpactEffects and
            // altImpactFlags from the plain tags. All four are read whatever ok is, and each stays
            // null when its tag is absent.
            impactEffects = ImpactEffect.parseAltEffects(proxy);
            impactFlags = ImpactFlag.parseAltFlags(proxy);

            altImpactEffects = ImpactEffect.parseEffects(proxy);
            altImpactFlags = ImpactFlag.parseFlags(proxy);

            // message and status are read whether or not the preview succeeded.
            message = FixTags.MESSAGE.readFrom2(parsed);
            status = FixTags.STATUS.readFrom2(parsed);
        }

        public String getMessage() {
            return message;
        }

        public List<PreviewWarning> getWarnings() {
            return warnings;
        }

        /**
         * Wraps the EU cost report together with its request id.
         */
        public final JSONObject wrapWithRequestId(JSONObject impactJson, int requestId) throws JSONException {
            JSONObject result = new JSONObject();
            result.put("requestID", Integer.toString(requestId));
            result.put("data", impactJson);
            return result;
        }

        /**
         * Returns the alerts gathered from the INFO groups; the values of the ERROR tag are
         * returned by getErrors.
         */
        public List<String> getErrorsList() {
            return alerts;
        }

        public List<String> getNotes() {
            return notes;
        }

        public List<String> getInfos() {
            return infos;
        }

        public List<String> getAmounts() {
            return amounts;
        }

        public CostSection getImpactAmounts() {
            return impactAmounts;
        }

        public List<String> getComments() {
            return comments;
        }

        public String getStatus() {
            return status;
        }

        public Integer getRequestId() {
            return requestId;
        }

        public OrderFailResponse getOrderInfo() {
            return orderInfo;
        }

        public List<String> getEquities() {
            return equities;
        }

        public List<String> getErrors() {
            return errors;
        }

        public JSONObject getEuCostReport() {
            return euCostReport;
        }

        public void setEuCostReport(JSONObject euCostReport) {
            this.euCostReport = euCostReport;
        }

        public boolean isFundSwapTaxFree() {
            return fundSwapTaxFree;
        }

        public List<ImpactEffect> getImpactEffects() {
            return impactEffects;
        }

        public List<ImpactFlag> getImpactFlags() {
            return impactFlags;
        }

        public List<ImpactEffect> getAltImpactEffects() {
            return altImpactEffects;
        }

        public List<ImpactFlag> getAltImpactFlags() {
            return altImpactFlags;
        }

        public ImpactData getImpactData() {
            return impactData;
        }

        @Override
        public String toString() {
            // Always lists amounts, equity, margin and maintenance, even when they are empty, and
            // adds positions, comments, warnings and errors only when non-empty. The output ends
            // with a comma and space, for example 'Order Preview Response(OK) Amount=[10],
            // Equity=[], Margin=[], Maintenance=[], '.
            StringBuilder builder = new StringBuilder("Order Preview Response(");
            builder.append(ok ? "OK" : "Failed");
            builder.append(") ");
            builder.append("Amount=");
            builder.append(amounts);
            builder.append(", ");
            builder.append("Equity=");
            builder.append(equities);
            builder.append(", ");
            builder.append("Margin=");
            builder.append(margins);
            builder.append(", ");
            builder.append("Maintenance=");
            builder.append(maintenances);
            builder.append(", ");
            if (!positions.isEmpty()) {
                builder.append("Position=");
                builder.append(positions);
                builder.append(", ");
            }
            if (!comments.isEmpty()) {
                builder.append("Comments=");
                builder.append(comments);
                builder.append(", ");
            }
            if (!warnings.isEmpty()) {
                builder.append("Warnings=");
                builder.append(warnings);
                builder.append(", ");
            }
            if (!errors.isEmpty()) {
                builder.append("Errors=");
                builder.append(errors);
                builder.append(", ");
            }
            return builder.toString();
        }

        public boolean isOk() {
            return ok;
        }

        /**
         * Requires ok and no ERROR tag values; alerts and warnings do not affect the result.
         */
        public boolean isSuccessful() {
            return isOk() && CommonUtils2.isEmptyCollection(getErrors());
        }

        public CostDetails getImpactSummary() {
            return impactSummary;
        }

        public List<String> getMaintenances() {
            return maintenances;
        }

        public List<String> getMargins() {
            return margins;
        }

        public List<String> getPositions() {
            return positions;
        }

        /**
         * True when any of the four effect or flag tags was present and non-empty, even if every
         * item in it was malformed and its list ended up empty.
         */
        public static boolean hasImpact(OrderPreviewResponse previewResp) {
            return previewResp != null &&
                    (previewResp.getImpactEffects() != null ||
                            previewResp.getImpactFlags() != null ||
                            previewResp.getAltImpactEffects() != null ||
                            previewResp.getAltImpactFlags() != null);
        }
    }

    /**
     * A warning value split on '/' into an optional category and a message.
     */
    public static class PreviewWarning {
        public String category;
        public String message;

        /**
         * Create warning container.
         * Category is optional.
         * Format:   {CATEGORY}/{MESSAGE}
         *
         * @throws IllegalArgumentException if message is empty.
         */
        public PreviewWarning(String value) {
            // A trailing slash is rejected up front, because split would drop the empty message
            // and leave the whole 'CAT/' as a message-only warning.
            if (value.endsWith("/")) {
                throw new IllegalArgumentException();
            }
            // 'MARGIN/Low equity' gives category MARGIN and message Low equity, and '/text' gives
            // an empty category. 'a/b/c' has three tokens, sets nothing, and so fails the message
            // check below. A value with no slash becomes the whole message.
            String[] tokens = value.split("/");
            if (tokens.length == 1) {
                this.message = value;
            } else if (tokens.length == 2) {
                this.category = tokens[0];
                this.message = tokens[1];
            }
            if (CommonUtils2.isEmpty(this.message)) {
                throw new IllegalArgumentException();
            }
        }

        public String getMessage() {
            return message;
        }
    }
}
