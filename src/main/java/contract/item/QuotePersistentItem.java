/*
 * Holds one watchlist row's contract data so that it can be saved and restored. An item is decoded
 * from a KeyValueMap string keyed by the integer constants, or it is assembled through the nested
 * Builder: directly, from a JSON row via fromJson, or by copying another item. encode writes the
 * item back under the same keys. Both construction paths derive the storage JSON, then the row
 * type parsed from it, then the storage key, in that order. updateFrom merges live Record data in,
 * and the title, display text and sort key are derived from the stored fields.
 */
package contract.item;

import android.content.Context;

import atws.shared.util.BaseUIUtil;

import fenlemex.WatchlistStorageMessage;

import control.Control;
import control.Record;
import control.RecordBase;
import control.RuleSource;

import app.contract3.ComboContract;
import app.contract3.ContractDetails;
import app.contract3.SecType;

import app.keyvalue.KeyValueMap;
import app.keyvalue.StringEncoder;

import utils.CommonUtils2;

import utils.StringUtils;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates contract info that should be saved and restored.
 */
public class QuotePersistentItem implements StringEncoder, RuleSource {

    /**
     * View state only: neither m_selected nor m_index is encoded or decoded, and m_index stays -1
     * until setIndex is called.
     */
    public boolean m_selected = false;
    public int m_index = -1;
    /**
     * The map the item was decoded from, which encode clears and refills; for items made through
     * the Builder it is null until the first encode creates it.
     */
    public KeyValueMap m_storage;

    /**
     * Extended contract id
     */
    public final ComboContract m_conIdEx;

    // all optional fields
    /**
     * Underlying ticker
     */
    public String m_underlying;

    // Company name
    public String m_companyName;

    // Security type code, e.g. STK, OPT
    public String m_secType;
    /**
     * Parsed form of m_secType. setSecType and updateFrom change both together, so writing
     * m_secType directly leaves this value and buildTitle out of step.
     */
    public SecType m_sectype;

    public String m_currency;
    public String m_tradingClass;    
    public String m_desc1;
    public String m_desc2;
    public String m_desc3;
    public String m_desc4;
    public String m_altLabel;

    public String getAltLabel() {
      return m_altLabel;
    }
	public void setAltLabel(String altLabel) {
      m_altLabel = altLabel;
    }

    /** The key (conidEx) of the record this item was opened from; null until one is copied in. */
    public String m_contractKey;

    public String getContractKey() {
      return m_contractKey;
    }

    public void setContractKey(String contractKey) {
      m_contractKey = contractKey;
    }

    /**
     * Also holds the listing exchange, because updateFrom and Builder.setListingExchange write it
     * here; buildSecTypeLabel uses it ahead of the exchange fallback.
     */
    public String m_expiry_text;
    /**
     * Read from storage or taken from a record in updateFrom; items built through the Builder
     * start at 0 because the Builder has no such field.
     */
    public int m_expiryType;

    /**
     * Without stored JSON (decoding) or a null builder JSON, buildStorageJson supplies a one-entry
     * JSON holding the contract id, so the row type and key below can still be parsed.
     */
    final public String m_storageJson;
    final public WatchlistStorageMessage.WatchlistRowType m_rowType;
    /**
     * Depends on m_rowType, which is why both constructors assign m_storageJson, m_rowType and
     * this field in that order.
     */
    final public String m_storageKey; // derived from the storage JSON depending on the detected row type
    public String m_tag;
    public boolean m_cached;
    public String m_generatedId;

    /**
     * Counter shared by all instances for getUniqueId; each id it hands out advances it by one.
     */
    public static int _nextGeneratedId = 1;
    /**
     * Filled from the record's display key in updateFrom, or derived from m_secType and m_desc1 by
     * refreshDisplayName; buildTitle prefers it for futures.
     */
    public String m_shortDescriptionName;
    public String m_secondLabel;
    public String m_sessionLabel;
    public boolean m_tradable;
    /** The market data status of the row; no message carries it yet. */
    public String m_status;

    public String getStatus() {
        return m_status;
    }

    /**
     * Decoding constructor: each field comes from the map, then the storage JSON, row type and
     * storage key are derived in that order, and refreshDisplayName runs last because it reads
     * m_secType and m_desc1.
     */
    public QuotePersistentItem(String encodedData) {
        m_storage = newStorage(encodedData);

        // contract id extended uses new json like format
        String conIdExEncoded = m_storage.getString(_conIdExKey);
        // The encoded extended id wins when present; otherwise the plain numeric id and exchange
        // are combined, with the id left at Integer.MAX_VALUE when it cannot be parsed.
        if (CommonUtils2.hasText(conIdExEncoded)) {
            m_conIdEx = new ComboContract(conIdExEncoded);
        } else {
            int conId = Integer.MAX_VALUE;
            try {
                conId = m_storage.getInt(_conIdKey);
            } catch (NumberFormatException e) {
                // Just ignore bad formed/empty values
            }
            m_conIdEx = new ComboContract(conId, m_storage.getString(_exchangeKey));
        }

        m_underlying = m_storage.getString(_underlyingKey);
        m_companyName = m_storage.getString(_companyNameKey);
        m_secType = m_storage.getString(_secTypeKey);
        m_sectype=SecType.fromCode(m_secType);

        m_currency = m_storage.getString(_currencyKey);
        m_tradingClass = m_storage.getString(_tradingClassKey);
        m_desc1 = m_storage.getString(_description1Key);
        m_desc2 = m_storage.getString(_description2Key);
        m_expiry_text = m_storage.getString(_expiryTextKey);
        m_sessionLabel = m_storage.getString(_sessionLabelKey);
        m_tradable = m_storage.getBoolean(_tradableKey);
        m_desc3 = m_storage.getString(_description3Key);
        m_desc4 = m_storage.getString(_description4Key);
        m_altLabel = m_storage.getString(_altLabelKey);
        m_expiryType = m_storage.getInt(_expiryTypeKey);
        m_tag = m_storage.getString(_tagKey);
        m_cached = m_storage.getBoolean(_cachedKey);


        // An empty stored JSON is replaced by one built from the contract resolved above, so
        // m_conIdEx must be set before this line.
        m_storageJson = buildStorageJson(m_storage.getString(_storageJsonKey), m_conIdEx);
        m_rowType = WatchlistStorageMessage.parseRowType(m_storageJson);
        m_storageKey = WatchlistStorageMessage.parseRowValue(m_rowType, m_storageJson);

        refreshDisplayName();
    }

    public static QuotePersistentItem fromJson(JSONObject json) {
        // Only a CONIDEX row yields a real contract, read from that row type's JSON parameter;
        // other row types get ComboContract.UNSET. The whole JSON object is kept as the storage
        // JSON with the detected row type, so the constructor does not re-parse the type.
        final WatchlistStorageMessage.WatchlistRowType rowType = WatchlistStorageMessage.detectRowType(json);
        return new Builder(
                rowType == WatchlistStorageMessage.WatchlistRowType.CONIDEX
                        ? new ComboContract(json.optString(rowType.jsonParamName()))
                        : ComboContract.UNSET)
                .setStorageJson(json.toString())
                .setRowType(rowType)
                .build();
    }

    /**
     * @return description of the record's contract depending on its security type, or null if there is no record
     */
    public static String descriptionFor(Record record) {
        String description = null;
        if (record == null) {
            return null;
        }
        // The underlying from the contract details is the default that the security-type branches
        // below may replace or extend.
        if (record.getContractDetails() != null) {
            description = record.getContractDetails().getUnderlying2();
        }
        SecType secType = SecType.fromCode(record.getSecType());
        // For stocks description1 replaces the default only when it is non-null; for futures and
        // forex it replaces it even when null. Example: index option with underlying "SPX" and
        // description2 "MAR 4500 C" gives "SPX MAR 4500 C".
        if (SecType.STOCK == secType) {
            if (record.getDescription1() != null) {
                description = record.getDescription1();
            }
        } else if (SecType.FUTURES == secType || SecType.FOREX == secType) {
            description = record.getDescription1();
        } else if (SecType.INDEX_OPTION == secType) {
            // If there are no contract details, description is still null here, and only
            // description2 is used.
            description = (description != null ? description + " " : "") + record.getDescription2();
        }
        return description;
    }

    /**
     * Convenience form: only the contract is set, so the storage JSON is built from it and every
     * other field stays null or false.
     */
    public QuotePersistentItem(ComboContract conIdEx) {
        this(new Builder(conIdEx));
    }

    /**
     * m_conIdEx and m_secType are assigned before setDescription1 because it reads the contract's
     * tag and calls refreshDisplayName, which reads m_secType. m_storage is left null here.
     */
    public QuotePersistentItem(Builder builder) {
        m_conIdEx = builder.m_conIdEx;
        m_underlying = builder.m_underlying;
        m_companyName = builder.m_companyName;
        m_secType = builder.m_secType;
        m_sectype = SecType.fromCode(m_secType);
        m_currency=builder.m_currency;
        m_tradingClass = builder.m_tradingClass;
        setDescription1(builder.m_desc1);
        m_desc2 = builder.m_desc2;
        m_desc3 = builder.m_desc3;
        m_desc4 = builder.m_desc4;
        m_expiry_text = builder.m_expiryText;
        m_sessionLabel = builder.m_sessionLabel;
        m_tradable = builder.m_tradable;
        m_altLabel = builder.m_altLabel;
        m_tag = builder.m_tag;
        // A non-null builder JSON is kept as given; only null triggers the fallback built from the
        // contract.
        m_storageJson = builder.m_storageJson != null
                ? builder.m_storageJson
                : buildStorageJson(null, m_conIdEx);
        // A row type set on the builder skips parsing, as fromJson does; otherwise it is parsed
        // from the JSON chosen above.
        m_rowType = builder.m_rowType != null
                ? builder.m_rowType
                : WatchlistStorageMessage.parseRowType(m_storageJson);
        m_storageKey = WatchlistStorageMessage.parseRowValue(m_rowType, m_storageJson);
        m_cached = builder.m_cached;
    }

    /**
     * Mutable field holder with chaining setters; build passes it to the item constructor, which
     * copies each field, so later changes to the builder do not reach an item already built.
     */
    public static class Builder {

        public ComboContract m_conIdEx;
        public String m_underlying;
        public String m_secType;
        public String m_currency;
        public String m_tradingClass;
        public String m_desc1;
        public String m_desc2;
        public String m_desc3;
        public String m_desc4;
        public String m_altLabel;
        public String m_expiryText;
        public String m_sessionLabel;
        public boolean m_tradable;
        public String m_tag;
        public String m_storageJson;
        public WatchlistStorageMessage.WatchlistRowType m_rowType;
        public boolean m_cached;
        public String m_companyName;

        /**
         * The contract may later be replaced by setConIdEx or copyFrom.
         */
        public Builder(ComboContract conIdEx) {
            m_conIdEx = conIdEx;
        }

        public Builder setUnderlying(String underlying) {
            m_underlying = underlying;
            return this;
        }

        public Builder setExpiryText(String expiryText) {
            m_expiryText = expiryText;
            return this;
        }

        /** Like the item itself, the builder keeps the listing exchange in the expiry text. */
        public Builder setListingExchange(String listingExchange) {
            m_expiryText = listingExchange;
            return this;
        }

        public Builder setSessionLabel(String sessionLabel) {
            m_sessionLabel = sessionLabel;
            return this;
        }

        public Builder setSecType(String secType) {
            m_secType = secType;
            return this;
        }

        public Builder setCurrency(String currency) {
            m_currency = currency;
            return this;
        }

        public Builder setTradingClass(String tradingClass) {
            m_tradingClass = tradingClass;
            return this;
        }

        public Builder setDescriptions(String desc1, String desc2, String desc3, String desc4) {
            m_desc1 = desc1;
            m_desc2 = desc2;
            m_desc3 = desc3;
            m_desc4 = desc4;
            return this;
        }

        public Builder setAltLabel(String altLabel) {
            m_altLabel = altLabel;
            return this;
        }

        public Builder setTag(String tag) {
            m_tag = tag;
            return this;
        }

        public Builder setStorageJson(String storageJson) {
            m_storageJson = storageJson;
            return this;
        }

        public Builder setRowType(WatchlistStorageMessage.WatchlistRowType rowType) {
            m_rowType = rowType;
            return this;
        }

        public Builder setCached(boolean cached) {
            m_cached = cached;
            return this;
        }

        /**
         * Copies through the peek accessors. m_expiryType, the generated id, the short display
         * name, the secondary label, selection and index are not copied, so a built copy starts
         * with defaults or recomputed values for them.
         */
        public Builder copyFrom(QuotePersistentItem item) {
            m_conIdEx = QuotePersistentItem.peekConIdEx(item);
            m_underlying = QuotePersistentItem.peekUnderlying(item);
            m_companyName = QuotePersistentItem.peekCompanyName(item);
            m_secType = QuotePersistentItem.peekSecType(item);
            m_currency = QuotePersistentItem.peekCurrency(item);
            m_tradingClass = QuotePersistentItem.peekTradingClass(item);
            m_desc1 = QuotePersistentItem.peekDescription1(item);
            m_desc2 = QuotePersistentItem.peekDescription2(item);
            m_desc3 = QuotePersistentItem.peekDescription3(item);
            m_desc4 = QuotePersistentItem.peekDescription4(item);
            m_altLabel = QuotePersistentItem.peekAltLabel(item);
            m_expiryText = QuotePersistentItem.peekExpiryText(item);
            m_sessionLabel = QuotePersistentItem.peekSessionLabel(item);
            m_tradable = QuotePersistentItem.peekTradable(item);
            m_storageJson = QuotePersistentItem.peekStorageJson(item);
            m_rowType = QuotePersistentItem.peekRowType(item);
            m_tag = QuotePersistentItem.peekTag(item);
            m_cached = QuotePersistentItem.peekCached(item);
            return this;
        }

        public QuotePersistentItem build() {
            return new QuotePersistentItem(this);
        }

        public Builder setCompanyName(String companyName) {
            this.m_companyName = companyName;
            return this;
        }

        public Builder setConIdEx(ComboContract conIdEx) {
            m_conIdEx = conIdEx;
            return this;
        }
    }

    /**
     * Returns non-empty input unchanged. For empty or null input it builds {CONIDEX param:
     * contract string}, with an empty string for a null contract; a JSONException from put is
     * logged and the JSON is serialized anyway.
     */
    public static String buildStorageJson(String storageJson, ComboContract conIdEx) {
        if (CommonUtils2.isEmptyText(storageJson)) {
            JSONObject json = new JSONObject();
            try {
                json.put(WatchlistStorageMessage.WatchlistRowType.CONIDEX.jsonParamName(), conIdEx != null ? conIdEx.toString() : "");
            } catch (JSONException e) {
                CommonUtils2.logException(e);
            }
            storageJson = json.toString();
        }
        return storageJson;
    }

    /**
     * Static read-only accessors used by Builder.copyFrom; each dereferences the item, so it must
     * be non-null.
     */
    public static ComboContract peekConIdEx(QuotePersistentItem item) {
        return item.m_conIdEx;
    }

    public static String peekUnderlying(QuotePersistentItem item) {
        return item.m_underlying;
    }

    public static String peekCompanyName(QuotePersistentItem item) {
        return item.m_companyName;
    }
    public static String peekSecType(QuotePersistentItem item) {
        return item.m_secType;
    }
    public static String peekCurrency(QuotePersistentItem item) {
        return item.m_currency;
    }

    public static String peekTradingClass(QuotePersistentItem item) {
        return item.m_tradingClass;
    }

    public static String peekDescription1(QuotePersistentItem item) {
        return item.m_desc1;
    }

    public static String peekDescription2(QuotePersistentItem item) {
        return item.m_desc2;
    }

    public static String peekDescription3(QuotePersistentItem item) {
        return item.m_desc3;
    }

    public static String peekDescription4(QuotePersistentItem item) {
        return item.m_desc4;
    }

    public static String peekAltLabel(QuotePersistentItem item) {
        return item.m_altLabel;
    }

    public static String peekExpiryText(QuotePersistentItem item) {
        return item.m_expiry_text;
    }

    public static String peekSessionLabel(QuotePersistentItem item) {
        return item.m_sessionLabel;
    }

    public static boolean peekTradable(QuotePersistentItem item) {
        return item.m_tradable;
    }

    public static String peekStorageJson(QuotePersistentItem item) {
        return item.m_storageJson;
    }

    public static WatchlistStorageMessage.WatchlistRowType peekRowType(QuotePersistentItem item) {
        return item.m_rowType;
    }

    public static String peekTag(QuotePersistentItem item) {
        return item.m_tag;
    }

    public static boolean peekCached(QuotePersistentItem item) {
        return item.m_cached;
    }

    /**
     * Final, so a subclass cannot override it while the decoding constructor and encode call it.
     */
    public final KeyValueMap newStorage(String storageString) {
        return new KeyValueMap(storageString);
    }

    /**
     * Null or unset contracts get Integer.MAX_VALUE, so in an ascending sort they come after every
     * real contract id.
     */
    public int getSortKey() {
        return !ComboContract.isNullOrUnset(m_conIdEx) ? m_conIdEx.getConId() : Integer.MAX_VALUE;
    }

    public ComboContract getConIdExRef() {
        return m_conIdEx;
    }

    public String getDescription1() {
        return m_desc1;
    }

    public void setDescription1(String description1) {
        // Descriptions of contracts with a CF tag pass through StringUtils.normalizeInfinity.
        // refreshDisplayName then fills the short name only if it is still empty, so a later
        // description change does not replace an existing short name.
        m_desc1 = m_conIdEx!=null && m_conIdEx.hasCfTag() ? StringUtils.normalizeInfinity(description1) : description1;
        refreshDisplayName();
    }

    public String getDescription2() {
        return m_desc2;
    }

    public String getDescription3() {
        return m_desc3;
    }

    public String getDescription4() {
        return m_desc4;
    }

    public String getSessionLabel() {
        return m_sessionLabel;
    }

    public int getExpiryType() {
        return m_expiryType;
    }

    public void setExpiryType(int expiryType) {
        m_expiryType = expiryType;
    }

    public String getTag() {
        return m_tag;
    }

    /**
     * Requires a non-null contract; unlike getSourceSymbol there is no null check here.
     */
    public String getConIdExSymbol() {
        return m_conIdEx.getUniqueKey();
    }

    /** The symbol of the contract this item stands for; null without a contract. */
    public String getSourceSymbol() {
        return m_conIdEx != null ? m_conIdEx.getSymbol() : null;
    }

    /** The colour the source of the item is shown in; null (no message carries one) keeps the view's colour. */
    public Integer m_sourceColor;

    public Integer getSourceColor() {
        return m_sourceColor;
    }

    /** The item's source text (exchange, expiry and session of the contract) styled for the context. */
    public CharSequence bindTo(Context context) {
        // Same result as getDisplayText.
        return getDisplayText(context);
    }

    public CharSequence getDisplayText(Context context) {
        // The contract's symbol serves as the exchange text; it is null when the item has no
        // contract.
        String exchange = getComboContract() != null ? getComboContract().getSymbol() : null;

		return BaseUIUtil.buildStyledText(context, getSecurityType(),  exchange, getExpiryText(), getSessionLabel());
	}

    @Deprecated
    public String getSecTypeLabel() {
        return buildSecTypeLabel(true);
    }

    @Deprecated
    public String buildSecTypeLabel(boolean checkExpiry) {
        String exchange = m_conIdEx != null ? m_conIdEx.getSymbol() : "";
        // Example: with empty expiry text, checkExpiry true gives "SMART" and false gives "". A
        // non-null session label wins over both this value and the exchange.
        String smarter = CommonUtils2.hasText(m_expiry_text) ? m_expiry_text : (checkExpiry ? "SMART" : "");
        final String labelFallBack = m_sessionLabel == null ? RecordBase.pickNonEmpty(exchange, smarter) : m_sessionLabel;
        return labelFallBack;
    }

    public String getDisplayDescription() {
        return m_desc1 == null ? m_underlying : m_desc1;
    }

    public String getUniqueId() {
        // Assigned lazily, once per item: the first item asked gets "1" and the counter moves to
        // 2. Until then getGeneratedId returns null.
        if (CommonUtils2.isEmptyText(m_generatedId)) {
            m_generatedId = "" + _nextGeneratedId++;
        }
        return m_generatedId;
    }

    public String getTitle() {
        return buildTitle(true);
    }

    public String buildTitle(boolean checkExpiry) {
        // Futures use the short name only outside restricted mode; in restricted mode they fall to
        // the last branch and show m_underlying. Index options add description2 only when
        // checkExpiry is true.
        if (SecType.STOCK == m_sectype) {
            return getDisplayDescription();
        } else if (SecType.FUTURES == m_sectype && !Control.getInstance().getAllowedFeatures().isRestrictedMode()) {
            return CommonUtils2.hasText(m_shortDescriptionName) ? m_shortDescriptionName : m_desc1;
		} else if (SecType.FOREX==m_sectype || SecType.CFD==m_sectype) {
            return m_desc1;
        }else if( SecType.INDEX_OPTION ==m_sectype && checkExpiry ) {
            return m_underlying + " " + m_desc2;
        } else {
            return m_underlying;
        }
    }

    /**
     * @return key parsed from the storage JSON for the detected row type
     */
    public String getStorageKey() {
        return m_storageKey;
    }

    public boolean isCached() {
        return m_cached;
    }

    public boolean hasSecType() {
        // Answers from the code string, not from m_sectype, so a code set directly on m_secType is
        // still judged.
        return !SecType.isUnknownCode(m_secType);
    }

    /** The item stands for a contract: it carries a contract id. */
    public boolean isValid() {
        // An unset contract counts as invalid as well as a null one.
        return !ComboContract.isNullOrUnset(m_conIdEx);
    }

    public String getStorageJson() {
        return m_storageJson;
    }

    @Override
    public String encode() {
        // Clearing drops keys whose values became empty since decoding, because putIfNotEmpty
        // skips empties rather than removing them.
        Hashtable storage = m_storage;
        if (storage == null) {
            m_storage = newStorage(null);
        } else {
            storage.clear();
        }
        // m_conIdEx is dereferenced here and below, so encode requires a contract.
        m_storage.put(_conIdExKey, m_conIdEx.toString()); // the extended contract id is stored encoded
        putIfNotEmpty(_tradingClassKey, m_tradingClass);
        putIfNotEmpty(_underlyingKey, m_underlying);
        putIfNotEmpty(_companyNameKey, m_companyName);

        putIfNotEmpty(_expiryTextKey, m_expiry_text);
        putIfNotEmpty(_sessionLabelKey, m_sessionLabel);
        putIfNotEmpty(_currencyKey, m_currency);
        putIfNotEmpty(_description1Key, m_desc1);
        putIfNotEmpty(_description2Key, m_desc2);
        putIfNotEmpty(_secTypeKey, m_secType);
        putIfNotEmpty(_description3Key, m_desc3);
        putIfNotEmpty(_description4Key, m_desc4);
        putIfNotEmpty(_altLabelKey, m_altLabel);
        putIfNotEmpty(_tagKey, m_tag);
        // Written with setLong but read back with getInt by the decoding constructor.
        m_storage.setLong(_expiryTypeKey, m_expiryType);
        m_storage.put(_storageJsonKey, m_storageJson);
        // Booleans are always written, even when false, unlike the optional strings.
        m_storage.setBoolean(_cachedKey, m_cached);

        m_storage.setBoolean(_tradableKey, m_tradable);

        // The plain id and exchange are written as well, giving the decoding constructor a second
        // path if the extended id entry is empty.
        m_storage.setLong(_conIdKey, m_conIdEx.getConId());
        m_storage.put(_exchangeKey, CommonUtils2.nullToEmpty(m_conIdEx.getSymbol()));

        return m_storage.encode();
    }

    public String getExpiryText() {
        return m_expiry_text;
    }

    public void setExpiryText(String text) {
        m_expiry_text = text;
    }

    /**
     * Null and empty values are skipped; whatever m_storage holds under the key stays, which is
     * why encode clears the map first.
     */
    public final void putIfNotEmpty(Object key, String value) {
        if (CommonUtils2.hasText(value)) {
            m_storage.put(key, value);
        }
    }

    /**
     * Keys of the encoded map: strings already encoded are decoded by these numbers, so changing
     * or reusing one would read stored values into the wrong fields.
     */
    final public static Integer _conIdKey = new Integer(1);
    final public static Integer _exchangeKey = new Integer(2);
    final public static Integer _underlyingKey = new Integer(3);
    final public static Integer _companyNameKey = new Integer(4);
    final public static Integer _secTypeKey = new Integer(5);
    final public static Integer _currencyKey = new Integer(6);
    final public static Integer _tradingClassKey = new Integer(7);
    final public static Integer _description1Key = new Integer(8);
    final public static Integer _description2Key = new Integer(9);
    final public static Integer _expiryTextKey = new Integer(10);
    final public static Integer _description3Key = new Integer(11);
    final public static Integer _description4Key = new Integer(12);
    final public static Integer _altLabelKey = new Integer(13);
    final public static Integer _conIdExKey = new Integer(14);
    final public static Integer _expiryTypeKey = new Integer(15);
    final public static Integer _storageJsonKey = new Integer(16);
    final public static Integer _tagKey = new Integer(17);
    final public static Integer _cachedKey = new Integer(18);
    final public static Integer _sessionLabelKey = new Integer(19);
    final public static Integer _tradableKey = new Integer(20);

    public WatchlistStorageMessage.WatchlistRowType getRowType() {
        return m_rowType;
    }

    public String getSecType() {
        return m_secType;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the contract alone: two items with the same contract but different labels,
        // tags or JSON are equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QuotePersistentItem that = (QuotePersistentItem) o;

        return CommonUtils2.equalObjects(m_conIdEx, that.getConIdExRef());
    }

    @Override
    public int hashCode() {
        // Consistent with equals: built from the contract only, and 0 when it is null.
        return m_conIdEx != null ? m_conIdEx.hashCode() : 0;
    }

	/**
	 * Updates the code and parsed type together; refreshDisplayName then fills the short name only
	 * if it is still empty.
	 */
	public void setSecType(String ctype) {
        m_secType = ctype;
        m_sectype = SecType.fromCode(m_secType);
        refreshDisplayName();
    }

    public SecType getSecurityType() {
        return m_sectype;
    }

    public void setSelected(boolean value) {
        m_selected = value;
    }

    @Override
    public ComboContract getComboContract() {
        return m_conIdEx;
    }

    public boolean isSelected() {
        return m_selected;
    }

    public int getIndex() {
        return m_index;
    }

    public void setIndex(int value) {
        m_index = value;
    }

    public String getTradingClass() {
        return m_tradingClass;
    }

    public void setTradingClass(String tradingClass) {
        m_tradingClass = tradingClass;
    }

    public final void refreshDisplayName() {
        // Runs only while the short name is empty and restricted mode is off, so once a name is
        // set, later type or description changes keep it.
        if (CommonUtils2.isEmptyText(m_shortDescriptionName) && !Control.getInstance().getAllowedFeatures().isRestrictedMode()) {
            m_shortDescriptionName = StringUtils.extractShortDescription(m_secType, m_desc1);
        }
    }

    public String getUnderlying() {
        return m_underlying;
    }

    public void setUnderlying(String underlying) {
        m_underlying = underlying;
    }

    /**
     * The contract's trading info from its record's data; overnight trading is off while no record
     * holds the contract.
     */
    public TradingInfo getTradingInfo() {
        // Looks the record up by the contract's unique key; with no contract or no matching
        // record, overnight trading is false.
        Record record = m_conIdEx != null ? Control.getInstance().findRecord(m_conIdEx.getUniqueKey()) : null;
        return new TradingInfo(record != null && record.isOvernight());
    }

    public String getGeneratedId() {
        return m_generatedId;
    }

    /**
     * Merges from a non-null record: each text value replaces the item's value only when it has
     * text, so empty record fields keep what was stored. m_tradable and m_cached are always
     * overwritten, and refreshDisplayName is not called.
     */
    public void updateFrom(Record r) {
        ContractDetails cd = r.getContractDetails();
        if (cd != null) {
        	String underlying2 = cd.getUnderlying2();
        	if( CommonUtils2.hasText( underlying2))
        		m_underlying = underlying2;

        	String underlying1 = cd.getUnderlying();
        	if( CommonUtils2.hasText( underlying1))
        		m_companyName = underlying1;

        	String listingExchange = cd.getListingExchange();        	
        	// The listing exchange is stored in the expiry text field.
        	if( CommonUtils2.hasText( listingExchange ))
        		m_expiry_text = listingExchange;
        }

        String symbolName = r.getDescription1();
        if( CommonUtils2.hasText( symbolName ))
       		m_desc1 = symbolName;

       	String description2 = r.getDescription2();
       	if( CommonUtils2.hasText( description2))
       		m_desc2 = description2;

       	String description3 = r.getDescription3();
       	if( CommonUtils2.hasText( description3))
       		m_desc3 = description3;

       	String description4 = r.getDescription4();
       	if( CommonUtils2.hasText( description4))
       		m_desc4 = description4;

        SecType t=SecType.fromCode(r.getSecType());
        // An unknown record type keeps the item's existing code and parsed type.
        if (t!=SecType.UNKNOWN){
        	m_secType = t.getCode();
        	m_sectype = t;
        }

        // A non-empty display key replaces the short name even if one was already set.
        String shortDescriptionName = r.getDisplayKey();
        if (CommonUtils2.hasText( shortDescriptionName)){
        	m_shortDescriptionName = shortDescriptionName;
        }

        Integer expiry_type = r.getExpiryType();
        if (expiry_type != null) {
            m_expiryType = expiry_type.intValue();
        }

        // storeCurrency
        String curr = r.getCurrency();
        if (CommonUtils2.hasText(curr)) {
            m_currency = curr;
        }

        String description = r.getCustomLabel();
        if (CommonUtils2.hasText(description)) {
            m_altLabel = description;
        }

		// secondary label
        String second = r.getSecondaryText();
        if (CommonUtils2.hasText(second)){
        	m_secondLabel=second;
        }
        String sessionLabel = r.getP0();
        if (CommonUtils2.hasText(sessionLabel)){
            m_sessionLabel = sessionLabel;
        }

        // save tradable flag
        m_tradable = r.isProviderFlagged();
        m_cached = r.isCached();
    }

    public boolean isTradable() {
        return m_tradable;
    }

    @Override
    public String toString() {
        // Null fields are left out entirely; the int m_expiryType is always shown.
        return "QuotePersistentItem ["
                + (m_conIdEx != null ? "m_conIdEx=" + m_conIdEx + ", " : "")
                + (m_underlying != null ? "m_underlying=" + m_underlying + ", " : "")
                + (m_secType != null ? "m_secType=" + m_secType + ", " : "")
                + (m_desc1 != null ? "m_desc1=" + m_desc1 + ", " : "")
                + (m_desc2 != null ? "m_desc2=" + m_desc2 + ", " : "")
                + (m_desc3 != null ? "m_desc3=" + m_desc3 + ", " : "")
                + (m_desc4 != null ? "m_desc4=" + m_desc4 + ", " : "")
                + "m_expiryType=" + m_expiryType
                + "]";
    }

    public String getCompanyName() {
    	return m_companyName;
    }
    
    public void setCompanyName( String val) {
    	m_companyName = val;
    }

}
