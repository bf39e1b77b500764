/*
 * Drives a RecyclerView table whose rows are split into an anchor section of default columns and a
 * scrollable section of layout columns, with an optional header row. Data comes from the rows
 * list, which SortingModel can reorder into sortedRows. When a header is shown, adapter positions
 * are offset by one. Header rows are built by RowHolder and its two section holders, and data rows
 * by DataRowHolder, which joins label cells and scrolling cells. Column widths are percentages of
 * getTableWidth, with spare screen width shared among dynamic columns. Change notifications go
 * through scheduleNotify, which can pace full refreshes with a Handler. Sort choices are kept in
 * static maps shared by every adapter.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import app.text.PerfTimer;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.sorting.SortingModel;
import app.text.tags.FixTags;

import atws.shared.columnchooser.WebAppColumn;
import atws.shared.ui.component.RenderStats;
import atws.shared.util.AccessibilityUtils;
import atws.shared.util.BaseUIUtil;

import control.Control;

import portfoliodata.Descriptor;

import utils.CommonUtils2;
import utils.SerialTaskRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android based UI implementation for baseTable
 */
public abstract class BaseFixedColumnTableRowAdapter<RowType extends BaseRow> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListSorter<RowType> {

    /**
     * Header cells get ids baseViewId + index, so applyColumnWidth can place each cell END_OF the
     * view whose id is one lower.
     */
    public static          int     baseViewId          = 1862861109;
    public static          long    pacedUpdateDelay    = 400l;
    /**
     * notifySingleRow compares pacePeriod with this value. When they are equal, single-row changes
     * are folded into the next paced full refresh instead of being notified one by one.
     */
    public static          long    fullPaceDelay       = 5000l;

    /**
     * Static, so it is shared by all adapters. The key comes from buildLayoutKey and the value is
     * a column id. saveSorting and clearSorting keep it in step with savedSortAscending.
     */
    public final static Map<String, String> savedSortColumns = new HashMap<String, String>();
    public final static Map<String, Boolean> savedSortAscending = new HashMap<String, Boolean>();

    public       RowClickListener        rowClickListener;
    public final int                     headerLayoutId;
    public final int                     placeholderLayoutId;
    public final int                     rowLayoutId;
    public final ActivityHost            activityProvider;
    public final ExpandLogic<RowType, ?, ?> expandLogic;
    public final LayoutInflater          inflater;
    public final Layout2<RowType> section;
    /**
     * Null means unsorted, and getSortedRows then falls back to rows. It is replaced by
     * reloadSortedRows and applySavedSorting, and cleared by resetSortedRows.
     */
    public       List<RowType>           sortedRows;
    public final SortingModel<RowType> sortModel;
    /**
     * Read and reset in one step by consumePendingSortChange, so each change is reported only
     * once.
     */
    public       boolean                 pendingSortChange;
    /**
     * Left offset plus row padding, computed once in the constructor. It is subtracted from the
     * table width in every column width calculation.
     */
    public       int                     extraWidth;
    public final List<RowType>           rows;

    public BaseFixedColumnTableRowAdapter(final ActivityHost activityProvider, final int rowLayoutId, int placeholderLayoutId, int headerLayoutId, final Layout2<RowType> section) {
        this.activityProvider = activityProvider;
        this.rowLayoutId = rowLayoutId;
        this.placeholderLayoutId = placeholderLayoutId;
        this.headerLayoutId = headerLayoutId;
        this.section = section;
        // computeExtraWidth, createExpandLogic and createSortModel run from this constructor
        // before any subclass constructor body. Their overrides must not rely on subclass fields.
        extraWidth = computeExtraWidth();
        Activity activity = activityProvider.activity();
        // The inflater comes from the host activity, so activityProvider.activity() must be
        // non-null at construction.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With stable ids on, getItemId returns the position itself, so an id follows the position
        // rather than the row.
        setHasStableIds(true);
        needsUpdate = true;
        rows = new ArrayList<RowType>(12);
        expandLogic = createExpandLogic();
        // A null expand logic is still accepted and only logged, but the isExpanded,
        // isRowExpandable, applySortModel and updateCell paths call it without checking. The other
        // paths go through ExpandLogic.isValid.
        if (expandLogic == null) {
            CommonUtils2.logWarning("m_expandLogic == null is deprecated! Please use TableExpandLogic.NULL instead of null.");
        }
        // The sort model receives this adapter as its ListSorter, so it calls back into isSortLast
        // and onColumnSorted.
        sortModel = createSortModel(activity);
    }

    /**
     * Accept click event
     */
    private void onHeaderClick(View v) {
        refreshColumnHeaders();
    }

    /**
     * Applies each expandable active column's expansion and then does an immediate full refresh.
     * The header's section holders rebuild their cells when the expandable columns' keys change.
     */
    public void refreshColumnHeaders() {
        Layout2<RowType> s = section;

        for (TableColumn<RowType> col : s.getActiveColumns()) {
            if (col.isExpandable()) {
                col.applyExpansion();
            }
        }
        refreshTable();
    }

    /**
     * @return header layout resource id
     */
    public final int getHeaderLayoutId() {
        return headerLayoutId;
    }

    /**
     * Defines whether a footer row is shown
     */
    public boolean hasFooter(int dataRowCount) {
        // When an override returns true, getItemCount adds one item and getItemViewType consults
        // getFooterViewType.
        return false;
    }

    /**
     * @return description of the current sort
     */
    public final String getSortKey() {
        // Header section holders compare this string between binds. A change in sort therefore
        // rebuilds the header cells, and createHeaderCell reapplies the sort state to each one.
        return (sortModel != null) ? sortModel.describeSort() : null;
    }

    public boolean hasHeader() {
        return true;
    }

    /**
     * Replaces sortedRows with the model's sorted list. runReloadOnQueue can call this off the UI
     * thread.
     */
    public void reloadSortedRows() {
        final List<RowType> rows = getRows();
        sortedRows = sortModel.sortRows(rows);
    }

    public int computeExtraWidth() {
        return getLeftOffset() + getRowPadding();
    }

    /**
     * All arguments are ignored: the table is re-sorted through refreshOrReload and the call
     * always reports success.
     */
    @Override
    public boolean onColumnSorted(TableColumn<RowType> column, Boolean newSortDirection, boolean isSortingLocallySupported, boolean keepSortingDirection) {
        refreshOrReload();
        return true;
    }

    public int getRowPadding() {
        return AndroidResources.getDimensionPixels(R.dimen.oneAndHalfOfStandardPadding);
    }

    /**
     * Indexes the unsorted rows. getRowAt and the binding code index sortedRows instead.
     */
    public RowType getRow(int position) {
        return getRows().get(position);
    }

    /**
     * Depending on position return type id
     */
    @Override
    public int getItemViewType(int position) {
        // With a header, position 0 is always view type 1. Example with three rows and no footer:
        // positions 0 to 3 exist, and position 2 maps to sortedRows[1].
        if (position == 0 && hasHeader()) {
            // header row
            return 1;
        }
        int valuesNum = getRows().size();
        // The footer check runs before the header offset is removed, because the footer is matched
        // against the raw last position.
        if (hasFooter(valuesNum)) {
            Integer footerType = getFooterViewType(position, getItemCount(), valuesNum);
            if (footerType != null) {
                return footerType;
            }
        }
        position = position - (hasHeader() ? 1 : 0);

        RowType row = getSortedRows().get(position);
        // Rows for which isSortLast is true take the expandable type, which onCreateViewHolder
        // creates as a placeholder.
        if (isSortLast(row)) {
            return getExpandableViewType(row);
        } else {
            return getDefaultViewType(row);
        }
    }

    public int getExpandableViewType(RowType row) {
        return 2;
    }

    public int getDefaultViewType(RowType row) {
        return 3;
    }

    /**
     * Only the last adapter position is a footer. For example, with itemCount 5, position 4
     * returns 5 and every other position returns null.
     */
    public Integer getFooterViewType(int position, int itemCount, int rowCount) {
        if (position == itemCount - 1) {
            return 5;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // Counts rows, not sortedRows. Positions that index sortedRows rely on both lists having
        // the same size.
        int rowCount = getRows().size();
        int ret = rowCount;
        if (hasHeader()) {
            ret++;
        }
        if (hasFooter(rowCount)) {
            ret++;
        }
        return ret;
    }

    /**
     * position is a data index into sortedRows, with no header offset.
     */
    public boolean isExpanded(int position) {
        return expandLogic.isExpanded(position, getSortedRows());
    }

    /**
     * Out-of-range positions return null after logging both lists and the sort model, instead of
     * throwing.
     */
    public RowType getRowAt(int position) {
        List<RowType> sorted = getSortedRows();
        int sortedSize = sorted.size();
        if (position < sortedSize) {
            return sorted.get(position);
        } else {
            CommonUtils2.logErrorMessage("sorted rows index mismatch: position=" + position + " size=" + sortedSize);
            CommonUtils2.logErrorMessage("sorted rows =" + sortedRows);
            CommonUtils2.logErrorMessage("rows =" + rows);
            CommonUtils2.logErrorMessage("sortModel =" + sortModel);
            return null;
        }
    }

    public List<RowType> getSortedRows() {
        return sortedRows == null ? getRows() : sortedRows;
    }

    public boolean isRowExpandable(int position) {
        return expandLogic.isExpandable(position, getSortedRows());
    }

    /**
     * Returns the first matching index in sorted order, or -1. The adapter position is that index
     * plus one when a header is shown.
     */
    public int indexOfRow(Filter2<RowType> filter) {
        int index = 0;
        for (RowType row : getSortedRows()) {
            if (filter.accept(row)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Gives header cells a common text size. Each header is measured for the largest size that
     * fits its width, and the sizes are tallied. If all headers agree, nothing changes. Otherwise
     * the average and a capped maximum are applied to every header. Maps that are empty or have
     * one entry, or a missing activity, leave the sizes as they are.
     */
    public static void adjustHeaderTextSize(Map<TableColumn, TextView> headerColumnsMap, ActivityHost ctxProvider) {
        Activity ctx = ctxProvider.activity();
        if (CommonUtils2.isEmptyMap(headerColumnsMap) || headerColumnsMap.size() == 1 || ctx == null) {
            return;
        }

        TypedValue valueCandidate = new TypedValue();
        // This resource gives the minimum scale factor passed to measureTextWithScale.
        ctx.getResources().getValue(R.dimen.minTableCellFontScale, valueCandidate, true);

        Map<Float, Integer> fontMap = new HashMap<Float, Integer>();
        float maxSize = 0;
        for (TextView view : headerColumnsMap.values()) {
            // An EXACTLY spec built from the layout width returns that width from getSize. The
            // available width is that width less the horizontal padding.
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(view.getLayoutParams().width, View.MeasureSpec.EXACTLY);
            int containerWidth = View.MeasureSpec.getSize(widthMeasureSpec) - view.getPaddingLeft() - view.getPaddingRight(); // available size
            float textSize = BaseUIUtil.measureTextWithScale(view, view.getText(), containerWidth, valueCandidate.getFloat(), 1);

            if (maxSize == 0 || textSize > maxSize) {
                maxSize = textSize;
            }
            // Counts how many headers measured each exact size. The map keys are the measured
            // floats.
            Integer cnt = fontMap.get(textSize);
            if (cnt == null) {
                cnt = 1;
                fontMap.put(textSize, cnt);
            } else {
                fontMap.put(textSize, ++cnt);
            }
        }
        if (fontMap.size() != 1) {
            double headerTextSizeSum = 0;
            for (float size : fontMap.keySet()) {
                headerTextSizeSum += (size * fontMap.get(size));
            }
            // The count-weighted sum divided by the number of headers is the plain mean of the
            // measured sizes.
            double averageTextSize = headerTextSizeSum / headerColumnsMap.size();
            // The cap is 1.15 times the mean, but never more than the largest measured size.
            // Example: sizes 10, 10 and 16 give a mean of 12 and a cap of min(13.8, 16) = 13.8.
            float headerMinTextSize = Math.min((float) (1.15 * averageTextSize), maxSize);

            // Both sizes are divided by BaseUIUtil.getTextScale before being applied. The
            // single-argument setTextSize interprets its value in scaled pixels.
            float scaledMinTextSize = (float) (averageTextSize / BaseUIUtil.getTextScale());
            float scaledMaxSize = headerMinTextSize / BaseUIUtil.getTextScale();
            for (TextView view : headerColumnsMap.values()) {
                if (view instanceof AdjustableTextView) {
                    ((AdjustableTextView) view).minTextSizeDip(scaledMinTextSize);
                }
                view.setTextSize(scaledMaxSize);
            }
            if (CommonUtils2.isExtLogEnabled()) {
                CommonUtils2.logMessage("WebAppColumn.adjustColumnsHeaderMinTextSize FontMap:" + fontMap);
                CommonUtils2.logMessage(String.format("WebAppColumn.adjustColumnsHeaderMinTextSize: NONE density MIN size=%s, orig MAX=%s, adjusted MAX=%s", scaledMinTextSize, maxSize / BaseUIUtil.getTextScale(), scaledMaxSize));
            }

            // Each column is given its header view again after the resize.
            for (TableColumn col : headerColumnsMap.keySet()) {
                col.setHeaderView(headerColumnsMap.get(col));
            }
        }
    }

    /**
     * Empties both static maps, which drops the saved sorting for every adapter.
     */
    public static void clearSavedSorting() {
        savedSortColumns.clear();
        savedSortAscending.clear();
    }

    /**
     * Removes both entries for this layout key. It does nothing when no key can be built.
     */
    public void clearSorting(String layoutKey) {
        layoutKey = buildLayoutKey(layoutKey);
        if (CommonUtils2.isEmptyText(layoutKey)) {
            return;
        }
        savedSortColumns.remove(layoutKey);
        savedSortAscending.remove(layoutKey);
    }

    /**
     * A null ascending value is stored as is. When no key can be built, nothing is saved and an
     * error is logged.
     */
    public void saveSorting(String layoutKey, String columnId, Boolean ascending) {
        layoutKey = buildLayoutKey(layoutKey);
        if (CommonUtils2.isEmptyText(layoutKey)) {
            CommonUtils2.logErrorMessage("Failed to save sorting since layout is unknown.");
            return;
        }
        savedSortColumns.put(layoutKey, columnId);
        savedSortAscending.put(layoutKey, ascending);
    }

    /**
     * Prefixes the section's layout type id. Example: id "T" with layoutKey "pos" gives "T_pos",
     * and a null or empty layoutKey gives "T". A null section gives null.
     */
    public final String buildLayoutKey(String layoutKey) {
        Layout2<RowType> layout = getSection();
        if (layout == null) {
            return null;
        }
        String key = layout.getLayoutType().getId();
        return CommonUtils2.isNotEmpty(layoutKey) ? key + "_" + layoutKey : key;
    }

    /**
     * Static render timers. notifySingleRow starts and stops them only when RenderStats is
     * enabled.
     */
    public static PerfTimer changeTimerStart = new PerfTimer();
    public static PerfTimer changeTimerEnd = new PerfTimer();
    public static int pooledCount;
    public static int extraCount;

    public static void resetChangeTimers() {
        changeTimerStart.reset();
        changeTimerEnd.reset();
        pooledCount = 0;
    }

    public static void logDebug(String message, boolean showWithTrace) {
        CommonUtils2.logMessageWithFlag("BaseFixedColumnTableRowAdapter:" + message, showWithTrace);
    }

    /**
     * Missing entries come back as a null column and a null ascending value. applySavedSorting
     * still passes these to setSort but skips re-sorting.
     */
    public void restoreSorting(String layoutKey) {
        layoutKey = buildLayoutKey(layoutKey);
        if (CommonUtils2.isEmptyText(layoutKey)) {
            return;
        }

        String column = savedSortColumns.get(layoutKey);
        Boolean ascending = savedSortAscending.get(layoutKey);
        applySavedSorting(column, ascending);
    }

    /**
     * @return row layout resource id for the view type
     */
    public int getRowLayoutId(int type) {
        // The same layout is used for every data view type unless a subclass overrides this.
        return rowLayoutId;
    }

    /**
     * @return section used by specific type of rows
     */
    public Layout2<RowType> getSectionForType(int type) {
        return section;
    }

    public Activity activity() {
        return activityProvider.activity();
    }

    /**
     * The header row. It holds one anchor section of default columns and one scrollable section of
     * layout columns. Both are sized from the width passed in, which onCreateViewHolder takes from
     * getScreenWidth.
     */
    public class RowHolder extends RecyclerView.ViewHolder {

        public final FixedSectionHolder      columnSection;
        public final ScrollableSectionHolder scrollSection;

        public RowHolder(final View inflatedView, final Layout2<RowType> sectionLayout, int width) {
            super(inflatedView);
            View sectionView = inflatedView.findViewById(R.id.table_row_columnSection);
            // FixedColumnRowLayout is told that the column section is the anchor view and the
            // scroll view is the fixed view.
            FixedColumnRowLayout.markAnchorView(sectionView);
            columnSection = new FixedSectionHolder(sectionView, sectionLayout, width);
            View scrollView = inflatedView.findViewById(getScrollableRowId());
            FixedColumnRowLayout.markFixedView(scrollView);
            scrollSection = new ScrollableSectionHolder(scrollView, sectionLayout, width);
            if (getSection().isPortfolioLike()) {
                // Both sections' header views are merged into one map, so a single text size is
                // computed across the whole header. A column present in both maps keeps the scroll
                // section's view.
                Map<TableColumn, TextView> headerColumnsMap = new HashMap<TableColumn, TextView>(columnSection.getCellMap());
                headerColumnsMap.putAll(scrollSection.getCellMap());
                adjustHeaderTextSize(headerColumnsMap, activityProvider);
            }
            inflatedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        public void bind(int position) {
            // position is unused here. Each section rebuilds its cells only when refreshIfChanged
            // detects a change.
            columnSection.refreshIfChanged();
            scrollSection.refreshIfChanged();
        }

        /**
         * Empty hook. ExpandableRowHolder overrides it to hide its expand area.
         */
        public void clearBinding() {

        }
    }

    /**
     * Builds and caches one header section's cells. It records the section version, sort key and
     * expandable-column keys at its last rebuild, and rebuilds when any of them differ.
     */
    public abstract class BaseSectionHolder extends RecyclerView.ViewHolder {

        public final Map<TableColumn, TextView> cellMap = new HashMap<TableColumn, TextView>();
        public final View contentView;
        public final int width;
        public final Layout2<RowType> section;
        public int lastVersion;
        public String lastSortKey;
        public String lastKey;

        public BaseSectionHolder(View itemView, Layout2<RowType> section, int width) {
            super(itemView);
            // getContentId runs from this constructor before the subclass is set up, so its
            // overrides must use only outer-class members.
            contentView = itemView.findViewById(getContentId());
            this.width = width;
            // section must be assigned before rebuildCells, because the subclasses' getColumns
            // read it.
            this.section = section;
            lastVersion = this.section.getVersion();
            lastSortKey = getSortKey();
            rebuildCells();
        }

        public abstract List<TableColumn<RowType>> getColumns();

        public abstract int getContentId();

        public abstract int getContainerId();

        public abstract int getSectionWidth();

        public abstract boolean isSectionEmpty();

        public Map<TableColumn, TextView> getCellMap() {
            return cellMap;
        }

        /**
         * Three signals trigger a rebuild: a new section version, a changed sort key, or a changed
         * concatenation of the expandable columns' keys.
         */
        public void refreshIfChanged() {
            int newVersion = section.getVersion();
            String newSortKey = getSortKey();
            StringBuilder sb = new StringBuilder();
            for (TableColumn col : getColumns()) {
                if (col.isExpandable()) {
                    sb.append(col.getKey());
                }
            }
            boolean needsRefresh = lastVersion != newVersion;
            needsRefresh |= !CommonUtils2.equalStrings(newSortKey, lastSortKey);
            needsRefresh |= !CommonUtils2.equalStrings(sb.toString(), lastKey);
            if (needsRefresh) {
                rebuildCells();
                lastVersion = newVersion;
                lastSortKey = newSortKey;
                lastKey = sb.toString();
            }
        }

        public void rebuildCells() {
            // A width of zero or less keeps the existing cells untouched.
            if (width <= 0) {
                return;
            }
            cellMap.clear();
            List<TableColumn<RowType>> columns = getColumns();
            // The layout direction is reset on every rebuild, so header cells follow the current
            // RTL setting.
            contentView.setLayoutDirection(BaseUIUtil.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            Map<TableColumn, TextView> currentCellMap = createColumnHeaders(columns, contentView, getContainerId(), getSectionWidth(), isSectionEmpty());
            cellMap.putAll(currentCellMap);
        }
    }

    /**
     * Header cells for the layout columns, placed in the scroll row. isSectionEmpty returning true
     * makes createColumnHeaders always stretch these cells to fill the screen beyond the fixed
     * section.
     */
    public class ScrollableSectionHolder extends BaseSectionHolder {

        public ScrollableSectionHolder(View itemView, Layout2<RowType> section, int width) {
            super(itemView, section, width);
        }

        @Override
        public boolean isSectionEmpty() {
            return true;
        }

        @Override
        public List<TableColumn<RowType>> getColumns() {
            return section.getLayoutColumns();
        }

        @Override
        public int getContentId() {
            return getScrollableRowId();
        }

        @Override
        public int getContainerId() {
            return getScrollableRowId();
        }

        @Override
        public int getSectionWidth() {
            // The width of the fixed section is passed on, so computeFlexibleWidth can size the
            // scrollable cells against the screen.
            return computeFixedWidth(section);
        }
    }

    /**
     * Header cells for the active default columns. They are stretched to fill the row only when
     * the section has no layout columns, since nothing else would take the space.
     */
    public class FixedSectionHolder extends BaseSectionHolder {

        public FixedSectionHolder(View itemView, Layout2<RowType> section, int width) {
            super(itemView, section, width);
        }

        @Override
        public int getSectionWidth() {
            return 0;
        }

        @Override
        public boolean isSectionEmpty() {
            return section.getLayoutColumns().isEmpty();
        }

        @Override
        public List<TableColumn<RowType>> getColumns() {
            return section.getActiveDefaultColumns();
        }

        @Override
        public int getContainerId() {
            return R.id.table_row_columnContainer;
        }

        @Override
        public int getContentId() {
            return R.id.table_row_columnSection;
        }
    }

    public boolean isAsyncSortEnabled() {
        // When false, refreshOrReload always sorts on the calling thread.
        return false;
    }

    /**
     * Runs the runnable immediately and also remembers it, so each immediate update runs it again.
     * The same instance is stored only once.
     */
    public void postRunnable(Runnable runnable) {
        if (!postedRunnables.contains(runnable)) {
            postedRunnables.add(runnable);
        }
        runnable.run();
    }

    public final List<Runnable> postedRunnables = new ArrayList<Runnable>();

    /**
     * Runnables run here must not add or remove entries, because changing the list during this
     * loop makes the ArrayList iterator throw.
     */
    public final void runPostedRunnables() {
        for (Runnable r : postedRunnables) {
            r.run();
        }
    }

    public void removePostedRunnable(Runnable runnable) {
        postedRunnables.remove(runnable);
    }

    /**
     * Set when a change arrives while a pace window is open. The pace handler reads and clears it.
     */
    public volatile boolean pacedUpdatePending;
    /**
     * Does only the full refresh. immediateUpdateTask also re-runs the posted runnables.
     */
    public final Runnable pacedUpdateTask = new Runnable() {
        @Override
        public void run() {
            onPacedUpdate();
        }
    };

    /**
     * Gives subclasses onBeforeUpdate right before the whole list is rebound.
     */
    private void onPacedUpdate() {
        onBeforeUpdate();
        notifyDataSetChanged();
        if (Control.isVerboseLogging()) {
            logDebug("Update", false);
        }
    }

    /**
     * Used when a refresh must not wait for the pace window.
     */
    public final Runnable immediateUpdateTask = new Runnable() {
        @Override
        public void run() {
            runPacedUpdateNow();
        }
    };

    public void onBeforeUpdate() {

    }

    /**
     * Runs the paced update immediately
     */
    private void runPacedUpdateNow() {
        pacedUpdateTask.run();
        runPostedRunnables();
    }

    /**
     * Returns whether a sort change was pending and clears the flag.
     */
    public boolean consumePendingSortChange() {
        boolean ret = pendingSortChange;
        pendingSortChange = false;
        return ret;
    }

    /**
     * Cases: if the row count changed, including the first call since lastRowCount starts at -1,
     * the update runs at once. With no pace period or ignoreDelay, it also runs at once. Otherwise
     * the first change opens a window: one refresh now and a message after pacePeriod. Later
     * changes inside the window only set pacedUpdatePending. Example with pacePeriod 400: changes
     * at 0, 100 and 300 ms refresh at 0 and once more at about 400.
     */
    public void scheduleNotify(boolean ignoreDelay) {
        needsUpdate = true;
        int numRows = getRows().size();
        if (numRows != lastRowCount) {
            if (Control.isVerboseLogging()) {
                logDebug("rows num changed - notify without pace (" + lastRowCount + "->" + numRows + ")", true);
            }
            runOnUi(immediateUpdateTask);
        } else {
            if (pacePeriod == 0 || ignoreDelay) {
                runOnUi(immediateUpdateTask);
            } else {
                if (!paceHandler.hasMessages(PACE_ACTION)) {
                    runOnUi(pacedUpdateTask);
                    // Clears any stale pending flag, because the refresh just queued already
                    // covers earlier changes.
                    pacedUpdatePending = false;
                    paceHandler.sendEmptyMessageDelayed(PACE_ACTION, pacePeriod);
                    if (Control.isVerboseLogging()) {
                        logDebug("Table executed pacer started", true);
                    }
                } else {
                    pacedUpdatePending = true;
                }
            }
        }
        // Recorded on every call, so only the first call after a row count change bypasses pacing.
        lastRowCount = numRows;
    }

    public boolean runOnUi(Runnable runnable) {
        return activityProvider.runOnUiThread(runnable);
    }

    /**
     * Raised by the constructor and by every scheduleNotify call.
     */
    public boolean needsUpdate;

    /**
     * The only message used on paceHandler. While one is queued, a pace window is open.
     */
    private static final int PACE_ACTION = 1;
    public int lastRowCount = -1;
    /**
     * In milliseconds. A value of 0 turns pacing off.
     */
    public long pacePeriod = 0L;
    /**
     * The Handler(Callback) constructor binds to the constructing thread's Looper, so the adapter
     * must be built on a thread that has one.
     */
    public final Handler paceHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The pending flag is read and cleared together. No new message is queued, so the
            // window closes after at most one catch-up refresh.
            boolean isPending = pacedUpdatePending;
            pacedUpdatePending = false;
            if (isPending) {
                immediateUpdateTask.run();
                if (Control.isVerboseLogging()) {
                    logDebug("Table paced update executed", true);
                }
            }
            return true;
        }
    });

    public void setPacePeriod(long pacePeriod) {
        // Changing the period while a window is open restarts it with the new delay from now.
        // Example: setting the period to 0 makes the queued refresh due at once.
        if (pacePeriod != this.pacePeriod && paceHandler.hasMessages(PACE_ACTION)) {
            paceHandler.removeMessages(PACE_ACTION);
            paceHandler.sendEmptyMessageDelayed(PACE_ACTION, pacePeriod);
        }
        this.pacePeriod = pacePeriod;
        if (Control.isVerboseLogging()) {
            logDebug("Pace set to:" + pacePeriod, false);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Verbose-logging counters used by inflateCells. They log at most once per second how many
     * cells were inflated.
     */
    public long lastInflateLogTime = System.currentTimeMillis();
    public int inflatedCellCount = 0;

    public View inflateView(int resourceId, ViewGroup parent) {
        System.currentTimeMillis();
        // attachToRoot is false, because RecyclerView adds the item view itself.
        return inflater.inflate(resourceId, parent, false);
    }

    public PlaceholderHolder createPlaceholderHolder(View ret) {
        return new PlaceholderHolder(ret);
    }

    /**
     * Holder for rows that isSortLast selects. It only records the data position, with the header
     * offset already removed.
     */
    public static class PlaceholderHolder extends RecyclerView.ViewHolder {

        public int position;

        public PlaceholderHolder(View itemView) {
            super(itemView);
        }

        /**
         * reset is a subclass hook and runs before the new position is stored.
         */
        public final void bindPosition(int position) {
            reset();
            this.position = position;
        }

        public void reset() {

        }
    }

    public RowHolder createSectionRowHolder(View ret, Layout2<RowType> section, int width) {
        return new RowHolder(ret, section, width);
    }

    /**
     * The labels container gets the default and extra columns through createCellHolders. The cells
     * container gets the layout columns through createHeaderCellHolders. Both are bound together
     * by the returned DataRowHolder.
     */
    public BaseFixedColumnTableRowAdapter<RowType>.DataRowHolder createDataRowHolder(View root, Layout2<RowType> section, int type) {
        View labelsView = root.findViewById(R.id.table_row_labelsContainer);
        // showLabel is false here, so RowLabelHolder never writes the title label for these rows.
        RowLabelHolder rowLabelHolder = createRowLabelHolder(labelsView, createCellHolders(root, labelsView, section, type), false);
        View cellsView = root.findViewById(R.id.table_row_cellsContainer);
        List<ColumnHolder> cellHolders = createHeaderCellHolders(cellsView, section, type);
        return buildDataRowHolder(root, rowLabelHolder, new CellsHolder(cellsView, cellHolders), type);
    }

    /**
     * Hook for subclasses. viewType is unused by default.
     */
    public BaseFixedColumnTableRowAdapter<RowType>.DataRowHolder buildDataRowHolder(View v, RowLabelHolder labelHolder, CellsHolder cellsHolder, int viewType) {
        return new DataRowHolder(v, labelHolder, cellsHolder);
    }

    public RowLabelHolder createRowLabelHolder(View view, List<ColumnHolder> cells, boolean isStatic) {
        return new RowLabelHolder(view, cells, isStatic);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types: 3 and 4 are data rows, 1 is the header and 2 is a placeholder. Any other
        // type throws.
        switch (viewType) {
            case 3:
            case 4: {
                View ret = inflateView(getRowLayoutId(viewType), parent);
                return createDataRowHolder(ret, getSectionForType(viewType), viewType);
            }
            case 1: {
                View ret = inflateView(getHeaderLayoutId(), parent);
                // The header is sized to the screen width. A width of zero or less leaves its
                // section cells unbuilt.
                return createSectionRowHolder(ret, section, getScreenWidth());
            }
            case 2: {
                View ret = inflateView(getPlaceholderLayoutId(), parent);
                return createPlaceholderHolder(ret);
            }
            default:
                throw new RuntimeException("unsupported viewType=" + viewType);
        }
    }

    public final int getPlaceholderLayoutId() {
        return placeholderLayoutId;
    }

    /**
     * A header-type holder with an optional arrow that toggles expansion and an expand area
     * showing a title. Subclasses supply the expansion state, the title and any extra binding.
     */
    public abstract class ExpandableRowHolder extends RowHolder {

        public final View expandArea;
        public final TextView titleView;

        public ExpandableRowHolder(View inflatedView, Layout2<RowType> sectionLayout, int width) {
            super(inflatedView, sectionLayout, width);
            expandArea = inflatedView.findViewById(R.id.table_row_expandArea);
            View buttonView = inflatedView.findViewById(R.id.arrow);
            // The arrow view is optional. Without it, clicks cannot toggle expansion.
            if (buttonView != null) {
                buttonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onToggleClick(view);
                    }
                });
            }
            titleView = (TextView) inflatedView.findViewById(R.id.title);
        }

        private void onToggleClick(View view) {
            toggle();
        }

        @Override
        public void clearBinding() {
            if (expandArea != null) {
                BaseUIUtil.setVisible(expandArea, false);
            }
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            if (expandArea != null) {
                // A layout with an expand area also needs an R.id.title view, because setText is
                // called on it whenever the row is expanded.
                boolean isExpanded = isExpanded();
                BaseUIUtil.setVisible(expandArea, isExpanded);

                if (isExpanded) {
                    String title = getTitle();
                    titleView.setText(title);
                }
            }
            bindExtra(position);
        }

        public abstract void bindExtra(int position);

        public abstract boolean isExpanded();

        public abstract void toggle();

        public abstract String getTitle();
    }

    /**
     * The container must be a RelativeLayout, and the view must already be added to it, since the
     * child count decides whether it is the first cell. The first child is aligned to the start,
     * and every later one goes END_OF the id one below its own. TextViews are also
     * baseline-aligned to the spacer and get the extra vertical text padding.
     */
    public static void applyColumnWidth(ViewGroup container, View view, int cellWidth) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) view.getLayoutParams();
        p.width = cellWidth;
        if (view instanceof TextView) {
            p.addRule(RelativeLayout.ALIGN_BASELINE, R.id.spacer);
            view.setPaddingRelative(view.getPaddingStart(), AndroidResources.getDimensionPixels(R.dimen.textViewExtraPaddingTop),
                    view.getPaddingEnd(), AndroidResources.getDimensionPixels(R.dimen.textViewExtraPaddingBottom));
        }
        if (container.getChildCount() == 1) {
            p.addRule(RelativeLayout.ALIGN_PARENT_START);
        } else {
            p.addRule(RelativeLayout.END_OF, view.getId() - 1);
        }
    }

    /**
     * Both this and getTrailingCellLayoutId must be non-zero for expanded child rows to be
     * created.
     */
    public int getLeadingCellLayoutId() {
        return 0;
    }

    public int getTrailingCellLayoutId() {
        return 0;
    }

    /**
     * @return id of the scrolling section view in the row layout
     */
    public int getScrollableRowId() {
        // Also used as the container id for the scrollable header cells.
        return R.id.table_row_scroll;
    }

    /**
     * @return id of cells row layout to use for table row cells
     */
    public int getExpandedRowId() {
        return R.id.tableCell_row;
    }

    public void notifyChange() {
        // Full refresh through pacing, never forced immediate.
        scheduleNotify(false);
    }

    /**
     * Sets the level on each expandable active column, then rebinds the whole table immediately.
     */
    public void setAllExpandedLevel(int level) {
        final List<TableColumn<RowType>> cols = getAllColumns();

        for (TableColumn<RowType> col : cols) {
            if (col.isExpandable()) {
                col.setExpandedLevel(level);
            }
        }
        refreshTable();
    }

    @Override
    public void refreshTable() {
        // Bypasses pacing and posted runnables.
        notifyDataSetChanged();
    }

    public List<TableColumn<RowType>> getAllColumns() {
        return section.getActiveColumns();
    }

    public Layout2<RowType> getSection() {
        return section;
    }

    /**
     * Sets the sort column and direction without re-sorting immediately (third argument false).
     * sortedRows is rebuilt with sortRowsByIndex only when a column id is given. With a null id,
     * sortedRows keeps its previous order. No refresh is requested here.
     */
    public final void applySavedSorting(final String columnId, final Boolean ascending) {
        TableColumn<RowType> sortCol = section.findColumnById(columnId);
        sortModel.setSort(sortCol, ascending, false);
        if (columnId != null) {
            List<RowType> rows = getRows();
            sortedRows = sortModel.sortRowsByIndex(rows);

        }
    }

    public void applySortModel(Descriptor descriptor) {
        // Passes rows in sorted order, so descriptor changes line up with displayed positions.
        expandLogic.applyModel(descriptor, getSortedRows(), activityProvider);
    }

    /**
     * position is a data index, because DataRowHolder stores the position after the header offset
     * was removed. It is checked against rows, and the listener receives this adapter.
     */
    public void onRowClick(int position) {
        int size = getRows().size();
        if (position < size) {
            if (rowClickListener != null) {
                rowClickListener.onRowClick(position, this);
            } else {
                CommonUtils2.logWarning("ignored click on row with index=" + position + "; null listener");
            }
        } else {
            CommonUtils2.logWarning("ignored click on row with index=" + position + "; we have only " + size + " rows");
        }
    }

    /**
     * Called when an expanded child row is clicked.
     */
    public void onRowClicked(RowType row) {
    }

    public List<RowType> getRows() {
        return rows;
    }

    public ExpandLogic<RowType, ?, ?> createExpandLogic() {
        // The NULL object makes ExpandLogic.isValid fail, so the guarded expand paths are skipped.
        return ExpandLogic.NULL;
    }

    public SortingModel<RowType> createSortModel(Context ctx) {
        return new SortingModel<RowType>(ctx, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header holders only refresh their cells. Every other holder has the header offset
        // removed before indexing sortedRows.
        if (holder.getItemViewType() == 1) {
            RowHolder rowHolder = (RowHolder) holder;
            rowHolder.bind(position);

        } else {
            position = position - (hasHeader() ? 1 : 0);
            RowType row = getSortedRows().get(position);
            // Group rows were created as placeholders by getItemViewType, so the cast lines up
            // only while isSortLast gives the same answer at create time and bind time.
            if (isSortLast(row)) {
                PlaceholderHolder placeHolder = (PlaceholderHolder) holder;
                placeHolder.bindPosition(position);
            } else if (DataRowHolder.class.isInstance(holder)) {
                DataRowHolder dataHolder = (DataRowHolder) holder;
                dataHolder.bind(row, position);
                // onRowBound runs after the cells are bound, so subclasses see the filled row
                // view.
                onRowBound(dataHolder.itemView, row);
            }
        }
    }

    @Override
    public boolean isSortLast(RowType row) {
        return row.isSelected();
    }

    public void onRowBound(View view, RowType row) {

    }

    /**
     * Inflates the column's own header layout and lets the sort model decorate its text view. A
     * missing text view is logged, and the cell is still returned.
     */
    public final View createHeaderCell(TableColumn<RowType> column, ViewGroup container) {
        int layoutId = column.getHeaderLayoutId();
        View cell = inflater.inflate(layoutId, container, false);
        TextView headerView = (TextView) cell.findViewById(column.getHeaderTextId());
        if (headerView == null) {
            CommonUtils2.logErrorMessage("no headerCell for column " + column.getName() + " found");
        } else {
            sortModel.applyHeaderState(headerView, column);
        }
        AccessibilityUtils.setHeaderDescription(headerView, column);
        return cell;
    }

    /**
     * Rebuilds one header section from scratch. The container keeps its horizontal padding but
     * loses its vertical padding. The spacer is kept as the first child. Each column gets a cell
     * id of baseViewId + index and a width of its percentage of the table width, plus the flexible
     * share and its fixed width. Example: table width 1000, weight 25, share 20 and fixed 0 give
     * 270. Only cells with a text view enter the returned map.
     */
    public final Map<TableColumn, TextView> createColumnHeaders(List<TableColumn<RowType>> columns, View root, int containerId, int fixedSectionWidth, boolean addExpandedCell) {
        Map<TableColumn, TextView> headerMap = new HashMap<TableColumn, TextView>();
        int tableWidth = getTableWidth() - extraWidth;
        // Returns an empty map and leaves the container untouched when there is no usable width.
        if (tableWidth <= 0) {
            return headerMap;
        }
        ViewGroup container = (ViewGroup) root.findViewById(containerId);
        int paddingStart = container.getPaddingStart();
        int paddingEnd = container.getPaddingEnd();
        int index = 0;
        container.setPaddingRelative(paddingStart, 0, paddingEnd, 0);
        // The spacer is looked up before removeAllViews, so it can be added back first.
        View spacer = container.findViewById(R.id.spacer);
        container.removeAllViews();
        int verticalPadding = AndroidResources.getDimensionPixels(R.dimen.headerCellVerticalPadding);
        // Dynamic columns get an extra share only when the section is stretched to fill the
        // screen.
        int flexibleSectionWidth = addExpandedCell ? computeFlexibleWidth(columns, fixedSectionWidth) : 0;
        if (spacer != null) {
            container.addView(spacer);
            spacer.setPaddingRelative(spacer.getPaddingStart(), verticalPadding, spacer.getPaddingEnd(), verticalPadding);
        }
        int totalWidth = 0;
        for (TableColumn<RowType> column : columns) {
            // Layouts without a spacer get a newly inflated one before the first cell, so later
            // cells have something to align to.
            if (spacer == null && index == 0) {
                addSpacerCell(container);
                spacer = container.findViewById(R.id.spacer);
                spacer.setPaddingRelative(spacer.getPaddingStart(), verticalPadding, spacer.getPaddingEnd(), verticalPadding);
            }
            View cell = createHeaderCell(column, container);
            TextView headerView = (TextView) cell.findViewById(column.getHeaderTextId());
            cell.setId(baseViewId + index);
            container.addView(cell);
            if (headerView != null) {
                headerMap.put(column, headerView);
            }
            int cellWidth = column.getColumnWidth() * tableWidth / 100 + flexibleSectionWidth + column.getFixedWidth();
            totalWidth += cellWidth;
            applyColumnWidth(container, cell, cellWidth);
            column.setHeaderView(headerView);
            index++;
        }
        if (addExpandedCell && index > 0) {
            // give the remaining screen width to the last header cell
            int remainingWidth = getScreenWidth() - fixedSectionWidth - extraWidth - totalWidth;
            if (remainingWidth > 0) {
                container.getChildAt(container.getChildCount() - 1).getLayoutParams().width += remainingWidth;
            }
        }
        return headerMap;
    }

    /**
     * Creates holders for row cells. Dynamic columns are inflated into the viewId container, and
     * other columns create their holder on the container itself. Every holder is appended to
     * cellHolders in column order. The column-set flag from WebAppColumn is passed to every
     * holder.
     */
    public final void inflateCells(View container, List<TableColumn<RowType>> columns, int viewType, List<ColumnHolder> cellHolders, int fixedSectionWidth,
                                   int viewId, boolean addExpandedCell) {
        int tableWidth = getTableWidth() - extraWidth;
        ViewGroup flexibleContainer = null;
        int flexibleSectionWidth = 0;
        boolean WEB_TE_COLUMN = WebAppColumn.hasWebTeColumn(columns);

        for (TableColumn<RowType> column : columns) {
            ColumnHolder holder;
            if (column.isDynamic()) {
                if (flexibleContainer == null) {
                    flexibleContainer = (ViewGroup) container.findViewById(viewId);
                    if (flexibleContainer == null) {
                        // If the container has no view with viewId, each dynamic column is skipped
                        // and contributes no holder.
                        continue;
                    }
                    flexibleContainer.removeAllViews();
                    if (addExpandedCell) {
                        // The container is cleared and the share is computed once, at the first
                        // dynamic column.
                        flexibleSectionWidth = computeFlexibleWidth(columns, fixedSectionWidth);
                    }
                }
                int cellId = column.getLayoutId();
                View cell = inflater.inflate(cellId, flexibleContainer, false);
                if (Control.isVerboseLogging()) {
                    inflatedCellCount++;
                    long stamp = System.currentTimeMillis();
                    long delta = stamp - lastInflateLogTime;
                    if (delta > 1000) {
                        logDebug("inflated " + inflatedCellCount + " cells in " + delta + "ms", true);
                        inflatedCellCount = 0;
                        lastInflateLogTime = stamp;
                    }
                }
                flexibleContainer.addView(cell);
                holder = column.createHolder(cell, WEB_TE_COLUMN);
                if (holder instanceof FixedLayoutHolder) {
                    ((FixedLayoutHolder) holder).setFixedLayoutWidth(tableWidth);
                }
                // Every dynamic cell gets the same id, baseViewId.
                cell.setId(baseViewId + 0);
                BaseUIUtil.setDescriptionPair(cell, null, column.getName() + ".cell");
                ViewGroup.LayoutParams layoutParams = cell.getLayoutParams();
                // Example: weight 25, table width 960 and share 40 give 240 + 40 = 280 pixels.
                layoutParams.width = (column.getColumnWidth() * tableWidth) / 100 + flexibleSectionWidth;
            } else {
                holder = column.createHolder(container, WEB_TE_COLUMN);
                bindCell(container, viewType, holder);
            }
            BaseUIUtil.setChildWidth(container, getScreenWidth());
            // Holders that accept extra width get the same per-column share that was added to the
            // dynamic cells.
            if (flexibleSectionWidth > 0 && holder instanceof ExtraWidthListener) {
                ((ExtraWidthListener) holder).setExtraWidth(flexibleSectionWidth);
            }
            if (column.isClickable()) {
                // Clickable cells share cellClickListener, which re-applies column expansion and
                // refreshes.
                holder.setClickListener(cellClickListener);
            }
            cellHolders.add(holder);
        }
    }

    public final View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onHeaderClick(v);
        }
    };

    public int getTableWidth() {
        // Percentage column widths are taken of this width. getScreenWidth is used when stretching
        // cells to fill a row.
        return BaseUIUtil.getScreenShortSide(activityProvider.activity());
    }

    public int getScreenWidth() {
        return BaseUIUtil.getScreenWidthOrDefault(activityProvider.activity());
    }

    /** The height the table may take: the screen's available height. */
    public int getAvailableHeight() {
        return BaseUIUtil.getAvailableHeight(activityProvider.activity());
    }

    /** The header is the list's first row and scrolls with it. */
    public boolean isHeaderFixed() {
        return false;
    }

    /**
     * Part of extraWidth, which is read only once in the constructor.
     */
    public int getLeftOffset() {
        return 0;
    }

    public void bindCell(View parent, int viewType, ColumnHolder holder) {
        // The holder may return no view. When it does return one, its width is set to the full
        // screen width.
        View cell = holder.createView(parent, viewType);
        if (cell != null) {
            cell.getLayoutParams().width = getScreenWidth();
        }
    }

    public void setRowClickListener(RowClickListener listener) {
        rowClickListener = listener;
    }

    public List<Integer> getColumnIds() {
        // Collects field ids from columns that implement TableAdapterListener, in column order.
        // Duplicates are kept, and ids equal to Integer.MAX_VALUE are dropped.
        List<Integer> list = new ArrayList<Integer>();
        final List<TableColumn<RowType>> cols = getAllColumns();

        for (TableColumn col : cols) {
            if (col instanceof TableAdapterListener) {
                for (Integer fid : ((TableAdapterListener) col).getFieldIds()) {
                    if (fid != Integer.MAX_VALUE) {
                        list.add(fid);
                    }
                }
            }
        }
        return list;
    }

    public void updateCell(final String key, final int position) {
        // Runs on the UI thread. The expand logic updates the cell in sorted order, the sort is
        // rebuilt for this key, and a paced refresh follows.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                expandLogic.updateCell(getSortedRows(), key, position);
                rebuildSort(key);
                notifyChange();
            }
        });
    }

    public void rebuildSort(final String column) {
        // Runs on the unsorted rows, and only when the expand logic is valid.
        if (ExpandLogic.isValid(expandLogic)) {
            expandLogic.rebuildSort(column, getRows());
        }
    }

    public ExpandLogic<RowType, ?, ?> getExpandLogic() {
        return expandLogic;
    }

    public RowType getSelectedRow() {
        // Returns null when the expand logic is not valid.
        if (ExpandLogic.isValid(expandLogic)) {
            return expandLogic.getSelectedRow(getSortedRows());
        }
        return null;
    }

    /**
     * Applies the expand logic to the sorted rows, then rebinds immediately. Without valid logic,
     * nothing happens.
     */
    public void applyExpandLogic() {
        if (ExpandLogic.isValid(expandLogic)) {
            expandLogic.updateRows(getSortedRows());
            notifyDataSetChanged();
        }
    }

    public ActivityHost getActivityProvider() {
        return activityProvider;
    }

    /**
     * Sorts on the shared SerialTaskRunner when async sorting is on and a runner exists. Otherwise
     * it sorts and notifies on the current thread.
     */
    public void refreshOrReload() {
        SerialTaskRunner runner = Control.getInstance().getTaskRunner();
        if (isAsyncSortEnabled() && runner != null) {
            runReloadOnQueue(runner);
        } else {
            reloadAndNotify();
        }
    }

    public final void runReloadOnQueue(SerialTaskRunner runner) {
        // sortedRows is replaced on the runner's thread, and only the notification is moved back
        // to the UI thread.
        runner.post(new Runnable() {
            @Override
            public void run() {
                reloadSortedRows();
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        notifyChange();
                    }
                });
            }
        });
    }

    public final void reloadAndNotify() {
        reloadSortedRows();
        notifyChange();
    }

    public void resetSortedRows() {
        // The model clears its sort over the unsorted rows. Dropping sortedRows then shows rows in
        // their own order on the next paced refresh.
        sortModel.clearSort(getRows());
        sortedRows = null;
        notifyChange();
    }

    /**
     * Sums each active default column's share of the table width, each rounded down on its own.
     * Example: table width 960 and weights 30 and 15 give 288 + 144 = 432.
     */
    public int computeFixedWidth(Layout2<RowType> section) {
        int tableWidth = getTableWidth() - extraWidth;
        int fixedSectionWidth = 0;
        List<TableColumn<RowType>> columns = section.getActiveDefaultColumns();
        for (TableColumn<RowType> column : columns) {
            int weight = column.getColumnWidth();
            fixedSectionWidth += ((weight * tableWidth) / 100);
        }
        return fixedSectionWidth;
    }

    /**
     * Spare screen width per dynamic column. available = table width - row padding - all fixed
     * widths. The dynamic columns take their weights of that. The gap up to screen width - padding
     * - fixed section is split evenly. Example: table 1000, padding 40, two dynamic columns at 25
     * each give 240 + 240 = 480. Screen 1600 with a 400 fixed section requires 1160, so each gets
     * (1160 - 480) / 2 = 340.
     */
    public final int computeFlexibleWidth(List<TableColumn<RowType>> columns, int fixedSectionWidth) {
        int rowPadding = extraWidth;
        int availableWidth = getTableWidth() - rowPadding;
        for (TableColumn<RowType> col : columns) {
            availableWidth -= col.getFixedWidth();
        }
        // From here, extraWidth is a local count of dynamic columns that shadows the field. The
        // field's value was captured in rowPadding.
        int extraWidth = 0;
        int flexibleWidth = 0;
        for (TableColumn<RowType> col : columns) {
            if (col.isDynamic()) {
                flexibleWidth += ((col.getColumnWidth() * availableWidth) / 100);
                extraWidth++;
            }
        }
        int requiredWidth = getScreenWidth() - rowPadding - fixedSectionWidth;
        // Returns 0 when there are no dynamic columns or they already fill the required width.
        if (extraWidth > 0 && requiredWidth > flexibleWidth) {
            return (requiredWidth - flexibleWidth) / extraWidth;
        } else {
            return 0;
        }
    }

    /**
     * The container must be a RelativeLayout. The spacer is vertically centred at the start edge.
     */
    public final void addSpacerCell(ViewGroup container) {
        View spacer = inflater.inflate(R.layout.table_spacer_cell, container, false);
        container.addView(spacer);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) spacer.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
    }

    /**
     * Builds the anchor-side cells from the default and extra columns. They are stretched only
     * when the section has no layout columns. View type 4 with valid expand logic adds the logic's
     * group cell. It also adds an ExpandableRowGroup when both leading and trailing layouts are
     * set. A NullPointerException during building is logged and yields an empty list.
     */
    public List<ColumnHolder> createCellHolders(View root, View container, Layout2<RowType> section, int viewType) {
        List<ColumnHolder> ret = new ArrayList<ColumnHolder>();
        try {
            List<TableColumn<RowType>> columns = new ArrayList<TableColumn<RowType>>();
            if (section.getActiveDefaultColumns() != null) {
                columns.addAll(section.getActiveDefaultColumns());
            }
            if (section.getExtraColumns() != null) {
                columns.addAll(section.getExtraColumns());
            }
            inflateCells(container, columns, viewType, ret, 0, R.id.tableCell_row, section.getLayoutColumns().isEmpty());
            if (viewType == 4 && ExpandLogic.isValid(expandLogic)) {
                ColumnHolder groupCell = expandLogic.createRowHolder(container, viewType);
                if (groupCell != null) {
                    ret.add(groupCell);
                    if (getLeadingCellLayoutId() != 0 && getTrailingCellLayoutId() != 0) {
                        ret.add(createExpandGroup(root, section));
                    }
                }
            }
        } catch (NullPointerException e) {
            CommonUtils2.logException(e);
            ret = new ArrayList<ColumnHolder>();
        }
        return ret;
    }

    /**
     * Builds the scrolling-side cells from the layout columns, always stretched against the fixed
     * section's width. A NullPointerException is logged and yields an empty list.
     */
    public final List<ColumnHolder> createHeaderCellHolders(View root, Layout2<RowType> section, int viewType) {
        List<ColumnHolder> ret = new ArrayList<ColumnHolder>();
        try {
            int width = computeFixedWidth(section);
            inflateCellsAlways(root, section.getLayoutColumns(), viewType, ret, width, getExpandedRowId());
        } catch (NullPointerException e) {
            CommonUtils2.logException(e);
            ret = new ArrayList<ColumnHolder>();
        }
        return ret;
    }

    /**
     * With showInfoArea, builds default and extra column cells and, for type 4 or for type 14 when
     * the feature check passes, the expand group cells as in createCellHolders. Without it, builds
     * the layout columns against the fixed width. A NullPointerException is logged and yields an
     * empty list.
     */
    public List<ColumnHolder> createExpandedCells(boolean showInfoArea, View currentRow, Layout2<RowType> selectedSection, int type) {
        ArrayList<ColumnHolder> ret = new ArrayList<ColumnHolder>();
        try {
            if (showInfoArea) {
                List<TableColumn<RowType>> columns = new ArrayList<TableColumn<RowType>>();
                if (selectedSection.getActiveDefaultColumns() != null) {
                    columns.addAll(selectedSection.getActiveDefaultColumns());
                }
                if (selectedSection.getExtraColumns() != null) {
                    columns.addAll(selectedSection.getExtraColumns());
                }
                inflateCellsAlways(currentRow, columns, type, ret, 0, R.id.tableCell_row);
                if (type == 4 || (type == 14 && Control.getInstance().getAllowedFeatures().isEnabled())) {
                    if (ExpandLogic.isValid(expandLogic)) {
                        ColumnHolder groupCell = expandLogic.createRowHolder(currentRow, type);
                        if (groupCell != null) {
                            ret.add(groupCell);
                            if (getLeadingCellLayoutId() != 0 && getTrailingCellLayoutId() != 0) {
                                ret.add(createExpandGroup(currentRow, selectedSection));
                            }
                        }
                    }
                }
            } else {
                int width = computeFixedWidth(selectedSection);
                inflateCellsAlways(currentRow, selectedSection.getLayoutColumns(), type, ret, width, R.id.tableCell_row);
            }
        } catch (NullPointerException e) {
            CommonUtils2.logException(e);
            ret = new ArrayList<ColumnHolder>();
        }
        return ret;
    }

    public final ColumnHolder createExpandGroup(View root, Layout2<RowType> section) {
        // root must be a ViewGroup, because child row views are added to it.
        return new ExpandableRowGroup((ViewGroup) root, section);
    }

    public final void inflateCellsAlways(View root, List<TableColumn<RowType>> section, int type, List<ColumnHolder> ret, int fixedSectionWidth, int cellsContainerId) {
        // Always stretches cells to fill the screen.
        inflateCells(root, section, type, ret, fixedSectionWidth, cellsContainerId, true);
    }

    public List<Integer> getSelectedIds() {
        return null;
    }

    /**
     * With the full pace delay, the row only marks an update as pending and makes sure a pace
     * message is queued. The whole table is then refreshed when the message arrives, with no
     * immediate refresh. Otherwise only that row's adapter position is notified, shifted by one
     * for the header. A row not in sortedRows is ignored.
     */
    public void notifySingleRow(RowType row) {
        if (RenderStats.enabled) {
            changeTimerStart.start();
        }
        if (pacePeriod == fullPaceDelay) {
            if (!paceHandler.hasMessages(PACE_ACTION)) {
                paceHandler.sendEmptyMessageDelayed(PACE_ACTION, pacePeriod);
            }
            pacedUpdatePending = true;
        } else {
            int index = getSortedRows().indexOf(row);
            if (index >= 0) {
                notifyItemChanged(index + (hasHeader() ? 1 : 0)); // offset for header row
            }
        }
        if (RenderStats.enabled) {
            changeTimerEnd.stop();
        }
    }

    public final void setExpandButtonVisibility(RowType row, View v) {
        View expandArea = v.findViewById(R.id.expand_button);
        if (expandArea != null) {
            // Flagged rows show the expand button. Others hide it and release its space.
            expandArea.setVisibility(row.isFlagged() ? View.VISIBLE : View.GONE);
        }
    }

    public interface RowClickListener {
        void onRowClick(int rowIndex, RecyclerView.Adapter adapter);

    }

    /**
     * Full data row. A click reports the data position stored at the last bind.
     */
    public class DataRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final RowLabelHolder labelHolder;
        public final CellsHolder cellsHolder;
        public int position;

        public DataRowHolder(View inflatedRow, RowLabelHolder labelHolder, CellsHolder cellsHolder) {
            super(inflatedRow);
            this.labelHolder = labelHolder;
            this.cellsHolder = cellsHolder;
            inflatedRow.setOnClickListener(this);
        }

        /**
         * setOnClickListener replaces the listener, so the shared view's clicks now go to this new
         * holder.
         */
        public DataRowHolder(DataRowHolder other) {
            this(other.itemView, other.labelHolder, other.cellsHolder);
        }

        /**
         * Either part may be null and is then skipped.
         */
        public void bind(RowType row, int position) {
            this.position = position;
            if (labelHolder != null) {
                labelHolder.bindRow(row, position);
            }
            if (cellsHolder != null) {
                cellsHolder.bindRow(row, position);
            }
        }

        @Override
        public void onClick(View v) {
            onRowClick(position);
        }
    }

    /**
     * Scrolling side of a data row, marked as the fixed view for FixedColumnRowLayout. rowMarker
     * is looked up and may be null.
     */
    public class CellsHolder extends RecyclerView.ViewHolder {

        public final View view;
        public final List<ColumnHolder> cells;
        public final View rowMarker;
        public RowType row;

        public CellsHolder(View view, List<ColumnHolder> cells) {
            super(view);
            this.view = view;
            this.cells = cells;
            rowMarker = view.findViewById(R.id.row_marker);
            FixedColumnRowLayout.markFixedView(view);
        }

        public void bindRow(RowType row, int position) {
            this.row = row;
            for (ColumnHolder cell : this.cells) {
                cell.bind(position, row);
            }
        }
    }

    /**
     * Anchor side of a data row, holding the label and the default-column cells.
     */
    public class RowLabelHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final List<ColumnHolder> cells;
        public final TextView label;
        public RowType row;
        public final boolean showLabel;

        public RowLabelHolder(View view, List<ColumnHolder> cells, boolean showLabel) {
            super(view);
            this.view = view;
            this.cells = cells;
            label = (TextView) view.findViewById(R.id.table_cell_label);
            this.showLabel = showLabel;
            FixedColumnRowLayout.markAnchorView(view);
        }

        /**
         * The expand button is updated only with valid expand logic. The label is written only
         * when showLabel is set and the title is non-empty, and otherwise keeps its previous text.
         * requestLayout makes the anchor view measure again after its cells change.
         */
        public void bindRow(RowType row, int position) {
            this.row = row;
            if (ExpandLogic.isValid(expandLogic)) {
                setExpandButtonVisibility(row, view);
            }
            for (ColumnHolder cell : cells) {
                cell.bind(position, row);
            }
            if (showLabel) {
                String info = row.getColumnShortTitle(FixTags.TITLE_TAG.getId(), null);
                if (label != null && CommonUtils2.isNotEmpty(info)) {
                    label.setText(info);
                }
            }
            view.requestLayout();
        }
    }

    /**
     * Column holder without its own view. For a flagged row, it appends a leading and trailing
     * view pair per child row to group, and removes them all otherwise.
     */
    public class ExpandableRowGroup extends ColumnHolder {
        public final ViewGroup group;
        public final List<ExpandedChildRow> expandedRows = new ArrayList<ExpandedChildRow>();
        public final Layout2 section;

        public ExpandableRowGroup(ViewGroup group, Layout2 section) {
            super(null);
            this.group = group;
            this.section = section;
        }

        @Override
        public void bindRow(BaseRow row) {
            if (row.isFlagged()) {
                List<RowType> childRows = row.getChildRows();
                int newSize = childRows.size();
                // Views are rebuilt only when the child count changes. Example: 3 then 3 children
                // reuse the pairs and rebind them. 3 then 2 removes all three pairs and creates
                // two.
                if (newSize != expandedRows.size()) {
                    clearExpandedRows();
                    createExpandedRows(childRows);
                }
                for (int i = 0; i < newSize; i++) {
                    BaseRow childRow = childRows.get(i);
                    ExpandedChildRow expandRow = expandedRows.get(i);
                    expandRow.bind(i, childRow);
                }
            } else {
                clearExpandedRows();
            }
        }

        /**
         * Each child adds its leading view, marked fixed, and then its trailing view, marked
         * anchor, in child order. Nothing is created unless both layout ids are set.
         */
        public final void createExpandedRows(List<RowType> childRows) {
            if (getLeadingCellLayoutId() != 0 && getTrailingCellLayoutId() != 0) {
                for (RowType childRow : childRows) {
                    View extraCell = inflater.inflate(getLeadingCellLayoutId(), group, false);
                    group.addView(extraCell);
                    FixedColumnRowLayout.markFixedView(extraCell);

                    View cell = inflater.inflate(getTrailingCellLayoutId(), group, false);
                    group.addView(cell);
                    FixedColumnRowLayout.markAnchorView(cell);

                    ExpandedChildRow expandRow = new ExpandedChildRow(extraCell, cell, childRow);
                    expandedRows.add(expandRow);
                }
            }
        }

        /**
         * Removes each pair's views from the group before forgetting them.
         */
        public final void clearExpandedRows() {
            for (ExpandedChildRow childRow : expandedRows) {
                childRow.removeFrom(group);
            }
            expandedRows.clear();
        }

        /**
         * One child row. The leading view gets the layout columns, stretched against the fixed
         * width. The trailing view gets the default columns. Both use view type 6 and feed one
         * cells list. A click on either view reports this child row through onRowClicked.
         */
        public class ExpandedChildRow extends ColumnHolder implements View.OnClickListener {

            public final List<ColumnHolder> cells = new ArrayList<ColumnHolder>();
            public final View leadingView;
            public final View trailingView;
            public final RowType row;

            public ExpandedChildRow(View leadingView, View trailingView, RowType row) {
                super(null);
                this.leadingView = leadingView;
                this.trailingView = trailingView;
                this.row = row;
                int width = computeFixedWidth(section);
                inflateCells(leadingView, section.getLayoutColumns(), 6, cells, width, R.id.tableCell_row, true);
                inflateCells(trailingView, section.getActiveDefaultColumns(), 6, cells, 0, R.id.tableCell_row, false);
                leadingView.setOnClickListener(this);
                trailingView.setOnClickListener(this);
            }

            @Override
            public void bind(int position, BaseRow row) {
                for (ColumnHolder cell : cells) {
                    cell.bind(position, row);
                }
            }

            @Override
            public void bindRow(BaseRow row) {
            }

            public void removeFrom(ViewGroup parent) {
                parent.removeView(leadingView);
                parent.removeView(trailingView);
            }

            @Override
            public void onClick(View v) {
                onRowClicked(row);
            }
        }
    }
}
