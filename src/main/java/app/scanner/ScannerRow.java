/*
 * Defines a single table column, titled with columnName, whose cells are drawn by a
 * ScannerRowHolder reading text from the shared RowTextProvider. The holder receives 90 as its
 * percent-of-screen width, and the column reports -1 as its header id.
 */
package app.scanner;

import android.view.View;

import app.ids.ViewIds;

import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.RowTextProvider;
import atws.shared.ui.table.TableColumn;

public class ScannerRow extends TableColumn {

    public final RowTextProvider tableModel;

    public ScannerRow(String columnName, RowTextProvider tableModel) {
        super(90, 3, ViewIds.M6, new String[]{columnName});
        this.tableModel = tableModel;
        // a whole-row column: its holder is made on the row view itself
        setDynamic(false);
    }

    @Override
    public int getHeaderId() {
        return -1;
    }

    @Override
    public ColumnHolder createHolder(View root) {
        return new ScannerRowHolder(root, tableModel, 90);
    }

}
