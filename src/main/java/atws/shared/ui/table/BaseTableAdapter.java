/*
 * Adapts a list of table rows to a ListView: it keeps a sorted and optionally filtered copy of the
 * rows supplied by getAllRows, builds header and row cells from the active columns of a Layout2,
 * and throttles redraw requests. Rows flow from getAllRows through reloadRows (sort, filter,
 * layout version bump) into getVisibleRows, which drives getCount, getItem and getView. Each row
 * view is tagged with a list of ColumnHolders whose first entry records the layout id and version
 * it was built for, so a version bump makes recycled views rebuild their cells. Change
 * notifications funnel into notifyChange, which posts updateRunnable to the UI thread either at
 * once or through the pace handler. Sort choices are kept per layout key in static maps shared by
 * every adapter instance.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import app.ids.AttrIds;
import app.ids.ColumnIds;
import app.ids.DrawableIds;
import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.ids.ViewIds;
import app.portfolio.rows.PortfolioRowBinder;
import app.resources.AndroidResources;
import app.text.PerfTimer;
import utils.CommonUtils2;
import atws.activity.base.BaseActivityDelegate;
import atws.shared.columnchooser.WebAppColumn;
import atws.shared.ui.component.RenderStats;
import app.model.BaseRow;
import app.sorting.SortingModel;
import atws.shared.util.AccessibilityUtils;
import atws.shared.util.BaseUIUtil;
import control.Control;
import portfoliodata.Descriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Subclasses supply the row source through getAllRows; the adapter passes itself to its
 * SortingModel as the ListSorter, so the sorter calls back onColumnSorted and isSortLast.
 */
public abstract class BaseTableAdapter<RowType extends BaseRow> extends BaseAdapter implements ListSorter<RowType> {
    /**
     * Sorted snapshot built by reloadRows or applySorting; while null, getRowsOrAll falls back to
     * getAllRows in its own order.
     */
    protected List<RowType> rows;
    private Layout2<RowType> layout;
    private final SortingModel<RowType> sorter;

    private final ActivityHost host;
    private final LayoutInflater inflater;
    /**
     * When non-null, getVisibleRows returns filteredRows instead of the sorted rows; setFilter
     * alone does not recompute that list, so applyFilter or filterAndNotify has to follow before a
     * new predicate takes effect.
     */
    protected Predicate<RowType> filter;
    private List<RowType> filteredRows;

    /**
     * Written by notifyChange on whatever thread calls it and read-and-cleared by the pace handler
     * callback, hence volatile.
     */
    private volatile boolean paceTriggered;

    private final int rowLayoutId;


    /**
     * Keyed by getLayoutKey; static, so a sort saved by one adapter is restored by any other
     * adapter with the same layout key until clearSortStates runs.
     */
    private final static Map<String, String> sortColumns = new HashMap<>();

    private final static Map<String, Boolean> sortAscending = new HashMap<>();

    /**
     * Runs on the UI thread, either posted through runOnUi or called directly by the pace handler;
     * prepareRows is the subclass hook that runs just before the ListView is told to redraw.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            prepareRows();
            notifyDataSetChanged();
            if (Control.isDebugEnabled()) {
                log("Update", false);
            }
        }
    };
    /**
     * Same work as updateRunnable without the debug log; posted only by onDataSetUpdated, which
     * bypasses pacing.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            prepareRows();
            notifyDataSetChanged();
        }
    };


    /**
     * Loaded once in the constructor and reapplied to the header container on every
     * findHeaderContainer call.
     */
    private Drawable background = null;

    private static void log(String message, boolean debug) {
        CommonUtils2.logMessageWithFlag("BaseTableAdapter:" + message, debug);
    }

    /**
     * Upper end of the viewport from setViewPort, computed as first + count; -1 until a viewport
     * is set.
     */
    private int lastVisible = -1;

    protected ListView listView;

    /**
     * Pacing window in milliseconds; 0 makes every notifyChange with an unchanged row count redraw
     * immediately.
     */
    private long pace = 0;
    /**
     * Starts at -1 so the first notifyChange always differs from any real count and takes the
     * immediate path.
     */
    private int lastCount = -1;


    /**
     * Hook called from getView with the selected-row marker view when the row is highlighted; the
     * base does nothing.
     */
    protected void onRowViewBound(View rowContainer) {
    }

    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that builds the
     * adapter. A pending message with what=1 marks an open pacing window; when it fires, one
     * update runs only if some notifyChange arrived during the window, and no new window is
     * started.
     */
    private final Handler paceHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean paceTriggered = BaseTableAdapter.this.paceTriggered;
            BaseTableAdapter.this.paceTriggered = false;
            if (paceTriggered) {
                updateRunnable.run();
                if (Control.isDebugEnabled()) {
                    log("Table paced update executed", true);
                }
            }
            return true;
        }
    });
    /**
     * When true, setPace returns at once, so the pace keeps whatever value it had.
     */
    public static boolean paceDisabled;
    /**
     * Start of the current one-second window for the debug log that counts inflated dynamic cells.
     */
    private long lastLogTime = System.currentTimeMillis();

    /**
     * Drops every saved sort for all layouts and all adapters.
     */
    public static void clearSortStates() {
        sortColumns.clear();
        sortAscending.clear();
    }

    /**
     * The key is the layout type id, with "_" and the suffix appended when the suffix is
     * non-empty, e.g. id "pos" and suffix "x" give "pos_x"; with no layout the key is null and
     * nothing is stored. A null ascending is stored as it is.
     */
    public void saveSorting(String layoutSuffix, String columnId, Boolean ascending) {
        String layoutId = getLayoutKey(layoutSuffix);

        if (CommonUtils2.isEmptyText(layoutId)) {
            CommonUtils2.logErrorMessage("Failed to save sorting since layout is unknown.");
            return;
        }

        sortColumns.put(layoutId, columnId);
        sortAscending.put(layoutId, ascending);
    }

    /**
     * With no saved entry both map lookups return null; applySorting then still calls setSort but
     * skips resorting because the column id is null.
     */
    public void restoreSorting(String layoutSuffix) {
        String layoutId = getLayoutKey(layoutSuffix);

        if (CommonUtils2.isEmptyText(layoutId)) {
            return;
        }

        String columnId = sortColumns.get(layoutId);
        Boolean ascending = sortAscending.get(layoutId);

        applySorting(columnId, ascending);
    }

    /**
     * Returns null when there is no layout, which saveSorting logs as an error and restoreSorting
     * treats as nothing to restore.
     */
    private String getLayoutKey(String layoutSuffix) {
        Layout2<RowType> layout = getLayout();
        if (layout == null) {
            return null;
        }

        String layoutId = layout.getLayoutType().getId();

        if (CommonUtils2.isNotEmpty(layoutSuffix)) {
            layoutId += "_" + layoutSuffix;
        }

        return layoutId;
    }

    /**
     * Called from the constructor, so an override runs before any field of the subclass is
     * initialised and must not depend on them.
     */
    protected SortingModel<RowType> createSorter(Context ctx) {
        return new SortingModel<>(ctx, this);
    }

    /**
     * Always the first entry of a row's holder list and also the tag of a header container; it
     * records the layout id and version at creation so later comparisons can detect that the
     * layout changed. Binding it does nothing.
     */
    private static class LayoutVersionHolder<RowType extends BaseRow> extends ColumnHolder {
        private final String layoutId;
        private final int version;

        public LayoutVersionHolder(Layout2<RowType> layout) {
            super(null);
            layoutId = layout.getLayoutId();
            version = layout.getVersion();
        }

        private String getLayoutId() {
            return layoutId;
        }

        private int getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return "LayoutVersionHolder{" +
                    "layoutId='" + layoutId + '\'' +
                    ", version=" + version +
                    '}';
        }

        @Override
        public void bindRow(BaseRow row) {

        }
    }

    /**
     * Created once by createExpandLogic; null is tolerated with a warning, and most uses go
     * through ExpandLogic.isValid first.
     */
    private final ExpandLogic<RowType, ?, ?> expandLogic;
    /**
     * -1 means no viewport yet; the row-level notify methods then fall back to a full
     * notifyChange.
     */
    private int m_firstVisible = -1;
    /**
     * Dynamic cells inflated since lastLogTime, counted only while debug is enabled.
     */
    private int lastInflated = 0;

    /**
     * Sets the host and inflater before calling the overridable createExpandLogic and
     * createSorter, so those hooks can already use activity() but not subclass fields.
     */
    protected BaseTableAdapter(ActivityHost host, int rowLayoutId, Layout2<RowType> layout) {
        this.host = host;
        this.rowLayoutId = rowLayoutId;
        this.layout = layout;

        Activity activity = host.activity();
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        expandLogic = createExpandLogic();
        if (expandLogic == null) {
            CommonUtils2.logWarning("m_expandLogic == null is deprecated! Please use TableExpandLogic.NULL instead of null.");
        }

        sorter = createSorter(activity);
        background = AppCompatResources.getDrawable(host.activity(), DrawableIds.tableHeaderBackground);
    }

    /**
     * Wraps a plain Activity in an ActivityHost so every path goes through the main constructor.
     */
    protected BaseTableAdapter(Activity activity, int rowLayoutId, Layout2<RowType> layout) {
        this(new ActivityHost.DirectActivityHost(activity), rowLayoutId, layout);
    }

    /**
     * Wraps the activity delegate in a fragment host for the same main constructor.
     */
    protected BaseTableAdapter(BaseActivityDelegate activityDelegate, int rowLayoutId, Layout2<RowType> layout) {
        this(new ActivityHost.FragmentHost(activityDelegate), rowLayoutId, layout);
    }

    public View findViewById2(int id) {
        return host.findViewById(id);
    }

    /**
     * Clears only the first sorted column found and rebuilds the header once; the rows themselves
     * are not resorted here.
     */
    public void clearSortedColumn() {
        List<TableColumn<RowType>> columns = layout.getActiveColumns();
        for (TableColumn<RowType> column : columns) {
            if (column.isSorted()) {
                column.clearSort();
                rebuildHeader();
                break;
            }
        }

    }

    public Activity activity() {
        return host.activity();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Positions are positions in the visible list, i.e. after the filter when one is set.
     */
    @Override
    public RowType getItem(int position) {
        return getVisibleRows().get(position);
    }

    public abstract List<RowType> getAllRows();

    /**
     * Makes getRowsOrAll fall back to getAllRows, unsorted, until rows are reloaded.
     */
    protected void clearRows() {
        rows = null;
    }

    public void setFilter(Predicate<RowType> pred) {
        this.filter = pred;
    }

    /**
     * Three paths: a changed row count redraws at once; with pace 0 every call redraws at once;
     * otherwise the first call outside a window redraws and opens a window of pace ms, and calls
     * inside it only set paceTriggered. With pace 500 and five calls in 200 ms, the first redraws
     * immediately and the other four collapse into one redraw when the window closes.
     */
    public void notifyChange() {
        int count = getCount();
        if (count != lastCount) {
            if (Control.isDebugEnabled()) {
                log("rows num changed - notify without pace (" + lastCount + "->" + count + ")", true);
            }

            runOnUi(updateRunnable);
        } else if (pace == 0) {
            runOnUi(updateRunnable);
        } else {
            if (!paceHandler.hasMessages(1)) {
                runOnUi(updateRunnable);
                // Clears a leftover flag so the window just opened only reacts to calls made after
                // this redraw.
                paceTriggered = false;
                paceHandler.sendEmptyMessageDelayed(1, pace);
                if (Control.isDebugEnabled()) {
                    log("Table executed pacer started", true);
                }
            } else {
                paceTriggered = true;
            }
        }
        // Recorded after the decision, so the next call compares against the count seen now.
        lastCount = count;
    }


    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * Any column sort resorts, refilters and bumps the layout version through refreshTable.
     */
    @Override
    public boolean onColumnSorted(TableColumn<RowType> column, Boolean ascending, boolean ascendingSup, boolean descendingSup) {
        refreshTable();
        return true;
    }

    /**
     * Runs on the UI thread right before notifyDataSetChanged; the base does nothing.
     */
    protected void prepareRows() {
    }

    /**
     * Shows the expand indicator only for flagged rows; getView calls this only when the expand
     * logic is valid.
     */
    public void updateRowVisibility(RowType row, View view) {
        View marker = view.findViewById(ViewIds.expandIndicator);
        if (marker != null) {
            marker.setVisibility(row.isFlagged() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Selected rows are placed last by the sorter, and getView also uses this result to decide
     * which row marker to show.
     */
    @Override
    public boolean isSortLast(RowType row) {
        return row.isSelected();
    }

    /**
     * If a window is pending and the pace changes, the pending message is replaced, so the window
     * now closes newPace ms from this call rather than from when it opened.
     */
    public void   setPace(long newPace) {
        if (paceDisabled) {
            return;
        }

        if (newPace != pace && paceHandler.hasMessages(1)) {
            paceHandler.removeMessages(1);
            paceHandler.sendEmptyMessageDelayed(1, newPace);
        }
        pace = newPace;
        if (Control.isDebugEnabled()) {
            log("Pace set to:" + pace, false);
        }
    }

    /**
     * Default for subclasses without expandable rows; returning null still works but logs a
     * warning.
     */
    protected ExpandLogic<RowType, ?, ?> createExpandLogic()
    {
        return ExpandLogic.NULL;
    }

    /**
     * Per-row hook; the base uses one row layout resource for every row.
     */
    public int getRowLayoutId(RowType row) {
        return rowLayoutId;
    }

    /**
     * Per-row hook used by getView, isLayoutOutdated and createRowHolders; the base returns the
     * single table layout.
     */
    public Layout2<RowType> getRowLayout(RowType row) {
        return layout;
    }

    /** The number of cells the row shows: the active columns of its layout. */
    public int columnCount(RowType row) {
        return getRowLayout(row).getActiveColumns().size();
    }

    /**
     * Width basis for percent column widths in addHeaderCells, inflateCells and calcExpandedWidth;
     * other places use the full screen width from getScreenWidthOrDefault instead.
     */
    protected int getScreenWidth(Context ctx) {
        return BaseUIUtil.getScreenShortSide(ctx);
    }

    /**
     * Renders the child rows of a flagged row inside the childRowsList view, one ChildRowHolder
     * per child, with cells built from the parent row's layout.
     */
    public class ExpandableRowHolder extends ColumnHolder{
        private final Layout2 layout;
        private final List<ChildRowHolder> childRowHolders = new ArrayList<>();
        private final View container;
        private final ViewGroup childContainer;

        /**
         * Because the inflate call attaches to cell, it returns cell itself, so container is the
         * cleared cell and the visibility changes below hide or show that cell.
         */
        ExpandableRowHolder(ViewGroup cell, Layout2 layout, int rowLayoutId) {
            super(null);
            this.layout = layout;
            cell.removeAllViews();
            container = inflater.inflate(rowLayoutId, cell, true);
            childContainer = container.findViewById(ViewIds.childRowsList);
        }

        @Override
        public void bindRow(BaseRow row) {
            // there is no need to rebuild rows if row is not flagged
            if (!row.isFlagged()) {
                return;
            }

            // Rebuilds only when the child count, holder count and view count disagree; e.g. three
            // child rows against two holders forces a full rebuild, while three and three just
            // rebinds.
            List<RowType> rows = (List<RowType>) row.getChildRows();
            int count = rows.size();
            int holdersCount = childRowHolders.size();
            int childCount = childContainer.getChildCount();

            if (count != holdersCount || holdersCount != childCount) {
                rebuildRows(rows);
            }

            for (int i = 0; i < count; i++) {
                BaseRow childRow = rows.get(i);
                ChildRowHolder holder = childRowHolders.get(i);

                holder.bind(i, childRow);
            }
        }

        /**
         * Clears holders and views first; an empty child list leaves the container hidden with no
         * holders.
         */
        private void rebuildRows(List<RowType> rows) {
            childRowHolders.clear();
            childContainer.removeAllViews();

            if (rows.isEmpty()) {
                container.setVisibility(View.GONE);
                return;
            }

            for (RowType row : rows) {
                int layoutId = getRowLayoutId(row);
                View rowContainer = inflater.inflate(layoutId, childContainer, false);
                childContainer.addView(rowContainer);

                ChildRowHolder childRow = new ChildRowHolder(rowContainer, row);
                childRowHolders.add(childRow);
            }

            container.setVisibility(View.VISIBLE);
        }

        /**
         * Builds its cells once from the enclosing holder's layout; clicking paints the pressed
         * colour and reports the row given at construction.
         */
        private class ChildRowHolder extends ColumnHolder {
            private final RowType row;
            private final List<ColumnHolder> cellHolders = new ArrayList<>();
            final int backgroundColor;

            ChildRowHolder(View rowContainer, RowType row) {
                super(rowContainer);
                this.row = row;
                this.backgroundColor = BaseUIUtil.getThemeColorForView(rowContainer, AttrIds.childRowPressedColor);

                inflateCells(rowContainer, row, layout, cellHolders);

                rowContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setBackgroundColor(backgroundColor);
                        onRowClick(row);
                    }
                });
            }

            @Override
            public void bindRow(BaseRow row) {
            }

            /**
             * Forwards the index and row to every cell holder; the row captured at construction is
             * not replaced.
             */
            @Override
            public void bind(int rowIndex, BaseRow row) {
                for (ColumnHolder holder : cellHolders) {
                    holder.bind(rowIndex, row);
                }
            }
        }
    }

    /**
     * The header container's tag holds the layout version it was built for; when that matches the
     * current version the method returns without touching anything. Otherwise it stores a fresh
     * tag, optionally collapses the height, and rebuilds the cells. With a null row it is the
     * table-wide header, so static column widths are applied first.
     */
    protected void setupRowView(View rowView, RowType row) {
        ViewGroup headerCell = findHeaderContainer(rowView);
        if (headerCell != null) {
            LayoutVersionHolder<RowType> lv = (LayoutVersionHolder<RowType>) headerCell.getTag();
            if (lv == null || lv.getVersion() != layout.getVersion()) {
                lv = new LayoutVersionHolder<>(layout);
                headerCell.setTag(lv);

                if (!keepRowHeight()) {
                    ViewGroup.LayoutParams layoutParams = headerCell.getLayoutParams();
                    layoutParams.height = 0;
                    headerCell.setLayoutParams(layoutParams);
                }
            } else {
                return;
            }
        }

        Layout2<RowType> rowLayout = null;

        if (row == null) {
            applyColumnWidths(BaseUIUtil.getScreenWidthOrDefault(host.activity()));
        } else {
            rowLayout = getRowLayout(row);
        }

        addHeaderCells(rowView, rowLayout);
    }

    /**
     * Sets each static header's title and width as a percent of tableWidth, e.g. 20 of 1080 px
     * gives 216. A SpanColumn with span 3 takes the widths of the next two sized headers, which
     * get width 0: 216 plus 108 plus 108 makes it 432. Sorted columns and FixedColumnTextView
     * headers keep their width and only get a minimum width when useMinWidth is set.
     */
    protected void applyColumnWidths(int tableWidth) {
        if (tableWidth <= 0) {
            return;
        }

        // layout params of a spanning header which absorbs the widths of the following headers
        ViewGroup.LayoutParams spanLayoutParams = null;
        int spanRemaining = 0;

        for (TableColumn<RowType> column : layout.getActiveColumns()) {
            if (column.isDynamic()) {
                continue;
            }

            int headerId = column.getHeaderId();
            if (headerId < 0) {
                continue;
            }

            String headerText = column.getTitle();
            TextView header = (TextView) findViewById2(headerId);
            if (header == null) {
                log("unable to find header for " + headerText, false);
                continue;
            }

            header.setText(headerText.toUpperCase());
            if (!column.isSorted() && !(header instanceof FixedColumnTextView)) {
                ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
                // Multiplies before dividing so integer truncation loses at most one pixel per
                // column.
                int width = column.getColumnWidth() * tableWidth / 100;
                if (spanLayoutParams != null && spanRemaining > 0) {
                    layoutParams.width = 0;
                    spanLayoutParams.width += width;
                    if (--spanRemaining < 1) {
                        spanLayoutParams = null;
                    }
                } else {
                    layoutParams.width = width;
                    if (column instanceof TableColumn.SpanColumn) {
                        spanRemaining = ((TableColumn.SpanColumn) column).getSpan() - 1;
                        spanLayoutParams = layoutParams;
                    }
                }
            } else if (column.useMinWidth()) {
                header.setMinimumWidth(column.getColumnWidth() * tableWidth / 100);
            }
            // Integer.MAX_VALUE marks a column with no gravity of its own.
            if (column.getGravity() != Integer.MAX_VALUE) {
                header.setGravity(column.getGravity());
            }
        }
    }

    /**
     * Left plus right padding, subtracted from the width available to cells.
     */
    public static int horizontalPadding(ViewGroup row) {
        return row.getPaddingRight() + row.getPaddingLeft();
    }

    /**
     * Rebuilds the header cells of dynamic columns inside the header container as RelativeLayout
     * children chained one after another. The container is looked up and cleared only when the
     * first dynamic column is met, so a layout with no dynamic columns leaves the header
     * untouched. Each width is the shared extra width plus the column's percent of the padded
     * width plus its fixed width.
     */
    private void addHeaderCells(View rowView, Layout2<RowType> rowLayout) {
        int tableWidth = getScreenWidth(host.activity());

        if (tableWidth <= 0) {
            return;
        }

        if (rowLayout == null) {
            rowLayout = layout;
        }

        List<TableColumn<RowType>> columns = rowLayout.getActiveColumns();
        int marginPadding = AndroidResources.getDimensionPixels(ResourceIds.headerCellPaddingBottom);
        ViewGroup headerCell = null;

        int flexWidth = 0;
        int expandedHeaderWidth = 0;
        int amount = 0;
        View spacer = null;

        Map<TableColumn, TextView> customViews = new HashMap<>();

        for (TableColumn<RowType> column : columns) {
            if (!column.isDynamic()) {
                continue;
            }

            if (headerCell == null) {
                headerCell = findHeaderContainer(rowView);

                // Zeroes the container's vertical padding; the spacer receives the header padding
                // instead.
                headerCell.setPaddingRelative(headerCell.getPaddingStart(), 0, headerCell.getPaddingEnd(), 0);

                // Taken before removeAllViews so the existing spacer can be re-added as the first
                // child.
                spacer = headerCell.findViewById(ViewIds.headerSpacer);

                headerCell.removeAllViews();

                // managing expand mode
                expandedHeaderWidth = calcExpandedWidth(columns, headerCell);
                tableWidth -= horizontalPadding(headerCell);

                if (spacer != null) {
                    headerCell.addView(spacer);
                    spacer.setPaddingRelative(spacer.getPaddingStart(), marginPadding, spacer.getPaddingEnd(), marginPadding);
                }
            }

            // Only before the first cell and only when the layout had no spacer of its own.
            if (spacer == null && amount == 0) {
                addSpacerCell(headerCell);
                spacer = headerCell.findViewById(ViewIds.headerSpacer);
                spacer.setPaddingRelative(spacer.getPaddingStart(), marginPadding, spacer.getPaddingEnd(), marginPadding);
            }

            View headerCellView = createHeaderCell(column);
            TextView tv = (TextView) headerCellView.findViewById(column.getHeaderTextId());
            if (tv!= null) {
                customViews.put(column, tv);
            }

            // Consecutive ids let applyHeaderLayout chain each cell to the one before through
            // getId() - 1.
            headerCellView.setId(CELL_ID_BASE + amount);
            headerCell.addView(headerCellView);

            // E.g. extra 20, percent 25 of 1000 px and fixed 8 gives 20 + 250 + 8 = 278 px.
            int width = expandedHeaderWidth + column.getColumnWidth() * tableWidth / 100 + column.getFixedWidth();

            flexWidth += width;

            // Must follow addView: the cell was inflated without a parent, and the RelativeLayout
            // params this casts to come from the container when it is added.
            applyHeaderLayout(headerCell, headerCellView, width);
            column.setHeaderView(tv);
            amount++;
        }

        addFillerCell(headerCell, flexWidth);

        // Portfolio-like layouts rescale the collected header texts through the fixed-column
        // adapter's helper.
        if (getLayout().isPortfolioLike()) {
            BaseFixedColumnTableRowAdapter.adjustHeaderTextSize(customViews, host);
        }
    }

    /**
     * When false, setupRowView sets the header container height to 0 whenever it rebuilds for a
     * new layout version.
     */
    protected boolean keepRowHeight() {
        return true;
    }

    /**
     * The first child of the container aligns to the start edge; every later view is placed after
     * the view whose id is one less than its own. The -1 passed to addRule is RelativeLayout.TRUE.
     */
    protected static void applyHeaderLayout(ViewGroup container, View view, int width) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = width;

        if (view instanceof TextView) {
            // align all columns to table header
            layoutParams.addRule(RelativeLayout.ALIGN_BASELINE, ViewIds.headerSpacer);
            int left = view.getPaddingStart();
            int top = AndroidResources.getDimensionPixels(ResourceIds.headerCellPaddingTop);
            int right = view.getPaddingEnd();
            int bottom = AndroidResources.getDimensionPixels(ResourceIds.headerCellPaddingBottom);
            view.setPaddingRelative(left, top, right, bottom);
        }

        if (container.getChildCount() == 1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
        } else {
            layoutParams.addRule(RelativeLayout.END_OF, view.getId() - 1);
        }
    }

    /**
     * Fills space left after the header cells with an empty view. E.g. screen 1080 px, padding 40,
     * cells totalling 900 and spacer width 0 give a 140 px filler; cells wider than the space add
     * nothing.
     */
    protected void addFillerCell(ViewGroup headerCell, int flexWidth) {
        if (headerCell == null) {
            return;
        }

        int child = headerCell.getChildCount();
        int deduction = horizontalPadding(headerCell);
        int tableWidth = BaseUIUtil.getScreenWidthOrDefault(host.activity()) - deduction;
        if (flexWidth <= tableWidth) {
            int dummyWidth = tableWidth - flexWidth + getSpacerWidth();

            if (dummyWidth > 0) {
                View dummy = new View(headerCell.getContext());
                headerCell.addView(dummy);
                // Read after addView so the params are the RelativeLayout ones the container
                // generated.
                RelativeLayout.LayoutParams dummyLayoutParams = (RelativeLayout.LayoutParams) dummy.getLayoutParams();
                dummyLayoutParams.width = dummyWidth;
                dummyLayoutParams.height = 10;
                // the child count includes the spacer cell, so this is the id of the last header cell
                dummyLayoutParams.addRule(RelativeLayout.END_OF, CELL_ID_BASE + child - 1 - 1);
            }
        }
    }

    /**
     * Extra width added to the filler cell; 0 in the base.
     */
    protected int getSpacerWidth() {
        return 0;
    }

    /**
     * Inflated without a parent, so it has no layout params until added to the header container;
     * logs an error when the layout lacks the column's text view, otherwise applies the sort
     * indicator state and button accessibility.
     */
    private View createHeaderCell(TableColumn<RowType> column) {
        int headerLayoutId = column.getHeaderLayoutId();
        View header = inflater.inflate(headerLayoutId, null, false);

        TextView tv = (TextView) header.findViewById(column.getHeaderTextId());

        if (tv == null) {
            CommonUtils2.logErrorMessage("no headerCell for column " + column.getColumnId() + " found");
        } else {
            sorter.applyHeaderState(tv, column);
            AccessibilityUtils.postButtonDelegate(tv);
        }
        return header;
    }

    /**
     * Inflated against the header to get RelativeLayout params, then added, centred vertically and
     * aligned to the start edge.
     */
    private void addSpacerCell(ViewGroup headerCell) {
        View spacerCell = inflater.inflate(LayoutIds2.headerSpacerCell, headerCell, false);
        headerCell.addView(spacerCell);

        RelativeLayout.LayoutParams spacerLayoutParams = (RelativeLayout.LayoutParams) spacerCell.getLayoutParams();
        spacerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        spacerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
    }

    protected List<TableColumn<RowType>> getColumns() {
        return layout.getActiveColumns();
    }

    public boolean isViewPortSet() {
        return m_firstVisible != -1;
    }

    public Layout2<RowType> getLayout() {
        return layout;
    }

    /**
     * Base for the ids of generated header cells; each dynamic row cell also gets this id.
     */
    private static final int CELL_ID_BASE = 1862861109;



    private void runOnUi(Runnable r) {
        host.runOnUiThread(r);
    }

    /**
     * Resorts, refilters and bumps the layout version, so every recycled row view rebuilds its
     * holders on the next getView.
     */
    public void refreshTable() {
        reloadRows();
        notifyChange();
    }

    /**
     * Uses sortRowsByIndex rather than sortRows and does not notify or bump the version; callers
     * have to redraw. A null column id only resets the sorter state.
     */
    protected void applySorting(String columnId, Boolean ascending) {
        TableColumn<RowType> column = layout.findColumnById(columnId);
        sorter.setSort(column, ascending, false);

        if (columnId != null) {
            List<RowType> allRows = getAllRows();
            rows = sorter.sortRowsByIndex(allRows);
            applyFilter();
        }
    }

    protected ExpandLogic<RowType, ?, ?> getExpandLogic()
    {
        return expandLogic;
    }

    /**
     * Positions refer to the visible list, the same indexing getItem uses.
     */
    public boolean isRowExpanded(int position)
    {
        return expandLogic.isExpanded(position, getVisibleRows());
    }

    public boolean isRowExpandable(int position)
    {
        return expandLogic.isExpandable(position, getVisibleRows());
    }

    /**
     * Does nothing when the expand logic is missing or invalid.
     */
    public void updateExpandedRows(List<RowType> rows)
    {
        if (ExpandLogic.isValid(expandLogic))
        {
            expandLogic.updateRows(rows);
            notifyDataSetChanged();
        }
    }

    public void onRowClick(RowType row)
    {
    }

    /**
     * The version bump invalidates both the header tag and the LayoutVersionHolder of every row
     * view.
     */
    protected void reloadRows() {
        List<RowType> allRows = getAllRows();
        rows = sorter.sortRows(allRows);
        applyFilter();
        getLayout().incrementVersion();
    }

    /**
     * Null when there is no valid expand logic.
     */
    public RowType getSelectedRow()
    {
        if (ExpandLogic.isValid(expandLogic))
        {
            return expandLogic.getSelectedRow(getVisibleRows());
        }

        return null;
    }

    /**
     * Static columns bind straight to the row container, with any overlay view stretched to the
     * full screen width. Dynamic columns are inflated into the expandedCellsContainer, each sized
     * as its percent of the padded width plus the shared extra width from calcExpandedWidth; a row
     * without that container gets no holder for its dynamic columns.
     */
    protected void inflateCells(View rowContainer, RowType row, Layout2<RowType> rowLayout, List<ColumnHolder> rowHolders) {
        List<TableColumn<RowType>> columns = rowLayout.getActiveColumns();

        int width = getScreenWidth(host.activity());
        boolean webApp = WebAppColumn.containsWebApp(columns);

        int expandedRowsWidth = 0;
        ViewGroup expandedRowsContainer = null;

        for (TableColumn column : columns) {
            ColumnHolder cell;
            if (column.isDynamic()) {
                if (expandedRowsContainer == null) {
                    expandedRowsContainer = (ViewGroup) rowContainer.findViewById(ViewIds.expandedCellsContainer);
                    if (expandedRowsContainer != null) {
                        expandedRowsContainer.removeAllViews();
                        expandedRowsWidth = calcExpandedWidth(columns, expandedRowsContainer);
                        // The padding is deducted once, when the container is first found, so all
                        // dynamic cells share the same base width.
                        width -= horizontalPadding(expandedRowsContainer);
                    } else {
                        continue;
                    }
                }

                int rowLayoutId = column.getLayoutId();
                View cellContainer = inflater.inflate(rowLayoutId, expandedRowsContainer, false);
                if (Control.isDebugEnabled()) {
                    lastInflated++;
                    long now = System.currentTimeMillis();
                    long deflated = now - lastLogTime;
                    if (deflated > 1000) {
                        log("inflated " + lastInflated + " cells in " + deflated + "ms", true);
                        lastInflated = 0;
                        lastLogTime = now;
                    }
                }
                expandedRowsContainer.addView(cellContainer);

                cell = createCellHolder(column, cellContainer, webApp);

                if (cell instanceof FixedLayoutHolder) {
                    ((FixedLayoutHolder) cell).setFixedLayoutWidth(width);
                }

                cellContainer.setId(CELL_ID_BASE);
                BaseUIUtil.setDescriptionPair(cellContainer, null, column.getColumnId() + ".cell");
                cellContainer.getLayoutParams().width = column.getColumnWidth() * width / 100 + expandedRowsWidth;
            } else {
                cell = createCellHolder(column, rowContainer, webApp);
                View cellView = cell.getOverlayView(rowContainer, row);
                if (cellView != null) {
                    cellView.getLayoutParams().width = BaseUIUtil.getScreenWidthOrDefault(host.activity());
                }
            }

            // Runs once per column with the same full screen width.
            BaseUIUtil.setChildWidth(rowContainer, BaseUIUtil.getScreenWidthOrDefault(host.activity()));

            // Holders that accept extra width learn the per-column share only when there is one.
            if (expandedRowsWidth > 0 && cell instanceof ExtraWidthListener) {
                ((ExtraWidthListener) cell).setExtraWidth(expandedRowsWidth);
            }
            rowHolders.add(cell);
        }
    }

    protected ColumnHolder createCellHolder(TableColumn column, View rowContainer, boolean webApp) {
        return column.createHolder(rowContainer, webApp);
    }

    /**
     * Spreads unused width evenly over the dynamic columns. E.g. short side 1080, padding 40 and
     * fixed widths 40 leave 1000; two dynamic columns at 30 percent take 600; with a full width of
     * 1040 the leftover 440 gives 220 each. Returns 0 with no dynamic columns or no leftover.
     */
    protected int calcExpandedWidth(List<TableColumn<RowType>> columns, ViewGroup rowContainer) {
        int deduction = horizontalPadding(rowContainer);
        int expandedTotalWidth = 0;
        int expandedTotalWidthPercent = 0;
        int tableScreenWidth = getScreenWidth(host.activity()) - deduction;
        int tableTotalWidth = BaseUIUtil.getScreenWidthOrDefault(host.activity()) - deduction;
        for (TableColumn<RowType> column : columns) {
            tableScreenWidth -= column.getFixedWidth();
        }

        for (TableColumn<RowType> column : columns) {
            if (column.isDynamic()) {
                expandedTotalWidth += column.getColumnWidth() * tableScreenWidth / 100;
                expandedTotalWidthPercent++;
            }
        }

        if (expandedTotalWidthPercent > 0 && tableTotalWidth > expandedTotalWidth) {
            return (tableTotalWidth - expandedTotalWidth) / expandedTotalWidthPercent;
        } else {
            return 0;
        }

    }

    protected int getRowViewTypeId(RowType row) {
        return 0;
    }

    /**
     * Returning true makes getView inflate a fresh view instead of reusing the recycled one.
     */
    protected boolean isRowTypeChanged(RowType row, View childRow) {
        return false;
    }

    /**
     * Binds every holder, including the version holder; a holder that exposes a header view has
     * that header refreshed through setupRowView, which returns early when its version tag is
     * current.
     */
    protected void bindRowHolders(View rowContainer, RowType row, ArrayList<ColumnHolder> holders, int position) {
        for (ColumnHolder holder : holders) {
            holder.bind(position, row);
            View rowView = holder.getHeaderView(rowContainer, row);
            if (rowView != null) {
                setupRowView(rowView, row);
            }
        }
    }

    @Override
    public int getCount() {
        return getVisibleRows().size();
    }

    /**
     * With a filter set this is the list last built by applyFilter, not a live view of the rows.
     */
    protected List<RowType> getVisibleRows() {
        return filter != null ? filteredRows : getRowsOrAll();
    }

    /** The rows in their sort order, before the filter. */
    public List<RowType> getSortedRows() {
        return getRowsOrAll();
    }

    private List<RowType> getRowsOrAll() {
        return rows == null ? getAllRows() : rows;
    }

    @Override
    public int getItemViewType(int position) {
        RowType row = getItem(position);
        return getRowViewTypeId(row);
    }

    /**
     * A recycled view with the same row type but an outdated layout is kept and only its expanded
     * cells are cleared before holders are rebuilt; a missing view or changed type inflates a new
     * one. A NullPointerException is logged with the adapter state and then rethrown.
     */
    @Override
    public View getView(int position, View rowView, ViewGroup parentView) {
        RowType row = getItem(position);
        boolean layoutVerNotMatched = rowView != null && isLayoutOutdated(row, rowView);
        boolean rowTypeNotMatched = rowView != null && isRowTypeChanged(row, rowView);

        ArrayList<ColumnHolder> holders = rowView == null ? null : (ArrayList<ColumnHolder>) rowView.getTag();
        try {
            if (rowView == null || layoutVerNotMatched || rowTypeNotMatched) {
                if (layoutVerNotMatched && !rowTypeNotMatched) {
                    // reuse the existing cell expand layout - it needs to recalc the layout column widths
                    ViewGroup expandedRowsContainer = (ViewGroup) rowView.findViewById(ViewIds.expandedCellsContainer);
                    if (expandedRowsContainer != null) {
                        expandedRowsContainer.removeAllViews();
                    }
                } else {
                    rowView = inflater.inflate(getRowLayoutId(row), parentView, false);
                }
                holders = createRowHolders(rowView, row);
                rowView.setTag(holders);
                if (Control.isDebugEnabled()) {
                    log("Table row inflated", true);
                }
            }

            // Selected rows are the highlighted ones: they show the selected marker and hide the
            // unselected one.
            boolean isHighlighted = isSortLast(row);
            View markerView = rowView.findViewById(ViewIds.unselectedRowMarker);
            if (markerView != null) {
                markerView.setVisibility(isHighlighted ? View.GONE : View.VISIBLE);
            }
            View selectedRowMarker = rowView.findViewById(ViewIds.selectedRowMarker);
            if (selectedRowMarker != null) {
                if (isHighlighted) {
                    selectedRowMarker.setVisibility(View.VISIBLE);
                    onRowViewBound(selectedRowMarker);
                } else {
                    selectedRowMarker.setVisibility(View.GONE);
                }
            }
            if (ExpandLogic.isValid(expandLogic)) {
                updateRowVisibility(row, rowView);
            }
            bindRowHolders(rowView, row, holders, position);
            return rowView;
        } catch (NullPointerException e) {
            CommonUtils2.logErrorMessage("bz80887 error: position=" + position + "; row=" + row);
            CommonUtils2.logErrorMessage(" layoutVerNotMatched=" + layoutVerNotMatched + "; rowTypeNotMatched=" + rowTypeNotMatched + "; convertView=" + rowView);
            if (rowView != null && holders != null) {
                CommonUtils2.logErrorMessage(" inHolders=" + holders);
                CommonUtils2.logErrorMessage(" rowLayout=" + getRowLayout(row));
                CommonUtils2.logErrorMessage(" holders=" + (ArrayList<ColumnHolder>) rowView.getTag());
            }
            throw e;
        }
    }

    /**
     * Holder order matters: the LayoutVersionHolder must be at index 0 because isLayoutOutdated
     * reads it there, followed by the cells, the expand holder and the child rows holder. A
     * NullPointerException while inflating is logged and the partial list returned.
     */
    protected ArrayList<ColumnHolder> createRowHolders(View rowContainer, RowType row) {
        Layout2<RowType> rowLayout = getRowLayout(row);
        ArrayList<ColumnHolder> holders = new ArrayList<>(rowLayout.getActiveColumns().size() + 2);
        holders.add(new LayoutVersionHolder<>(rowLayout));

        try {
            inflateCells(rowContainer, row, rowLayout, holders);

            // Child rows are only added when an expand holder was created, the portfolio column
            // setting is on and a child row layout is given.
            if (row.isEnabled2() && ExpandLogic.isValid(expandLogic)) {
                ColumnHolder h = expandLogic.createHolder(rowContainer, row);
                if (h != null) {
                    holders.add(h);

                    if (PortfolioRowBinder.isColumnEnabled()) {
                        int childRowId = getChildRowResId();
                        if (childRowId != 0) {
                            ColumnHolder childRowHolder = createChildRowsHolder(rowContainer, rowLayout, childRowId);
                            if (childRowHolder != null) {
                                holders.add(childRowHolder);
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException npe) {
            CommonUtils2.logException(npe);
        }

        return holders;
    }

    /**
     * 0 means no child row layout, which disables child rows.
     */
    protected int getChildRowResId() {
        return 0;
    }

    /**
     * Returns null, after logging, when the row view has no child rows container.
     */
    private ColumnHolder createChildRowsHolder(View rowView, Layout2<RowType> rowLayout, int layoutId) {
        ViewGroup cell = rowView.findViewById(ViewIds.childRowsContainer);
        if (cell == null) {
            CommonUtils2.logErrorMessage("no child_rows_container found");
            return null;
        }

        return new ExpandableRowHolder(cell, rowLayout, layoutId);
    }

    /**
     * A view with no tag counts as outdated; otherwise the layout id is compared first, then the
     * version.
     */
    private boolean isLayoutOutdated(RowType row, View rowView) {
        ArrayList<ColumnHolder> columnHolders = (ArrayList<ColumnHolder>) rowView.getTag();
        if (columnHolders == null) {
            return true;
        }

        LayoutVersionHolder<RowType> lv = (LayoutVersionHolder<RowType>) columnHolders.get(0);
        Layout2<RowType> rowLayout = getRowLayout(row);
        String rowLayoutId = rowLayout.getLayoutId();

        if (!CommonUtils2.equalStrings(rowLayoutId, lv.getLayoutId())) {
            log("layoutVerNotMatched: layout are different: rowLayout=" + rowLayoutId + "; LayoutVersionHolder=" + lv, true);
            return true;
        }
        int layoutVersion = rowLayout.getVersion();
        if (layoutVersion != lv.getVersion()) {
            log("layoutVerNotMatched: same layout but different versions rowLayout.version=" + layoutVersion + "; LayoutVersionHolder=" + lv, true);
            return true;
        }

        return false;
    }

    /**
     * With a null row view it looks up the table header in the host; the background is set again
     * on every call.
     */
    private ViewGroup findHeaderContainer(View rowView) {
        ViewGroup headerCell = (ViewGroup) (rowView == null ? findViewById2(ViewIds.tableHeader) : rowView.findViewById(ViewIds.tableHeader));

        if (headerCell != null) {
            headerCell.setBackground(background);
        }
        return headerCell;
    }

    /**
     * E.g. first 10 and count 5 give lastVisible 15, and isInViewport then accepts rows 10 to 15
     * inclusive.
     */
    public void setViewPort(int first, int count) {
        m_firstVisible = first;
        lastVisible    = first + count;
        if (Control.isDebugEnabled()) {
            log("View port set:" + m_firstVisible + "-" + lastVisible, false);
        }
    }

    /**
     * Notify that row value changed.
     *
     * @param row row which changed.
     */
    public void notifyRowChanged(int row) {
        if (m_firstVisible == -1) {
            notifyChange();
            return;
        }

        // The viewport check runs on the UI thread, where the viewport values are read.
        runOnUi(() -> {
            if (isInViewport(row)) {
                notifyChange();
            }
        });
    }

    private boolean isInViewport(int row) {
        return row <= lastVisible && row >= m_firstVisible;
    }

    /**
     * Returns the first visible position the filter accepts, or -1 when none does.
     */
    public int indexOfRow(Filter2<RowType> filter) {
        List<RowType> visibleRows = getVisibleRows();
        for (int i = 0; i < visibleRows.size(); i++) {
            if (filter.accept(visibleRows.get(i))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Rebuilds the table-wide header, which also applies static column widths.
     */
    public void rebuildHeader() {
        setupRowView(null);
    }

    public void setupRowView(View rowView) {
        setupRowView(rowView, null);
    }

    /**
     * Does not reload or resort rows; it only reruns prepareRows and redraws, without pacing.
     */
    public void onDataSetUpdated() {
        BaseUIUtil.beforeTableRefresh();
        runOnUi(refreshRunnable);
    }

    /**
     * The update is applied on the UI thread against the visible rows.
     */
    public void updateCell(final String requestId, final int value) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                expandLogic.updateCell(getVisibleRows(), requestId, value);
            }
        });
    }

    /**
     * Debug statistics shared by all adapters, counted only while RenderStats is enabled.
     */
    public static int missedUpdates;
    public static PerfTimer notifyTimer = new PerfTimer();
    public static PerfTimer notifyRowTimer = new PerfTimer();
    /**
     * When false, every in-range single-row update falls back to a full notifyChange.
     */
    public static boolean reuseChildViews = true;

    /**
     * Rebinds only the on-screen child view of the row in place by calling getView with it. A view
     * tagged as out of sync or reuse being off triggers a full notifyChange, a row scrolled off
     * screen is skipped, and a row absent from the visible list goes through notifyRowUpdated.
     * Without a ListView it goes straight to notifyRowUpdated.
     */
    public void notifySingleRow(RowType row) {
        if (RenderStats.enabled) {
            notifyTimer.start();
        }

        if (listView != null) {

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (RenderStats.enabled) {
                        notifyRowTimer.start();
                    }

                    int index = getVisibleRows().indexOf(row);
                    if (index >= 0) {
                        int firstVisiblePos = listView.getFirstVisiblePosition();
                        if (index >= firstVisiblePos && index <= listView.getLastVisiblePosition()) {
                            if (reuseChildViews) {
                                View childView = listView.getChildAt(index - firstVisiblePos);
                                if (childView != null) {
                                    if (childView.getTag(ColumnIds.outOfSyncTag) == null) {
                                        getView(index, childView, listView);
                                    } else {
                                        CommonUtils2.logWarning("list-adapter not in sync, notifySingleRow ignored");
                                        notifyChange();
                                    }
                                }
                            } else {
                                notifyChange();
                            }
                        } else if (RenderStats.enabled) {
                            missedUpdates++;
                        }
                    } else {
                        notifyRowUpdated(row);
                    }

                    if (RenderStats.enabled) {
                        notifyRowTimer.stop();
                    }
                }
            });
        } else {
            notifyRowUpdated(row);
        }

        if (RenderStats.enabled) {
            notifyTimer.stop();
        }
    }

    /**
     * An empty array or no viewport forces a full notify; otherwise a single notifyChange runs if
     * any listed row is in the viewport.
     */
    public void notifyRowsChanged(final int[] rows) {
        if (m_firstVisible == -1 || rows.length == 0) {
            notifyChange();
        } else {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    for (int row : rows) {
                        if (isInViewport(row)) {
                            notifyChange();
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * The expand logic resolves the click against the visible rows.
     */
    public void applyClickAction(Descriptor descriptor) {
        expandLogic.applyModel(descriptor, getVisibleRows(), host);
    }

    private RowType findRowInList(List<RowType> list)
    {
        return expandLogic.getSelectedRow(list);
    }

    /**
     * Builds a new list on each call from the sorted rows, or from getAllRows when none are kept;
     * with no filter, filteredRows is left as it was.
     */
    protected void applyFilter() {
        if (filter == null) {
            return;
        }

        List<RowType> filtered = new ArrayList<>();
        List<RowType> sourceRows = rows == null ? getAllRows() : rows;
        for (RowType row : sourceRows) {
            if (filter.test(row)) {
                filtered.add(row);
            }
        }

        filteredRows = filtered;
    }

    public void filterAndNotify() {
        applyFilter();
        notifyChange();
    }

    /**
     * Without a viewport every update is a full notify; otherwise only rows whose visible position
     * lies in the viewport trigger one.
     */
    public void notifyRowUpdated(RowType row) {
        if (!isViewPortSet()) {
            notifyChange();
            return;
        }

        runOnUi(new Runnable() {
            @Override
            public void run() {
                int index = getVisibleRows().indexOf(row);
                if (isInViewport(index)) {
                    notifyChange();
                }
            }
        });
    }
}
