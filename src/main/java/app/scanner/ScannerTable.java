/*
 * Base adapter for scanner result tables. It packs the optional columns into a fixed order,
 * supplies a scanner quote model as the row selection, and titles the indicator and price columns
 * from the model's helper. Subclasses pass whichever columns they show, and refreshColumns
 * relabels them and redraws.
 */
package app.scanner;

import android.app.Activity;

import utils.CommonUtils2;
import atws.shared.ui.table.AskColumn;
import atws.shared.ui.table.BidColumn;
import atws.shared.ui.table.DescriptionColumn;
import atws.shared.ui.table.ErrorColumn;
import atws.shared.ui.table.IndicatorColumn;
import atws.shared.ui.table.LastPriceColumn;
import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.TableAdapter2;
import atws.shared.ui.table.TableColumn;
import scanner.ScannerTableModel;

public abstract class ScannerTable extends TableAdapter2 {
    public final LastPriceColumn priceColumn;
    public final IndicatorColumn sizeColumn;

    /**
     * Counts the non-null columns, then fills an array of that size in the order description, last
     * price, indicator, bid, ask, error, skipping nulls. With description, last price and ask
     * given, the result is [description, last price, ask]; with all six null it is empty.
     */
    public static TableColumn[] buildColumns(DescriptionColumn descriptionColumn, LastPriceColumn lastPriceColumn, IndicatorColumn indicatorColumn, BidColumn bidColumn, AskColumn askColumn, ErrorColumn errorColumn) {
        int i = 0;
        int i2 = (descriptionColumn != null ? 1 : 0) + 0;
        if (lastPriceColumn != null) {
            i2++;
        }
        if (indicatorColumn != null) {
            i2++;
        }
        if (bidColumn != null) {
            i2++;
        }
        if (askColumn != null) {
            i2++;
        }
        if (errorColumn != null) {
            i2++;
        }
        TableColumn[] tableColumnArr = new TableColumn[i2];
        if (descriptionColumn != null) {
            tableColumnArr[0] = descriptionColumn;
            i = 1;
        }
        if (lastPriceColumn != null) {
            tableColumnArr[i] = lastPriceColumn;
            i++;
        }
        if (indicatorColumn != null) {
            tableColumnArr[i] = indicatorColumn;
            i++;
        }
        if (bidColumn != null) {
            tableColumnArr[i] = bidColumn;
            i++;
        }
        if (askColumn != null) {
            tableColumnArr[i] = askColumn;
            i++;
        }
        if (errorColumn != null) {
            tableColumnArr[i] = errorColumn;
        }
        // the scanner's row layout holds each column's cell: their holders are made on the row view
        for (TableColumn column : tableColumnArr) {
            column.setDynamic(false);
        }
        return tableColumnArr;
    }

    @Override
    public RowSelection createRowSelection(TableAdapter2 tableAdapter2) {
        // Supplies a scanner quote model built around this table; getScannerRowModel casts the
        // table's model to that type.
        return new ScannerQuoteTableModel((ScannerTable) tableAdapter2);
    }

    public ScannerQuoteTableModel getScannerRowModel() {
        return (ScannerQuoteTableModel) getModel();
    }

    /**
     * Null title and subtitle become empty headers. The indicator column gets the title and the
     * price column the subtitle, so both columns must be present when this runs.
     */
    public void refreshColumns() {
        ScannerTableModel helper = getScannerRowModel().getHelper();
        this.sizeColumn.setHeader(CommonUtils2.nullToEmpty(helper.getTitle()));
        this.priceColumn.setHeader(CommonUtils2.nullToEmpty(helper.getSubtitle()));
        refresh();
    }

    /**
     * Headers are set only when a model is passed; with a null model they stay as the columns were
     * built until refreshColumns is called.
     */
    public ScannerTable(Activity activity, ScannerQuoteTableModel scannerQuoteTableModel, int i, DescriptionColumn descriptionColumn, LastPriceColumn lastPriceColumn, IndicatorColumn indicatorColumn, BidColumn bidColumn, AskColumn askColumn, ErrorColumn errorColumn) {
        super(activity, scannerQuoteTableModel, i, buildColumns(descriptionColumn, lastPriceColumn, indicatorColumn, bidColumn, askColumn, errorColumn));
        this.priceColumn = lastPriceColumn;
        this.sizeColumn = indicatorColumn;
        if (scannerQuoteTableModel != null) {
            refreshColumns();
        }
    }
}
