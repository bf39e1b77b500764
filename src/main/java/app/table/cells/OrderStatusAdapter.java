/*
 * Defines a table column whose cells show an order's status icon; for recurring-investment rows
 * they show an instruction and the next scheduled date instead. The holder looks up its views and
 * theme colors once per view. bindRow first lets the base holder fill the row, then replaces the
 * icon and, for recurring rows, the description and secondary texts.
 */
package app.table.cells;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import app.jaltavio.LiveOrderRow;
import app.jaltavio.TorviTecRow;
import app.model.BaseRow;
import app.resources.AndroidResources;
import app.snapshot.BaseOrderViewHolder;
import formatting.OrderRowUtils;

import atws.app.R;
import atws.shared.activity.jaltavio.StatusView;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import logic.BaseOrderRow;

import utils.DateFormats;

public class OrderStatusAdapter extends TableColumn<LiveOrderRow> {
    public static class StatusViewHolder extends BaseOrderViewHolder {
        public final ImageView statusIcon;
        public final View labelFill;
        public final int primaryTextColor;
        public final int accentColor;

        public StatusViewHolder(View view, boolean colorTabs) {
            super(view, colorTabs);
            this.statusIcon = (ImageView) view.findViewById(R.id.view_status);
            this.labelFill = view.findViewById(R.id.label_fill);
            this.primaryTextColor = BaseUIUtil.getThemeColorForView(view, R.attr.primary_text);
            this.accentColor = BaseUIUtil.getThemeColorForView(view, R.attr.colorAccent);
        }

        @Override
        public void bindRow(BaseRow baseRow) {
            super.bindRow(baseRow);
            // Selected rows, and rows that are not BaseOrderRow, keep whatever the base binding
            // produced.
            if ((baseRow instanceof BaseOrderRow) && !baseRow.isSelected()) {
                boolean isRecurring = baseRow instanceof TorviTecRow;
                // The fill label is hidden for recurring rows and shown for every other order row.
                BaseUIUtil.setVisible(this.labelFill, !isRecurring);
                int resId = 0;
                ColorStateList valueOf = null;
                if (isRecurring) {
                    TorviTecRow row = (TorviTecRow) baseRow;
                    this.statusIcon.setImageResource(R.drawable.ic_recurring_investments);
                    this.statusIcon.setImageTintList(ColorStateList.valueOf(this.accentColor));
                    this.descriptionView.setText(OrderRowUtils.formatInstruction(row.getInvestment()));
                    this.secondaryView.setText(AndroidResources.getFormattedString(R.string.RI_SCHEDULED_DATE, DateFormats.DATE_FORMAT.format(row.getInvestment().getNextMaturityDate())));
                    // The early return keeps the status icon logic below from overwriting the
                    // recurring icon and its tint.
                    return;
                }
                // The side value is compared with StatusView's colors. The red value means
                // cancelled; the black value gives a check mark tinted with the theme's primary
                // text color. Any other value is used directly as the tint of the pending icon.
                int status = ((BaseOrderRow) baseRow).getSideValue();
                if (status == StatusView.redColor) {
                    resId = R.drawable.ic_orders_cancelled;
                } else if (status == StatusView.blackColor) {
                    resId = R.drawable.ic_checked;
                    valueOf = ColorStateList.valueOf(this.primaryTextColor);
                } else {
                    valueOf = ColorStateList.valueOf(status);
                    resId = R.drawable.ic_orders_pending;
                }
                // For a cancelled row the tint is null, which clears any tint left from an earlier
                // bind of this holder.
                ImageViewCompat.setImageTintList(this.statusIcon, valueOf);
                this.statusIcon.setImageResource(resId);
            }
        }
    }

    public OrderStatusAdapter() {
        super(100, 3, -1, new String[]{""});
    }

    @Override
    public ColumnHolder createHolder(View view) {
        // Every holder of this column is created with colorTabs set to true.
        return new StatusViewHolder(view, true);
    }
}
