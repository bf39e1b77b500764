package partitions;

import android.view.View;

import atws.shared.activity.partitions.PartitionedPortfolioRowType;

import app.portfolio.rows.PartitionedPortfolioRow;

/**
 * Section row of the partitioned portfolio in the trading app: the plain section with its title
 * and totals.
 */
public class SectionRowHolder extends SectionViewHolder {
    public SectionRowHolder(View row) {
        super(row);
    }

    @Override
    public View createRowView(PartitionedPortfolioRow row, PartitionedPortfolioRowType rowType) {
        bindSection(row.getSummary());
        return itemView;
    }
}
