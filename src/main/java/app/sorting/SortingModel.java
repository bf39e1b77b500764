/*
 * Holds a table's sort state (current column, direction and absolute mode, plus the previous
 * column used as a tiebreak) and turns it into row orderings and header visuals for a ListSorter.
 * A header click reaches sortBy, which moves the state one step and asks the ListSorter to apply
 * it through onColumnSorted. If that call returns false, sortBy restores the old state; either way
 * it then refreshes the table. sortRows and sortRowsByIndex return sorted copies, through
 * ColumnComparator and compareRows when a column is sorted, or through a fallback comparator
 * otherwise. applyHeaderState draws the indicators and clears the dirty flag set by sortBy or
 * markDirty, so each change is animated once.
 */
package app.sorting;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import atws.shared.columnchooser.WebAppColumn;
import atws.shared.ui.table.ListSorter;
import atws.shared.ui.table.SortableHeaderView;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.AccessibilityUtils;
import atws.shared.util.BaseUIUtil;

import app.ids.AttrIds;
import app.ids.StringIds;
import app.model.BaseRow;
import app.resources.AndroidResources;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SortingModel<RowType extends BaseRow> {
    /**
     * Theme colors read once at construction; the descending color also serves as the static
     * background of the sorted header, and the default color marks unavailable columns.
     */
    public final int defaultColor, ascendingColor, descendingColor;
    /**
     * When true, clicking the sorted column keeps cycling back to unsorted (forwardSorted null);
     * when false, the reset step goes to ascending instead.
     */
    public final boolean tristate;
    public TableColumn<RowType> sortColumn;
    /**
     * TRUE is ascending, FALSE is descending and null is unsorted, even if sortColumn is set.
     */
    public Boolean forwardSorted;
    public boolean absSorted;
    /**
     * The column, direction and absolute flag that were primary before the last column change;
     * compareRows uses the column and direction to break ties.
     */
    public TableColumn<RowType> prevSortColumn;
    public Boolean prevForwardSorted;
    public boolean prevAbsSorted;
    /**
     * Set when the sort state changes and cleared once the sorted header has been drawn, which
     * decides between an animated and a static indicator.
     */
    public boolean dirty;
    public final ListSorter<RowType> model;

    public SortingModel(Context context, ListSorter<RowType> model) {
        this(context, model, true);
    }

    public SortingModel(Context context, ListSorter<RowType> model, boolean tristate) {
        this.model = model;
        this.tristate = tristate;

        defaultColor = BaseUIUtil.getThemeColor(context, AttrIds.defaultSortColor);
        ascendingColor = BaseUIUtil.getThemeColor(context, AttrIds.ascendingSortColor);
        descendingColor = BaseUIUtil.getThemeColor(context, AttrIds.descendingSortColor);
    }

    private void onHeaderClick(TableColumn<RowType> column, View v) {
        sortBy(column);
    }

    public boolean isTristate() {
        return tristate;
    }

    /**
     * Rows for which the model reports sort-last always follow the others. Otherwise rows are
     * ordered by sortColumn values, with ties broken by prevSortColumn in its saved direction.
     * direction is 1 or -1 and multiplies only the comparator result, so null or failed values
     * stay last in either direction. Example: direction -1 with a comparator result of -1 gives
     * res 1, which puts row2 first.
     */
    public int compareRows(int direction, RowType row1, RowType row2) {
        // rows marked as sort-last always go to the end
        boolean row1Last = model.isSortLast(row1);
        boolean row2Last = model.isSortLast(row2);
        int res;
        if (row1Last && row2Last) {
            res = 0;
        } else if (row1Last) {
            res = 1;
        } else if (row2Last) {
            res = -1;
        } else {
            // With no sort column every remaining pair compares equal, so a stable sort keeps the
            // input order.
            TableColumn<RowType> sortColumn = this.sortColumn;
            if (sortColumn == null) {
                res = 0;
            } else {
                // copy locals
                Boolean prevForwardSorted = this.prevForwardSorted;
                TableColumn<RowType> prevSortColumn = this.prevSortColumn;

                Object o1 = extractValue(row1, sortColumn);
                Object o2 = extractValue(row2, sortColumn);
                // A null value sorts after any non-null value and is not flipped by direction.
                if (o1 == null && o2 != null) {
                    res = 1;
                } else if (o2 == null && o1 != null) {
                    res = -1;
                } else {
                    res = direction * sortColumn.getComparator().compareValues(o1, o2);
                }

                if (res == 0) {
                    // equal values: sort by the previous sort column
                    if ((prevSortColumn != null) && (prevForwardSorted != null)) {
                        Object o1pair = extractValue(row1, prevSortColumn);
                        Object o2pair = extractValue(row2, prevSortColumn);

                        if (o1pair == null && o2pair != null) {
                            res = 1;
                        } else if (o2pair == null && o1pair != null) {
                            res = -1;
                        } else {
                            // The tiebreak sign comes from the previous direction, not from the
                            // direction argument.
                            res = (prevForwardSorted.booleanValue() ? 1 : -1) * prevSortColumn.getComparator().compareValues(o1pair, o2pair);
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Fixes the direction when it is created, while the column fields are read again on every
     * compare call.
     */
    public class ColumnComparator implements Comparator<RowType> {
        public final int direction;

        public ColumnComparator(int direction) {
            this.direction = direction;
        }


        @Override
        public int compare(RowType row1, RowType row2) {
            return compareRows(direction, row1, row2);
        }
    }

    /**
     * Gives "u" when unsorted, otherwise the sign followed by the column name, for example
     * "-Price" for a descending column named Price.
     */
    public String describeSort() {
        return forwardSorted == null || sortColumn == null ? "u" : (forwardSorted ? "+" : "-") + sortColumn.getName();
    }

    /**
     * Any exception from the column's getter turns into null, so that row sorts with the null
     * values, after the others.
     */
    public final Object extractValue(RowType row, TableColumn<RowType> column) {
        Object res;
        try {
            res = column.getValue(row);
        } catch (Exception e) {
            res = null;
        }
        return res;
    }

    /**
     * Sets the primary state directly, without demoting the old column, marking dirty or notifying
     * the model.
     */
    public void setSort(TableColumn<RowType> column, Boolean forward, boolean abs) {
        sortColumn = column;
        forwardSorted = forward;
        absSorted = abs;
    }

    /**
     * Static accessor used by FallbackComparator to reach the ListSorter.
     */
    public static ListSorter modelOf(SortingModel sorting) {
        return sorting.model;
    }

    /**
     * When no column is sorted, rows fall back to sort-last handling and SortIndexed order.
     */
    public List<RowType> sortRowsByIndex(List<RowType> rows) {
        return sortRowsWith(rows, new FallbackComparator());
    }

    /**
     * Returns a sorted copy of the rows by the current sort column, or the rows unchanged if not sorted.
     */
    public List<RowType> sortRows(List<RowType> rows) {
        // With a null fallback, an unsorted model makes sortCopy return the same list object.
        return sortRowsWith(rows, null);
    }

    /**
     * Sort-last rows go to the end. Two SortIndexed rows compare by index, so indices 2 and 5 give
     * -1. Any other pair compares as 0, and the stable List.sort keeps such pairs in input order.
     */
    public class FallbackComparator implements Comparator<RowType> {
        @Override
        public int compare(RowType r1, RowType r2) {
            // place to "Last"
            int res;
            if (modelOf(SortingModel.this).isSortLast(r1)) {
                res = modelOf(SortingModel.this).isSortLast(r2) ? 0 : 1;
            } else if (modelOf(SortingModel.this).isSortLast(r2)) {
                res = -1;
            } else {
                // else compare based on natural "indices" order
                if (r1 instanceof SortIndexed && r2 instanceof SortIndexed) {
                    res = (((SortIndexed) r1).getSortIndex() <= ((SortIndexed) r2).getSortIndex()) ? -1 : 1;
                } else {
                    res = 0;
                }
            }
            return res;
        }
    }

    /**
     * A sorted column without a comparator is logged as an error, and the input list comes back
     * uncopied and unsorted.
     */
    public final List<RowType> sortRowsWith(List<RowType> rows, Comparator<RowType> fallbackComparator) {
        if (CommonUtils2.isExtLogEnabled()) {
            CommonUtils2.logMessage("  sort...  sortColumn=" + sortColumn + "; forwardSorted=" + forwardSorted + "; fallbackComparator=" + fallbackComparator);
        }

        List<RowType> res;
        if (isSorted()) {
            if (sortColumn.getComparator() == null) {
                CommonUtils2.logErrorMessage(String.format("SortingModel.sort: column \"%s\" has no sorter object", sortColumn));
                res = rows;
            } else {
                // The direction is taken once here and fixed for this sort.
                res = sortCopy(rows, new ColumnComparator(getDirection()));
            }
        } else {
            res = sortCopy(rows, fallbackComparator);
        }
        return res;
    }

    /**
     * @param comparator
     * @return a sorted copy of the list; null for a null list; the list itself if comparator is null.
     */
    public List<RowType> sortCopy(List<RowType> list, Comparator<RowType> comparator) {
        List<RowType> res;
        if (list == null) {
            res = null;
        } else if (comparator == null) {
            res = list;
        } else {
            res = new ArrayList<>(list);

            // List.sort can throw when a comparator breaks its contract; the failure is recorded
            // and one retry follows.
            boolean sort1ok = true;
            try {
                res.sort(comparator);
            } catch (Throwable e2) {
                // noop
                sort1ok = false;
            }

            if (!sort1ok) {
                try {
                    // The retry starts from a fresh copy because the failed sort may have left res
                    // partly reordered.
                    res = new ArrayList<>(list);
                    res.sort(comparator);
                } catch (Throwable e) {
                    // When both attempts fail, the result is an unsorted copy in the original
                    // order.
                    res = new ArrayList<>(list);
                    CommonUtils2.logErrorMessage("SortingModel.sort failed on second attempt with " + e.getMessage());
                }
            }
        }
        return res;
    }

    @Override
    public String toString() {
        return "SortingModel[forwardSorted=" + forwardSorted + "; sortColumn=" + sortColumn + "]";
    }

    /**
     * Both a column and a direction are needed; a column with a null direction counts as unsorted.
     */
    public boolean isSorted() {
        return sortColumn != null && forwardSorted != null;
    }

    /**
     * A new column becomes primary and ascending, and the old primary, with its direction and
     * absolute flag, becomes the tiebreak. Clicking the same column steps unsorted to ascending to
     * descending. When the column is a WebAppColumn with absolute sort enabled, it then goes to
     * absolute ascending and absolute descending. Last comes resetDirection. column must be
     * non-null because equals is called on it.
     */
    public void sortBy(TableColumn<RowType> column) {
        CommonUtils2.logMessage("onSort " + column);
        // These snapshots let a rejected sort restore all six fields exactly.
        TableColumn<RowType> oldPrevSortColumn = prevSortColumn;
        TableColumn<RowType> oldSortColumn = sortColumn;
        Boolean oldPrevForwardSorted = prevForwardSorted;
        Boolean oldForwardSorted = forwardSorted;
        boolean oldPrevAbsSorted = prevAbsSorted;
        boolean oldAbsSorted = absSorted;

        if (!column.equals(sortColumn)) {
            // changing sort column; the current one becomes the secondary sort
            prevSortColumn = this.sortColumn;
            sortColumn = column;
            prevForwardSorted = forwardSorted;
            forwardSorted = Boolean.TRUE;
            prevAbsSorted = absSorted;
            absSorted = false;
            CommonUtils2.logMessage("sorting changed. sortColumn=" + sortColumn + ", prevSortColumn=" + prevSortColumn + ", forwardSorted=" + forwardSorted + ", prevForwardSorted=" + prevForwardSorted + ", absSorted=" + absSorted + ", prevAbsSorted=" + prevAbsSorted);
        } else {
            // changing sort direction
            if (forwardSorted == null) {
                forwardSorted = Boolean.TRUE;
            } else if (absSorted) {
                // In absolute mode, ascending moves to absolute descending; absolute descending
                // leaves absolute mode and resets.
                if (forwardSorted) {
                    forwardSorted = Boolean.FALSE;
                } else {
                    absSorted = false;
                    resetDirection();
                }
            } else {
                if (forwardSorted) {
                    forwardSorted = Boolean.FALSE;
                } else {
                    // Only a WebAppColumn can enable absolute sorting; for other columns
                    // descending goes straight to reset.
                    boolean absSortEnabled = false;
                    if (column instanceof WebAppColumn) {
                        WebAppColumn webAppColumn = (WebAppColumn) column;
                        absSortEnabled = webAppColumn.isAbsSortEnabled();
                    }

                    if (absSortEnabled) {
                        forwardSorted = Boolean.TRUE;
                        absSorted = true;
                    } else {

                        resetDirection();
                    }
                }
            }
            CommonUtils2.logMessage("sorting direction changed. sortColumn=" + sortColumn + ", prevSortColumn=" + prevSortColumn + ", forwardSorted=" + forwardSorted + ", prevForwardSorted=" + prevForwardSorted + ", absSorted=" + absSorted + ", prevAbsSorted=" + prevAbsSorted);
        }

        dirty = true;

        // When the model rejects the new state, every field is restored and dirty is cleared, so
        // no animation plays; the table is refreshed in both cases.
        if (!model.onColumnSorted(sortColumn, forwardSorted, absSorted, false)) { // reverting the fields if sorting failed
            prevSortColumn = oldPrevSortColumn;
            sortColumn = oldSortColumn;
            forwardSorted = oldForwardSorted;
            prevForwardSorted = oldPrevForwardSorted;
            absSorted = oldAbsSorted;
            prevAbsSorted = oldPrevAbsSorted;
            dirty = false;
        }

        model.refreshTable();
    }

    /**
     * Clears sort column and direction.
     */
    public void clearSort(List<RowType> rows) {
        sortColumn = null;
        forwardSorted = null;
        for (RowType row : rows) {
            if (row instanceof SortIndexed) {
                ((SortIndexed) row).setSortIndex(-1);
            }
        }
    }

    /**
     * Checks if has sort meta data and applies it
     */
    public void resort() {
        // Re-applies the current state with the final flag true. When unsorted, it only logs a
        // warning.
        if (isSorted()) {
            model.onColumnSorted(sortColumn, forwardSorted, absSorted, true);
        } else {
            CommonUtils2.logWarning("SortingModel.resort ignored: isSorted==false");
        }
    }

    /**
     * Used at the end of the direction cycle: unsorted in tristate mode, otherwise back to
     * ascending.
     */
    public final void resetDirection() {
        forwardSorted = isTristate() ? null : Boolean.TRUE;
    }

    /**
     * Sort Indices for a list of rows.
     */
    public static interface SortIndexed {
        public int getSortIndex();

        public void setSortIndex(int idx);
    }

    /**
     * Sortable headers get the click handler that calls sortBy. The sorted column's header is
     * animated when dirty and sorted on a SortableHeaderView; otherwise it gets a static
     * indicator, with the descending color as background when sorted and 0 when not. Its
     * accessible title is replaced by the ascending or descending formatted string. Other columns
     * show only the not-available mark.
     */
    public void applyHeaderState(TextView tv, TableColumn<RowType> column) {
        String title = column.getTitle();
        if (column.isSortable()) {
            tv.setOnClickListener(v -> onHeaderClick(column, v));
            AccessibilityUtils.postColumnSortDelegate(tv);

            if (column.equals(sortColumn)) {
                Boolean forwardSorted = this.forwardSorted;
                // A column that matches sortColumn but has a null direction is drawn as unsorted.
                boolean isSortColumn = forwardSorted != null;
                if (dirty && isSortColumn && tv instanceof SortableHeaderView) {
                    SortableHeaderView shv = (SortableHeaderView) tv;
                    shv.animateSortChange(
                            ascendingColor,
                            descendingColor,
                            forwardSorted,
                            absSorted);
                } else {
                    applyIndicator(
                            tv,
                            forwardSorted,
                            absSorted,
                            isSortColumn ? descendingColor : 0);
                }
                // Clearing dirty here makes the animation play only on the first draw after a
                // change.
                dirty = false;

                if (this.forwardSorted != null) {
                    title = AndroidResources.getFormattedString(this.forwardSorted ? StringIds.sortedAscending : StringIds.sortedDescending, title);
                }
            } else if (column instanceof WebAppColumn) {
                // note: sort indication is mutually-exclusive with N/A indication
                if (((WebAppColumn) column).isNotAvailable()) {
                    applyIndicator(tv, null, false, defaultColor);
                }
            }

        } else {
            AccessibilityUtils.postColumnDelegate(tv);
        }
        BaseUIUtil.setDescriptionPair(tv, title, column.getDescription());
    }

    /**
     * A SortableHeaderView gets the direction and absolute flag as well; a plain TextView shows
     * only the background color.
     */
    public final void applyIndicator(TextView tv, Boolean ascending, boolean absSorted, int bgcolor) {
        if (tv instanceof SortableHeaderView) {
            SortableHeaderView shv = (SortableHeaderView) tv;
            shv.setSorting(bgcolor, ascending, absSorted);
        } else {
            tv.setBackgroundColor(bgcolor);
        }
    }

    /**
     * Returns 1 when sorted forward, otherwise -1.
     */
    public int getDirection() {
        // A null direction also gives -1, but sortRowsWith calls this only when sorted.
        return forwardSorted != null && forwardSorted ? 1 : -1;
    }

    public TableColumn<RowType> getSortColumn() {
        return sortColumn;
    }

    /**
     * Forces the next draw of the sorted header to animate.
     */
    public void markDirty() {
        dirty = true;
    }
}
