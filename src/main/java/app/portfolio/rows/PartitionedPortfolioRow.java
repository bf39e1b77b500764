package app.portfolio.rows;

import atws.shared.activity.partitions.PartitionedPortfolioRowType;

import portfolio.Position;
import portfolio.PositionData;
import rows.PortfolioRow;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the partitioned portfolio: a section or subsection with its summary, a position, cash,
 * pie or wizard row. Position rows carry their position like any portfolio row.
 */
public class PartitionedPortfolioRow extends PortfolioRow {
    public final String m_rowId;
    public final PartitionedPortfolioRowType m_rowType;
    public final SummaryItem m_summaryItem;
    public final RowActions m_rowActions;
    public PieData m_pieData;
    public WizardData m_wizardData;
    /**
     * Set while an expand or collapse of the table changes the height of this row.
     */
    public RowMetrics m_metrics;

    public PartitionedPortfolioRow(String rowId, PartitionedPortfolioRowType rowType, Position position, SummaryItem summaryItem, RowActions rowActions) {
        super(position);
        m_rowId = rowId;
        m_rowType = rowType;
        m_summaryItem = summaryItem;
        m_rowActions = rowActions;
    }

    public PartitionedPortfolioRow(String rowId, PartitionedPortfolioRowType rowType, PositionData positionData, SummaryItem summaryItem, RowActions rowActions) {
        super(positionData);
        m_rowId = rowId;
        m_rowType = rowType;
        m_summaryItem = summaryItem;
        m_rowActions = rowActions;
    }

    public String getRowId() {
        return m_rowId;
    }

    public PartitionedPortfolioRowType getRowType() {
        return m_rowType;
    }

    public SummaryItem getSummaryItem() {
        return m_summaryItem;
    }

    /**
     * The summary this row shows; null for a row without a summary item.
     */
    public PartitionSummary getSummary() {
        return m_summaryItem != null ? m_summaryItem.getSummary() : null;
    }

    public RowActions getRowActions() {
        return m_rowActions;
    }

    public PieData getPieData() {
        return m_pieData;
    }

    public WizardData getWizardData() {
        return m_wizardData;
    }

    public RowMetrics getMetrics() {
        return m_metrics;
    }

    @Override
    public String toString() {
        return "PartitionedPortfolioRow[id=" + m_rowId + ", type=" + m_rowType + "]";
    }

    /**
     * The totals of a section, subsection or partition, and the state of its rows on screen.
     */
    public static class PartitionSummary {
        public final String m_name;
        public final String m_accountId;
        public String m_titleText;
        public String m_pnlText;
        public String m_marketValue;
        public String m_value;
        public boolean m_visible = true;
        public boolean m_loading;
        public boolean m_expanded;
        public boolean m_disabled;
        public boolean m_expandable;
        /**
         * True when the partition can be managed from the investment advisor panel.
         */
        public boolean m_iaEligible;
        public final List<SummaryItem> m_items = new ArrayList<>();
        public final List<RowActions> m_rows = new ArrayList<>();

        public PartitionSummary(String name, String accountId) {
            m_name = name;
            m_accountId = accountId;
        }

        public String getName() {
            return m_name;
        }

        public String getAccountId() {
            return m_accountId;
        }

        public String getTitleText() {
            return m_titleText;
        }

        public String getPnlText() {
            return m_pnlText;
        }

        public String getMarketValue() {
            return m_marketValue;
        }

        public String getValue() {
            return m_value;
        }

        public boolean isVisible() {
            return m_visible;
        }

        public boolean isLoading() {
            return m_loading;
        }

        public void setLoading(boolean loading) {
            m_loading = loading;
        }

        public boolean isExpanded() {
            return m_expanded;
        }

        public boolean isDisabled() {
            return m_disabled;
        }

        public boolean isExpandable() {
            return m_expandable;
        }

        public boolean isIaEligible() {
            return m_iaEligible;
        }

        public List<SummaryItem> getItems() {
            return m_items;
        }

        public List<RowActions> getRows() {
            return m_rows;
        }

        /**
         * A single row summary stands for exactly one partition row.
         */
        public boolean isSingleRow() {
            return m_rows.size() == 1;
        }

        public boolean hasChildren() {
            return !m_items.isEmpty();
        }
    }

    /**
     * The total line of a section.
     */
    public static class PartitionTotal extends PartitionSummary {
        public PartitionTotal(String name, String accountId) {
            super(name, accountId);
        }
    }

    /**
     * What a partition row offers: opening its invest page or its read-only partition, expanding
     * it when it is a group.
     */
    public static class RowActions extends PartitionSummary {
        public final String m_partitionId;
        public final String m_partitionName;
        public boolean m_group;
        public boolean m_openInvest;
        public boolean m_roOpen;
        public boolean m_bottom;
        /**
         * The summary of the rows inside a group; null for a plain row.
         */
        public PartitionSummary m_nestedSummary;

        public RowActions(String name, String accountId, String partitionId, String partitionName) {
            super(name, accountId);
            m_partitionId = partitionId;
            m_partitionName = partitionName;
        }

        public String getPartitionId() {
            return m_partitionId;
        }

        public String getPartitionName() {
            return m_partitionName;
        }

        public boolean isGroup() {
            return m_group;
        }

        public boolean isOpenInvest() {
            return m_openInvest;
        }

        public boolean isRoOpen() {
            return m_roOpen;
        }

        /**
         * True for the last row of its section.
         */
        public boolean isBottom() {
            return m_bottom;
        }

        public PartitionSummary getNestedSummary() {
            return m_nestedSummary;
        }
    }

    /**
     * One entry of a section: a partition row or the section's total.
     */
    public static class SummaryItem {
        public final PartitionSummary m_summary;
        /**
         * True for an item shown on a section or subsection row.
         */
        public final boolean m_section;

        public SummaryItem(PartitionSummary summary, boolean section) {
            m_summary = summary;
            m_section = section;
        }

        public PartitionSummary getSummary() {
            return m_summary;
        }

        public boolean isSection() {
            return m_section;
        }
    }

    /**
     * The row that invites to build a portfolio with the strategy wizard or a money manager.
     */
    public static class WizardData {
    }
}
