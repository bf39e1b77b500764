/*
 * Defines an abstract instrument column whose cell shows a portfolio row's code, with a holder
 * that binds account-summary rows into a title and a subtitle. The shorter constructor uses the
 * INSTRUMENT string as the header title, while getTitle returns CONTRACT_DETAILS whatever title
 * was passed in.
 */
package atws.activity.portfolio;

import android.view.Gravity;
import android.view.View;

import atws.app.R;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextRowHolder;

import app.model.BaseRow;

import portfolio.AccountSummary;

import app.resources.AndroidResources;

import rows.PortfolioRow;

import utils.CommonUtils2;

public abstract class PortfolioContractDetailsColumn extends TableColumn {

    public PortfolioContractDetailsColumn(String columnId, int width, int maxWidth, int col2verticalPadding) {
        this(columnId, width, maxWidth, col2verticalPadding, AndroidResources.getString(R.string.INSTRUMENT));
    }

    @Override
    public String getTitle() {
        return AndroidResources.getString(R.string.CONTRACT_DETAILS);
    }

    @Override
    public Object getValue(BaseRow rowObject) {
        // Rows that are not rows.PortfolioRow yield null instead of failing the cast.
        if (!(rowObject instanceof PortfolioRow)) return null;
        return ((PortfolioRow) rowObject).getCode();
    }

    public PortfolioContractDetailsColumn(String id, int cW, int maxWidth, int verticalOffset, String title) {
        // The column is start-aligned in the COLUMN_0 slot and its cell text goes to the SYMBOL
        // view; the vertical offset sets the cell layout and maxWidth sets the header layout.
        super(id, cW, Gravity.START, R.id.COLUMN_0, new String[] { title });
        setCellLayout(verticalOffset);
        setCellViewId(R.id.SYMBOL);
        setHeaderLayout(maxWidth);
    }

    public static class ContractDetailsHolder extends TextRowHolder {

        public ContractDetailsHolder(View idsContainer) {
            super(idsContainer);
        }

        @Override
        public final void bindRow(BaseRow row) {
            if (!(row instanceof AccountSummary)) return;
            AccountSummary rowObject = (AccountSummary) row;
            if (rowObject.getTarget() == null) {
                CommonUtils2.logErrorMessage("no position for row: " + row);
                return;
            }
            CharSequence title = getTitleText(rowObject);
            setTitle(title);
            setSubtitle(getDefaultSubtitle());
            onRowBound(rowObject);
        }

        public CharSequence getTitleText(AccountSummary rowObject) {
            return rowObject.getCode();
        }

        public void onRowBound(AccountSummary rowObject) {}
    }
}
