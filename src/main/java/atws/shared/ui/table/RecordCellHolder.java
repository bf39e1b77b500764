/*
 * The abstract base for holders whose cell text comes from a row's record. getCellText finds the
 * record through AbstractRecordColumn.getRecord and hands it to the abstract getRawValue, giving
 * "" when there is none. getValueState combines the record, the source status and the
 * isHighlighted hook into a status colour, with 3 as the fallback. getPreferredWidth returns a
 * colour from BaseUIUtil.getColorFor when MarketDataAvailability marks the record's value text as
 * coloured. Otherwise it returns the Integer.MAX_VALUE sentinel, which RecordTextColumnBase
 * checks.
 */
package atws.shared.ui.table;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;
import control.ColumnDataSource;
import control.MarketDataAvailability;
import control.Record;
import app.model.BaseRow;
import app.model.DisplayItem;

public abstract class RecordCellHolder extends ColoredTextViewHolder implements ExtraWidthListener {

    public RecordCellHolder(View v, int layout, int alignment) {
        super(v, layout, alignment);
    }

    /**
     * Extenders of this class may implement it to customize highlighting.
     * By default it returns row.isSelectable()
     */
    public boolean isHighlighted(DisplayItem row) {
        return row.isSelectable();
    }

    public boolean isFlashEnabled() {
        return false;
    }

    public boolean isTickEnabled() {
        return false;
    }

    public boolean hasCustomLayout() {
        return false;
    }

    // Integer.MAX_VALUE when the record's value text calls for no special value
    public int getPreferredWidth(BaseRow item) {
        ColumnDataSource record = AbstractRecordColumn.getRecord(item);
        String t = record != null ? record.getValueText() : null;
        // The result comes from getColorFor; callers must compare it with Integer.MAX_VALUE before
        // using it as a colour.
        return MarketDataAvailability.isColored(t) ? BaseUIUtil.getColorFor(t, getCellText(item), getTextView().getContext()) : Integer.MAX_VALUE;
    }

    public void applyStyle(Record r) {
        // A null family keeps the default typeface, with the style set to italic or normal from
        // the record's flag.
        getTextView().setTypeface(null, r.isItalic() ? Typeface.ITALIC : Typeface.NORMAL);
    }

    @Override
    public void setExtraWidth(int width) {
        TextView tw = getTextView();
        // Views that are not a FixedColumnTextView ignore the extra width.
        if (tw instanceof FixedColumnTextView) {
            ((FixedColumnTextView) tw).extraWidth(width);
        }
    }

    @Override
    public String getCellText(BaseRow item) {
        ColumnDataSource record = AbstractRecordColumn.getRecord(item);
        return record == null ? "" : getRawValue(record);
    }

    public abstract String getRawValue(ColumnDataSource record);

    @Override
    public int getValueState(BaseRow item) {
        if (item instanceof DisplayItem && !item.isSelected()) {
            DisplayItem displayItem = (DisplayItem) item;
            // Casts the record to Record without a check, so DisplayItem rows must carry Record
            // instances.
            return BaseUIUtil.getStatusColor((Record) displayItem.record(), displayItem.getSource().getStatus(), isHighlighted(displayItem));
        } else {
            return 3;
        }
    }
}
