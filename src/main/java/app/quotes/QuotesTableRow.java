package app.quotes;

import android.content.Context;

import app.columnids.MarketField;
import app.model.DisplayItem;
import app.navigation.ColumnTitleProvider;
import app.sorting.SortingModel;
import app.text.CommonUtils2;
import app.contract3.ComboContract;
import atws.shared.columnchooser.ColumnFlag;
import atws.shared.ui.table.PrecisionProvider;
import atws.shared.ui.table.TableRowData;
import atws.shared.ui.table.MarketDataRow;
import atws.shared.ui.table.SymbolRow;
import contract.item.QuotePersistentItem;
import control.ColumnDataSource;
import control.Control;
import control.Record;
import control.RecordSource;
import portfoliodata.ItemInfo;
import common.BaseUtils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Model of a single watchlist table row.
 *
 * The class is based on "control.Record" class, so all calls related to quotes data are
 * delegated to "Record".
 */
public class QuotesTableRow extends DisplayItem implements PrecisionProvider, SortingModel.SortIndexed, TableRowData, ColumnTitleProvider, MarketDataRow, SymbolRow {
    /**
     * When not TRUE, column texts are taken from the linked record instead of the row's own record.
     */
    public Boolean m_visible;
    public RowListener m_listener;
    public ItemInfo m_cachedQuote;

    /**
     * Public constructor.
     */
    public QuotesTableRow(QuotePersistentItem source) {
        // A null source leaves the row with no record, so getRecord() returns null and the later
        // null checks on the record apply.
        super(source);

        if (source != null) {
            ComboContract conIdEx = source.getConIdExRef();
            Record record = Control.getInstance().getRecord(conIdEx);
            // The expiry type is copied onto the record before it is attached, so the record
            // carries it from the first update.
            record.setExpiryType(source.getExpiryType());

            setRecordInfo(record);
            setSelected(source.isSelected());
        }
    }

    /**
     * Returns the column text of the given record, or null when there is no record.
     */
    public static String getRecordText(int columnFlag, ColumnDataSource recNew) {
        return recNew != null ? recNew.getFieldValue(columnFlag) : null;
    }

    /**
     * Returns the alternative column text of the given record, or null when there is no record.
     */
    public static String getRecordAltText(int columnFlag, ColumnDataSource recNew) {
        return recNew != null ? recNew.getAltText(columnFlag) : null;
    }

    public static void logDebug(String message) {
        BaseUtils.logMessageWithFlag("MB2207:" + message, true);
    }

    /**
     * Add QuotesTableRow Listener.
     *
     * @param listener
     */
    public void setListener(RowListener listener) {
        m_listener = listener;
    }
    /**
     * Subscribes the row's own record.
     *  @param source
     * @param subscribe
     */
    public void subscribe(RecordSource source, boolean subscribe) {
        applySubscription(source, subscribe, false);
    }

    /* (non-Javadoc)
     * @see atws.shared.ui.table.PrecisionProvider#getPrecision()
     */
    @Override
    public int getPrecision() {
        Record rec = getRecord();
        // With no record the precision is Integer.MAX_VALUE rather than a snapshot flag.
        return rec == null ? Integer.MAX_VALUE : rec.getDecimalPlaces();
    }
    /**
     * Subscribes either the linked record or the row's own record together with its related records.
     *
     * @param source
     * @param subscribe
     * @param isLinked
     */
    public final void applySubscription(RecordSource source, boolean subscribe, boolean isLinked) {

        // Apply the quote's expiry type to the record
        QuotePersistentItem quote = getSource();
        // Unlike applyUnsubscription this does not check for a null record or source, so it must
        // only be called on rows built from a non-null source.
        Record rec = getRecord();
        // The expiry type is reapplied on every subscription, so a change made on the quote after
        // construction reaches the record.
        rec.setExpiryType(quote.getExpiryType());

        if (isLinked) {
            // A linked subscription touches only the B1 record; its related records are not
            // subscribed here.
            rec.getMirrorRecord().subscribeWithFlag(source, subscribe);
        } else {
            rec.subscribeWithFlag(source, subscribe);

            // Related records are handled only when isEnabled2() is false.
            if (!isEnabled2()) {
                // Also subscribe the related records
                List<Record> recsToUpdate = rec.getRelatedRecords().stream()
                        .filter(it -> shouldSubscribe(source, it))
                        .collect(Collectors.toList());

                // updateRecords is skipped when no related record reported a change.
                if (recsToUpdate.size() > 0) {
                    Control.getInstance().requestMarketDataFor(recsToUpdate);
                }
            }
        }
        logDebug(String.format("QTsubscribe:%s; rec=%s", describeRow(), rec.getDescriptionText()));
    }

    public static boolean shouldSubscribe(RecordSource source, Record it) {
        // This has a side effect: it subscribes the record and returns the flag from that call.
        return it.subscribeWithFlag(source, true);
    }

    /**
     * Full name of the row, followed by its note when the row is restricted.
     */
    @Override
    public String getDetailText() {
        // nullToEmpty is applied only to the full name; the note is appended as it is.
        StringBuilder buff = new StringBuilder(CommonUtils2.nullToEmpty(getFullName(false)));
        if (isRestricted()) {
            String n = getNote();
            if (!CommonUtils2.isEmptyText(n)) {
                buff.append(" ");
                // The condition above already guarantees n is non-empty, so the empty-string
                // branch is never taken.
                buff.append(CommonUtils2.isEmptyText(n) ? "" : n);
            }

        }
        return buff.toString();
    }

    /**
     * Subscribes the linked record.
     *
     * @param source
     * @param subscribe
     */
    public void subscribeLinked(RecordSource source, boolean subscribe) {
        applySubscription(source, subscribe, true);
    }

    /**
     * Subscribes the row's own record.
     *
     * @param source
     * @param subscribe
     */
    public void subscribeDirect(RecordSource source, boolean subscribe) {
        applySubscription(source, subscribe, false);
    }

    /**
     * Unsubscribes the row's own or linked record and, unless disabled, its related records.
     *
     * @param source
     * @param unsubscribeIfLocked
     */
    public void applyUnsubscription(RecordSource source, boolean unsubscribeIfLocked, boolean isLinked) {

        Record rec = getRecord();
        if (rec != null) {

            if (isLinked) {
                // When isLinked, the B1 record replaces the own record, so its related records are
                // unsubscribed instead of the own record's.
                rec = rec.getMirrorRecord();
            }

            rec.unsubscribeWithFlag(source, unsubscribeIfLocked);

            if (!isEnabled2()) {
                // Also unsubscribe the related records
                List<Record> recsToUpdate = rec.getRelatedRecords().stream()
                        .filter(it -> shouldUnsubscribe(source, it))
                        .collect(Collectors.toList());

                if (recsToUpdate.size() > 0) {
                    Control.getInstance().requestMarketDataFor(recsToUpdate);
                }
            }
        }
    }

    public static boolean shouldUnsubscribe(RecordSource source, Record it) {
        // Always passes true as unsubscribeIfLocked, whatever the caller gave for the main record;
        // the return value decides whether the record goes to updateRecords.
        return it.unsubscribeWithFlag(source, true);
    }

    @Override
    public ComboContract getConId() {
        return getSource().getConIdExRef();
    }

    /**
     * Unsubscribes the linked record.
     *
     * @param source
     * @param unsubscribeIfLocked
     */
    public void unsubscribeLinked(RecordSource source, boolean unsubscribeIfLocked) {
        applyUnsubscription(source, unsubscribeIfLocked, true);
    }

    /**
     * Unsubscribes the row's own record.
     *
     * @param source
     * @param unsubscribeIfLocked
     */
    public void unsubscribeDirect(RecordSource source, boolean unsubscribeIfLocked) {
        applyUnsubscription(source, unsubscribeIfLocked, false);
    }

    /**
     * Returns the unique key of the row's contract.
     */
    @Override
    public String getSubtitle() {
        ComboContract conid = getExtra();
        return conid != null ? conid.getUniqueKey() : null;
    }

    @Override
    public ItemInfo getKey2() {
        // The ItemInfo is built once and reused; later changes to the record or sec type do not
        // reach it until m_cachedQuote is cleared.
        if (m_cachedQuote != null) {
            return m_cachedQuote;
        }

        QuotePersistentItem source = getSource();

        // Without a sec type nothing is cached, so the method returns null and tries again on the
        // next call.
        if (source != null && source.hasSecType()) {
            ColumnDataSource recNew = getRecord();
            m_cachedQuote = new ItemInfo(recNew != null ? recNew.getChartCapabilities() : null, source.getSecType());
        }

        return m_cachedQuote;
    }

    @Override
    public String getDisplayName() {
        return getSource().getSecType();
    }

    @Override
    public String getExchange() {
        return getSource().getTag();
    }

    @Override
    public CharSequence getFormattedValue(Context context) {
        return getSource().getDisplayText(context);
    }

    @Override
    public String getCurrency() {
        return getSource().getSessionLabel();
    }

    @Deprecated
    @Override
    public String getValueText() {
        return getSource().buildSecTypeLabel(false);
    }

    /**
     * Tries the column text first and then the alternative text, each from the snapshot record and then from the regular
     * or linked record.
     */
    @Override
    public String getColumnTitle(int columnFlag, ColumnFlag knownColumnFlag) {
        Record recNew = getRecordSnapshot();
        String retVal = getRecordText(columnFlag, recNew);
        if (retVal == null) {
            Record rec = getRecord();
            if (rec != null) {
                // When the snapshot already is the own record, the fallback is the B1 record;
                // otherwise the snapshot was the B1 record and the fallback is the own record.
                // Either way both records are tried.
                retVal = (rec != recNew) ? getRecordText(columnFlag, rec) : getRecordText(columnFlag, rec.getMirrorRecord());
            }
        }

        if (retVal == null) {
            // Alt text is used only when neither record gave plain text.
            retVal = getRecordAltText(columnFlag, recNew);
            if (retVal == null) {
                Record rec = getRecord();
                if (rec != null) {
                    retVal = (rec != recNew) ? getRecordAltText(columnFlag, rec) : getRecordAltText(columnFlag, rec.getMirrorRecord());
                }
            }
        }
        return retVal;
    }

    @Override
    public int getSortIndex() {
        QuotePersistentItem item = getSource();
        // Rows without a source sort with index -1.
        return item == null ? -1 : item.getIndex();
    }

    public void clearListener() {
        m_listener = null;
    }

    public String getNote() {
        QuotePersistentItem source = getSource();
        return source.getDescription4();
    }

    @Override
    public ComboContract getExtra() {
        QuotePersistentItem source = getSource();
        return source != null ? source.getConIdExRef() : null;
    }

    /**
     * Returns a String short description of the row as formatted, diagnostic and debugging purposes only.
     */
    public String describeRow() {
        QuotePersistentItem source = getSource();
        // The third format argument has no placeholder and is not printed.
        return String.format("%s, conid=%s", hashCode(), source != null ? source.getConIdExRef() : "null", "");
    }

    public Record getRecord() {
        return (Record) record();
    }

    /**
     * Returns the row's record when visible (or unset), otherwise its linked record.
     */
    @Override
    public Record getRecordSnapshot() {
        Record rec = getRecord();
        // A null m_visible counts as visible, so only an explicit FALSE switches to the B1 record.
        return (BaseUtils.booleanOrDefault(getVisible(), true)) ? rec : (rec == null) ? null : rec.getMirrorRecord();
    }

    /**
     * Returns the column text of the row's record.
     */
    @Override
    public String getColumnShortTitle(int columnFlag, ColumnFlag knownColumnFlag) {
        // Unlike getColumnTitle, this reads only the own record, with no snapshot or alt-text
        // fallback.
        return getRecordText(columnFlag, record());
    }

    public Boolean getVisible() {
        return m_visible;
    }

    public void setVisible(Boolean visible) {
        m_visible = visible;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        QuotePersistentItem item = getSource();
        return "QuotesTableRow [visible=" + m_visible + "; quote" + (item != null ? item.getConIdExRef() : "null") + "record:" + getRecord() + "]";
    }

    @Override
    public void setSortIndex(int index) {
        QuotePersistentItem item = getSource();
        if (item != null) {
            item.setIndex(index);
        }
    }

    /**
     * Updates the quote from the record and notifies the listener.
     *
     * @param rec
     * @param forceUpdate - in case TRUE calls listener.onRowChanged, in case FALSE the listener is not called.
     */
    public void updateRecord(Record rec, boolean forceUpdate) {
        // A record without an owner is ignored, so neither the quote nor the listener is touched.
        if (rec.listeners == null) {
            // Record has no owner any more
            return;
        }

        QuotePersistentItem item = getSource();
        item.updateFrom(rec);
        // The field is read once into a local so a concurrent clearListener() between the null
        // check and the call cannot cause a null dereference.
        RowListener listener = m_listener; // hold reference since it can be cleared to NULL
        if (listener != null && forceUpdate) {
            listener.onRowChanged(this);
        }
    }

    /**
     * Rows built without a source (command and add-quote rows) have no contract to show.
     */
    @Override
    public boolean isEmptyRow() {
        return !hasSource();
    }

    /**
     * The row's name without the expiry part: for index options only the underlying.
     */
    @Override
    public String getSymbolOnlyString() {
        return hasSource() ? getFullName(false) : null;
    }

    @Override
    public String symbol() {
        return getSymbolOnlyString();
    }

    @Override
    public String getSecurityType() {
        return hasSource() ? getSource().getSecType() : null;
    }

    @Override
    public String secType() {
        return getSecurityType();
    }

    @Override
    public String getPrimaryExchange() {
        Record rec = getRecord();
        return rec != null ? rec.getPrimaryExchange() : null;
    }

    @Override
    public String listingExchange() {
        Record rec = getRecord();
        return rec != null ? rec.getListingExchange() : null;
    }

    /**
     * The external position holder text of the row's record.
     */
    @Override
    public String getExtPositionText() {
        return getColumnTitle(MarketField.EXTERNAL_POSITION_HOLDER, null);
    }

    @Override
    public String positionText() {
        return getExtPositionText();
    }

    @Override
    public CharSequence getSymbolExchangeText(Context context) {
        return exchangeForDisplay(context);
    }

    @Override
    public CharSequence displayExchange(Context context) {
        return exchangeForDisplay(context);
    }

    /**
     * The source's exchange label, as its value text gives it.
     */
    @Override
    public String exchangeForDisplay(Context context) {
        return hasSource() ? getValueText() : null;
    }

    @Override
    public String getCompanyName() {
        return hasSource() ? getSource().getCompanyName() : null;
    }

    @Override
    public String getTradingClass() {
        return hasSource() ? getSource().getTradingClass() : null;
    }

}
