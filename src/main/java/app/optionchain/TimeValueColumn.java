/*
 * Defines an option chain column that shows one value for each side of a strike row. The cell text
 * comes from the row's close value for that side, while extractText reads the record's time value.
 * createColumn builds the column with the configured weight and text cell layout. createHolder
 * returns a holder whose setRowColors sets the text, the text color, a description pair and the
 * row coloring.
 */
package app.optionchain;

import android.view.Gravity;
import android.view.View;

import app.resources.AndroidResources;
import utils.StringUtils;
import app.events.ColorResolver;
import app.events.OptionChainIntents;
import app.columnids.MarketField;
import app.model.BaseRow;

import atws.app.R;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import control.ColumnDataSource;
import control.Record;

public class TimeValueColumn extends OptionChainColumn {

    public TimeValueColumn(int weight) {
        super("oc.time.val", weight, Gravity.END, 0, AndroidResources.getString(R.string.TIME_VALUE_PCT_FULL));
    }

    public static TableColumn<? extends BaseRow> createColumn() {
        TimeValueColumn result = new TimeValueColumn(timeValueColumnWeight);
        result.setCellLayout(R.layout.option_chain_text_cell);
        return result;
    }

    @Override
    public String getShortTitle() {
        return AndroidResources.getString(R.string.TIME_VALUE_PCT);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.TIME_VALUE};
    }

    @Override
    public String extractText(ColumnDataSource obj) {
        // The data source must be a Record, or this cast fails.
        return ((Record) obj).getTimeValue();
    }

    @Override
    public ColumnHolder createHolder(final View view, final boolean isRightSide, final ColorResolver colorResolver) {
        return new OptionChainRowHolder(view, isRightSide, colorResolver) {
            @Override
            public void setRowColors(OptionChainRow row, int fgColor, int bgColor) {
                String timeValueText = TimeValueColumn.this.getTimeValueText(row, isRightSide);
                // Null becomes empty, so neither the description nor the text view receives null.
                timeValueText = StringUtils.nullToEmpty(timeValueText);
                BaseUIUtil.setDescriptionPair(view, timeValueText, "OPTION_CHAIN_TIME_VALUE_COLUMN");
                primaryText.setText(timeValueText);
                primaryText.setTextColor(fgColor);
                OptionChainIntents.colorizeRow(row, isRightSide, view, colorResolver);
            }
        };
    }

    /**
     * Returns the row's close value for the requested side; this is what the cell displays.
     */
    public String getTimeValueText(OptionChainRow row, boolean isRightSide) {
        return row.getClose(isRightSide);
    }

    /**
     * Read from resources at class initialization and used by createColumn.
     */
    public static final int timeValueColumnWeight = AndroidResources.getInteger(R.integer.time_value_column_weight);
}
