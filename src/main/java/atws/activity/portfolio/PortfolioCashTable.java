/*
 * Table column that shows cash rows of a portfolio. Each row's view holder fills a symbol label
 * and a signed, colored market value from the row's target position. createHolder makes the
 * column's holder. Binding acts only on AccountSummary rows and leaves other row types to the
 * superclass bind.
 */
package atws.activity.portfolio;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.model.BaseRow;

import partitions.PortfolioModelsAdapter;

import portfolio.AccountSummary;
import portfolio.Position;

import app.resources.AndroidResources;


import utils.CommonUtils2;

/**
 * Column for displaying cash currency in portfolio
 */
public class PortfolioCashTable extends TableColumn {

    public PortfolioCashTable() {
        // The no-argument form uses the "p.cash" command, while createCashTable builds the same
        // column with "pp.cash".
        this("p.cash");
    }

    public static PortfolioCashTable createCashTable() {
        return new PortfolioCashTable("pp.cash");
    }

    public PortfolioCashTable(String cmd) {
        // The column header is a one-entry array holding the localized SYMBOL string.
        super(cmd, 100, 3, R.id.COLUMN_0, new String[] {AndroidResources.getString(R.string.SYMBOL)});
    }

    @Override
    public ColumnHolder createHolder(View row) {
        return new PortfolioCashViewHolder(row, getColumnId());
    }

    public static class PortfolioCashViewHolder extends PortfolioModelsAdapter.PortfolioModelsRowViewHolder {

        public final TextView symbolView;
        public final PrivacyModeTextView marketValueView;
        public final TextView marketValueCaptionView;

        public PortfolioCashViewHolder(View theView, String id) {
            super(theView);
            symbolView = (TextView) theView.findViewById(R.id.SYMBOL);
            // The symbol and market value views are optional in the layout, so they are
            // null-checked here, but bindRow() writes them unchecked for AccountSummary rows.
            if (symbolView != null) {
                // Each description pair is registered with the view's current layout text and a
                // fixed key.
                BaseUIUtil.setDescriptionPair(symbolView, symbolView.getText().toString(), "SYMBOL");
            }
            marketValueView = (PrivacyModeTextView) theView.findViewById(R.id.MARKET_VALUE);
            if (marketValueView != null) {
                BaseUIUtil.setDescriptionPair(marketValueView, marketValueView.getText().toString(), "MARKET_VALUE");
            }
            marketValueCaptionView = (TextView) theView.findViewById(R.id.MARKET_VALUE_CAPTION);
            // The caption's description comes from the MARKET_VALUE string resource rather than
            // from its layout text.
            BaseUIUtil.setDescriptionOrRes(marketValueCaptionView, R.string.MARKET_VALUE, "MARKET_VALUE_CAPTION");
        }

        @Override
        public void bindRow(BaseRow row) {
            // The superclass bind runs first for every row type, and the cash fields below are set
            // only for AccountSummary rows.
            super.bindRow(row);

            if (row instanceof AccountSummary) {
                AccountSummary data = (AccountSummary) row;
                final Position cashPos = data.getTarget();
                // Without a target position there is nothing to show; the views are cleared.
                if (cashPos == null) {
                    CommonUtils2.logErrorMessage("no position for row: " + row);
                    symbolView.setText("");
                    marketValueView.setText("");
                    marketValueCaptionView.setVisibility(View.GONE);
                    return;
                }
                // The label is derived from the summary's code, not from the position.
                String code = BaseUIUtil.getTotalsLabel(data.getCode());
                symbolView.setText(code);

                String cash = cashPos.getMarketValue();
                // An empty or missing market value clears the text and hides its caption, so the
                // caption shows only beside a value.
                if (CommonUtils2.isNotEmpty(cash)) {
                    marketValueView.setText(cash);
                    // The text color follows the sign of the same market value string.
                    marketValueView.setTextColor(BaseUIUtil.getSignColor(cashPos.getMarketValue(), getContext()));
                    Typeface oldTypeface = marketValueView.getTypeface();
                    // Typeface.create keeps the current family and only switches the style: italic
                    // for a favorite position, normal otherwise. A reused holder therefore goes
                    // back to normal.
                    marketValueView.setTypeface(Typeface.create(oldTypeface, cashPos.isFavorite() ? Typeface.ITALIC : Typeface.NORMAL));
                    marketValueCaptionView.setVisibility(View.VISIBLE);
                } else {
                    marketValueView.setText("");
                    marketValueCaptionView.setVisibility(View.GONE);
                }
            }
        }

        public String toString() {
            return "PortfolioCashViewHolder[rowType=" + getRowType() + "]";
        }
    }
}
