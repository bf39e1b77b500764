/*
 * Builds the option chain ask column and fills its cells. The create() factory gives it the shared
 * side weight and the text-cell layout, getFieldIds names the two ask market fields it depends on,
 * and createHolder returns a holder that fills each cell from an OptionChainRow for the call or
 * put side. When that side's leg is set to BUY, both text lines switch to the holder's buy color
 * in place of the colors passed in.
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

import control.OrderSide;

public class AskColumn extends OptionChainColumn {
    /**
     * Read once, when the class loads, from an integer resource that the other side columns also
     * read, so they all get the same weight.
     */
    public static final int sideColumnWeight = AndroidResources.getInteger(R.integer.side_column_weight);

    public static TableColumn<? extends BaseRow> create() {
        AskColumn rc = new AskColumn(sideColumnWeight);
        rc.setCellLayout(R.layout.option_chain_text_cell);
        return rc;
    }

    public AskColumn(int columnWeight) {
        // The constructor also calls initCells, so the cell layout is set even when create() is
        // not used.
        super("oc.a", columnWeight, 8388613, 0, AndroidResources.getString(R.string.ASK));
        initCells();
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.ASK_0, MarketField.ASK_1};
    }

    @Override
    public ColumnHolder createHolder(final View cellView, final boolean callSide, final ColorResolver resolver) {
        return new OptionChainRowHolder(cellView, callSide, resolver) {
            @Override
            public void setRowColors(OptionChainRow row, int fgColor, int factColor) {
                // Only a BUY leg counts as locked here; a SELL leg or no side keeps fgColor and
                // factColor.
                boolean sideLocked = row.getSideModel(callSide).getOrderSide() == OrderSide.BUY;
                // The top line shows row.getLast for this side, with null turned into empty text.
                this.primaryText.setText(CommonUtils2.nullToEmpty(row.getLast(callSide)));
                this.primaryText.setTextColor(sideLocked ? this.buyTextColor : fgColor);
                // The same formatted ask string goes to the accessibility description and to the
                // second line, so the two always match.
                String askText = OptionChainRowHolder.formatPriceText(row.getAsk(callSide));
                BaseUIUtil.setDescriptionPair(cellView, askText, "OPTION_CHAIN_ASK_COLUMN");
                this.secondaryText.setText(askText);
                this.secondaryText.setTextColor(sideLocked ? this.buyTextColor : factColor);
                OptionChainIntents.colorizeRow(row, callSide, cellView, resolver);
            }
        };
    }
}
