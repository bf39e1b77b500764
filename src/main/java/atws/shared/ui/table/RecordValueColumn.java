/*
 * Record cell whose text comes from getRecordText when the source is a Record, and is empty for
 * any other source. getPreferredWidth can override both the computed text color and the default
 * color.
 */
package atws.shared.ui.table;

import android.view.View;

import app.model.BaseRow;
import app.navigation.AppPlatformHolder;

import control.ColumnDataSource;
import control.Record;

/**
 * Custom cell holder for fixed layout values.
 */
public abstract class RecordValueColumn extends RecordCellHolder {

    public RecordValueColumn(View layout, int id, int wiPrc) {
        super(layout, id, wiPrc);
    }

    @Override
    public int computeColor(BaseRow row, int quoteFlagState) {
        int preferredWidth = getPreferredWidth(row);
        // A value of Integer.MAX_VALUE from getPreferredWidth falls back to coloring by quote
        // state; any other value is returned as the color itself.
        return preferredWidth == Integer.MAX_VALUE ? super.computeColor(row, quoteFlagState) : preferredWidth;
    }

    @Override
    public String getRawValue(final ColumnDataSource rec) {
        return rec instanceof Record ? getRecordText((Record) rec) : "";
    }

    public abstract String getRecordText(final Record rec);

    @Override
    public int getDefaultColor(BaseRow row) {
        int preferredWidth = getPreferredWidth(row);
        // Without an override, the settings provider picks the color from the cell's text.
        return preferredWidth == Integer.MAX_VALUE ? AppPlatformHolder.getSettingsProvider().getValueColor(getCellText(row), getContext()) : preferredWidth;
    }
}
