package portfolio;

import app.chart.model.CapabilityRegistry;
import app.contract3.ComboContract;
import control.Control;
import control.Record;
import history.HistoryPeriod;
import app.message.FixMessage;
import app.text.tags.FixTag;
import app.text.tags.FixTags;
import text.TextUtils;
import utils.CommonUtils2;
import utils.StringUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A FIX field bag with typed getters. A derived position hangs under its parent in the children
 * map.
 */
public class Position extends FixMessage implements PositionUtils.PositionIdentity {
    public String cachedFlags;
    public String cachedSymbol;
    public boolean derived;
    public Record record;
    /**
     * Kept as a LinkedHashMap so children iterate in arrival order.
     */
    public final Map<Integer, Position> children = new LinkedHashMap();
    public Position parent;

    public String getBaseCode() {
        return FixTags.BASE_CODE.read(this);
    }

    /**
     * Read lazily once and cached. While caching is disabled it stays null, so the flag checks
     * return false.
     */
    public String getCachedFlags() {
        if (this.cachedFlags == null && Control.getInstance().getStatus().isCachedEnabled()) {
            this.cachedFlags = FixTags.CACHED_FLAGS.read(this);
        }
        return this.cachedFlags;
    }

    public String getCategory() {
        return FixTags.CATEGORY.read(this);
    }

    public Map<Integer, Position> getChildren() {
        return this.children;
    }

    public String getCountry() {
        return FixTags.COUNTRY.read(this);
    }

    public String getCountryCode() {
        return FixTags.COUNTRY_CODE.read(this);
    }

    public String getCurrency() {
        return FixTags.CURRENCY.read(this);
    }

    public String getDisplayName() {
        return FixTags.DISPLAY_NAME.read(this);
    }

    public String getDividend() {
        return FixTags.DIVIDEND.read(this);
    }

    public String getExpiry() {
        return FixTags.EXPIRY.read(this);
    }

    public String getFinancialUnit() {
        return FixTags.FINANCIAL_UNIT.read(this);
    }

    public String getGroup() {
        return FixTags.GROUP.read(this);
    }

    public String getIndustry() {
        return FixTags.INDUSTRY.read(this);
    }

    public String getMinTick() {
        return FixTags.MIN_TICK.read(this);
    }

    public String getMultiplier() {
        return FixTags.MULTIPLIER.read(this);
    }

    public String getLinkedKey() {
        if (!Control.getInstance().getStatus().isLinkedEnabled()) {
            return null;
        }
        return FixTags.LINKED_KEY.read(this);
    }

    public String getNetChange() {
        return FixTags.NET_CHANGE.read(this);
    }

    public String getOwner() {
        return FixTags.OWNER.read(this);
    }

    public Position getParent() {
        return this.parent;
    }

    public String getPnlText() {
        return FixTags.PNL_TEXT.read(this);
    }

    public String getQuantityText() {
        return FixTags.QUANTITY_TEXT.read(this);
    }

    public Record getRecord() {
        return this.record;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    public String getReportGroup() {
        return FixTags.REPORT_GROUP.read(this);
    }

    /**
     * The symbol is cached only while short names are disabled; otherwise this returns null unless
     * it was set earlier.
     */
    public String getResolvedSymbol() {
        if (TextUtils.isEmptyText(this.cachedSymbol) && !Control.getInstance().getStatus().isShortNameEnabled()) {
            this.cachedSymbol = StringUtils.extractShortDescription(getConid(), FixTags.SYMBOL.read(this));
        }
        return this.cachedSymbol;
    }

    public String getSector() {
        return FixTags.SECTOR.read(this);
    }

    public String getSettlement() {
        return FixTags.SETTLEMENT.read(this);
    }

    public String getClosePrice() {
        return FixTags.CLOSE_PRICE.read(this);
    }

    public String getShortName() {
        return FixTags.SYMBOL.read(this);
    }

    public String getSource() {
        return FixTags.SOURCE.read(this);
    }

    public String getSpread() {
        return FixTags.SPREAD.read(this);
    }

    public String getStatusCode() {
        return FixTags.STATUS_CODE.read(this);
    }

    /**
     * A substring test on the flag string, e.g. "TB" matches both "T" and "B".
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
        return CommonUtils2.booleanOrDefault(FixTags.FLAGGED.readTyped(this), false);
    }

    public boolean isUnknownCode() {
        return TextUtils.isEmptyText(getTradingCode());
    }

    /**
     * Marks the instance derived; resolveRecord then uses the parent's code.
     */
    public Position(Position position) {
        this();
        this.parent = position;
        this.derived = true;
    }

    public String getClearingCode() {
        return FixTags.POSITION_TAG_DESC.read(this);
    }

    public String getAccountNote() {
        return FixTags.ACCOUNT_NOTE.read(this);
    }

    @Override // portfolio.PositionUtils.PositionIdentity
    public String getAlternateId() {
        return FixTags.ALTERNATE_ID.read(this);
    }

    public String getCallPut() {
        return FixTags.CALL_PUT.read(this);
    }

    public String getClassCode() {
        return FixTags.CLASS_CODE.read(this);
    }

    @Override // portfolio.PositionUtils.PositionIdentity
    public String getConid() {
        return FixTags.CONID.read(this);
    }

    public String getCusip() {
        return FixTags.CUSIP.read(this);
    }

    public String getDescription() {
        return FixTags.DESCRIPTION.read(this);
    }

    public String getGroupName() {
        return FixTags.GROUP_NAME.read(this);
    }

    public String getIsin() {
        return FixTags.ISIN.read(this);
    }

    public String getListingExchange() {
        return FixTags.LISTING_EXCHANGE.read(this);
    }

    public String getLotSize() {
        return FixTags.LOT_SIZE.read(this);
    }

    public String getMarketValue() {
        return FixTags.MARKET_VALUE.read(this);
    }

    @Override // portfolio.PositionUtils.PositionIdentity
    public String getIdentifier() {
        return FixTags.IDENTIFIER.read(this);
    }

    public String getPriority() {
        Integer readTyped = FixTags.PRIORITY.readTyped(this);
        if (readTyped != null) {
            return readTyped.toString();
        }
        return null;
    }

    public String getPrimaryExchange() {
        return FixTags.PRIMARY_EXCHANGE.read(this);
    }

    public String getPrecision() {
        return FixTags.PRECISION.read(this);
    }

    public String getProductType() {
        return FixTags.PRODUCT_TYPE.read(this);
    }

    public String getRank() {
        Integer readTyped = FixTags.RANK.readTyped(this);
        if (readTyped != null) {
            return readTyped.toString();
        }
        return null;
    }

    public String getSecurityType() {
        return Record.PAXOS_MODE ? "PaXoS" : FixTags.SECURITY_TYPE.read(this);
    }

    public String getSedol() {
        return FixTags.SEDOL.read(this);
    }

    public int getVolumeLimit() {
        return FixTags.VOLUME_LIMIT.read(this);
    }

    public String getUnit() {
        return FixTags.UNIT.read(this);
    }

    public String getRegion() {
        return FixTags.REGION.read(this);
    }

    public String getTier() {
        return FixTags.TIER.read(this);
    }

    public String getSide() {
        return FixTags.SIDE.read(this);
    }

    public String getLabel() {
        return ComboContract.extractAccount(FixTags.TRADING_CODE.read(this));
    }

    public void setParent(Position position) {
        this.parent = position;
    }

    public boolean isDerivedValue() {
        return this.derived;
    }

    public boolean isSpecialStatus() {
        return "-335".equals(getTradingCode());
    }

    /**
     * Each field of the other position is added when missing here, otherwise it overwrites this
     * one.
     */
    public void mergeFrom(Position position) {
        Iterator<FixTag> it = position.getTags().iterator();
        while (it.hasNext()) {
            FixTag next = it.next();
            if (getField(next.getDefinition()) == null) {
                addField(next);
            } else {
                replaceField(next);
            }
        }
    }

    public String getSecId() {
        return FixTags.SEC_ID.read(this);
    }

    public String getNote() {
        return FixTags.NOTE.read(this);
    }

    public Integer getPriceTolerance() {
        return FixTags.PRICE_TOLERANCE.readTyped(this);
    }

    /**
     * Returns false when no tolerance is present, as far as isBitSet treats null so.
     */
    public boolean isToleranceBitSet() {
        return TextUtils.isBitSet(16, getPriceTolerance());
    }

    public String getPrice() {
        return FixTags.PRICE.read(this);
    }

    public int getConidHash() {
        return ComboContract.parseConId(FixTags.TRADING_CODE.read(this));
    }

    /**
     * A combo position: its contract key carries a combo type after the id part.
     */
    public boolean isCombo() {
        String key = FixTags.TRADING_CODE.read(this);
        return key != null && new ComboContract(key).comboType != null;
    }

    public String getAccessLabel() {
        return Control.getInstance().isPaxosActive() ? "true" : FixTags.ACCESS_LABEL.read(this);
    }

    public boolean isFavorite() {
        Boolean bool = FixTags.FAVORITE.readTyped(this);
        if (bool == null) {
            return false;
        }
        return bool.booleanValue();
    }

    public Boolean getOptionalFlag() {
        return FixTags.OPTIONAL_FLAG.readTyped(this);
    }

    public Double getDecimalValue() {
        return FixTags.DECIMAL_VALUE.readTyped(this);
    }

    public int getIntValue() {
        Integer integer = FixTags.INT_VALUE.readTyped(this);
        // A missing value reads as 0.
        return integer == null ? 0 : integer.intValue();
    }

    public String getTradingCode() {
        return FixTags.TRADING_CODE.read(this);
    }

    public boolean isRestricted() {
        return "-334".equals(getTradingCode());
    }

    public String getOrderRef() {
        return FixTags.ORDER_REF.read(this);
    }

    public boolean isDerived() {
        // Derived flag is ignored unless linked mode is on.
        if (!Control.getInstance().getStatus().isLinkedEnabled()) {
            return false;
        }
        Boolean bool = FixTags.DERIVED_FLAG.readTyped(this);
        if (bool != null) {
            return bool.booleanValue();
        }
        return false;
    }

    public boolean isLocked() {
        Long l = FixTags.LOCK_FLAGS.readTyped(this);
        // Only bit 0 of the lock flags counts; a missing value means not locked.
        return (l == null || (l.longValue() & 1) == 0) ? false : true;
    }

    public String isSuspended() {
        return FixTags.SUSPENDED.read(this);
    }

    public String getAdjustment() {
        return FixTags.ADJUSTMENT.read(this);
    }

    public String getOpenState() {
        return FixTags.OPEN_STATE.read(this);
    }

    public String getTickerLabel() {
        return FixTags.TICKER_LABEL.read(this);
    }

    public String getLastChange() {
        return FixTags.LAST_CHANGE.read(this);
    }

    public String getTradeDate() {
        return FixTags.TRADE_DATE.read(this);
    }

    public String getAccountRole() {
        return FixTags.ACCOUNT_ROLE.read(this);
    }

    public String getDetailText() {
        return FixTags.DETAIL_TEXT.read(this);
    }

    public CapabilityRegistry getHistoryStore() {
        return new CapabilityRegistry(Control.getInstance().getCapabilityTable(), getPrimaryExchange());
    }

    public String getHistoryKey() {
        return getHistoryStore().joinNames(getConid(), HistoryPeriod.DEFAULT);
    }

    public String getPriceClamped() {
        return FixTags.PRICE_CLAMPED.read(this);
    }

    // a derived position looks its record up through its parent's trading code
    public void resolveRecord() {
        String tradingCode = getTradingCode();
        if (tradingCode != null) {
            // A derived child with a parent but an empty parent code is left without a record; it
            // does not fall back to a plain lookup.
            if (this.derived) {
                Position parent = this.parent;
                if (parent != null) {
                    String parentCode = parent.getTradingCode();
                    if (TextUtils.isNotEmptyText(parentCode)) {
                        this.record = Control.getInstance().getDerivedRecord(tradingCode, parentCode, this.parent.getLinkedKey());
                    }
                    return;
                }
            }
            // Reached for non-derived positions and for derived ones without a parent.
            this.record = Control.getInstance().getRecord(tradingCode);
        }
    }

    public Position() {
        super("");
    }
}
