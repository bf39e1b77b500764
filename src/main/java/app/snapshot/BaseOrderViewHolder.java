/*
 * Binds an order row into a table cell. The description gets highlighting based on the order's
 * side, the optional price view gets the row's price text, and the gap binder fills its gap
 * display when the constructor was asked to create it. Subclasses extend bindRow and call this
 * version first.
 */
package app.snapshot;

import utils.CommonUtils2;
import android.view.View;
import android.widget.TextView;

import app.ids.ViewIds;
import app.jaltavio.OrderGapHolder;
import app.jaltavio.TorviTecRow;
import app.model.BaseRow;

import atws.shared.ui.table.ColumnHolder;
import atws.shared.util.BaseUIUtil;

import control.OrderSide;

import logic.BaseOrderRow;

import utils.LinkUtils;

public abstract class BaseOrderViewHolder extends ColumnHolder {

    public final TextView descriptionView;
    public final TextView secondaryView;
    /**
     * Null unless useBboGap was true, and bindRow checks for null before using it.
     */
    public OrderGapHolder bboBinder;

    public BaseOrderViewHolder(View rootView, boolean useBboGap) {
        super(rootView);
        descriptionView = BaseUIUtil.findTextView(rootView, ViewIds.order_description);
        secondaryView = BaseUIUtil.findTextView(rootView, ViewIds.order_price);
        if (useBboGap) {
            bboBinder = new OrderGapHolder(rootView);
        }
    }

    @Override
    public void bindRow(BaseRow row) {
        // Rows that are not order rows, and selected rows, leave every view as it was.
        if (!(row instanceof BaseOrderRow) || row.isSelected()) {
            return;
        }

        if (row instanceof TorviTecRow) {
            TorviTecRow recurringRow = (TorviTecRow) row;
            // recurring investment rows are left unchanged
        } else {
            BaseOrderRow orderRow = (BaseOrderRow) row;
            // A null letter gives a null side to the highlighter, so the description is shown with
            // no side styling. A null description becomes empty text first.
            Character orderSide = orderRow.getLetter();

            descriptionView.setText(
                    LinkUtils.createHighlightedText(
                        descriptionView.getContext(),
                        CommonUtils2.nullToEmpty(orderRow.getDescription()),
                        orderSide == null ? null : OrderSide.fromChar(orderSide)
            ));

            if (secondaryView != null) {
                String priceText = orderRow.getPriceText();
                secondaryView.setText(priceText);
            }

            if (bboBinder != null) {
                bboBinder.bindGap(orderRow);
            }
        }
    }
}
