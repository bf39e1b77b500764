/*
 * Base for columns aligned to the start edge with the column_no header; the no-argument
 * constructor uses id "no" and width 95.
 */
package atws.shared.ui.table;

import android.view.Gravity;

import app.ids.StringIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;

public abstract class LeftAlignedColumn extends TableColumn {

    public LeftAlignedColumn() {
        this("no", 95);
    }

    public LeftAlignedColumn(String id, int width) {
        super(id, width, Gravity.START, ViewIds.left_column, new String[]{AndroidResources.getString(StringIds.column_no)});
    }
}
