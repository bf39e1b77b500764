/*
 * Turns a reply's repeated STRATEGY_ROW groups into rows of cells, using a header row to give each
 * cell its column. Without a known header, a first pass collects only the header row and a second
 * pass parses the data rows against it. With a known header, a single pass parses data rows only.
 * Rows with the same id are then reduced to the last one.
 */
package pdf.strategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import app.message.FixParser;
import app.message.FixToken;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import app.text.DelimitedTokenizer;
import pdf.strategy.PdfStrategyRow.StrategyCell;
import utils.CommonUtils2;

public class PdfStrategyReply extends PdfReply {

    /**
     * The tag that starts each repeating group when the raw message is split.
     */
    public static final int[] columnTags = { FixTags.STRATEGY_ROW.getId() };

    public final List<PdfStrategyRow> m_rows;

    public PdfStrategyReply(MessageProxy message, PdfStrategyRow header) {
        super(message.getParsedMessage());
        this.m_rows = new ArrayList<PdfStrategyRow>();
        // first time we extract the rows we do not yet have the header and we
        // need to find it
        Vector groups = FixParser.splitGroupsByTags(columnTags, message.getMessage(), false);
        collectRows(groups, m_rows, header, header == null);
        removeDuplicateRows();
    }

    /**
     * Splits a row's text on "|" and builds one cell per piece. Header cells get columns from
     * their names, and data cells take the header column at index k, which skips over merged
     * columns. Example: pieces "a#colspan:2" and "b" give cell "a" with span 2 on header column 0,
     * and cell "b" on header column 2.
     */
    public static List<StrategyCell> parseRows(String rowId, String text, PdfStrategyRow header) {
        List<String> list = splitCells(text);
        List<StrategyCell> cells = new ArrayList<StrategyCell>();
        boolean isHeader = PdfStrategyRow.isHeaderId(rowId);
        for (int i = 0, k = 0; i < list.size(); i++, k++) {
            String cellVal = list.get(i);
            String colspanStr = "#colspan:";
            int span = 1;
            // With a header, the spans must not run past its cell count, or get(k) throws.
            PdfColumn column = header != null ? header.getCells().get(k).getColumn() : null;
            if (cellVal.contains(colspanStr)) {
                String spanStr = cellVal.substring(cellVal.indexOf(colspanStr) + colspanStr.length());
                cellVal = cellVal.substring(0, cellVal.indexOf(colspanStr));
                try {
                    span = Integer.valueOf(spanStr);
                } catch (NumberFormatException e) {
                    CommonUtils2.logErrorMessage("Failed to parse colspan! colspan :" + spanStr);
                }
            }
            if (span > 1) {
                // we must take in account space occupied by merging cells
                // -1 because current header cell was already taken into account
                k += span - 1;
            }
            // Header cells hold no value, only the column named by their text.
            cells.add(isHeader ? new StrategyCell(PdfColumn.fromName(cellVal), null) : new StrategyCell(column, cellVal, span));
        }
        return cells;
    }

    public static List<String> splitCells(String text) {
        DelimitedTokenizer tokenizer = new DelimitedTokenizer(text, "|", true);
        List<String> list = new ArrayList<String>();
        while (tokenizer.hasMoreTokens()) {
            list.add(tokenizer.nextToken());
        }
        return list;
    }

    /**
     * Non-null only when the constructor ran without a header, because only that path adds the
     * header row.
     */
    public PdfStrategyRow findHeader() {
        for (PdfStrategyRow row : m_rows) {
            if (row.isHeader()) {
                return row;
            }
        }
        return null;
    }

    /**
     * headersOnly is true only when no header is known. In that case groups are scanned up to the
     * first header row, which is the only row added. If exactly one row is found, the method calls
     * itself once with that header and headersOnly false to add the data rows. Otherwise it logs
     * and stops. The header row stays first in the list, where findHeader finds it.
     */
    public final void collectRows(Vector groups, List<PdfStrategyRow> rows, PdfStrategyRow header, boolean headersOnly) {
        for (int i = 0; i < groups.size(); i++) {
            Vector group = (Vector) groups.get(i);
            String strategyRow = null;
            String rowsRow = null;
            for (int k = 0; k < group.size(); k++) {
                FixToken token = (FixToken) group.get(k);
                FixTags.FixTagDescription tag = FixTags.findTag(token.getTag());
                if (tag == FixTags.STRATEGY_ROW) {
                    strategyRow = token.getValue();
                } else if (tag == FixTags.ROWS) {
                    rowsRow = token.getValue();
                }
            }
            if ((!headersOnly && !PdfStrategyRow.isHeaderId(strategyRow)) || (headersOnly && PdfStrategyRow.isHeaderId(strategyRow))) {
                PdfStrategyRow row = new PdfStrategyRow(strategyRow, parseRows(strategyRow, rowsRow, header));
                rows.add(row);
            }
            if (PdfStrategyRow.isHeaderId(strategyRow) && headersOnly) {
                break;
            }
        }
        if (headersOnly) {
            if (rows.size() != 1) {
                CommonUtils2.logErrorMessage("Incorect rows count on PDF header row location. Aborting!");
                return;
            }
            collectRows(groups, rows, rows.get(0), false);
        }
    }

    /**
     * Walks backwards so removals don't shift unvisited indices, and the last row with each id is
     * kept. Example: ids A, B, A leave B, A.
     */
    public final void removeDuplicateRows() {
        Set<String> ids = new HashSet<String>();
        for (int k = m_rows.size() - 1; k >= 0; k--) {
            if (!ids.add(m_rows.get(k).getRowId())) {
                m_rows.remove(k);
            }
        }
    }

    public List<PdfStrategyRow> getRows() {
        return m_rows;
    }
}
