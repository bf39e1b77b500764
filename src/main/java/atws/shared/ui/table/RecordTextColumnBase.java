/*
 * Narrows RecordCellHolder to Record sources: getRawValue passes Records to the abstract
 * getRecordValue and returns "" for anything else. computeColor and getDefaultColor both use
 * getPreferredWidth's colour when it is not the Integer.MAX_VALUE sentinel. Otherwise computeColor
 * falls back to the superclass colour, and getDefaultColor falls back to the settings provider's
 * colour for the cell text.
 */
package atws.shared.ui.table;

import android.view.View;

import control.ColumnDataSource;
import control.Record;
import app.model.BaseRow;
import app.navigation.AppPlatformHolder;

public abstract class RecordTextColumnBase extends RecordCellHolder {

    public RecordTextColumnBase(View v, int layout, int alignment) {
        super(v, layout, alignment);
    }

    @Override
    public int computeColor(BaseRow item, int color) {
        int colorFromRecord = getPreferredWidth(item);
        return colorFromRecord == Integer.MAX_VALUE ? super.computeColor(item, color) : colorFromRecord;
    }

    @Override
    public String getRawValue(ColumnDataSource record) {
        return record instanceof Record ? getRecordValue((Record) record) : "";
    }

    @Override
    public int getDefaultColor(BaseRow item) {
        // The sentinel check here matches the one in computeColor, so a coloured value text
        // overrides both the computed and the default colour.
        int id = getPreferredWidth(item);
        return id == Integer.MAX_VALUE ?
                AppPlatformHolder.getSettingsProvider().getValueColor(getCellText(item), getContext()) :
                id;
    }

    public abstract String getRecordValue(Record record);
}
