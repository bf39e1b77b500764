package atws.impact.options;

import android.view.Gravity;
import android.view.View;

import app.model.BaseRow;
import app.model.DisplayItem;
import app.resources.AndroidResources;

import atws.app.R;
import atws.shared.ui.table.AbstractRecordColumn;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.RecordTextColumnBase;

import control.Record;

/**
 * The strike of each option chain row; it is a value of the chain row itself (its
 * OptionContract), not of the market data record.
 */
public class ImpactStrikeColumn extends AbstractRecordColumn {

    public ImpactStrikeColumn(String name, int width) {
        super(name, width, Gravity.CENTER, R.id.COLUMN_0, AndroidResources.getString(R.string.STRIKE));
        setCellLayout(R.layout.impact_change_column_cell);
        setHeaderLayout(R.layout.impact_table_header_cell);
    }

    public static String strikeOf(BaseRow row) {
        return row instanceof DisplayItem && ((DisplayItem) row).source instanceof ImpactOptionChainSubscription.OptionContract
            ? ((ImpactOptionChainSubscription.OptionContract) ((DisplayItem) row).source).getStrike() : "";
    }

    @Override
    public ColumnHolder createHolder(View rowView) {
        return new RecordTextColumnBase(rowView, R.id.TEXT, getColumnWidth()) {
            @Override
            public String getCellText(BaseRow row) {
                return strikeOf(row);
            }

            @Override
            public String getRecordValue(Record record) {
                return "";
            }
        };
    }
}
