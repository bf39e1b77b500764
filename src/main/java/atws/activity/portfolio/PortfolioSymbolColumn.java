/*
 * Defines the portfolio symbol column, which sorts with a string comparator. Its SymbolViewHolder
 * shows the symbol as the title, a description line and a leg arrow. When the description is empty
 * and the company-name setting is on, it falls back to the target's unit, and it is hidden if
 * still empty. The default constructor and createPartitionSymbolColumn differ in id, width and
 * cell layout.
 */
package atws.activity.portfolio;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.util.BaseUIUtil;

import app.contract3.SecType;
import app.model.DisplayItem;

import portfolio.AccountSummary;

import app.resources.AndroidResources;

import app.sorting.ValueComparator;

import utils.CommonUtils2;

import app.ui.AppUiUtil;

public class PortfolioSymbolColumn extends PortfolioContractDetailsColumn {

    public static final int symbolWidth = AndroidResources.getInteger(R.integer.portfolio_symbol_width_port);
    public static final int partitionSymbolWidth = AndroidResources.getInteger(R.integer.partition_portfolio_symbol_width_port);

    public PortfolioSymbolColumn() {
        // Default portfolio variant, with id p.sy and the contract_and_addinfo_new cell layout.
        this("p.sy", symbolWidth, R.layout.table_header_cell, R.layout.contract_and_addinfo_new);
    }

    public static PortfolioSymbolColumn createPartitionSymbolColumn() {
        return new PortfolioSymbolColumn("pp.sy", partitionSymbolWidth, R.layout.table_header_cell, R.layout.partition_contract_and_addinfo);
    }

    @Override
    public ColumnHolder createHolder(View view) {
        return new SymbolViewHolder(view);
    }

    public PortfolioSymbolColumn(String ID, int width, int headerLayoutRes, int cellLayoutRes) {
        super(ID, width, headerLayoutRes, cellLayoutRes);
        // Rows are compared as strings, so sorting by this column is textual.
        setComparator(ValueComparator.stringComparator);
    }

    public static class SymbolViewHolder extends ContractDetailsHolder {
        public final int grayColor = AndroidResources.getColor(R.color.GRAY);
        public final View legArrow;

        public SymbolViewHolder(View itemView) {
            super(itemView);
            // Right-to-left layouts use a separate arrow view id.
            this.legArrow = itemView.findViewById(BaseUIUtil.isRtl() ? R.id.leg_arrow_rtl : R.id.leg_arrow);
        }

        /**
         * Whether the symbol column shows the row's local symbol in place of its symbol; no setting
         * of the code selects it yet, so the symbol is shown.
         */
        public boolean localSymbolMode;

        public boolean getDisplayMode() {
            return localSymbolMode;
        }

        /**
         * The description's colour for a sec type: gray for the internal tags, as for rows without a
         * sec type, else the theme's secondary text colour.
         */
        public int getSecTypeColor(String secTypeCode) {
            return DisplayItem.isInternalTag(secTypeCode) ? grayColor : BaseUIUtil.getThemeColor(getContext(), android.R.attr.textColorSecondary);
        }

        @Override
        public void onRowBound(AccountSummary rowData) {
            // A null sec type colours the description gray.
            final SecType secType = rowData.getSource();
            setTitle(rowData.getSymbolText(getDisplayMode()));
            TextView secondaryTextView = getDescriptionView();
            // Layouts without a description view skip the whole description step.
            if (secondaryTextView != null) {
                String description = rowData.getDescription();
                if (CommonUtils2.isEmptyText(description)) {
                    if (TwsPersistentSettings.instance.isShowCompanyName()) {
                        // With the setting on and no description, getTarget() must not be null
                        // here.
                        description = rowData.getTarget().getUnit();
                    }
                }
                if (CommonUtils2.isNotEmpty(description)) {
                    secondaryTextView.setVisibility(View.VISIBLE);
                    secondaryTextView.setText(description);
                } else {
                    secondaryTextView.setVisibility(View.GONE);
                }
                secondaryTextView.setTextColor(secType != null ? getSecTypeColor(secType.getCode()) : grayColor);
            }

            // The leg arrow is visible exactly when the row is enabled.
            AppUiUtil.setVisible(legArrow, rowData.isEnabled());
        }
    }
}
