/*
 * A row of a strategy table: an id and its list of cells, each cell tying a value and a column
 * span to a column. The row with id "-1" is the header, whose cells carry columns but no values.
 * Data rows look up their values by column.
 */
package pdf.strategy;

import java.util.List;

import common.BaseUtils;

public class PdfStrategyRow {

    public static String HEADER_ID = "-1";

    public static class StrategyCell {

        public final PdfColumn m_column;
        public final String m_value;
        /**
         * The number of header columns the cell covers; 1 unless a colspan was given.
         */
        public final int m_span;

        public StrategyCell(PdfColumn column, String value, int span) {
            m_column = column;
            m_value = value;
            m_span = span;
        }

        public StrategyCell(PdfColumn column, String value) {
            this(column, value, 1);
        }

        public String getValue() {
            return m_value;
        }

        public PdfColumn getColumn() {
            return m_column;
        }

        @Override
        public String toString() {
            // The span is shown only when it is above 1.
            return m_column + ":" + m_value + (m_span > 1 ? " s:" + m_span : "");
        }
    }

    public final String m_rowId;
    /**
     * Stored as given, not copied, so changes to the caller's list show here.
     */
    public final List<StrategyCell> m_data;

    public static boolean isHeaderId(String rowId) {
        return BaseUtils.equalStrings(HEADER_ID, rowId);
    }

    public PdfStrategyRow(String rowId, List<StrategyCell> data) {
        m_rowId = rowId;
        m_data = data;
    }

    /**
     * Compares columns by identity and returns the first match, or null when no cell has that
     * column.
     */
    public String valueOf(PdfColumn column) {
        for (StrategyCell cell : m_data) {
            if (cell.getColumn() == column) {
                return cell.getValue();
            }
        }
        return null;
    }

    public String getRowId() {
        return m_rowId;
    }

    public List<StrategyCell> getCells() {
        return m_data;
    }

    public boolean isHeader() {
        return isHeaderId(m_rowId);
    }

    @Override
    public String toString() {
        return "PdfStrategyRow id:" + (isHeader() ? "HEADER" : m_rowId) + " data:" + m_data;
    }
}
