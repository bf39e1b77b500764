/*
 * Defines the contract description column for live orders, prefering the ticker over the base
 * description. Its holder also indents child orders by resizing a gap view by the row's indent
 * level. The column uses a custom cell layout, and that layout must contain the
 * child_order_left_gap view the holder looks up.
 */
package app.jaltavio.columns;

import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.DescriptionTextColumn;
import app.jaltavio.LiveOrderRow;
import app.jaltavio.OrderGapHolder;
import app.model.BaseRow;
import app.resources.AndroidResources;
import utils.CommonUtils2;

public class ContractDetailsColumn extends DescriptionTextColumn {

    public static final int columnWeight = AndroidResources.getInteger(R.integer.orders_contracct_det_column_weight);

    public ContractDetailsColumn() {
        super("o.sy", columnWeight);
        setCellLayout(R.layout.live_orders_contract_and_addinfo_new);
    }

    @Override
    public ColumnHolder createHolder(View view) {
        return new ContractDetailsViewHolder(view);
    }

    @Override
    public Object getValue(BaseRow row) {
        // The row is cast to LiveOrderRow without a check, so this column expects only order rows.
        // An empty or missing ticker falls back to the superclass value.
        String symbol = ((LiveOrderRow) row).getTicker();
        if (CommonUtils2.isNotEmpty(symbol)) {
            return symbol;
        } else {
            return super.getValue(row);
        }
    }

    public static final class ContractDetailsViewHolder extends DescriptionTextColumn.DescriptionTextHolder {
        public final View gapView;

        public ContractDetailsViewHolder(View view) {
            super(view);
            // The gap view is looked up once per holder, so the layout set in the constructor has
            // to provide this id.
            this.gapView = view.findViewById(R.id.child_order_left_gap);
        }

        @Override
        public void bind(int position, BaseRow row) {
            super.bind(position, row);
            if (row instanceof LiveOrderRow) {
                int indentLevel = ((LiveOrderRow) row).getIndentLevel();
                // Both branches set the visibility, so a holder bound again for another row does
                // not keep the previous row's gap. Level 0 collapses the gap fully with GONE, not
                // INVISIBLE.
                if (indentLevel == 0) {
                    gapView.setVisibility(View.GONE);
                } else {
                    ViewGroup.LayoutParams params = gapView.getLayoutParams();
                    // The width comes from OrderGapHolder.toPixels for the indent level. It is
                    // written back through setLayoutParams so the view re-measures.
                    params.width = OrderGapHolder.toPixels(indentLevel);
                    gapView.setLayoutParams(params);
                    gapView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
