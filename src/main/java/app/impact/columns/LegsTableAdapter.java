/*
 * Table column that shows a row's description text or, for restricted rows, a legs view filled
 * from the row's record. createHolder supplies LegsViewHolder, and its bindRow chooses between the
 * two; getFieldIds lists the market fields the column needs.
 */
package app.impact.columns;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.impact.orders.ImpactLegsView;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.DescriptionColumn;
import atws.shared.ui.table.LeftAlignedColumn;
import atws.shared.ui.table.TableAdapterListener;
import atws.shared.util.BaseUIUtil;

import app.columnids.MarketField;

import control.ColumnDataSource;
import control.Record;

import app.model.BaseRow;
import app.model.DisplayItem;


import utils.CommonUtils2;
import utils.HtmlFormatter;

public class LegsTableAdapter extends LeftAlignedColumn implements TableAdapterListener {
    @Override // atws.shared.ui.table.LeftAlignedColumn, atws.shared.ui.table.TableAdapterListener
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.SYMBOL, MarketField.COMPANY_NAME, MarketField.SEC_TYPE, MarketField.DESCRIPTION, MarketField.EXCHANGE, MarketField.EXPIRY, MarketField.COMBO_LEGS};
    }

    @Override // atws.shared.ui.table.LeftAlignedColumn, atws.shared.ui.table.TableAdapterListener
    public ColumnHolder createHolder(View cellView) {
        return new LegsViewHolder(cellView);
    }

    public class LegsViewHolder extends DescriptionColumn.DescriptionHolder {
        public ImpactLegsView legsView;

        public LegsViewHolder(View cellView) {
            super(cellView);
            this.legsView = (ImpactLegsView) cellView.findViewById(R.id.legs);
        }

        @Override // atws.shared.ui.table.DescriptionColumn.DescriptionHolder
        public void bindRow(BaseRow row) {
            // Selected rows keep the text view's space (INVISIBLE, 4) while restricted rows drop
            // it (GONE, 8). In both cases the text is cleared to one empty line and base binding
            // is skipped.
            if (row.isSelected() || row.isRestricted()) {
                getTextView().setVisibility(row.isRestricted() ? 8 : 4);
                getTextView().setMaxLines(1);
                getTextView().setText("");
            } else {
                getTextView().setVisibility(0);
                super.bindRow(row);
            }
            // The legs view is visible only for restricted rows, and only then is it filled; such
            // rows must be DisplayItem instances whose record is a Record.
            BaseUIUtil.setVisible(this.legsView, row.isRestricted());
            if (row.isRestricted()) {
                ColumnDataSource obj = ((DisplayItem) row).record();
                this.legsView.setLegs((Record) obj);
            }
        }

        /**
         * Left empty, so width changes from the base holder have no effect here.
         */
        @Override // atws.shared.ui.table.DescriptionColumn.DescriptionHolder
        public void setColumnWidth(int columnWidth) {
        }

        @Override // atws.shared.ui.table.DescriptionColumn.DescriptionHolder
        public void bindDescription(DisplayItem item) {
            TextView descriptionView = getTextView();
            String description = item.getDescription();
            // An empty description hides the text view entirely rather than leaving a blank line.
            if (CommonUtils2.isEmpty(description)) {
                getTextView().setVisibility(8);
                descriptionView.setText("");
                return;
            }
            descriptionView.setVisibility(0);
            // A null result from the formatter is shown as empty text.
            descriptionView.setText(CommonUtils2.nullToEmpty(HtmlFormatter.format(description)));
        }

        @Override // atws.shared.ui.table.DescriptionColumn.DescriptionHolder
        public void setSecondaryText(CharSequence desc) {
        }
    }
}
