/*
 * Builds the option chain last column. create() gives it the side weight and the text-cell layout,
 * and its holder fills each cell from an OptionChainRow for one side. The top line shows the row's
 * getVega value, and the second line shows the open interest, colored by BaseUIUtil.getColorFor
 * from the high and open interest strings.
 */
package app.optionchain;

import android.view.View;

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

public class LastColumn extends OptionChainColumn {
    public static final int sideColumnWeight = AndroidResources.getInteger(R.integer.side_column_weight);

    public static TableColumn<? extends BaseRow> create() {
        LastColumn lc = new LastColumn(sideColumnWeight);
        lc.setCellLayout(R.layout.option_chain_text_cell);
        return lc;
    }

    public LastColumn(int columnWeight) {
        // There is no initCells call here, so the cell layout is set only by create().
        super("oc.l", columnWeight, 8388613, 0, AndroidResources.getString(R.string.LAST));
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.ID_0, MarketField.ID_1};
    }

    @Override
    public ColumnHolder createHolder(final View cellView, final boolean callSide, final ColorResolver resolver) {
        return new OptionChainRowHolder(cellView, callSide, resolver) {
            @Override
            public void setRowColors(OptionChainRow row, int fgColor, int factColor) {
                String high = row.getHigh(callSide);
                String openInterest = row.getOpenInterest(callSide);
                // Only this value and the open interest pass through nullToEmpty; high goes to
                // getColorFor as it is, which may be null.
                String last = CommonUtils2.nullToEmpty(row.getVega(callSide));
                // The accessibility description uses the same text as the top line.
                BaseUIUtil.setDescriptionPair(cellView, last, "OPTION_CHAIN_LAST_COLUMN");
                this.primaryText.setTextColor(fgColor);
                this.primaryText.setText(last);
                this.secondaryText.setText(CommonUtils2.nullToEmpty(openInterest));
                this.secondaryText.setTextColor(BaseUIUtil.getColorFor(high, openInterest, this.context));
                OptionChainIntents.colorizeRow(row, callSide, cellView, resolver);
            }
        };
    }
}
