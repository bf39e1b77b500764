package app.orders;

import app.contract3.ContractDescription;
import app.contract3.ContractDetails;
import app.contract3.ContractResultList;
import app.contract3.OptionChainMessage;
import app.contract3.OrderMessageBuilder;
import app.contract3.SecType;
import app.contract3.SecurityType;
import app.ids.StringIds;
import app.resources.AndroidResources;

import contract.ContractInfo;
import contract.ContractSelector;
import contract.TypeGroupSection;

import java.util.Hashtable;

import utils.CommonUtils2;
import utils.VectorList;

/**
 * The contract selection behind an order draft: it drives a ContractSelector, hands the
 * selector's results to the draft's callbacks and caches the quote lists and contract tables it
 * received, per symbol and expiry (and a bond's issuer and filter).
 */
public abstract class OrderBase {
    private final ContractSelector m_selector = new ContractSelector() {
        @Override
        public void showProgress(int reason) {
            // The draft shows its own loading state before each request; this only traces it.
            if (CommonUtils2.isExtLogEnabled()) {
                CommonUtils2.logMessage("OrderBase.showProgress reason=" + reason);
            }
        }

        @Override
        public void onSearchFailed(String searchText, String error) {
            onStatusMessage(searchText, error);
        }

        @Override
        public void onMassContractsFailed(String error) {
            onNoContracts(error);
        }

        @Override
        public void onQuickAddResult(ContractDetails cds, QuickAddToWatchlist quickAdd) {
            addWithWatchlist(cds, quickAdd);
        }

        @Override
        public void onAddFailed(String error) {
            showError(error);
        }

        @Override
        public void onMassContractsResult(OrderMessageBuilder omb, TypeGroupSection tgs) {
            applyDetails(omb, tgs);
        }

        @Override
        public void onContractFound(String text, ContractResultList crl) {
            onData(text, crl);
        }

        @Override
        public void onPendingResultSet() {
            publishRow();
        }

        @Override
        public boolean needsSecondarySelection() {
            return hasAnyOptions();
        }

        @Override
        public void onStrikesUpdated(String symbol, String expiry, VectorList strikes, VectorList allStrikes) {
            onQuoteUpdate(symbol, expiry, strikes, allStrikes);
        }

        @Override
        public void onStrikesFailed(String reason) {
            onSelectionError(reason);
        }

        @Override
        public void onSelectionRequired(QuickAddToWatchlist quickAddType) {
            onWatchlistSelect(quickAddType);
        }
    };

    /** Cached quote lists and contract tables, keyed by symbol and expiry (and a bond's issuer and filter). */
    private final Hashtable<String, QuoteValues> m_quoteValues = new Hashtable<>();

    private String m_pendingTitle;
    private String m_pendingKey;
    private String m_pendingSecondary;
    private String m_pendingTag;
    private String m_pendingId;

    /**
     * Joins the parts in their order, an empty part for each null, so that keys differ by slot.
     * Gives an empty text when every part is empty.
     */
    public static String buildKey(String... parts) {
        StringBuilder sb = new StringBuilder();
        boolean any = false;
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(';');
            }
            if (!app.text.CommonUtils2.isEmptyText(parts[i])) {
                sb.append(parts[i]);
                any = true;
            }
        }
        return any ? sb.toString() : "";
    }

    public ContractSelector getSelector() {
        return m_selector;
    }

    public SecType getSecTypeValue() {
        return m_selector.getSecurityType();
    }

    public SecurityType getContext() {
        return m_selector.getLookup();
    }

    public String getComboSource() {
        return m_selector.getLookupKey();
    }

    public ContractDescription getContractDescription() {
        return m_selector.getSelectedOption();
    }

    public ContractDetails getContractDetails() {
        return m_selector.getPendingResult();
    }

    public String getRawSymbol() {
        return m_selector.getConid();
    }

    public String getRawExpiry() {
        return m_selector.getSymbol();
    }

    public String getRawRight() {
        return m_selector.getExchange();
    }

    public String getRawStrike() {
        return m_selector.getFilterText();
    }

    public boolean hasSymbolChoices() {
        ContractSelector.SelectorParams params = m_selector.getParams();
        return params != null && params.getFilterValues() != null && !CommonUtils2.isEmptyCollection(params.getFilterValues().getValues());
    }

    public boolean hasExpiryChoices() {
        ContractSelector.SelectorParams params = m_selector.getParams();
        return params != null && !CommonUtils2.isEmptyCollection(params.getSymbols());
    }

    public boolean hasRightChoices() {
        return ContractSelector.exchangeTypes.contains(getSecTypeValue());
    }

    /** True while a choice the selector needs is still open. */
    public boolean hasAnyOptions() {
        return m_selector.needsConidChoice() || m_selector.needsSymbolChoice() || m_selector.needsExchangeChoice();
    }

    public void onContractLoaded(OptionChainMessage row, ContractInfo info, boolean selectSymbol, ContractSelector.QuickAddToWatchlist watchlist) {
        m_selector.initialize(row, info, selectSymbol, watchlist);
    }

    public void onAddToWatchlist(ContractSelector.QuickAddToWatchlist watchlist) {
        m_selector.addToWatchlist(watchlist);
    }

    public void submitOrder(OrderMessageBuilder builder) {
        m_selector.requestMassContracts(builder);
    }

    public void submitPreview(String symbol, String expiry) {
        m_selector.updateStrikes(symbol, expiry);
    }

    public boolean canSubmit() {
        return !isBlocked();
    }

    /** The selection left unresolved: a single result of the next contract request is taken. */
    public void clearFlags() {
        m_selector.m_needsResolution = false;
    }

    public String parseValue(String value) {
        return app.text.CommonUtils2.isEmptyText(value) ? AndroidResources.getString(StringIds.DEFAULT_ERROR) : value;
    }

    /**
     * Groups the contracts by listing exchange; each table value lists the entries of one
     * exchange in the order received.
     */
    public Hashtable<String, VectorList> convertValues(VectorList items) {
        Hashtable<String, VectorList> table = new Hashtable<>();
        if (items != null) {
            for (Object item : items) {
                ContractDescription description = (ContractDescription) item;
                String exchange = CommonUtils2.nullToEmpty(description.getListingExchange());
                VectorList entries = table.get(exchange);
                if (entries == null) {
                    entries = new VectorList();
                    table.put(exchange, entries);
                }
                entries.add(new ContractEntry(description));
            }
        }
        return table;
    }

    public QuoteValues findValues(OrderMessageBuilder builder) {
        return m_quoteValues.get(valuesKey(builder));
    }

    public void storeValues(OrderMessageBuilder builder, QuoteValues values) {
        m_quoteValues.put(valuesKey(builder), values);
    }

    public void removeQuoteValues(String symbol, String expiry) {
        m_quoteValues.remove(buildKey(symbol, expiry, null, null));
    }

    /**
     * Symbol and expiry, and the bond issuer (local symbol) and filter (extra) that the draft's
     * builders name, so that another issuer or filter is not served another one's contracts.
     */
    private static String valuesKey(OrderMessageBuilder builder) {
        return buildKey(builder.getSymbol(), builder.getCurrency(), builder.getLocalSymbol(),
                builder.getExtra() != null ? builder.getExtra().toString() : null);
    }

    public void setPendingTitle(String title) {
        m_pendingTitle = title;
    }

    public void setPendingKey(String key) {
        m_pendingKey = key;
    }

    public void setPendingSecondary(String secondary) {
        m_pendingSecondary = secondary;
    }

    public void setPendingTag(String tag) {
        m_pendingTag = tag;
    }

    public void setPendingId(String id) {
        m_pendingId = id;
    }

    public String getPendingValue() {
        return m_pendingKey;
    }

    public boolean isDirty() {
        return m_pendingTitle != null || m_pendingKey != null || m_pendingSecondary != null || m_pendingTag != null || m_pendingId != null;
    }

    public void clearValues() {
        m_pendingTitle = null;
        m_pendingKey = null;
        m_pendingSecondary = null;
        m_pendingTag = null;
        m_pendingId = null;
    }

    /** Clears the selector's choices and the pending values; params and sec type are kept. */
    public void resetBase() {
        m_selector.setConid(null);
        m_selector.setSymbol(null);
        m_selector.setExchange(null);
        m_selector.setFilterText(null);
        clearValues();
    }

    public void clear2() {
        m_quoteValues.clear();
        clearValues();
    }

    public void copyBaseInto(OrderBase item) {
        m_selector.copyTo(item.m_selector);
        item.m_quoteValues.clear();
        item.m_quoteValues.putAll(m_quoteValues);
        item.m_pendingTitle = m_pendingTitle;
        item.m_pendingKey = m_pendingKey;
        item.m_pendingSecondary = m_pendingSecondary;
        item.m_pendingTag = m_pendingTag;
        item.m_pendingId = m_pendingId;
    }

    public abstract boolean isBlocked();

    public abstract void showError(String text);

    public abstract void onStatusMessage(String key, String value);

    public abstract void onNoContracts(String message);

    public abstract void addWithWatchlist(ContractDetails row, ContractSelector.QuickAddToWatchlist watchlist);

    public abstract void applyDetails(OrderMessageBuilder builder, TypeGroupSection rows);

    public abstract void onData(String orderId, ContractResultList contractResultList);

    public abstract void publishRow();

    public abstract void onQuoteUpdate(String symbol, String expiry, VectorList calls, VectorList puts);

    public abstract void onSelectionError(String text);

    public abstract void onWatchlistSelect(ContractSelector.QuickAddToWatchlist watchlist);

    /** One row of the contract list: a contract description, or null for the no-data row. */
    public static class ContractEntry {
        private final ContractDescription m_description;

        public ContractEntry(ContractDescription description) {
            m_description = description;
        }

        public ContractDescription getDescription() {
            return m_description;
        }

        @Override
        public String toString() {
            return m_description != null ? CommonUtils2.nullToEmpty(m_description.getDescription()) : "";
        }
    }

    /**
     * The quote lists of one symbol and expiry, with the contract tables and notes received for
     * each key of further fields.
     */
    public static class QuoteValues {
        private final VectorList m_firstList;
        private final VectorList m_secondList;
        private final Hashtable<String, Hashtable<String, VectorList>> m_values = new Hashtable<>();
        private final Hashtable<String, String> m_notes = new Hashtable<>();

        public QuoteValues(VectorList firstList, VectorList secondList) {
            m_firstList = firstList;
            m_secondList = secondList;
        }

        public VectorList getFirstList() {
            return m_firstList;
        }

        public VectorList getSecondList() {
            return m_secondList;
        }

        public Hashtable<String, VectorList> getValuesFor(String key) {
            return m_values.get(key);
        }

        public void putValues(String key, Hashtable<String, VectorList> values) {
            m_values.put(key, values);
        }

        public void clearValue(String key) {
            m_values.remove(key);
            m_notes.remove(key);
        }

        public String getNoteFor(String key) {
            return m_notes.get(key);
        }

        public void setNoteFor(String key, String note) {
            if (note == null) {
                m_notes.remove(key);
            } else {
                m_notes.put(key, note);
            }
        }
    }
}
