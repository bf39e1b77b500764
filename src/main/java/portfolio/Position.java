/*
 * Holds one portfolio position as a tagged message, and nearly every getter reads one typed tag
 * from its fields through FixTags, turning numbers or characters into text where needed. Two
 * values, the flags and the resolved symbol, are cached on first read, and mergeFrom clears them,
 * so merges must go through that method for the caches to follow the new fields. Positions form a
 * tree: a child made with the parent constructor is marked derived, and resolveRecord then fetches
 * its record using both its own trading code and the parent's, while a top-level position uses its
 * own code alone. Several getters also depend on feature switches held by the Control singleton,
 * so their answers can change when those switches change.
 */
package portfolio;

import app.chart.model.CapabilityRegistry;
import app.contract3.ComboContract;
import control.Control;
import control.Record;
import history.HistoryPeriod;
import app.message.FixMessage;
import app.text.tags.FixTag;
import app.text.tags.FixTags;
import utils.CommonUtils2;
import utils.StringUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Position extends FixMessage implements PositionUtils.PositionIdentity {
    /**
     * Filled by getCachedFlags from the flags tag; it stays null while the tag is absent or the
     * feature is off, so in that case the tag is looked at again on every call.
     */
    public String cachedFlags;
    /**
     * Filled by getResolvedSymbol; empty text counts as not computed, so an empty result is worked
     * out again on the next call.
     */
    public String cachedSymbol;
    /**
     * True only for children made with the parent constructor; it selects the parent-based lookup
     * in resolveRecord and the derived branch of PositionData.resolveSymbol.
     */
    public boolean derived;
    public Record record;
    /**
     * Filled by PositionParser.addChildPosition and keyed by each child's getConidHash. A second
     * child with the same key replaces the first but keeps the first one's place in iteration
     * order.
     */
    public final Map<Integer, Position> children = new LinkedHashMap();
    public Position parent;
    /** No message of the code carries it yet; it stays null until one does. */
    public String contractData;
    /** No message of the code carries it yet; it stays null until one does. */
    public Boolean shortable;
    /** No message of the code carries it yet; it stays false until one does. */
    public boolean dummy;
    /** No message of the code carries it yet; it stays false until one does. */
    public boolean recordBased;
    /** No message of the code carries it yet; it stays null until one does. */
    public String basket;
    /** No message of the code carries it yet; it stays null until one does. */
    public String portfolio;

    public boolean isDummy() {
        return dummy;
    }

    /** No message of the code carries it yet; it stays false until one does. */
    public boolean phantom;

    public boolean isPhantom() {
        return phantom;
    }

    public Boolean getShortable() {
        return shortable;
    }

    public String getContractData() {
        return contractData;
    }

    public String getBaseCode() {
        return FixTags.BASE_CODE.getFrom(this);
    }

    public String getCachedFlags() {
        // The tag is read only while the cached feature is enabled. With it off the method returns
        // whatever was cached earlier, normally null, and hasFlag then answers false for every
        // letter.
        if (this.cachedFlags == null && Control.getInstance().getAllowedFeatures().isCachedEnabled()) {
            this.cachedFlags = FixTags.CACHED_FLAGS.getFrom(this);
        }
        return this.cachedFlags;
    }

    public String getCategory() {
        return FixTags.CATEGORY.getFrom(this);
    }

    public Map<Integer, Position> getChildren() {
        return this.children;
    }

    public String getCountry() {
        return FixTags.COUNTRY.getFrom(this);
    }

    public String getCountryCode() {
        return FixTags.COUNTRY_CODE.getFrom(this);
    }

    public String getCurrency() {
        return FixTags.CURRENCY.getFrom(this);
    }

    public String getDisplayName() {
        return FixTags.DISPLAY_NAME.getFrom(this);
    }

    public String getDividend() {
        return FixTags.DIVIDEND.getFrom(this);
    }

    public String getExpiry() {
        return FixTags.EXPIRY.getFrom(this);
    }

    public String getFinancialUnit() {
        return FixTags.FINANCIAL_UNIT.getFrom(this);
    }

    public String getGroup() {
        return FixTags.GROUP.getFrom(this);
    }

    public String getIndustry() {
        return FixTags.INDUSTRY.getFrom(this);
    }

    public String getMinTick() {
        return FixTags.MIN_TICK.getFrom(this);
    }

    public String getMultiplier() {
        return FixTags.MULTIPLIER.getFrom(this);
    }

    public String getLinkedKey() {
        // Returns null whenever the linked feature is off, even if the tag is present;
        // resolveRecord passes the parent's value on, so derived children then look their record
        // up without a linked key.
        if (!Control.getInstance().getAllowedFeatures().isLinkedEnabled()) {
            return null;
        }
        return FixTags.LINKED_KEY.getFrom(this);
    }

    public String getNetChange() {
        return FixTags.NET_CHANGE.getFrom(this);
    }

    public String getOwner() {
        return FixTags.OWNER.getFrom(this);
    }

    public Position getParent() {
        return this.parent;
    }

    public String getPnlText() {
        return FixTags.PNL_TEXT.getFrom(this);
    }

    public String getQuantityText() {
        return FixTags.QUANTITY_TEXT.getFrom(this);
    }

    public Record getRecord() {
        return this.record;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    public boolean hasRecord() {
        return this.record != null;
    }

    /** The position shows its record's values rather than its own. */
    public boolean isRecordBased() {
        return this.recordBased;
    }

    public String getBasket() {
        return this.basket;
    }

    public String getPortfolio() {
        return this.portfolio;
    }

    public String getReportGroup() {
        return FixTags.REPORT_GROUP.getFrom(this);
    }

    public String getResolvedSymbol() {
        // Computes only when the cache is empty and the short-name feature is off. With the
        // feature on, the method returns the current cache, which is null after a merge, and
        // PositionData.resolveSymbol then falls back to the short name.
        if (CommonUtils2.isEmptyText(this.cachedSymbol) && !Control.getInstance().getAllowedFeatures().isShortNameEnabled()) {
            this.cachedSymbol = StringUtils.extractShortDescription(getConid(), FixTags.SYMBOL.getFrom(this));
        }
        return this.cachedSymbol;
    }

    public String getSector() {
        return FixTags.SECTOR.getFrom(this);
    }

    public String getSettlement() {
        return FixTags.SETTLEMENT.getFrom(this);
    }

    public String getClosePrice() {
        return FixTags.CLOSE_PRICE.getFrom(this);
    }

    public String getShortName() {
        return FixTags.SYMBOL.getFrom(this);
    }

    public String getSource() {
        return FixTags.SOURCE.getFrom(this);
    }

    public String getSpread() {
        return FixTags.SPREAD.getFrom(this);
    }

    public String getStatusCode() {
        return FixTags.STATUS_CODE.getFrom(this);
    }

    /**
     * A plain substring test on the cached flag text: with flags "BT", both isBlocked and hasFlagT
     * are true, and a longer argument matches anywhere inside the text.
     */
    public final boolean hasFlag(String str) {
        String cachedFlags = getCachedFlags();
        if (cachedFlags != null) {
            return cachedFlags.contains(str);
        }
        return false;
    }

    public boolean hasFlagT() {
        return hasFlag("T");
    }

    public boolean isBlocked() {
        return hasFlag("B");
    }

    public boolean isCancelled() {
        return hasFlag("C");
    }

    public boolean isDisabled() {
        return hasFlag("D");
    }

    @Override // portfolio.PositionUtils.PositionIdentity
    public boolean isFlagged() {
        // A missing flagged tag counts as false.
        return CommonUtils2.booleanOrDefault(FixTags.FLAGGED.getFrom(this), false);
    }

    public boolean isUnknownCode() {
        return CommonUtils2.isEmptyText(getTradingCode());
    }

    /**
     * Child constructor: it chains to the no-argument constructor so the message starts with no
     * fields, then links the parent and sets derived. It does not add itself to the parent's
     * children; the parser does that after the fields are filled.
     */
    public Position(Position position) {
        this();
        this.parent = position;
        this.derived = true;
    }

    public String getClearingCode() {
        return FixTags.POSITION_TAG_DESC.getFrom(this);
    }

    public String getAccountNote() {
        return FixTags.ACCOUNT_NOTE.getFrom(this);
    }

    @Override // portfolio.PositionUtils.PositionIdentity
    public String getAlternateId() {
        return FixTags.ALTERNATE_ID.getFrom(this);
    }

    public String getCallPut() {
        return FixTags.CALL_PUT.getFrom(this);
    }

    public String getClassCode() {
        return FixTags.CLASS_CODE.getFrom(this);
    }

    @Override // portfolio.PositionUtils.PositionIdentity
    public String getConid() {
        // The conid tag holds an Integer; callers get its decimal text, or null when the tag is
        // missing.
        Integer conid = FixTags.CONID.getFrom(this);
        return conid != null ? conid.toString() : null;
    }

    public String getCusip() {
        return FixTags.CUSIP.getFrom(this);
    }

    public String getDescription() {
        return FixTags.DESCRIPTION.getFrom(this);
    }

    public String getGroupName() {
        return FixTags.GROUP_NAME.getFrom(this);
    }

    public String getIsin() {
        return FixTags.ISIN.getFrom(this);
    }

    public String getListingExchange() {
        return FixTags.LISTING_EXCHANGE.getFrom(this);
    }

    public String getLocalSymbol() {
        return FixTags.LOCAL_SYMBOL.getFrom(this);
    }

    public String getPositionExchange() {
        return FixTags.POSITION_EXCHANGE.getFrom(this);
    }

    public String getLotSize() {
        return FixTags.LOT_SIZE.getFrom(this);
    }

    public String getMarketValue() {
        return FixTags.MARKET_VALUE.getFrom(this);
    }

    public String getCostBasis() {
        return FixTags.COST_BASIS.getFrom(this);
    }

    public String getInstrumentType() {
        return FixTags.INSTRUMENT_TYPE.getFrom(this);
    }

    @Override // portfolio.PositionUtils.PositionIdentity
    public String getIdentifier() {
        return FixTags.IDENTIFIER.getFrom(this);
    }

    public String getPriority() {
        Integer readTyped = FixTags.PRIORITY.getFrom(this);
        if (readTyped != null) {
            return readTyped.toString();
        }
        return null;
    }

    public String getPrimaryExchange() {
        return FixTags.PRIMARY_EXCHANGE.getFrom(this);
    }

    public String getPrecision() {
        Integer precision = FixTags.PRECISION.getFrom(this);
        return precision != null ? precision.toString() : null;
    }

    public String getProductType() {
        return FixTags.PRODUCT_TYPE.getFrom(this);
    }

    public String getRank() {
        Number readTyped = FixTags.RANK.getFrom(this);
        if (readTyped != null) {
            return readTyped.toString();
        }
        return null;
    }

    public String getSecurityType() {
        // While the static Record.forcePaxosLabel is set, every position reports the fixed label
        // whatever its own tag says.
        return Record.forcePaxosLabel ? "PaXoS" : FixTags.SECURITY_TYPE.getFrom(this);
    }

    public String getSedol() {
        return FixTags.SEDOL.getFrom(this);
    }

    public int getVolumeLimit() {
        Integer volumeLimit = FixTags.VOLUME_LIMIT.getFrom(this);
        // A missing tag gives 0, so callers cannot tell an absent limit from a zero one.
        return volumeLimit == null ? 0 : volumeLimit.intValue();
    }

    public String getUnit() {
        return FixTags.UNIT.getFrom(this);
    }

    public String getRegion() {
        return FixTags.REGION.getFrom(this);
    }

    public String getTier() {
        return FixTags.TIER.getFrom(this);
    }

    public String getSide() {
        Character side = FixTags.SIDE.getFrom(this);
        return side != null ? side.toString() : null;
    }

    public String getLabel() {
        // The label is whatever ComboContract.extractAccount takes out of the trading code, not a
        // tag of its own.
        return ComboContract.extractAccount(FixTags.TRADING_CODE.getFrom(this));
    }

    public void setParent(Position position) {
        this.parent = position;
    }

    public boolean isDerivedValue() {
        return this.derived;
    }

    public boolean isSpecialStatus() {
        // True only when the trading code is exactly this text; isRestricted tests the other fixed
        // code the same way.
        return "-335".equals(getTradingCode());
    }

    public void mergeFrom(Position position) {
        // Every field of the other position is copied in: a definition this position lacks is
        // added, and one it has is replaced. Fields found only here are kept, and parent, children
        // and record are left untouched. Both caches are cleared afterwards so the next reads see
        // the merged tags.
        Iterator<FixTag> it = position.getAllFields().iterator();
        while (it.hasNext()) {
            FixTag next = it.next();
            if (getField(next.getDefinition()) == null) {
                addField(next);
            } else {
                replaceField(next);
            }
        }
        this.cachedFlags = null;
        this.cachedSymbol = null;
    }

    public String getSecId() {
        return FixTags.SEC_ID.getFrom(this);
    }

    public String getNote() {
        return FixTags.NOTE.getFrom(this);
    }

    public Integer getPriceTolerance() {
        return FixTags.PRICE_TOLERANCE.getFrom(this);
    }

    public boolean isToleranceBitSet() {
        return CommonUtils2.isBitSet(16, getPriceTolerance());
    }

    public String getPrice() {
        return FixTags.PRICE.getFrom(this);
    }

    public int getConidHash() {
        // The id that ComboContract.parseConId takes from the trading code; it is the key a child
        // has in its parent's children map, and PositionUtils.findPosition looks children up by
        // it.
        return ComboContract.parseConId(FixTags.TRADING_CODE.getFrom(this));
    }

    /**
     * A combo position: its contract key carries a combo type after the id part.
     */
    public boolean isCombo() {
        String key = FixTags.TRADING_CODE.getFrom(this);
        // Parses the key into a new ComboContract on every call; a missing key gives false without
        // any parsing.
        return key != null && new ComboContract(key).comboType != null;
    }

    public String getAccessLabel() {
        // While Paxos is active the text "true" is returned in place of the tag value.
        return Control.getInstance().isPaxosActive() ? "true" : FixTags.ACCESS_LABEL.getFrom(this);
    }

    public boolean isFavorite() {
        Boolean bool = FixTags.FAVORITE.getFrom(this);
        if (bool == null) {
            return false;
        }
        return bool.booleanValue();
    }

    public Boolean getOptionalFlag() {
        return FixTags.OPTIONAL_FLAG.getFrom(this);
    }

    public Double getDecimalValue() {
        return FixTags.DECIMAL_VALUE.getFrom(this);
    }

    public int getIntValue() {
        Integer integer = FixTags.INT_VALUE.getFrom(this);
        return integer == null ? 0 : integer.intValue();
    }

    public int getSortOrder() {
        Integer order = FixTags.SORT_ORDER_TAG.getFrom(this);
        return order == null ? 0 : order.intValue();
    }

    public String getTradingCode() {
        return FixTags.TRADING_CODE.getFrom(this);
    }

    public boolean isRestricted() {
        return "-334".equals(getTradingCode());
    }

    public String getOrderRef() {
        return FixTags.ORDER_REF.getFrom(this);
    }

    public boolean isDerived() {
        // Unlike isDerivedValue, which reports the constructor-set field, this reads the
        // derived-flag tag, and only while the linked feature is on; an absent tag gives false.
        if (!Control.getInstance().getAllowedFeatures().isLinkedEnabled()) {
            return false;
        }
        Boolean bool = FixTags.DERIVED_FLAG.getFrom(this);
        if (bool != null) {
            return bool.booleanValue();
        }
        return false;
    }

    public boolean isLocked() {
        Long l = FixTags.LOCK_FLAGS.getFrom(this);
        // Only the lowest bit decides: a value of 3 means locked, 2 means not locked, and an
        // absent tag means not locked.
        return (l == null || (l.longValue() & 1) == 0) ? false : true;
    }

    /**
     * Despite the name, this returns the suspended tag's text, not a boolean;
     * PositionData.resolveSymbol uses that text as a symbol candidate.
     */
    public String isSuspended() {
        return FixTags.SUSPENDED.getFrom(this);
    }

    public String getAdjustment() {
        return FixTags.ADJUSTMENT.getFrom(this);
    }

    public String getOpenState() {
        return FixTags.OPEN_STATE.getFrom(this);
    }

    public String getTickerLabel() {
        return FixTags.TICKER_LABEL.getFrom(this);
    }

    public String getLastChange() {
        return FixTags.LAST_CHANGE.getFrom(this);
    }

    public String getTradeDate() {
        return FixTags.TRADE_DATE.getFrom(this);
    }

    public String getAccountRole() {
        return FixTags.ACCOUNT_ROLE.getFrom(this);
    }

    public String getDetailText() {
        return FixTags.DETAIL_TEXT.getFrom(this);
    }

    public CapabilityRegistry getHistoryStore() {
        // Builds a new CapabilityRegistry over the shared registry and this position's primary
        // exchange on every call.
        return new CapabilityRegistry(Control.getInstance().getCapabilityRegistry(), getPrimaryExchange());
    }

    public String getHistoryKey() {
        // Joins the conid with the default history period through a fresh registry, so the key
        // follows the primary exchange the position has now.
        return getHistoryStore().joinNames(getConid(), HistoryPeriod.DEFAULT);
    }

    public String getPriceClamped() {
        return FixTags.PRICE_CLAMPED.getFrom(this);
    }

    // a derived position looks its record up through its parent's trading code
    public void resolveRecord() {
        // Without a trading code the record is left as it was. A derived child whose parent has an
        // empty code also keeps its old record, because of the early return. A derived child with
        // no parent falls through to the plain lookup by its own code.
        String tradingCode = getTradingCode();
        if (tradingCode != null) {
            if (this.derived) {
                Position parent = this.parent;
                if (parent != null) {
                    String parentCode = parent.getTradingCode();
                    if (CommonUtils2.isNotEmpty(parentCode)) {
                        this.record = Control.getInstance().getRecord(new ComboContract(tradingCode), new ComboContract(parentCode), this.parent.getLinkedKey());
                    }
                    return;
                }
            }
            this.record = Control.getInstance().getRecord(new ComboContract(tradingCode));
        }
    }

    public Position() {
        super("");
    }
}
