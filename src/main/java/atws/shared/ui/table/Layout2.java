/*
 * Holds the column setup of one table layout as several lists and turns them into the list a table
 * actually shows. Legacy layouts show allColumns, rebuilt from default, legacy and extra columns.
 * Portfolio-like and market data panel layouts show displayColumns: the selected web-app columns
 * with pinned or fixed ones moved first and extra columns appended. Every rebuild raises version,
 * so a holder can detect a changed layout by comparing it. The main constructor seeds the selected
 * columns from descriptor defaults or migrated legacy columns, and BaseLayoutManager reads and
 * writes the lists when layouts are stored.
 */
package atws.shared.ui.table;

import atws.shared.columnchooser.WebAppColumn;

import column.WebAppColumnsDescriptorWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model.BaseRow;

import app.navigation.AppPlatformHolder;


import utils.CommonUtils2;

public class Layout2<RowType extends BaseRow> {

    /**
     * Stays null for layouts built with the single-list constructor.
     */
    public String layoutId = null;
    public List<TableColumn<RowType>> legacyColumns;
    /**
     * Rebuilt by rebuildAllColumns as default, then legacy, then extra columns; it is the active
     * list for layouts that are neither portfolio-like nor a market data panel.
     */
    public List<TableColumn<RowType>> allColumns;
    public int version;
    public final LayoutType layoutType;
    public final List<TableColumn<RowType>> defaultColumns;
    /**
     * Between rebuilds of the display columns, pinned and fixed columns are kept out of this list
     * and held in pinnedColumns instead.
     */
    public List<TableColumn<RowType>> selectedColumns = new ArrayList<TableColumn<RowType>>();
    public List<TableColumn<RowType>> displayColumns = new ArrayList<TableColumn<RowType>>();
    public List<TableColumn<RowType>> pinnedColumns = new ArrayList<TableColumn<RowType>>();
    public final List<TableColumn<RowType>> extraColumns;
    /**
     * A copy of extraColumns made by rebuildDisplayColumns and appended after the selected
     * columns.
     */
    public List<TableColumn<RowType>> extraDisplayColumns = new ArrayList<TableColumn<RowType>>();

    /**
     * Returns null for a null array, otherwise a new mutable list with the array's elements in
     * order.
     */
    public static List<TableColumn<?>> arrayToList(TableColumn<?>[] columns) {
        if (columns == null) {
            return null;
        }
        ArrayList<TableColumn<?>> result = new ArrayList<TableColumn<?>>(columns.length);
        Collections.addAll(result, columns);
        return result;
    }

    public static <RowType extends BaseRow> List<TableColumn<RowType>> wrapInList(TableColumn<RowType> column) {
        final List<TableColumn<RowType>> defaultColumnList = new ArrayList<TableColumn<RowType>>();
        defaultColumnList.add(column);
        return defaultColumnList;
    }

    /**
     * A column matches when either its web-app id or its legacy column id equals the given id.
     */
    public static boolean matchesColumn(String columnId, TableColumn column) {
        return CommonUtils2.equalStrings(column.getWebAppId(), columnId) || CommonUtils2.equalStrings(column.getColumnId(), columnId);
    }

    public Layout2(String layoutId, LayoutType layoutType, TableColumn<RowType> defaultColumn, List<TableColumn<RowType>> legacyColumns, List<TableColumn<RowType>> extraColumns) {
        this(layoutId, layoutType, wrapInList(defaultColumn), legacyColumns, extraColumns);
    }

    /**
     * Builds a WebAppColumn for each id the descriptor knows, keeping order; unknown ids are
     * logged and skipped.
     */
    public final List<? extends TableColumn> createWebAppColumns(List<String> columnList) {
        List<TableColumn> newDefaultColumns = new ArrayList<TableColumn>();
        for (String columnId : columnList) {
            if (WebAppColumnsDescriptorWrapper.isKnownColumn(columnId)) {
                newDefaultColumns.add(new WebAppColumn(columnId, layoutType));
            } else {
                CommonUtils2.logErrorMessage(String.format("Layout.createWebAppColumns: failed to create column with id '%s' since no ID found in descriptor file", columnId));
            }
        }
        return newDefaultColumns;
    }

    /**
     * Passes legacy columns followed by this layout's default columns to
     * BaseLayoutManager.migrateColumns, so migrated legacy columns come first in the result.
     */
    @SuppressWarnings({"unchecked"})
    public final List<? extends TableColumn> migrateLegacyColumns(List<TableColumn<RowType>> legacyColumns) {
        List<TableColumn> queryColumns = new ArrayList<TableColumn>(legacyColumns);
        queryColumns.addAll(defaultColumns);
        List<? extends TableColumn> newDefaultColumns = BaseLayoutManager.migrateColumns(queryColumns, layoutType);
        CommonUtils2.logMessageWithFlag(String.format("WebAppColumnsChooser-Layout: migrated default %s to %s", legacyColumns, newDefaultColumns), true);
        return newDefaultColumns;
    }

    /**
     * Returns the first column matching by web-app id or column id, or null for a null or empty
     * list.
     */
    public final TableColumn<RowType> findColumn(List<TableColumn<RowType>> columns, final String columnId) {
        if (CommonUtils2.isNotEmptyCollection(columns)) {
            //noinspection unchecked
            return columns.stream().filter(column -> matchesColumn(columnId, column)).findFirst().orElse(null);
        }
        return null;
    }

    public List<TableColumn<RowType>> getActiveDefaultColumns() {
        return isPortfolioLike() ? pinnedColumns : defaultColumns;
    }

    /**
     * Searches pinned, selected, default, extra and then legacy columns and returns the first
     * match, so a pinned column wins over a column with the same id in a later list.
     */
    public TableColumn<RowType> findColumnById(String columnId) {
        TableColumn<RowType> result = findColumn(pinnedColumns, columnId);
        if (result != null) {
            return result;
        }
        result = findColumn(selectedColumns, columnId);
        if (result != null) {
            return result;
        }
        result = findColumn(defaultColumns, columnId);
        if (result != null) {
            return result;
        }
        result = findColumn(extraColumns, columnId);
        if (result != null) {
            return result;
        }
        return findColumn(legacyColumns, columnId);
    }

    /**
     * Collects field ids from every active column that is a TableAdapterListener, not only from
     * pinned ones, and skips entries equal to Integer.MAX_VALUE.
     */
    public List<Integer> getPinnedIndexes() {
        List<Integer> modelIndexes = new ArrayList<>();
        for (TableColumn<RowType> column : getActiveColumns()) {
            if (column instanceof TableAdapterListener) {
                for (int modelIndex : ((TableAdapterListener) column).getFieldIds()) {
                    if (modelIndex != Integer.MAX_VALUE) {
                        modelIndexes.add(modelIndex);
                    }
                }
            }
        }
        return modelIndexes;
    }

    /**
     * Does the same for the WebAppColumn model indexes of the active columns, also skipping
     * Integer.MAX_VALUE entries.
     */
    public List<Integer> getColumnIndexes() {
        List<Integer> modelIndexes = new ArrayList<>();
        for (TableColumn<RowType> column : getActiveColumns()) {
            if (column instanceof WebAppColumn) {
                for (int modelIndex : ((WebAppColumn) column).getWebAppModelIndexes()) {
                    if (modelIndex != Integer.MAX_VALUE) {
                        modelIndexes.add(modelIndex);
                    }
                }
            }
        }
        return modelIndexes;
    }

    public void incrementVersion() {
        version++;
    }

    public void rebuildAllColumns() {
        allColumns = new ArrayList<TableColumn<RowType>>();
        if (defaultColumns != null) {
            allColumns.addAll(defaultColumns);
        }
        if (legacyColumns != null) {
            allColumns.addAll(legacyColumns);
        }
        if (extraColumns != null) {
            allColumns.addAll(extraColumns);
        }
        incrementVersion();
    }

    /**
     * Every selected column must be a WebAppColumn, since each one is cast before its pinned and
     * fixed flags are read. Example: selected [A pinned, B, C] with no pinned columns ends as
     * pinned [A], selected [B, C] and display [A, B, C] plus extras. A second call finds A missing
     * from selected, puts it back at the front and repeats the same split.
     */
    public final void rebuildDisplayColumns() {
        displayColumns = new ArrayList<TableColumn<RowType>>();
        // the columns that an earlier rebuild moved out are selected ones, pinned again below
        if (!selectedColumns.containsAll(pinnedColumns)) {
            selectedColumns.addAll(0, pinnedColumns);
        }
        // pinnedColumns is rebuilt from the flags each time, so a column that is no longer pinned
        // stays in the selected list, at its front.
        pinnedColumns = new ArrayList<TableColumn<RowType>>();
        extraDisplayColumns = new ArrayList<TableColumn<RowType>>();
        if (!CommonUtils2.isEmptyCollection(selectedColumns)) {
            for (TableColumn<RowType> column : selectedColumns) {
                WebAppColumn tmpColumn = (WebAppColumn) column;
                if (tmpColumn.isPinned() || tmpColumn.isFixed()) {
                    pinnedColumns.add(column);
                }
            }
            selectedColumns.removeAll(pinnedColumns);
            displayColumns.addAll(pinnedColumns);
            displayColumns.addAll(selectedColumns);
        }
        if (!CommonUtils2.isEmptyCollection(extraColumns)) {
            extraDisplayColumns.addAll(extraColumns);
            if (!CommonUtils2.isEmptyCollection(extraDisplayColumns)) {
                displayColumns.addAll(extraDisplayColumns);
            }
        }
        incrementVersion();
    }

    /**
     * Rebuilds the columns this layout shows from its lists: all columns, and for web-app layouts
     * also the display columns.
     */
    public void apply() {
        rebuildAllColumns();
        if (isPortfolioLike() || isMarketDataPanel()) {
            rebuildDisplayColumns();
        }
    }

    public String getLayoutId() {
        return layoutId;
    }

    /**
     * Legacy layouts show allColumns; portfolio-like and market data panel layouts show
     * displayColumns.
     */
    public List<TableColumn<RowType>> getActiveColumns() {
        return !isPortfolioLike() && !isMarketDataPanel() ? allColumns : displayColumns;
    }

    public int getVersion() {
        return version;
    }

    public LayoutType getLayoutType() {
        return layoutType;
    }

    public List<TableColumn<RowType>> getLayoutColumns() {
        return isPortfolioLike() ? selectedColumns : legacyColumns;
    }

    public List<TableColumn<RowType>> getLegacyColumns() {
        return legacyColumns;
    }

    public List<TableColumn<RowType>> getSelectedColumns() {
        return selectedColumns;
    }

    public List<TableColumn<RowType>> getPinnedColumns() {
        return pinnedColumns;
    }

    public List<TableColumn<RowType>> getDefaultColumns() {
        return defaultColumns;
    }

    public List<TableColumn<RowType>> getExtraColumns() {
        return isPortfolioLike() ? extraDisplayColumns : extraColumns;
    }

    /**
     * Removes the first column with that legacy column id from each of the default, legacy and
     * extra lists. The break ends each loop right after the removal, so the loop never advances
     * over a list it has just changed. The selected, pinned and display lists are untouched, and
     * nothing is rebuilt here.
     */
    public final void removeColumn(final String columnId) {
        if (defaultColumns != null) {
            for (TableColumn<RowType> column : defaultColumns) {
                if (CommonUtils2.equalStrings(column.getColumnId(), columnId)) {
                    defaultColumns.remove(column);
                    break;
                }
            }
        }
        if (legacyColumns != null) {
            for (TableColumn<RowType> column : legacyColumns) {
                if (CommonUtils2.equalStrings(column.getColumnId(), columnId)) {
                    legacyColumns.remove(column);
                    break;
                }
            }
        }
        if (extraColumns != null) {
            for (TableColumn<RowType> column : extraColumns) {
                if (CommonUtils2.equalStrings(column.getColumnId(), columnId)) {
                    extraColumns.remove(column);
                    break;
                }
            }
        }
    }

    /**
     * Reads allColumns, which both constructors set through setLegacyColumns and
     * rebuildAllColumns.
     */
    @Override
    public String toString() {
        return "Layout[id=" + layoutId + "; type=" + layoutType.getId() + "; version=" + version + "; allColumns" + "[size=" + allColumns.size() + "]=" +
                allColumns + "]";
    }

    /**
     * Rebuilds allColumns after the removals; with the extra increment, the version ends two above
     * its previous value.
     */
    public void resetColumns() {
        if (!AppPlatformHolder.getSessionController().isPnlAllowed()) {
            // PnL columns are removed unless the session allows them
            removeColumn("q.rlz.pnl");
            removeColumn("q.urlzd.pnl.perc");
            removeColumn("p.rlz.pnl");
            removeColumn("p.daily.pnl");
            removeColumn("p.urlzd.pnl.perc");
            removeColumn("pp.rlz.pnl");
            removeColumn("pp.daily.pnl");
            removeColumn("pp.urlzd.pnl.perc");
        }
        rebuildAllColumns();
        version++;
    }

    /**
     * Copies the given list so later changes by the caller do not reach the layout; null keeps the
     * current list. allColumns is rebuilt in either case.
     */
    public void setLegacyColumns(List<TableColumn<RowType>> legacyColumns) {
        if (legacyColumns != null) {
            this.legacyColumns = new ArrayList<TableColumn<RowType>>(legacyColumns);
        }
        rebuildAllColumns();
    }

    /**
     * Copies the list and empties pinnedColumns before rebuilding, so pinned columns from the
     * previous selection are not inserted again. The argument must not be null.
     */
    public void setSelectedColumns(List<TableColumn<RowType>> selectedColumns) {
        this.selectedColumns = new ArrayList<TableColumn<RowType>>(selectedColumns);
        this.pinnedColumns = new ArrayList<TableColumn<RowType>>();
        rebuildDisplayColumns();
    }

    public final boolean isMarketDataPanel() {
        return CommonUtils2.equalStrings("MARKET_DATA_PANEL", layoutType.getId());
    }

    /**
     * Portfolio-like means one of seven fixed type ids. MARKET_DATA_PANEL is not among them; where
     * both need the same handling, it is checked separately.
     */
    public boolean isPortfolioLike() {
        String layoutTypeId = layoutType.getId();
        return CommonUtils2.equalStrings("ORDERS", layoutTypeId) || CommonUtils2.equalStrings("TRADES", layoutTypeId) || CommonUtils2.equalStrings("WATCHLIST", layoutTypeId) ||
                CommonUtils2.equalStrings("PORTFOLIO", layoutTypeId) || CommonUtils2.equalStrings("PARTITIONED_PORTFOLIO", layoutTypeId) || CommonUtils2.equalStrings("OPTION_EXERCISE", layoutTypeId) ||
                CommonUtils2.equalStrings("OPTION_CHAIN", layoutTypeId);
    }

    /**
     * Creates a layout of the EMPTY type with no default or extra columns, so allColumns holds
     * just the given legacy columns.
     */
    public Layout2(List<TableColumn<RowType>> legacyColumns) {
        layoutType = LayoutType.EMPTY;
        defaultColumns = null;
        extraColumns = null; // it is empty in this case
        setLegacyColumns(legacyColumns);
    }

    /**
     * After storing the lists and rebuilding allColumns, web-app layouts get an initial selection:
     * market data panels ask the descriptor by layout id, and other types ask by type id. A
     * PARTITIONED_PORTFOLIO with no defaults of its own falls back to the PORTFOLIO defaults. When
     * no defaults exist or there is no descriptor wrapper, legacy and default columns are migrated
     * instead.
     */
    public Layout2(final String layoutId, LayoutType layoutType, List<TableColumn<RowType>> defaultColumns, List<TableColumn<RowType>> legacyColumns, List<TableColumn<RowType>> extraColumns) {
        this.layoutId = layoutId;
        this.layoutType = layoutType;
        this.defaultColumns = defaultColumns;
        this.extraColumns = extraColumns;
        setLegacyColumns(legacyColumns);
        if (isPortfolioLike() || isMarketDataPanel()) {
            WebAppColumnsDescriptorWrapper descriptorWrapper = WebAppColumnsDescriptorWrapper.getInstance();
            final String layoutMapId = isMarketDataPanel() ? layoutId : layoutType.getId();
            List<String> availableDefaultColumns = descriptorWrapper != null ? (isMarketDataPanel() ? descriptorWrapper.getDefaultMdColumns(layoutId) :
                    descriptorWrapper.getDefaultColumns(layoutMapId)) : null;
            if (descriptorWrapper != null && CommonUtils2.isEmptyCollection(availableDefaultColumns) && CommonUtils2.equalStrings(layoutMapId, "PARTITIONED_PORTFOLIO")) { //Same layout as Portfolio.
                availableDefaultColumns = descriptorWrapper.getDefaultColumns("PORTFOLIO");
            }
            List<? extends TableColumn> initialColumns;
            if (!CommonUtils2.isEmptyCollection(availableDefaultColumns)) {
                initialColumns = createWebAppColumns(availableDefaultColumns);
                CommonUtils2.logMessage(String.format("WebAppColumnsChooser-Layout: default columnIds for %s 'layout' %s", layoutMapId, initialColumns));
            } else {
                initialColumns = migrateLegacyColumns(legacyColumns);
                CommonUtils2.logErrorMessage(String.format("WebAppColumnsChooser-Layout: no default columnIds for %s 'layout' migrated legacy default layout.", layoutMapId));
            }
            setSelectedColumns((List<TableColumn<RowType>>) initialColumns);
        }
    }
}
