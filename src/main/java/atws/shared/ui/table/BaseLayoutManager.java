/*
 * Keeps every table layout in a two-level map keyed by layout type id and then layout id, and
 * converts that map to and from one delimited string for storage. loadLayouts passes a stored
 * string to readLayouts, which splits it into layouts; readLayout splits each layout into fields,
 * and readColumns splits the column text into ids. serializeLayouts and appendLayout write the
 * same shape back. The static getters reach the single shared instance and go through
 * getOrCreateLayout, which builds and caches a layout on first request. setInstance must run
 * before loadLayouts or any getter that uses the instance.
 */
package atws.shared.ui.table;

import android.util.Pair;

import atws.shared.columnchooser.ColumnChooserDefaults;
import atws.shared.columnchooser.WebAppColumn;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;

import column.WebAppColumnsDescriptorWrapper;

import com.connection.fix.FixUtils;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.keyvalue.KeyValueMap;
import app.model.BaseRow;

import app.text.DelimitedTokenizer;

import utils.AppConfig;
import utils.CommonUtils2;
import utils.StringUtils;

public abstract class BaseLayoutManager {
    /**
     * The separators are runs of KeyValueMap.separator of growing length: two for columns, three
     * for fields and four for layouts. Each shorter run is part of the longer ones, so parsing
     * splits by layouts first (readLayouts), then by fields (readLayout), and only then by columns
     * (readColumns).
     */
    public static final String columnSeparator = StringUtils.concat2(KeyValueMap.separator, KeyValueMap.separator);
    public static final String fieldSeparator = StringUtils.concat2(columnSeparator, KeyValueMap.separator);
    public static final String layoutSeparator = StringUtils.concat2(fieldSeparator, KeyValueMap.separator);
    /**
     * Splits a layout's column text into the legacy section and the web-app section.
     */
    public static final String sectionSeparator = FixUtils.RS_STRING;

    /**
     * The outer key is the layout type id and the inner key is the layout id; getLayoutMapForType
     * creates inner maps on demand.
     */
    public Map<String, Map<String, Layout2>> layoutsByType = new HashMap<String, Map<String, Layout2>>();
    public static BaseLayoutManager instance;

    /**
     * Empty or null text returns before the map is touched, so the current layouts are never
     * cleared; any other text replaces them all through readLayouts.
     */
    public static void loadLayouts(String serializedLayouts) {
        if (CommonUtils2.isEmptyText(serializedLayouts)) {
            return;
        }
        instance.readLayouts(serializedLayouts);
    }

    /**
     * Unlike loadLayouts, this does nothing when no instance has been set.
     */
    public static void clearAllLayouts() {
        if (instance != null) {
            instance.clearLayoutMap();
        }
    }

    /**
     * Writes one layout as id, field separator, type id, field separator, then the two column
     * sections. Example: a layout "P1" of type "PORTFOLIO" with legacy columns q.lst and q.bid and
     * no web-app columns becomes "P1", field separator, "PORTFOLIO", field separator, "q.lst",
     * column separator, "q.bid", section separator, "-".
     */
    public static void appendLayout(final StringBuilder buf, final Layout2 layout) {
        buf.append(layout.getLayoutId()).append(fieldSeparator);
        buf.append(layout.getLayoutType().getId()).append(fieldSeparator);
        appendColumns(buf, layout);
    }

    /**
     * Legacy columns are written by getColumnId and web-app columns by getWebAppId. "-" marks an
     * empty section, so both sections are always present and readColumns can tell them apart.
     */
    public static void appendColumns(final StringBuilder buf, final Layout2 layout) {
        List<TableColumn> layoutColumns = layout.getLegacyColumns();
        // Pinned columns are written after the selected ones in the same section. On reading they
        // all land in the selected list, and Layout2.rebuildDisplayColumns separates the pinned
        // ones again by their own flags.
        final List<TableColumn> columnBases = new ArrayList<TableColumn>(layout.getSelectedColumns());
        columnBases.addAll(layout.getPinnedColumns());

        if (CommonUtils2.isEmptyCollection(layoutColumns)) {
            buf.append("-");
        } else {
            int N = layoutColumns.size();
            for (int i = 0; i < N; i++) {
                if (i > 0) {
                    buf.append(columnSeparator);
                }
                TableColumn column = layoutColumns.get(i);
                buf.append(column.getColumnId());
            }
        }

        // Section separator here to separate legacy and lists of simple columns.
        buf.append(sectionSeparator);

        if (CommonUtils2.isEmptyCollection(columnBases)) {
            buf.append("-");
        } else {
            for (int i = 0; i < columnBases.size(); i++) {
                if (i > 0) {
                    buf.append(columnSeparator);
                }
                TableColumn column = columnBases.get(i);
                buf.append(column.getWebAppId());
            }
        }
    }

    /**
     * Debug helper that returns a status text instead of throwing. In each layout it removes the
     * first instrument column found in the selected list, or else the first instrument-trade
     * column. Only when neither is selected does it look for the same two columns in the active
     * default list. All changes are then persisted through saveAll. It runs only in daily or dev
     * builds and only while user storage exists.
     */
    public static String removeCashColumns() {
        if (!AppConfig.getInstance().isDailyOrDevBuild()) {
            return "Allowed for Daily & Dev builds only";
        }

        AppSettings storage = UserPersistentStorage.getInstance();
        if (storage == null) {
            return "No UserPersistentStorage available, needs to be logged in.";
        }

        // Visits each layout of every type in the shared map.
        for (Map<String, Layout2> layoutMap : getInstance().layoutsByType.values()) {
            for (Layout2 layout : layoutMap.values()) {
                final int instrumentIndex = layout.getSelectedColumns().indexOf(ColumnChooserDefaults.instrumentColumn);

                if (instrumentIndex < 0) {
                    final int instrumentTradeIndex = layout.getSelectedColumns().indexOf(ColumnChooserDefaults.instrumentTradeColumn);

                    if (instrumentTradeIndex >= 0) {
                        layout.getSelectedColumns().remove(instrumentTradeIndex);
                        // The continue leaves this layout's default list untouched once a selected
                        // column has been removed.
                        continue;
                    }

                } else {
                    layout.getSelectedColumns().remove(instrumentIndex);
                    continue;
                }

                // For portfolio-like layouts getActiveDefaultColumns returns the pinned list; for
                // other layouts it returns the default list.
                final int default_instrumentIndex = layout.getActiveDefaultColumns().indexOf(ColumnChooserDefaults.instrumentColumn);

                if (default_instrumentIndex < 0) {
                    final int default_instrumentTradeIndex = layout.getActiveDefaultColumns().indexOf(ColumnChooserDefaults.instrumentTradeColumn);

                    if (default_instrumentTradeIndex >= 0) {
                        layout.getActiveDefaultColumns().remove(default_instrumentTradeIndex);
                    }

                } else {
                    layout.getActiveDefaultColumns().remove(default_instrumentIndex);
                }
            }
        }
        storage.saveAll();
        return "OK";
    }

    /**
     * Impact builds use a layout whose type and id are the same name. Other builds share the
     * CASH_ROW type and tell the partitioned and plain variants apart by layout id only.
     */
    public static Layout2 getCashRowLayout(boolean isPartitioned) {
        return AllowedFeatures.isImpact()
                ? getLayout(isPartitioned ? "IMPACT_PARTITIONED_CASH_ROW" : "IMPACT_CASH_ROW")
                : getInstance()
                .getOrCreateLayout("CASH_ROW", isPartitioned ? "PARTITIONED_PORTFOLIO_CASH_ROW" : "PORTFOLIO_CASH_ROW");
    }

    /**
     * Uses the name as both layout type id and layout id; returns null when LayoutType.forId does
     * not know the type.
     */
    public static Layout2 getLayout(String type) {
        return getInstance().getOrCreateLayout(type, type);
    }


    public static Layout2 getCyneFenLayout() {
        return getLayout("IMPACT_CARBON_OFFSETS");
    }

    public static Layout2 getImpactOrdersLayout() {
        return getLayout("IMPACT_ORDERS");
    }

    public static Layout2 getRecurringInvestmentsImpactLayout() {
        return getLayout("IMPACT_RECURRING_INVESTMENTS");
    }

    public static Layout2 getImpactTradesLayout() {
        return getLayout("IMPACT_TRADES");
    }

    public static Layout2 getOrdersLayout() {
        return getLayout("ORDERS");
    }

    /**
     * Market data panels share the MARKET_DATA_PANEL type and are keyed by panel id, so each panel
     * keeps its own layout.
     */
    public static Layout2 getMarketDataPanelLayout(String panelId) {
        return getInstance().getOrCreateLayout("MARKET_DATA_PANEL", panelId);
    }

    public static Layout2 getOptionChainLayout() {
        return getLayout("OPTION_CHAIN");
    }

    public static Layout2 getOptionExerciseLayout() {
        return getLayout(AllowedFeatures.isImpact() ? "IMPACT_OPTION_EXPIRATION" : "OPTION_EXERCISE");
    }

    public static Layout2 getPartitionedPortfolioLayout() {
        return getLayout(AllowedFeatures.isImpact() ? "IMPACT_PARTITIONED_PORTFOLIO" : "PARTITIONED_PORTFOLIO");
    }

    public static Layout2 getPortfolioLayout() {
        return getLayout(AllowedFeatures.isImpact() ? "IMPACT_PORTFOLIO" : "PORTFOLIO");
    }

    public static Layout2 getPortfolioOrderRowLayout() {
        return getLayout("PORTFOLIO_ORDER_ROW");
    }

    public static Layout2 getRecurringInvestmentsLayout() {
        return getLayout("RECURRING_INVESTMENTS");
    }

    /**
     * Parses a layout straight from its type on each call. The result is neither looked up in nor
     * stored to layoutsByType, so changes to it are not part of serializeLayouts.
     */
    public static Layout2 getRelatedPositionsLayout() {
        return LayoutType.forId("RELATED_POSITIONS").parseLayout("RELATED_POSITIONS");
    }

    public static Layout2 getRelatedPositionsCd4Layout() {
        return LayoutType.forId("RELATED_POSITIONS_CD4").parseLayout("RELATED_POSITIONS_CD4");
    }

    public static Layout2 getTradesNewLayout() {
        return getLayout("TRADES_NEW");
    }

    /**
     * Resolves the layout id registered for the given market data descriptor id and returns
     * the matching market data panel layout.
     *
     * @return relevant Layout from BaseLayoutManager - requested one or new created with default columns.
     */
    public static Layout2 getMarketDataLayoutByDescriptor(String mdDescriptorId) {
        // Returns null when no descriptor wrapper exists, or when the wrapper maps the descriptor
        // id to an empty layout id. Otherwise the layout is created on first request like other
        // market data panels.
        WebAppColumnsDescriptorWrapper descriptorWrapper = WebAppColumnsDescriptorWrapper.getInstance();
        if (descriptorWrapper == null) {
            return null;
        }

        String layoutId = descriptorWrapper.getUnderlyingId(mdDescriptorId);
        return CommonUtils2.isNotEmpty(layoutId) ? getInstance().getOrCreateLayout("MARKET_DATA_PANEL", layoutId) : null;
    }

    public static BaseLayoutManager getInstance() {
        return instance;
    }

    public static void setInstance(BaseLayoutManager instance) {
        BaseLayoutManager.instance = instance;
    }

    /**
     * For each legacy column - find webApp column with the same ID in the descriptor
     */
    public static List<? extends TableColumn> migrateColumns(List<? extends TableColumn> legacyColumns, LayoutType layoutType) {
        // Maps each legacy column through the descriptor's legacy key. A known key yields a new
        // WebAppColumn for layoutType. An unknown key is logged and dropped, as is a column with
        // no key that is not already a WebAppColumn. A WebAppColumn without a legacy key is kept
        // as it is. Input order is preserved, and without a descriptor wrapper the result is
        // empty.
        final List<TableColumn> migratedColumns = new ArrayList<TableColumn>();
        WebAppColumnsDescriptorWrapper descriptorWrapper = WebAppColumnsDescriptorWrapper.getInstance();
        if (descriptorWrapper != null) {
            for (TableColumn legacyColumn : legacyColumns) {
                String key = descriptorWrapper.getLegacyKey(legacyColumn.getColumnId());
                if (CommonUtils2.isNotEmpty(key)) {
                    if (WebAppColumnsDescriptorWrapper.isKnownColumn(key)) {
                        migratedColumns.add(new WebAppColumn(key, layoutType));
                    } else {
                        CommonUtils2.logErrorMessage(String.format("BaseLayoutManager.migrateLegacyColumns: failed to create column with id %s since no ID found in descriptor file", key));
                    }
                } else if (legacyColumn instanceof WebAppColumn) {
                    migratedColumns.add(legacyColumn);
                } else {
                    CommonUtils2.logErrorMessage(String.format("WebAppColumnsChooser-BaseLayoutManager.migrateLegacyColumns failed to restore legacy column \"%s\" with id=%s", legacyColumn.getClass().getName(), legacyColumn.getColumnId()));
                }
            }
        } else {
            CommonUtils2.logErrorMessage("WebAppColumnsChooser-BaseLayoutManager.migrateLegacyColumns failed since Column descriptor file is undefined.");
        }
        return migratedColumns;
    }

    /**
     * Returns the legacy columns as first and the web-app columns as second. Section one is parsed
     * with createKnownColumn and section two with createDescriptorColumn; ids that cannot be built
     * are logged and skipped. Text with no section separator yields legacy columns only.
     */
    public final Pair<List<TableColumn>, List<TableColumn>> readColumns(String str, LayoutType layoutType) {
        final List<TableColumn> legacyColumns = new ArrayList<TableColumn>();
        final List<TableColumn> selectedColumns = new ArrayList<TableColumn>();
        if (CommonUtils2.isNotEmpty(str)) {
            DelimitedTokenizer sectionTokenizer = new DelimitedTokenizer(str, sectionSeparator, true);
            String oldColumns = sectionTokenizer.hasMoreTokens() ? sectionTokenizer.nextToken() : null;
            String newColumns = sectionTokenizer.hasMoreTokens() ? sectionTokenizer.nextToken() : null;

            // "-" is the marker appendColumns writes for an empty section.
            DelimitedTokenizer columnTok1 = CommonUtils2.equalStrings("-", oldColumns) ? null : new DelimitedTokenizer(oldColumns, columnSeparator, true);
            if (columnTok1 != null) {
                while (columnTok1.hasMoreTokens()) {
                    String columnIdToRead = columnTok1.nextToken();
                    TableColumn column = createKnownColumn(columnIdToRead);
                    if (column != null) {
                        legacyColumns.add(column);
                    } else {
                        CommonUtils2.logErrorMessage(String.format("Failed to restore column with id='%s'", columnIdToRead));
                    }
                }
            }

            if (CommonUtils2.isNotEmpty(newColumns) && !CommonUtils2.equalStrings("-", newColumns)) {
                DelimitedTokenizer columnTok2 = new DelimitedTokenizer(newColumns, columnSeparator, true);
                while (columnTok2.hasMoreTokens()) {
                    String columnId = columnTok2.nextToken();
                    TableColumn column = createDescriptorColumn(columnId, layoutType);
                    if (column != null) {
                        selectedColumns.add(column);
                    } else {
                        CommonUtils2.logErrorMessage(String.format("Failed to restore column with Web-App Descriptor ID='%s'", columnId));
                    }
                }
            }
        }
        // Runs on every path, including empty input, so the required-column check also sees a
        // layout stored with no web-app columns.
        ColumnChooserDefaults.injectRequiredColumnIfNeeded(selectedColumns, layoutType.getId(), "BaseLayoutManager.readColumns");
        return new Pair<List<TableColumn>, List<TableColumn>>(legacyColumns, selectedColumns);
    }

    /**
     * Expects three fields: layout id, type id and column text. An unknown type returns null,
     * which readLayouts skips. Runtime errors are logged with all three fields and rethrown, so
     * they abort readLayouts.
     */
    public final Layout2 readLayout(String str) {
        DelimitedTokenizer tok = new DelimitedTokenizer(str, fieldSeparator, true);
        final String layoutId = tok.nextToken();
        final String type = tok.nextToken();
        final String columnsStr = tok.nextToken();

        try {
            LayoutType layoutType = LayoutType.forId(type);
            if (layoutType == null) {
                CommonUtils2.logErrorMessage("not supported layout type '" + type + "'");
                return null;
            }
            Pair<List<TableColumn>, List<TableColumn>> columns = readColumns(columnsStr, layoutType);
            List<TableColumn> legacyColumns = columns.first;
            List<TableColumn> newColumns = columns.second;

            Layout2 layout = layoutType.parseLayout(layoutId);
            layout.setLegacyColumns(legacyColumns);
            // A portfolio-like layout stored without web-app columns gets them by migrating its
            // stored legacy columns plus the type's default columns. A layout stored with only
            // legacy ids therefore still ends up with web-app columns.
            if (CommonUtils2.isEmptyCollection(newColumns) && layout.isPortfolioLike()) {
                List<TableColumn> legacyAndDefaultColumns = new ArrayList<TableColumn>(legacyColumns);
                if (!CommonUtils2.isEmptyCollection(layout.getDefaultColumns())) {
                    legacyAndDefaultColumns.addAll(layout.getDefaultColumns());
                }
                newColumns = (List<TableColumn>) migrateColumns(legacyAndDefaultColumns, layoutType);
                CommonUtils2.logMessageWithFlag(String.format("BaseLayoutManager.readLayout-WebAppColumnsChooser: migrated %s to %s", legacyAndDefaultColumns, newColumns), true);
            }
            layout.setSelectedColumns(newColumns);
            return layout;

        } catch (RuntimeException ex) {
            CommonUtils2.logErrorWithCause("error readColumns: layoutId='" + layoutId + "'; layoutType='" + type + "'; columnsStr='" + columnsStr + "'", ex);
            throw ex;
        }
    }

    /**
     * Clears the map first, so the string replaces all layouts. A layout whose type and id repeat
     * an earlier one replaces it, and both are logged as warnings. If readLayout throws, the map
     * keeps only the layouts parsed before the failing one.
     */
    public final void readLayouts(String str) {
        layoutsByType.clear();
        DelimitedTokenizer tok = new DelimitedTokenizer(str, layoutSeparator, true);
        while (tok.hasMoreTokens()) {
            String layoutTokString = tok.nextToken();
            Layout2 layout = readLayout(layoutTokString);
            if (layout != null) {
                Layout2 oldValue = getLayoutMapForType(layout.getLayoutType().getId()).put(layout.getLayoutId(), layout);
                if (oldValue != null) {
                    CommonUtils2.logWarning("   Layout was replaced in global map=" + layout);
                    CommonUtils2.logWarning("    prev Layout: " + oldValue);
                }
            }
        }
    }

    public final void clearLayoutMap() {
        layoutsByType.clear();
    }

    /**
     * Writes every cached layout, with the layout separator only between entries; an empty map
     * gives an empty string. Iteration follows HashMap order, so the order of layouts in the
     * output is not fixed, and readLayouts does not depend on it.
     */
    public String serializeLayouts() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Layout2> layoutMap : layoutsByType.values()) {
            for (Layout2 layout : layoutMap.values()) {
                if (sb.length() > 0) {
                    sb.append(layoutSeparator);
                }
                appendLayout(sb, layout);
            }
        }
        return sb.toString();
    }

    /**
     * Maps the fixed set of legacy column ids to their column factories. Any other id is logged
     * here and returns null, and readColumns then logs it a second time. The method is not final,
     * so a subclass can extend the mapping.
     */
    public TableColumn createKnownColumn(String columnId) {
        if (columnId.equals("q.lst")) {
            return LastPriceColumn.createColumn();
        } else if (columnId.equals("q.lst.sz")) {
            return LastSizeColumn.createColumn();
        } else if (columnId.equals("q.ch")) {
            return ChangePriceColumn.createColumn();
        } else if (columnId.equals("q.ch.pct")) {
            return ChangePercentColumn.createColumn();
        } else if (columnId.equals("q.time.val.pct")) {
            return TimeValuePctColumn.createColumn();
        } else if (columnId.equals("q.volume")) {
            return VolumeColumn.createColumn();
        } else if (columnId.equals("q.bid")) {
            return BidColumn.createBid();
        } else if (columnId.equals("q.ask")) {
            return AskColumn.createAsk();
        } else if (columnId.equals("q.open")) {
            return OpenColumn.createColumn();
        } else if (columnId.equals("q.close")) {
            return CloseColumn.createColumn();
        } else if (columnId.equals("q.high")) {
            return HighColumn.createColumn();
        } else if (columnId.equals("q.low")) {
            return LowColumn.createColumn();
        } else if (columnId.equals("q.ask.sz")) {
            return AskSizeColumn.createColumn();
        } else if (columnId.equals("q.bid.sz")) {
            return BidSizeColumn.createColumn();
        } else if (columnId.equals("q.avg.price")) {
            return AvgPriceColumn.createColumn();
        } else if (columnId.equals("q.avg.vol")) {
            return AvgVolumeColumn.createColumn();
        } else if (columnId.equals("q.rlz.pnl")) {
            return RealizedPnlColumn.createColumn();
        } else if (columnId.equals("q.dvdnd.yld")) {
            return DividendYieldColumn.createColumn();
        } else if (columnId.equals("q.dvdnd.date")) {
            return DividendDateColumn.createColumn();
        } else if (columnId.equals("q.dvdnd.amt")) {
            return DividendAmountColumn.createColumn();
        } else if (columnId.equals("q.bid.nbbo.ec")) {
            return BidNbboColumn.createColumn();
        } else if (columnId.equals("q.ask.nbbo.ec")) {
            return AskNbboColumn.createColumn();
        } else if (columnId.equals("q.lst.nbbo.ec")) {
            return LastNbboColumn.createColumn();
        } else if (columnId.equals("q.in.the.money")) {
            return InTheMoneyColumn.createColumn();
        } else if (columnId.equals("q.urlzd.pnl.perc")) {
            return UnrealizedPnlPercColumn.createColumn();
        } else if (columnId.equals("q.cldr.days")) {
            return DaysToLtdColumn.createColumn();
        } else {
            CommonUtils2.logErrorMessage("no column found for columnId='" + columnId + "'");
            return null;
        }
    }

    /**
     * A null or empty id returns null without logging; an id missing from the descriptor is logged
     * and also returns null.
     */
    public final TableColumn createDescriptorColumn(String columnId, LayoutType layoutType) {
        final String key;
        if (CommonUtils2.isNotEmpty(key = columnId)) {
            if (WebAppColumnsDescriptorWrapper.isKnownColumn(key)) {
                return new WebAppColumn<>(key, layoutType);
            } else {
                CommonUtils2.logErrorMessage(String.format("BaseLayoutManager.createColumn: failed to create column with id %s since no ID found in descriptor file", key));
            }
        }
        return null;
    }

    /**
     * @param layoutType - like RELATED_POSITION,  etc
     * @param layoutId   - most the same as layoutType
     */
    public <RowType extends BaseRow> Layout2<RowType> getOrCreateLayout(final String layoutType, final String layoutId) {
        // Looks up the cached layout; on a miss it parses one through LayoutType.forId and caches
        // it. An unknown type returns null and caches nothing, though getLayoutMapForType has
        // already added an empty inner map for that type.
        Layout2 layout;
        final Map<String, Layout2> layoutMap = getLayoutMapForType(layoutType);
        layout = layoutMap.get(layoutId);
        if (layout == null) {
            LayoutType layoutTypeObj = LayoutType.forId(layoutType);
            layout = layoutTypeObj != null ? layoutTypeObj.parseLayout(layoutId) : null;
            if (layout != null) {
                layoutMap.put(layoutId, layout);
            }
        }
        return layout;
    }

    /**
     * Always returns a map stored in layoutsByType, so callers' puts go straight into the shared
     * state.
     */
    public Map<String, Layout2> getLayoutMapForType(String type) {
        Map<String, Layout2> layoutMap = layoutsByType.get(type);
        if (layoutMap == null) {
            layoutMap = new HashMap<String, Layout2>();
            layoutsByType.put(type, layoutMap);
        }
        return layoutMap;
    }

    /**
     * Appends "(n)" to the desired id, with n counting up from 1, until no layout of that type
     * uses the result. Example: with "List" and "List(1)" taken, "List" gives "List(2)". The
     * suffix is always added to the desired id, never stacked onto an earlier suffix.
     */
    public String uniqueLayoutId(final LayoutType layoutType, String desiredLayoutId) {
        Map<String, Layout2> layoutMap = getLayoutMapForType(layoutType.getId());
        String id = desiredLayoutId;
        int i = 1;
        while (layoutMap.containsKey(id)) {
            id = desiredLayoutId + "(" + i + ")";
            i++;
        }
        return id;
    }
}
