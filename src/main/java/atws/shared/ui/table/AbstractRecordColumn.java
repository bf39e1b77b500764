/*
 * Supplies cell values for table columns whose data comes from a row's record. getValue takes the
 * row's record snapshot and passes it to the subclass's extractText. When the column's comparator
 * is the shared double comparator, it parses that text as an amount so that sorting is numeric.
 * Rows that are not Recordable, and selected rows, have no record and get an empty string as their
 * value.
 */
package atws.shared.ui.table;

import app.ids.ColumnIds;
import app.model.BaseRow;
import app.model.Recordable;
import app.resources.AndroidResources;
import app.sorting.ValueComparator;

import control.ColumnDataSource;

import utils.NumberUtils;

public abstract class AbstractRecordColumn extends ColumnBase<BaseRow> implements TableAdapterListener{

    /**
     * Width percentage shared by subclasses such as LowColumn, read from resources once when the
     * class loads.
     */
    public static final int defaultWidth = AndroidResources.getInteger(ColumnIds.defaultColumnWidth);

    public AbstractRecordColumn(String fieldCode, int wiPrc, int sortPriority, int id, String...chartTypes) {
        super(fieldCode, wiPrc, sortPriority, id, chartTypes);
    }

    /**
     * Uses "no" as the field code for columns that are not tied to a named field.
     */
    public AbstractRecordColumn(int wiPrc, int sortPriority, int id, String...chartTypes) {
        this("no", wiPrc, sortPriority, id, chartTypes);
    }

    /**
     * Returns the row's live record. Rows that are not Recordable and rows that are selected give
     * null.
     */
    public static ColumnDataSource getRecord(BaseRow row) {
        if (row instanceof Recordable) {
            Recordable rrow = (Recordable)row;
            if (!row.isSelected()) {
                return rrow.record();
            }
        }
        return null;
    }

    /**
     * Same checks as getRecord, but returns the snapshot; getValue reads cells through this
     * method.
     */
    public static ColumnDataSource getCellRecord(BaseRow row) {
        if (row instanceof Recordable) {
            Recordable rrow = (Recordable)row;
            if (!row.isSelected()) {
                return rrow.getRecordSnapshot();
            }
        }
        return null;
    }

    /**
     * Subclasses override this method to pull the cell text out of the record; this default
     * returns null.
     */
    public String extractText(final ColumnDataSource rec) {
        return null;
    }

    @Override
    public final Object getValue(BaseRow row) {
        ColumnDataSource rec = getCellRecord(row);
        if (rec == null) {
            return "";
        }

        String text = extractText(rec);

        // Compares by identity, so only the shared doubleComparator instance switches the value to
        // a parsed amount, e.g. the text "12.5" becomes the parsed number instead of staying a
        // string.
        if (getComparator() == ValueComparator.doubleComparator) {
            return NumberUtils.parseAmount(text);
        } else {
            return text;
        }
    }
}
