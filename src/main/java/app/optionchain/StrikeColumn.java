/*
 * Builds the middle strike column of the option chain. Unlike the side columns, it extends
 * AbstractRecordColumn directly and uses the middle-cell layout. Its holder shows the row's strike
 * and colors the cell background by which order sides the row's call and put legs carry. The
 * colors are resolved once per holder from theme attributes through the ColorResolver, and the
 * one-argument createHolder passes a resolver that returns 0 for every attribute.
 */
package app.optionchain;

import android.view.View;

import atws.app.R;
import atws.shared.activity.combo.OptionChainRow;
import atws.shared.ui.table.AbstractRecordColumn;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import app.columnids.MarketField;
import app.events.ColorResolver;
import app.model.BaseRow;
import chaindata.OptionContract;

import control.OrderSide;

public class StrikeColumn extends AbstractRecordColumn {
    public static final int strikeColumnWeight = AndroidResources.getInteger(R.integer.strike_column_weight);

    public static TableColumn<? extends BaseRow> create() {
        StrikeColumn rc = new StrikeColumn(strikeColumnWeight);
        rc.setCellLayout(R.layout.option_chain_middle_cell);
        return rc;
    }

    public StrikeColumn(int columnWeight) {
        // The column has an empty header, lists the single ID_0 field and uses an alignment value
        // different from the side columns.
        super("oc.s", columnWeight, 17, 0, "");
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{MarketField.ID_0};
    }

    @Override
    public ColumnHolder createHolder(View view) {
        return createHolder(view, new ColorResolver() {
            @Override
            public int resolveColor(int resId) {
                return 0;
            }
        });
    }

    /**
     * The three colors are resolved here, so they are read once per holder rather than on every
     * bind.
     */
    public ColumnHolder createHolder(final View cellView, ColorResolver colorResolver) {
        final int commonBlue = colorResolver.resolveColor(R.attr.buy_blue_5);
        final int commonRed = colorResolver.resolveColor(R.attr.common_red_5);
        final int mixedColor = colorResolver.resolveColor(R.attr.buy_sell_color);
        // Built with callSide false, because the strike cell covers both sides; the extra false
        // goes to the holder's four-argument constructor.
        return new OptionChainRowHolder(cellView, false, colorResolver, false) {
            @Override
            public void setRowColors(OptionChainRow row, int fgColor, int factColor) {
                String str = row.getStrike();
                this.primaryText.setText(str);
                BaseUIUtil.setDescriptionPair(cellView, str, "OPTION_CHAIN_MIDDLE_COLUMN");
                bindBackground(row, cellView);
            }

            public final void bindBackground(OptionChainRow row, View view2) {
                // true selects the call-side leg and false the put-side leg, matching the callSide
                // flag that the side columns pass.
                OptionContract leg = row.getSideModel(true);
                OptionContract leg2 = row.getSideModel(false);
                // 1 = buy only, 2 = sell only, 3 = buy and sell
                int mask = sideFlag(leg.getOrderSide()) | sideFlag(leg2.getOrderSide());
                // The flags combine with OR, so two BUY legs still give 1|1 = 1, and BUY with SELL
                // gives 1|2 = 3; 0 means neither leg has a side.
                switch (mask) {
                    case 1:
                        view2.setBackgroundColor(commonBlue);
                        return;
                    case 2:
                        view2.setBackgroundColor(commonRed);
                        return;
                    case 3:
                        view2.setBackgroundColor(mixedColor);
                        return;
                    default:
                        // The background is cleared explicitly, so a cell that an earlier row
                        // colored loses that color when this row has no sides.
                        view2.setBackgroundColor(AndroidResources.getColor(android.R.color.transparent));
                        return;
                }
            }

            // Any side other than BUY or SELL, including null, maps to 0.
            public final int sideFlag(OrderSide side) {
                if (side == OrderSide.BUY) {
                    return 1;
                }
                if (side == OrderSide.SELL) {
                    return 2;
                }
                return 0;
            }
        };
    }
}
