package atws.impact.options;

import android.view.View;

import app.columns.PortfolioColumn;
import app.resources.AndroidResources;

import atws.app.R;

import control.Record;

import portfolio.Position;

/**
 * The expiry of the option position; a record-based position shows its record's expiry text.
 */
public class ImpactExpiryColumn extends PortfolioColumn {

    public ImpactExpiryColumn() {
        super("io.ex", AndroidResources.getInteger(R.integer.impact_expiry_column_options_with_perc), R.id.COLUMN_1, AndroidResources.getString(R.string.EXPIRY));
        setCellLayout(R.layout.impact_column_cell);
        setHeaderLayout(R.layout.impact_table_header_cell);
    }

    @Override
    public String getRecordValue(Record record) {
        return record.getExpiryText();
    }

    @Override
    public String getPortfolioValue(Position portfolio) {
        return portfolio.getExpiry();
    }

    @Override
    public PortfolioCellHolder createPortfolioHolder(View v) {
        return new PortfolioCellHolder(v, R.id.TEXT, getGravity()) {
            @Override
            public String formatCell(Position p) {
                return ImpactExpiryColumn.this.getDisplayText(p);
            }
        };
    }
}
