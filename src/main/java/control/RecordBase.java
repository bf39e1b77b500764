/*
 * Holds the contract-level data of one record and updates it from server messages. applyUpdate
 * merges each message into lastRequest, then reads a fixed set of tags one by one. For each tag it
 * records the old and new values in the change set, then stores the new value in a field or in a
 * lazily created ContractDetails. applyFlags derives the subscribed state and reports new
 * subscriptions to the Control singleton. Several getters return fields whose names differ from
 * the tags that fill them, so trace each getter to its tag.
 */
package control;

import app.columnids.MarketField;
import app.message.FixMessage;
import app.chart.model.CapabilityRegistry;
import app.contract3.ComboContract;
import app.contract3.ContractDetails;
import app.contract3.SecType;
import app.text.tags.FixTags;
import utils.CommonUtils2;
import utils.StringUtils;

/**
 * Contract data of a record, updated from server messages.
 */
public class RecordBase {
    public SecType priceType = SecType.UNKNOWN;
    public ContractDetails details;
    /**
     * applyUpdate merges into this message. lastRequestCopy, which getOption reads, is replaced by
     * a new message built from it only when a merge recorded changes. Both are volatile, so other
     * threads see a replaced reference.
     */
    public volatile FixMessage lastRequest = new FixMessage("i");
    public volatile FixMessage lastRequestCopy = new FixMessage("i");
    public String alias;
    public boolean paperFlag;
    public boolean locked;
    public boolean subscribed;
    public String shortName;
    public String displayName;
    public String currency;
    public String symbol;
    /**
     * getSourceName and getCurrency dereference this directly, so they need a non-null contract.
     */
    public final ComboContract contract;
    public String exchange;
    public CapabilityRegistry cache;
    public String cachedText;
    public String note;

    /**
     * cache starts as the controller's global registry; setCache later replaces it with a registry
     * built from that global one plus a capability string.
     */
    public RecordBase(ComboContract contract) {
        this.contract = contract;
        cache = Control.getInstance().getCapabilityRegistry();
    }

    @Deprecated
	public static String pickNonEmpty(String left, String right) {
        // Returns left unless it is empty or the literal "ZERO"; then returns right if non-empty,
        // else the empty string. E.g. ("ZERO", "ABC") gives "ABC" and ("X", "ABC") gives "X".
        return !CommonUtils2.isNotEmpty(left) || "ZERO".equals(left)? (CommonUtils2.isNotEmpty(right) ? right : ""): left;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public String getPrimaryExchange() {
        return details != null ? details.getSubcategory() : null;
    }

    public String getListingExchange() {
        return details != null ? details.getStockType() : null;
    }

    public boolean isPaper() {
        return paperFlag;
    }

    public String getCurrencyCode() {
        return details != null ? details.getListingExchange() : null;    
    }
    
    public String getAlias() {
        return alias;
    }
    
    public void setAlias(String alias) {
        this.alias = alias;
    }
    
    public void applyUpdate(FixMessage message, MktDataChangeSet options) {
        lastRequest.mergeChanges(message, true, options);
        // This check runs before the tag blocks below add their changes, so only what mergeChanges
        // recorded decides whether lastRequestCopy is rebuilt.
        if (!options.isEmpty()) {
            lastRequestCopy = new FixMessage(lastRequest);
        }

        FixTags.StringTag sStringTag = FixTags.SYMBOL;
        String sValue = sStringTag.getFrom(message);
        if (sValue != null) {
            // Each block reads the tag, records the change with the old value, then assigns, so
            // the old value is read before the field is overwritten. A new symbol also resets
            // priceType through SecType.fromCode.
            options.addChange(sStringTag.getId(), MarketField.SYMBOL, symbol, sValue);
            symbol = sValue;
            priceType = SecType.fromCode(symbol);
        }

        FixTags.BooleanTag dmStringTag = FixTags.PAPER;
        Boolean dmValue = dmStringTag.getFrom(message);
        if (dmValue != null) {
            options.addChange(dmStringTag.getId(), MarketField.PAPER, paperFlag, dmValue);
            paperFlag = dmValue;
        }

        FixTags.BooleanTag lsBooleanTag = FixTags.LOCKED;
        Boolean lsValue = lsBooleanTag.getFrom(message);
        if (lsValue != null) {
            options.addChange(lsBooleanTag.getId(), MarketField.LOCKED, locked, lsValue);
            locked = lsValue;
        }

        FixTags.StringTag eStringTag = FixTags.UNDERLYING;
        String eValue = eStringTag.getFrom(message);
        if (eValue != null) {
            // Tags stored in ContractDetails go through ensureDetails, so the first such tag
            // creates the details and the detail getters stop returning null.
            options.addChange(eStringTag.getId(), MarketField.UNDERLYING, ensureDetails().getUnderlying2(), eValue);
            ensureDetails().setUnderlying(eValue);
        }

        FixTags.StringTag e1StringTag = FixTags.DISPLAY_NAME;
        String e1Value = e1StringTag.getFrom(message);
        if (e1Value != null) {
            // The DISPLAY_NAME value is kept in the exchange field, normalized for infinity when
            // contract.hasCfTag() is true.
            options.addChange(e1StringTag.getId(), MarketField.DISPLAY_NAME, getDisplayNameCached(), e1Value);
            setDisplayName(e1Value);
        }

        FixTags.StringTag e2StringTag = FixTags.SHORT_NAME;
        String e2Value = e2StringTag.getFrom(message);
        if (e2Value != null) {
            // SHORT_NAME is stored in currency, FULL_NAME in displayName and LAST_VALUE in
            // shortName; getShortName, getFullName and getLastValue read them back.
            options.addChange(e2StringTag.getId(), MarketField.SHORT_NAME, currency, e2Value);
            currency = e2Value;
        }

        FixTags.StringTag jStringTag = FixTags.FULL_NAME;
        String jValue = jStringTag.getFrom(message);
        if (jValue != null) {
            // FULL_NAME and ALIAS record their change with a null market field.
            options.addChange(jStringTag.getId(), null, displayName, jValue);
            displayName = jValue;
        }

        FixTags.StringTag zStringTag = FixTags.LAST_VALUE;
        String zValue = zStringTag.getFrom(message);
        if (zValue != null) {
            options.addChange(zStringTag.getId(), MarketField.LAST_VALUE, shortName, zValue);
            shortName = zValue;
        }

        FixTags.StringTag gStringTag = FixTags.LISTING_EXCHANGE;
        String gValue = gStringTag.getFrom(message);
        if (gValue != null) {
            options.addChange(gStringTag.getId(), MarketField.LISTING_EXCHANGE, ensureDetails().getListingExchange(), gValue);
            ensureDetails().setListingExchange(gValue);
        }

        FixTags.StringTag oStringTag = FixTags.CATEGORY;
        String oValue = oStringTag.getFrom(message);
        if (oValue != null) {
            options.addChange(oStringTag.getId(), MarketField.CATEGORY, ensureDetails().getCategory(), oValue);
            ensureDetails().category = oValue;
        }

        FixTags.StringTag rStringTag = FixTags.CAPABILITIES;
        String rValue = rStringTag.getFrom(message);
        if (rValue != null) {
            // setCache also clears cachedText, so getText rebuilds it from the new registry.
            options.addChange(rStringTag.getId(), MarketField.CAPABILITIES, getCache(), rValue);
            setCache(rValue);
        }

        FixTags.BooleanTag seBooleanTag = FixTags.LIQUID;
        Boolean seValue = seBooleanTag.getFrom(message);
        if (seValue != null) {
            options.addChange(seBooleanTag.getId(), MarketField.LIQUID, ensureDetails().isLiquid(), seValue);
            ensureDetails().setLiquid(seValue);
        }

        FixTags.StringTag auStringTag = FixTags.ALIAS;
        String auValue = auStringTag.getFrom(message);
        if (auValue != null) {
            options.addChange(auStringTag.getId(), null, getAlias(), auValue);
            setAlias(auValue);
        }
    }

    /** Sets the subscribed flag from bit 0 of the flag set; a new subscription is reported to the controller. */
    public void applyFlags(Long flagSet) {
        if (flagSet == null) {
            return;
        }
        Boolean isSubscribedUpdate;
        boolean subscribedPrev = isSubscribed();
        // Only bit 0 counts: flagSet 5 (binary 101) subscribes and 4 (binary 100) does not.
        isSubscribedUpdate = (flagSet & 1L) != 0L;
        setSubscribed(isSubscribedUpdate);

        // Reported only on a change from unsubscribed to subscribed, and only when details exist,
        // because their underlying is passed along.
        if (isSubscribed() && !subscribedPrev) {
            if (details != null) {
                // With no contract, Integer.MAX_VALUE is used as the conId; the controller is
                // called only when isZeroOrMaxInt rejects the id.
                int conId = contract != null ? contract.getConId() : Integer.MAX_VALUE;
                if (!CommonUtils2.isZeroOrMaxInt(conId)) {
                    Control.getInstance().onContractSubscribed(conId, details.getUnderlying2());
                }
            }
        }
    }

    public String getSymbol() {
        return symbol;
    }
    
    public void setSymbol(String sym) {
        symbol = sym;
        priceType = SecType.fromCode(symbol);
    }

    public SecType getPriceType() {
        return priceType;
    }

    public String getSector() {
        return details != null ? details.getLiquidHours() : null;
    }
    
    public void setCache(String cacheStr) {
        this.cache = new CapabilityRegistry(Control.getInstance().getCapabilityRegistry(), cacheStr);
        cachedText = null;
    }

    /**
     * Text built from the symbol by the capability registry, cached until the registry changes.
     */
    public String getText() {
        // Built only when the cached text is empty and a symbol exists; setCache and reset(true)
        // clear it.
        if (CommonUtils2.isEmptyText(cachedText) && !CommonUtils2.isEmptyText(symbol)) {
            cachedText = getCache().joinNames(symbol, history.HistoryOptions.DEFAULT);
        }

        return cachedText;
    }
    
    public boolean isLocked() {
        return locked;
    }

    public String getIndustry() {
        return details != null ? details.getUnderlying2() : null;
    }

    public String getTicker() {
        return details != null ? details.getTradingHours() : null;
    }

    public String getRegion() {
        return details != null ? details.getCategory() : null;
    }

    public CapabilityRegistry getCache() {
        // Falls back to the controller's global registry after reset(true) has set cache to null.
        return cache == null ? Control.getInstance().getCapabilityRegistry() : cache;
    }

    @Deprecated
    public String getCurrency() {
        // Uses the contract's symbol unless it is empty or "ZERO"; otherwise the details' listing
        // exchange value, else the empty string.
        String returnVal = pickNonEmpty(contract.getSymbol(), details != null ? details.getListingExchange() : null);
        return returnVal;
    }

    public ContractDetails ensureDetails() {
        if (details == null) {
            details = new ContractDetails();
        }
        return details;
    }

    /**
     * Reads from lastRequestCopy, so it sees the state as of the last merge that changed
     * something.
     */
    public String getOption(int tag) {
        return lastRequestCopy.getFieldValue(tag);
    }

    public String getNote() {
        return note;
    }

    public void setNote(String text) {
        this.note = text;
    }

    public String getTitle() {
        return details != null ? details.getNotes() : null;
    }

    /**
     * With all false nothing happens. With true, the messages, capability cache, text, details,
     * alias and locked flag are reset; symbol, names, paperFlag and subscribed keep their values.
     */
    public void reset(boolean all) {
        if (all) {
	        lastRequest = new FixMessage("i");
	        lastRequestCopy = new FixMessage("i");
	        
	        cache = null;
            cachedText = null;
	        details = null;
	        
	        alias = null;
	        locked = false;
        }
    }

    public MktDataChangeSet newOptions() {
        return new MktDataChangeSet();
    }

    public String getDescription() {
        return details != null ? details.getUnderlying() : null;
    }

    public String getSourceName() {
        return contract.getUniqueKey();
    }

    public ComboContract getContractRef() {
        return contract;
    }

    public String getDisplayNameCached() {
        return exchange;
    }

    public void setDisplayName(String name) {
        exchange = (contract != null && contract.hasCfTag()) ? StringUtils.normalizeInfinity(name): name;
    }

    public String getShortName() {
        return currency;
    }

    public void setShortName(String name) {
        currency = name;
    }

    public String getFullName() {
        return displayName;
    }

    public String getLastValue() {
        return shortName;
    }

    public ContractDetails getDetails() {
        return details;
    }

    public void setDetails(ContractDetails contractDetails) {
        this.details = contractDetails;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
