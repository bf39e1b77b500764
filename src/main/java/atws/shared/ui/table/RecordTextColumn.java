/*
 * Base cell holder for columns whose text comes from a Record, with an optional per-row override
 * for colour. Subclasses supply getRecordValue; non-Record sources and null values both become an
 * empty string. The colour methods treat Integer.MAX_VALUE from getPreferredWidth as "no
 * preference" and then fall back to the inherited or settings-based colour.
 */
package atws.shared.ui.table;

import android.view.View;

import control.ColumnDataSource;
import control.Record;

import app.model.BaseRow;
import app.navigation.AppPlatformHolder;

public abstract class RecordTextColumn extends RecordCellHolder {
    public abstract String getRecordValue(Record rec);

    public RecordTextColumn(View view, int cellViewId, int gravity) {
        super(view, cellViewId, gravity);
    }

    @Override
    public int computeColor(BaseRow row, int color) {
        int preferredColor = getPreferredWidth(row);
        // Any value other than Integer.MAX_VALUE is returned as the colour, bypassing the
        // inherited computation.
        return preferredColor == Integer.MAX_VALUE ? super.computeColor(row, color) : preferredColor;
    }

    @Override
    public String getRawValue(ColumnDataSource r) {
        String result = "";
        if (r instanceof Record) {
            result = getRecordValue((Record) r);
        }
        if (result == null) {
            result = "";
        }
        return result;
    }

    @Override
    public int getDefaultColor(BaseRow row) {
        int preferredColor = getPreferredWidth(row);
        if (preferredColor == Integer.MAX_VALUE) {
            // Without a preference, the colour comes from the settings provider based on the
            // cell's current text.
            preferredColor = AppPlatformHolder.getSettingsProvider().getValueColor(getCellText(row), getContext());
        }
        return preferredColor;
    }
}
