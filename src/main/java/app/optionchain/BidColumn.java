/*
 * Builds the option chain bid column, in the same shape as the ask column with two differences. It
 * highlights in the holder's red color when the side's leg is set to SELL, and it forwards cell
 * taps to the table adapter that owns the list. Its holder shows the side's bid on the top line
 * and the formatted volume on the second. Its constructor does not call initCells, so the cell
 * layout comes only from setCellLayout in create().
 */
package app.optionchain;

import android.view.View;
import android.widget.ListView;

import atws.app.R;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import app.columnids.MarketField;
import app.events.ColorResolver;
import app.events.OptionChainIntents;
import app.model.BaseRow;
import app.text.CommonUtils2;

import control.OrderSide;

public class BidColumn extends OptionChainColumn {
    public static final int sideColumnWeight = AndroidResources.getInteger(R.integer.side_column_weight);

    public static TableColumn<? extends BaseRow> create() {
        BidColumn rc = new BidColumn(sideColumnWeight);
        rc.setCellLayout(R.layout.option_chain_text_cell);
        return rc;
    }

    public BidColumn(int columnWeight) {
        super("oc.b", columnWeight, 8388613, 0, AndroidResources.getString(R.string.BID));
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.BID_0, MarketField.BID_1};
    }

    @Override
    public ColumnHolder createHolder(final View cellView, final boolean callSide, final ColorResolver resolver) {
        return new OptionChainRowHolder(cellView, callSide, resolver) {
            @Override
            public void setRowSelected(ListView lv, int position, boolean result) {
                // The list's adapter must be an OptionChainTableAdapter.ColumnAdapter, or this
                // cast throws ClassCastException. The tap goes to the owning adapter with the
                // position, the selection flag and true.
                OptionChainTableAdapter adapter = ((OptionChainTableAdapter.ColumnAdapter) lv.getAdapter()).getOwner();
                adapter.onCellTapped(position, result, true);
            }

            @Override
            public void setRowColors(OptionChainRow row, int fgColor, int factColor) {
                // Locked means the leg is on the SELL side, which matches the red highlight used
                // below.
                boolean sideLocked = row.getSideModel(callSide).getOrderSide() == OrderSide.SELL;
                this.primaryText.setText(CommonUtils2.nullToEmpty(row.getBid(callSide)));
                this.primaryText.setTextColor(sideLocked ? this.redTextColor : fgColor);
                // askText holds the formatted row.getVolume value for this side and feeds both the
                // accessibility description and the second line.
                String askText = OptionChainRowHolder.formatPriceText(row.getVolume(callSide));
                BaseUIUtil.setDescriptionPair(cellView, askText, "OPTION_CHAIN_BID_COLUMN");
                this.secondaryText.setText(askText);
                this.secondaryText.setTextColor(sideLocked ? this.redTextColor : factColor);
                OptionChainIntents.colorizeRow(row, callSide, cellView, resolver);
            }
        };
    }
}
