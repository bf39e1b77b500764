package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import app.columnids.MarketField;
import app.model.BaseRow;
import app.sorting.ValueComparator;
import atws.app.R;
import utils.CommonUtils2;
import atws.shared.util.BaseUIUtil;

import control.ColumnDataSource;
import control.Record;

/**
 * Market value of the row's position, shown like the unrealized and daily P&L columns next to it.
 */
public class MarketValueColumn extends AbstractRecordColumn {

    public MarketValueColumn() {
        super(Integer.MAX_VALUE, Gravity.CENTER_HORIZONTAL, R.id.mkt_value, new String[]{""});
    }

    public static TableColumn<? extends BaseRow> createColumn() {
        return TableColumn.withComparator(new MarketValueColumn(), ValueComparator.doubleComparator);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{
                MarketField.MARKET_VALUE,
        };
    }

    @Override
    public String extractText(ColumnDataSource record) {
        return ((Record) record).getMarketValue();
    }

    @Override
    public ColumnHolder createHolder(View view) {
        final View labelView = view.findViewById(R.id.mkt_value_label);
        return new RecordCellHolder(view, R.id.mkt_value, getColumnWidth()) {
            @Override
            public String getRawValue(ColumnDataSource ds) {
                Record r = (Record) ds;
                final String value = r.getMarketValue();
                BaseUIUtil.setDescriptionPair(view.findViewById(R.id.mkt_value), value, "MKT_VALUE");
                // Shown only for rows with a portfolio and a value that is not an error ("e:").
                int visibility = r.hasPortfolio() && CommonUtils2.isNotEmpty(value) && !value.startsWith("e:") ? View.VISIBLE : View.GONE;
                getTextView().setVisibility(visibility);
                labelView.setVisibility(visibility);
                applyStyle(r);
                return value;
            }

            @Override
            public void bindRow(BaseRow row) {
                if (row.isSelected()) {
                    getTextView().setVisibility(View.GONE);
                    labelView.setVisibility(View.GONE);
                } else {
                    super.bindRow(row);
                }
            }
        };
    }
}
