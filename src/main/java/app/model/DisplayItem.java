/*
 * Wraps a quote item as a table row, with an optional column data source and two lazily filled
 * caches: the item info key and a qualified description. Titles and descriptions are chosen by
 * case. Combo contracts with legs count as restricted and use the item's third description, the
 * internal sec types named in isInternalTag get no title, and all others fall back from the second
 * description to the first. Enablement and the key both read the record info, so setRecordInfo
 * should run before isEnabled2 or getKey2 is called.
 */
package app.model;

import app.contract3.ComboContract;
import app.contract3.SecType;
import app.text.CommonUtils2;
import contract.item.QuotePersistentItem;
import control.AllowedFeatures;
import control.Control;
import control.ColumnDataSource;
import portfoliodata.ItemInfo;

public class DisplayItem extends SimpleRow implements Recordable {
    public ColumnDataSource recordInfo;
    public final QuotePersistentItem source;
    public ItemInfo cachedDetails;
    public String cachedDescription;

    public DisplayItem(QuotePersistentItem quotePersistentItem) {
        this.source = quotePersistentItem;
    }

    public static boolean isInternalTag(String str) {
        // Java binds && before ||, so the feature check applies only to the futures code. Futures
        // count as internal only when futures disambiguation is off, while stock, forex, index and
        // crypto always count.
        return SecType.STOCK.matchesCode(str) || SecType.FUTURES.matchesCode(str) && !Control.getInstance().getAllowedFeatures().isFuturesDisambiguation() || SecType.FOREX.matchesCode(str) || SecType.INDEX.matchesCode(str) || SecType.CRYPTO.matchesCode(str);
    }

    @Override
    public boolean isEnabled2() {
        // In impact mode, or while no record info is set, the row is disabled. A null lock flag
        // defers to the base rule; otherwise the row is enabled exactly when it is not locked.
        if (!AllowedFeatures.isImpact()) {
            ColumnDataSource columnDataSource = this.recordInfo;
            if (columnDataSource != null) {
                Boolean disabledFlag = columnDataSource.isLocked();
                if (disabledFlag == null) {
                    return super.isEnabled2();
                }
                return !disabledFlag;
            }
        }
        return false;
    }

    @Override
    public ItemInfo getKey2() {
        // Once built, the key is reused even if record info is set later. If it is built before
        // setRecordInfo, it keeps null chart capabilities. Without a source or a sec type nothing
        // is cached and null is returned.
        ItemInfo itemInfo = this.cachedDetails;
        if (itemInfo != null) {
            return itemInfo;
        }
        QuotePersistentItem item = getSource();
        if (item != null && item.hasSecType()) {
            ColumnDataSource info = record();
            this.cachedDetails = new ItemInfo(info != null ? info.getChartCapabilities() : null, item.getSecType());
        }
        return this.cachedDetails;
    }

    public String getTitle5() {
        String secType = this.source.getSecType();
        if (isRestricted()) {
            return this.source.getDescription3();
        }
        if (isInternalTag(secType)) {
            return null;
        }
        // The cache is checked only after the restricted and internal-type cases, so those two
        // cases are recomputed on every call.
        if (!CommonUtils2.isEmptyText(this.cachedDescription)) {
            return this.cachedDescription;
        }
        String description = this.source.getDescription2();
        if (CommonUtils2.isEmptyText(description)) {
            description = this.source.getDescription1();
        }
        // When both descriptions are empty, the empty value is returned as it is and is never
        // cached.
        if (CommonUtils2.isEmptyText(description)) {
            return description;
        }
        String secTypeLabel = this.source.buildSecTypeLabel(false);
        // only the label-qualified description is cached
        if (!CommonUtils2.isEmptyText(secTypeLabel) && Control.getInstance().getAllowedFeatures().isFuturesDisambiguation()) {
            // The label is appended only once. For example, description "X" with label "Y" becomes
            // "X@Y", while a description that already ends in "Y" is kept unchanged.
            if (!description.endsWith(secTypeLabel)) {
                description = description + "@" + secTypeLabel;
            }
            this.cachedDescription = description;
        }
        return description;
    }

    public String getName() {
        return this.source.getTitle();
    }

    public String getFullName(boolean isDollarColon) {
        return this.source.buildTitle(isDollarColon);
    }

    public QuotePersistentItem getSource() {
        return this.source;
    }

    public void setRecordInfo(ColumnDataSource recordInfo) {
        this.recordInfo = recordInfo;
    }

    public boolean hasSource() {
        return getSource() != null;
    }

    /** The contract of the row's source; null without a source. */
    public ComboContract getContract() {
        return source != null ? source.getConIdExRef() : null;
    }

    /** The unique key of the row's contract; null without a contract. */
    public String getContractKey() {
        ComboContract contract = getContract();
        return contract != null ? contract.getUniqueKey() : null;
    }

    @Override
    public boolean isRestricted() {
        QuotePersistentItem quotePersistentItem = this.source;
        ComboContract comboContract = null;
        if (quotePersistentItem != null) {
            comboContract = quotePersistentItem.getConIdExRef();
        }
        // Restricted means the contract is a combo with legs. A missing source or contract is not
        // restricted.
        return comboContract != null && comboContract.hasLegs();
    }

    @Override
    public ColumnDataSource getRecordSnapshot() {
        return this.recordInfo;
    }

    public String getDescription() {
        String secType = this.source.getSecType();
        if (isRestricted()) {
            return this.source.getDescription3();
        }
        if (isInternalTag(secType)) {
            return this.source.getCompanyName();
        }
        String description = this.source.getDescription2();
        // Unlike getTitle5, this uses no cache and no sec type label, and internal types return
        // the company name instead of null.
        return !CommonUtils2.isNotEmpty(description) ? this.source.getDescription1() : description;
    }

    public boolean isSelectable() {
        return false;
    }

    @Override
    public ColumnDataSource record() {
        return this.recordInfo;
    }
}
