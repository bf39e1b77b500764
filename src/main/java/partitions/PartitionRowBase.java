package partitions;

import android.view.View;
import android.widget.TextView;

import app.portfolio.rows.PartitionedPortfolioRow;
import app.ui.AppUiUtil;

import atws.app.R;
import atws.shared.activity.partitions.PartitionedPortfolioRowType;
import atws.shared.util.BaseUIUtil;

/**
 * Holder of one position row of a partitioned portfolio: its title, P&L and market value, read from
 * the row's actions. Subclasses decorate the row and may shorten the title.
 */
public abstract class PartitionRowBase extends PartitionRowViewHolder {
    public final TextView titleText;
    public final TextView pnlText;
    public final TextView marketValueText;

    public PartitionRowBase(View row) {
        super(row);
        titleText = itemView.findViewById(R.id.title);
        pnlText = itemView.findViewById(R.id.pnl);
        marketValueText = itemView.findViewById(R.id.mkt_val);
    }

    /** Whether the row shows the column headers above it. */
    public boolean showsHeader() {
        return true;
    }

    /** The title as the row shows it; the row's own name by default. */
    public String adjustTitle(String title) {
        return title;
    }

    @Override
    public View createRowView(PartitionedPortfolioRow row, PartitionedPortfolioRowType rowType) {
        return bindRow(row, rowType);
    }

    /**
     * Fills the title, P&L and market value of the row; a missing value hides its label but keeps
     * its space.
     */
    public View bindRow(PartitionedPortfolioRow row, PartitionedPortfolioRowType rowType) {
        PartitionedPortfolioRow.RowActions actions = row.m_rowActions;
        if (actions == null) {
            return itemView;
        }
        if (titleText != null) {
            titleText.setText(adjustTitle(actions.getTitleText()));
        }
        String pnl = actions.getPnlText();
        if (pnlText != null) {
            pnlText.setText(pnl);
            pnlText.setTextColor(BaseUIUtil.getSignColor(pnl, getContext()));
            AppUiUtil.setInvisible(pnlText, pnl != null);
        }
        String marketValue = actions.getMarketValue();
        if (marketValueText != null) {
            marketValueText.setText(marketValue);
            AppUiUtil.setInvisible(marketValueText, marketValue != null);
        }
        return itemView;
    }
}
