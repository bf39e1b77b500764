/*
 * Holds one expiry's page of the option chain: the strike list, one row per strike and a
 * subscription to the underlying's record. loadStrikes builds the rows from semicolon lists, and
 * applyQuotes routes each quote to its row by strike key. The first non-empty batch of quotes also
 * subscribes the page to the underlying record. A DragPayload listener acts as the page's view,
 * and strike loads, data changes, record updates and marker visibility are forwarded to it when it
 * is set. dispose undoes all of this.
 */
package app.events;

import atws.shared.activity.combo.OptionChainRow;

import chaindata.ChainQuote;
import chaindata.QuoteFields;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import control.Control;
import control.Record;

import app.records.RecordRouter;
import app.records.RecordUpdater;

import utils.CommonUtils2;
import utils.StringList;
import utils.StringUtils;
import utils.VectorList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptionChainPage implements RecordUpdater {
    /**
     * Record fields requested for the underlying, which here is only the last price.
     */
    public static final FlagSet DEFAULT_FORMAT = new FlagSet(MarketField.LAST_PRICE);
    public final String expiry;
    public final String suffixOverride;
    public final List<OptionChainRow> rows = new ArrayList<OptionChainRow>();
    /**
     * Holds the same row objects as rows, keyed by strike text so that quotes can find their row.
     */
    public final Map<String, OptionChainRow> rowsByKey = new HashMap<String, OptionChainRow>();
    /**
     * Stays at -1 until the page tracker assigns a position.
     */
    public int index = -1;
    public final RecordRouter recordListener;
    public String underlyingSuffix;
    public String leftKey;
    /**
     * Underlying key taken from the first quote. Once it is non-null, later quote batches do not
     * subscribe again.
     */
    public String firstQuoteKey;
    public StringList callStrikes;
    public StringList putStrikes;
    public StringList strikes;
    public DragPayload listener;
    public Record record;

    /**
     * A non-null second argument overrides the suffix that getSuffix would otherwise derive from
     * leftKey.
     */
    public OptionChainPage(String str, String str2) {
        this.expiry = str;
        this.suffixOverride = str2;
        this.recordListener = new RecordRouter(this, DEFAULT_FORMAT);
    }

    /**
     * Each of these helpers copies one field from the quote into the row, passing updateOnly
     * through unchanged.
     */
    public static void applyImpliedVol(OptionChainRow row, ChainQuote quote, boolean updateOnly) {
        row.setImpliedVol(quote.getFields().getImpliedVol(), updateOnly);
    }

    public static void applyDelta(OptionChainRow row, ChainQuote quote, boolean updateOnly) {
        row.setDelta(quote.getFields().getDelta(), updateOnly);
    }

    public static void applyTheta(OptionChainRow row, ChainQuote quote, boolean updateOnly) {
        row.setTheta(quote.getFields().getTheta(), updateOnly);
    }

    public static void applyChange(OptionChainRow row, ChainQuote quote, boolean updateOnly) {
        row.setChange(quote.getFields().getChange(), updateOnly);
    }

    public static void applyPercentChange(OptionChainRow row, ChainQuote quote, boolean updateOnly) {
        row.setPercentChange(quote.getFields().getPercentChange(), updateOnly);
    }

    /**
     * Copies the full set of price fields, including theta, into the row and then toggles the
     * row's received state.
     */
    public static void applyQuoteFields(OptionChainRow row, ChainQuote quote, boolean updateOnly) {
        QuoteFields fields = quote.getFields();
        String high = fields.getHigh();
        String low = fields.getLow();
        String vega = fields.getVega();
        String openInterest = fields.getOpenInterest();
        String ask = fields.getAsk();
        String last = fields.getLast();
        String bid = fields.getBid();
        String volume = fields.getVolume();
        String close = fields.getClose();
        Double theta = fields.getTheta();
        String netChange = fields.getNetChange();
        row.setHigh(high, updateOnly);
        row.setLow(low, updateOnly);
        row.setClose(close, updateOnly);
        row.setTheta(theta, updateOnly);
        row.setVega(vega, updateOnly);
        row.setAsk(ask, updateOnly);
        row.setLast(last, updateOnly);
        row.setOpenInterest(openInterest, updateOnly);
        row.setBid(bid, updateOnly);
        row.setVolume(volume, updateOnly);
        row.setNetChange(netChange, updateOnly);
        row.toggleReceivedState();
    }

    /**
     * Only the call strikes are used, so the put list has no effect on which rows are built.
     */
    public static StringList pickStrikes(StringList calls, StringList puts) {
        return calls;
    }

    public void clearRowsChanges() {
        for (OptionChainRow row : this.rows) {
            row.resetRequested();
        }
    }

    public String getUnderlyingSuffix() {
        return this.underlyingSuffix;
    }

    public void setMarkerVisible(boolean visible) {
        if (this.listener != null) {
            this.listener.setMarkerVisible(visible);
        }
    }

    /**
     * Order of teardown: it clears per-row requests, stops the router forwarding to this page,
     * drops rows and strike lists, clears the view, unsubscribes from the record, and finally
     * detaches the view.
     */
    public void dispose() {
        clearRowsChanges();
        this.recordListener.setListener(null);
        this.rows.clear();
        this.rowsByKey.clear();
        this.callStrikes = null;
        this.putStrikes = null;
        this.strikes = null;
        if (this.listener != null) {
            this.listener.clear();
        }
        Record rec = this.record;
        if (rec != null) {
            rec.unsubscribeListener(this.recordListener);
        }
        clearListener();
    }

    public void onShown() {
        if (this.listener != null) {
            this.listener.onShown();
        }
    }

    /** The adapter that shows this page, or null while the page has no view. */
    public DragPayload getUi() {
        return this.listener;
    }

    public boolean isDisplayed() {
        return this.listener != null;
    }

    public String getExpiry() {
        return this.expiry;
    }

    /**
     * Splits the semicolon-separated strike lists and builds one row per call strike. For example,
     * "100;105;110" gives three rows keyed "100", "105" and "110". It then tells the view, or only
     * logs when no view is attached.
     */
    public void loadStrikes(String key, String calls, String puts, String suffix) {
        this.leftKey = key;
        this.callStrikes = StringUtils.splitLegacy(calls, ";");
        this.putStrikes = StringUtils.splitLegacy(puts, ";");
        this.strikes = pickStrikes(this.callStrikes, this.putStrikes);
        this.underlyingSuffix = suffix;
        this.rows.clear();
        int count = this.strikes.size();
        for (int i = 0; i < count; i++) {
            String strike = this.strikes.getString(i);
            OptionChainRow row = new OptionChainRow(strike);
            this.rows.add(row);
            this.rowsByKey.put(strike, row);
        }
        if (this.listener != null) {
            this.listener.onStrikesLoaded();
        } else {
            CommonUtils2.logDebug("no UI to show strikes");
        }
    }

    /**
     * An empty page always returns false.
     */
    public boolean hasMarketData() {
        return !this.rows.isEmpty() && !this.rows.get(0).isValidStrike();
    }

    /**
     * The override wins. Otherwise the result is the text after the first '$' in leftKey, so
     * "ABC$W" gives "W". A null key, a key without '$' or "ABC$" (the trailing empty part is
     * dropped by split) gives null.
     */
    public String getSuffix() {
        if (this.suffixOverride != null) {
            return this.suffixOverride;
        }
        String key = this.leftKey;
        if (key != null) {
            String[] parts = key.split("\\$");
            if (parts.length > 1) {
                return parts[1];
            }
        }
        return null;
    }

    /**
     * Quotes whose strike key has no row are skipped. If a quote carries any of implied vol,
     * delta, change, percent change or theta, only those fields are applied. A quote with none of
     * them gets the full price field set instead. The view is notified once after the whole batch.
     */
    public void applyQuotes(boolean preserveState, VectorList quotes) {
        int count = quotes.size();
        if (count > 0 && this.firstQuoteKey == null) {
            this.firstQuoteKey = ((ChainQuote) quotes.get(0)).getUnderlyingKey();
            this.recordListener.setListener(this);
            subscribe(this.firstQuoteKey);
        }
        for (int idx = 0; idx < count; idx++) {
            ChainQuote quote = (ChainQuote) quotes.get(idx);
            String strike = quote.getStrikeKey();
            OptionChainRow row = this.rowsByKey.get(strike);
            if (row != null) {
                // Order data is added for every matched quote, whichever branch follows.
                row.addOrder(quote.getOrderData(), preserveState);
                boolean changed = false;
                if (quote.getFields().getImpliedVol() != null) {
                    applyImpliedVol(row, quote, preserveState);
                    changed = true;
                }
                if (quote.getFields().getDelta() != null) {
                    applyDelta(row, quote, preserveState);
                    changed = true;
                }
                if (quote.getFields().getChange() != null) {
                    applyChange(row, quote, preserveState);
                    changed = true;
                }
                if (quote.getFields().getPercentChange() != null) {
                    applyPercentChange(row, quote, preserveState);
                    changed = true;
                }
                if (quote.getFields().getTheta() != null) {
                    applyTheta(row, quote, preserveState);
                    changed = true;
                }
                if (!changed) {
                    applyQuoteFields(row, quote, preserveState);
                }
            }
        }
        notifyChanged();
    }

    public void notifyChanged() {
        if (this.listener != null) {
            this.listener.notifyDataSetChanged();
        }
    }

    /**
     * Stores the underlying record. The router is registered only while a view is attached;
     * otherwise setListener registers it later.
     */
    public final void subscribe(String key) {
        Record rec = Control.getInstance().getRecordByConidEx(key);
        this.record = rec;
        if (this.listener != null) {
            rec.subscribeRecordListener(this.recordListener);
        }
    }

    @Override
    public String toString() {
        return "OptionChainPage[m_expiry=" + this.expiry + ", rowsNum=" + this.rows.size() + "]";
    }

    public List<OptionChainRow> getRows() {
        return this.rows;
    }

    /**
     * Record updates reach the view only while one is attached and are dropped otherwise.
     */
    @Override
    public void updateFromRecord(Record record) {
        if (this.listener != null) {
            this.listener.updateFromRecord(record);
        }
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public DragPayload getListener() {
        return this.listener;
    }

    /**
     * Attaching a view also registers the router with the stored record, if there is one, so a
     * view attached after subscribe still gets updates.
     */
    public void setListener(DragPayload listener) {
        this.listener = listener;
        Record rec = this.record;
        if (rec != null) {
            rec.subscribeRecordListener(this.recordListener);
        }
    }

    /**
     * Detaches only the view. The record subscription stays, and its updates are ignored until a
     * view is set again.
     */
    public void clearListener() {
        this.listener = null;
    }
}
