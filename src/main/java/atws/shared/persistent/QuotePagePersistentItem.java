/*
 * Stores one quote page as numbered fields plus a tracked list of instruments, and converts pages
 * to and from delimited text. Text is split by ITEM_DELIMITER into pages, each page into fields by
 * ItemStorage, and the instruments field into entries by CONTRACT_DELIMITER. encode writes the
 * instruments back into that field before serializing. Change tracking combines the dirty flag
 * with the instrument list's own modified state, and reset clears both. updateFromPageIfNeeded
 * merges state from an incoming item and reports whether anything changed.
 */
package atws.shared.persistent;

import atws.shared.activity.quotes.QuotePageType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import fenlemex.WatchlistItem;
import app.contract3.ComboContract;
import app.keyvalue.KeyValueMap;
import app.keyvalue.StringEncoder;
import contract.item.QuotePersistentItem;
import app.quotes.QuotePage;
import app.text.DelimitedTokenizer;
import utils.ChangeTrackingList;
import utils.CommonUtils2;
import utils.StringUtils;

public class QuotePagePersistentItem implements StringEncoder, WatchlistItem {

    /**
     * Delimiters nest by length: the map separator twice between instruments, three times between
     * fields and four times between pages.
     */
    public static final String CONTRACT_DELIMITER = StringUtils.concat2(KeyValueMap.separator, KeyValueMap.separator);
    public static final String FIELD_DELIMITER = StringUtils.concat2(CONTRACT_DELIMITER, KeyValueMap.separator);
    public static final String ITEM_DELIMITER = StringUtils.concat2(FIELD_DELIMITER, KeyValueMap.separator);

    /**
     * Field positions inside ItemStorage. Some accessor names differ from the field they touch:
     * setSymbol writes EXCHANGE_IDX, setAccount writes CONID_IDX and getSymbol reads NAME_IDX.
     */
    private static final int NAME_IDX = 1;
    private static final int DATA_IDX = 2;
    private static final int HIDDEN_IDX = 3;
    private static final int EXPANDED_IDX = 4;
    private static final int CONID_IDX = 5;
    private static final int EXCHANGE_IDX = 6;
    private static final int READ_ONLY_IDX = 7;
    private static final int SOURCE_IDX = 8;
    private static final int PAGE_TYPE_IDX = 9;
    private static final int SCANNER_JSON_IDX = 10;
    private static final int PINNED_IDX = 11;

    public final KeyValueMap storage;
    public ChangeTrackingList<QuotePersistentItem> instruments;

    /**
     * Page-level change flag, set by createCopy and carried over by the constructors; hasChanges
     * ORs it with the instrument list's modified state.
     */
    public final AtomicBoolean dirty = new AtomicBoolean();

    public static String getFieldDelimiter() {
        return FIELD_DELIMITER;
    }

    public static List<QuotePagePersistentItem> parseAll(final String str) {
        // Empty input returns null, not an empty list; each token becomes one page through the
        // string constructor.
        if (CommonUtils2.isEmptyText(str)) return null;
        List<QuotePagePersistentItem> result = new CopyOnWriteArrayList<>();
        for (final DelimitedTokenizer t = new DelimitedTokenizer(str, ITEM_DELIMITER); t.hasMoreTokens(); ) {
            final String string = t.nextToken();
            final QuotePagePersistentItem item = new QuotePagePersistentItem(string);
            result.add(item);
        }
        return result;
    }

    public static ChangeTrackingList<QuotePersistentItem> parseInstruments(String str) {
        ChangeTrackingList<QuotePersistentItem> result = new ChangeTrackingList<>();
        final DelimitedTokenizer t = new DelimitedTokenizer(str, CONTRACT_DELIMITER);
        while (t.hasMoreTokens()) {
            final String t1 = t.nextToken();
            final QuotePersistentItem item = new QuotePersistentItem(t1);
            result.add(item);
        }
        // Freshly parsed instruments start unmodified, so a just-loaded page reports no changes.
        result.clearModified();
        return result;
    }

    public static QuotePagePersistentItem createCopy(final QuotePage originalPage) {
        final QuotePagePersistentItem item = new QuotePagePersistentItem(originalPage);
        // A copy of a non-watchlist page becomes a watchlist.
        if (!originalPage.isWatchlist()) {
            item.setPageType(QuotePageType.WATCHLIST);
            CommonUtils2.logMessage(String.format(
                    "QuotePagePersistentItem.createCopy: based on %s page", originalPage.getPageType()));
        }
        // the copy is writable and not linked to the CCP cloud
        item.setReadOnly(false);
        // Clearing the ID and the hash field makes isNew true for the copy, and setting dirty
        // makes hasChanges true.
        item.setAccount("");
        item.setSymbol("");
        item.dirty.set(true);
        return item;
    }

    public static String serializeAll(final List<QuotePagePersistentItem> items) {
        return UserPersistentStorage.encodeAll(items, ITEM_DELIMITER);
    }

    public QuotePagePersistentItem(final QuotePage originalPage) {
        // Builds the fields from a live page; the instruments become a new list over the page's
        // rows, and the page's ID and hash go into the ID and hash fields.
        storage = new ItemStorage();
        setName(originalPage.getName());
        setInstruments(new ChangeTrackingList<>(originalPage.getRows()));
        setHidden(originalPage.isHidden());
        setExpanded(originalPage.isExpanded());
        setAccount(originalPage.getId());
        setSymbol(originalPage.getHash());
        setReadOnly(originalPage.isReadOnly());
        setPageType(originalPage.getPageType());
        setScannerJson(originalPage.getScannerDefinition());
        dirty.set(originalPage.isDirty());
    }

    public QuotePagePersistentItem(final QuotePagePersistentItem that) {
        // Starts from a separate copy of the source item's stored fields, so later field writes
        // through either item do not affect the other.
        storage = new ItemStorage(that.storage.encode());
        // Name, instruments, hidden and expanded are then set again from the source. The
        // instruments go into a new list, so adding or removing entries here leaves the source
        // list unchanged.
        setName(that.getSymbol());
        setInstruments(new ChangeTrackingList<>(that.getEntries()));
        setHidden(that.isHidden());
        setExpanded(that.isExpanded());
        dirty.set(that.dirty.get());
    }

    public void setName(String name) {
        storage.setObject(NAME_IDX, name);
    }

    public QuotePagePersistentItem(final String str) {
        storage = new ItemStorage(str);
        // Instruments are parsed once here; after that the list, not DATA_IDX, holds the current
        // entries until encode.
        instruments = parseInstruments(storage.getString(DATA_IDX));
        // Stored text without a page type that findByCode resolves defaults to watchlist.
        if (getPageType() == null) {
            setPageType(QuotePageType.WATCHLIST);
        }
    }

    @Override
    public void setAccount(String value) {
        storage.setObject(CONID_IDX, value);
    }

    @Override
    public QuotePageType getPageType() {
        return QuotePageType.findByCode(storage.getString(PAGE_TYPE_IDX));
    }


    public void setPageType(QuotePageType pageType) {
        storage.setObject(PAGE_TYPE_IDX, pageType.toStream());
    }

    @Override
    public String getSavedHash() {
        return storage.getString(SCANNER_JSON_IDX);
    }

    @Override
    public String getSymbol() {
        return storage.getString(NAME_IDX);
    }

    @Override
    public void setSymbol(final String value) {
        storage.setObject(EXCHANGE_IDX, value);
    }

    @Override
    public String getConid() {
        return storage.getString(CONID_IDX);
    }

    /** A page that was never stored in the cloud has no hash yet. */
    public boolean isNew() {
        // The hash lives in EXCHANGE_IDX and is read through getExchange.
        return !CommonUtils2.isNotEmpty(getExchange());
    }

    @Override
    public String getExchange() {
        return storage.getString(EXCHANGE_IDX);
    }

    @Override
    public List<ComboContract> getRows() {
        final List<ComboContract> result = new ArrayList<>();
        for (QuotePersistentItem item : getEntries()) {
            final ComboContract comboContract = item.getConIdExRef();
            result.add(comboContract);
        }
        return result;
    }

    public boolean isReadOnly() {
        return storage.getBoolean(READ_ONLY_IDX);
    }

    public boolean isPlaceholder() {
        // True for a writable page that is not an empty watchlist without an ID (see isChecked).
        return !isReadOnly() && !isChecked();
    }

    public void setReadOnly(boolean value) {
        storage.setBoolean(READ_ONLY_IDX, value);
    }

    public void setExpanded(boolean value) {
        storage.setBoolean(EXPANDED_IDX, value);
    }

    public void setInstruments(ChangeTrackingList<QuotePersistentItem> instruments) {
        this.instruments = instruments;
    }

    public void reset() {
        // Marks the current state as saved by clearing instrument modifications and the dirty
        // flag.
        instruments.clearModified();
        dirty.set(false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QuotePagePersistentItem that = (QuotePagePersistentItem)o;

        // When both sides have a non-blank ID, only the IDs are compared; otherwise the names are
        // compared. For example, IDs "a1" and "a1" match even when the names differ, but if either
        // ID is blank, pages named "X" and "X" match.
        final String ccpId = getConid();
        final String quoteTicker = this.getSymbol();
        final String ccpIdThat = that.getConid();
        final String quoteTickerThat = that.getSymbol();
        return CommonUtils2.isNotBlank(ccpIdThat) && CommonUtils2.isNotBlank(ccpId) ?
                CommonUtils2.equalsIgnoreCaseNullable(ccpIdThat, ccpId) :
                CommonUtils2.equalStrings(quoteTickerThat, quoteTicker);
    }

    /**
     * Takes over only the ID, hash and read-only flag; name and instruments stay as they are.
     */
    public void updateFrom(final QuotePagePersistentItem that) {
        setAccount(that.getConid());
        setSymbol(that.getExchange());
        setReadOnly(that.isReadOnly());
    }

    /**
     * Takes over the name, ID, hash, instruments, read-only flag and scanner JSON of the given item where they differ.
     * Empty names, hashes, instrument lists and scanner JSON of the given item are skipped.
     *
     * @param that              Incoming item with remote CCP state info.
     * @param updateHash        If true the hash is taken over as well.
     * @param contentChangedRef Set to true if the name or the instruments have changed; may be null.
     * @return True if any update has been performed, false otherwise.
     */
    public boolean updateFromPageIfNeeded(final QuotePagePersistentItem that, final boolean updateHash,
                                          final AtomicBoolean contentChangedRef) {
        final StringBuilder infoBuilder = new StringBuilder();
        // Label used in the log text; a page without a resolvable type is called watchlist.
        final String type = getPageType() != null ? getPageType().toStream() : "watchlist";
        boolean processedNameChanged = false;
        // A blank incoming name never overwrites the current one.
        if (CommonUtils2.isNotBlank(that.getSymbol()) && !CommonUtils2.equalStrings(getSymbol(), that.getSymbol())) {
            processedNameChanged = true;
            infoBuilder.append(String.format("%s '%s' renamed to '%s'", type, getSymbol(), that.getSymbol()));
            infoBuilder.append(";");
            setName(that.getSymbol());
        }

        // The ID is taken over whenever it differs, even when the new one is blank; replacing a
        // non-blank ID is also logged as an error.
        if (!CommonUtils2.equalStrings(getConid(), that.getConid())) {
            final String idChangeInfo = String.format("%s with ID=%s changed to ID=%s", type, getConid(), that.getConid());
            if (CommonUtils2.isNotBlank(getConid())) {
                CommonUtils2.logErrorMessage("QuotePagePersistentItem.updateFromFenleMexIfNeeded:" + idChangeInfo);
            }
            infoBuilder.append(idChangeInfo);
            infoBuilder.append(";");
            setAccount(that.getConid());
        }

        final String newIdx = that.getExchange();
        final String curIdx = getExchange();

        // The hash is taken over only when requested, non-blank and different.
        if (updateHash && CommonUtils2.isNotBlank(newIdx)
                && !CommonUtils2.equalsIgnoreCaseNullable(newIdx, curIdx)) {
            infoBuilder.append(String.format("%s with ID=%s hash changed to =%s", type, getConid(), newIdx));
            infoBuilder.append(";");
            setSymbol(newIdx);
        }

        final CopyOnWriteArrayList<QuotePersistentItem> thatInstruments = that.getEntries();
        final CopyOnWriteArrayList<QuotePersistentItem> currentInstruments = this.getEntries();
        // Instruments are compared as sets in both directions, so order and repeats are ignored:
        // [A,B] against [B,A] is no change, while [A] against [A,B] replaces the list. An empty
        // incoming list is skipped.
        if (!CommonUtils2.isEmptyCollection(thatInstruments) &&
                (!currentInstruments.containsAll(thatInstruments) || !thatInstruments.containsAll(currentInstruments))) {
            getEntries().clear();
            getEntries().addAll(thatInstruments);
            // An instrument change counts as a content change, like a rename.
            processedNameChanged = true;
            infoBuilder.append(String.format("%s with ID=%s instruments has been changed", type, getConid()));
            infoBuilder.append(";");
        }

        final boolean newReadOnly = that.isReadOnly();
        // Read-only is always taken over, unlike the name, hash and scanner JSON.
        if (isReadOnly() != newReadOnly) {
            infoBuilder.append(String.format("%s with ID=%s read-only changed to =%s", type, getConid(), newReadOnly));
            infoBuilder.append(";");
            setReadOnly(newReadOnly);
        }

        final String newSavedHash = that.getSavedHash();
        if (CommonUtils2.isNotBlank(newSavedHash) && !CommonUtils2.equalsIgnoreCaseNullable(newSavedHash, getSavedHash())) {
            infoBuilder.append(String.format("%s with ID=%s scannerJSON changed to =%s", type, getConid(), newSavedHash));
            infoBuilder.append(";");
            setScannerJson(newSavedHash);
        }
        if (processedNameChanged && contentChangedRef != null) {
            contentChangedRef.set(true);
        }
        // Any logged difference makes the result true, including an ID or read-only change that
        // leaves contentChangedRef unset.
        if (infoBuilder.length() > 0) {
            final String infoMessage = "QuotePagePersistentItem.updateFromFenleMexIfNeeded:" + infoBuilder;
            CommonUtils2.logMessageWithFlag(infoMessage, true);
            return true;
        }
        return false;
    }

    @Override
    public ChangeTrackingList<QuotePersistentItem> getEntries() {
        return instruments;
    }

    public void setScannerJson(String str) {
        storage.setObject(SCANNER_JSON_IDX, str);
    }

    public boolean hasChanges() {
        // True for a page-level change or any modification the instrument list has recorded since
        // clearModified.
        return dirty.get() || this.instruments.isModified();
    }

    @Override
    public boolean isChecked() {
        // True only for a watchlist with no instruments and no ID; other page types never qualify.
        return getPageType() == QuotePageType.WATCHLIST &&
                CommonUtils2.isEmptyCollection(this.instruments) &&
                CommonUtils2.isEmptyText(getConid());
    }

    public String getSource() {
        return storage.getString(SOURCE_IDX);
    }

    public void setHidden(boolean value) {
        storage.setBoolean(HIDDEN_IDX, value);
    }

    public boolean isHidden() {
        return storage.getBoolean(HIDDEN_IDX);
    }

    @Override
    public String encode() {
        // The instrument field is refreshed from the live list first, so edits to the entries
        // reach the encoded text.
        storage.setObject(DATA_IDX, UserPersistentStorage.encodeAll(this.instruments, CONTRACT_DELIMITER));
        return storage.encode();
    }

    public boolean isExpanded() {
        return storage.getBoolean(EXPANDED_IDX);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        final QuotePageType pageType = getPageType();
        if (pageType != null) {
            builder.append(pageType).append("-");
        }
        builder.append(getSymbol());
        final String ccpId = getConid();
        final String hash = this.getExchange();
        if (CommonUtils2.isNotBlank(ccpId)) {
            builder.append(", ID=").append(ccpId);
        }
        if (CommonUtils2.isNotBlank(hash)) {
            builder.append(", Hash=").append(hash);
        }
        if (this.isReadOnly()) {
            builder.append(", Read-Only");
        }
        List<ComboContract> rowList = getRows();
        if (!CommonUtils2.isEmptyCollection(rowList)) {
            builder.append(", conids").append(rowList);
        }
        return builder.toString();
    }

    /**
     * Field map whose separator is FIELD_DELIMITER, so fields split on the separator repeated
     * three times.
     */
    public static class ItemStorage extends KeyValueMap {
        @Override
        public String getSeparator() {
            return getFieldDelimiter();
        }

        public ItemStorage(String str) {
            super(str);
        }

        public ItemStorage() {
        }
    }

    /**
     * Pin state exists only in the stored fields: the string and copy constructors keep it, while
     * the page constructor and the merge methods never set it.
     */
    public void setPinned( boolean value ) {
        storage.setBoolean( PINNED_IDX, value );
    }

    public boolean isPinned() {
        return storage.getBoolean( PINNED_IDX );
    }
}
