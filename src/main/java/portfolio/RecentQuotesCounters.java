/*
 * Request callback that turns each server response into a CounterValues object and passes it to a
 * PortfolioListener. The response is split into field maps by key tag, and each key/value pair
 * fills one field of the result. An error goes to the listener's onUpdate and marks the callback
 * finished. Only onError sets that flag, but a missing listener also counts as finished.
 */
package portfolio;

import fa.Finishable;
import request.RequestCallback;
import fa.ResponseHandler;
import java.util.List;
import app.message.FixFieldMap;
import app.message.FixParser;
import app.message.MessageProxy;
import app.text.tags.FixTags;

public class RecentQuotesCounters extends RequestCallback implements ResponseHandler.ResponseListener, Finishable {

    /**
     * Tag ids handed to FixParser.parseByTags; only the key tag is listed.
     */
    public static final int[] FIELD_IDS =
            new int[] {FixTags.KEY_TAG.getId()};

    public final PortfolioListener listener;
    public boolean finished = false;

    public RecentQuotesCounters(PortfolioListener listener) {
        this.listener = listener;
    }

    /**
     * @return true if event is finished
     */
    @Override
    public boolean isFinished() {
        return finished || listener == null;
    }

    @Override
    public String getSubscriptionId() {
        return "RECENT_QUOTES_COUNTERS";
    }

    /**
     * Occurs when there is an error on request stage.
     *
     * @param reason error reason
     */
    @Override
    public void onError(String reason) {
        if (listener != null) {
            listener.onUpdate(reason);
        }

        // Finished is set after the listener is told, and also when there is no listener.
        finished = true;
    }

    /**
     * Callback for received message.
     *
     * @param message message from server
     */
    @Override
    public void onResponse(MessageProxy message) {
        // Responses are parsed even without a listener, and the values are then dropped.
        final CounterValues values = parseCounters(message);
        if (listener != null) {
            listener.onEvent(values);
        }
    }

    /**
     * Parses params data
     *
     * @param msg source message from server
     */
    public final CounterValues parseCounters(MessageProxy msg) {

        final CounterValues values = new CounterValues();

        List<FixFieldMap> data = FixParser.parseByTags(FIELD_IDS, msg.getMessage());
        // Each map gives one key and its value; unknown keys are skipped and a repeated key keeps
        // its last value.
        for (FixFieldMap map : data) {
            String key = FixTags.KEY_TAG.readFrom2(map);
            String value = FixTags.VALUE_TAG.readFrom2(map);
            switch (key) {
                case "a": // value
                    values.value = value;
                    break;
                case "i":
                    values.period = value;
                    break;
                case "m": // currency
                    values.currency = value;
                    break;
                case "e": // enabled
                    // The value is read as an integer and any nonzero value means enabled: "0"
                    // gives false, "1" or "2" true; text that is not an integer makes
                    // Integer.valueOf throw NumberFormatException.
                    boolean enabled = !Integer.valueOf(value).equals(0);
                    values.enabled = enabled;
                    break;
                case "p": // type
                    values.type = value;
                    break;
                case "o": // symbol
                    values.symbol = value;
                    break;
                case "t": // exchange
                    values.exchange = value;
                    break;
            }
        }

        return values;

    }

    /**
     * One set of counter values; fields missing from a message stay null and enabled stays false.
     */
    public static class CounterValues {

        public String symbol;
        public String exchange;
        public String currency;
        public String type;
        public String period;
        public String value;
        public boolean enabled = false;

        public CounterValues() {

        }

        /**
         * The argument order puts enabled before period, unlike the field declarations;
         * TradeLaunchpadManager's copy in currentSnapshot follows this order.
         */
        public CounterValues(String symbol, String exchange, String currency, String type, boolean enabled,
                             String period, String value) {
            this.symbol = symbol;
            this.exchange = exchange;
            this.currency = currency;
            this.type = type;
            this.enabled = enabled;
            this.period = period;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getCurrency() {
            return currency;
        }

        public String getPeriod() {
            return period;
        }

        public String getType() {
            return type;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getExchange() {
            return exchange;
        }
    }
}
