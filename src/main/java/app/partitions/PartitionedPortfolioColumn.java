/*
 * Column for the partitioned portfolio table whose holder styles whole row views. For cash and
 * position rows the holder takes the parent of its item view as the row view and gives it either a
 * section-bottom or a plain row background, judged from the row's summary item; for other row
 * types it returns null.
 */
package app.partitions;

import android.view.Gravity;
import android.view.View;

import atws.app.R;
import atws.shared.activity.partitions.PartitionedPortfolioRowType;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableColumn;

import partitions.PartitionRowViewHolder;
import app.resources.AndroidResources;
import app.portfolio.rows.PartitionedPortfolioRow;

public class PartitionedPortfolioColumn extends TableColumn<PartitionedPortfolioRow> {
   public PartitionedPortfolioColumn() {
      super(50, Gravity.END, R.id.column_1, new String[]{AndroidResources.getString(R.string.UNKNOWN)});
   }

   @Override
   public ColumnHolder createHolder(View view) {
      return new PartitionedPortfolioColumn.PartitionedCellHolder(view);
   }

   public static class PartitionedCellHolder extends PartitionRowViewHolder {
      public PartitionedCellHolder(View view) {
         super(view);
      }

      /**
       * The summary item must be non-null, since its summary is read before any check. Bottom
       * styling needs a section item with a summary that is either a RowActions reporting
       * isBottom() or a PartitionTotal; e.g. a section ending in a PartitionTotal gets the bottom
       * drawable, while any non-section row gets the plain one.
       */
      public final void applyBackground(PartitionedPortfolioRow row, View view) {
         PartitionedPortfolioRow.SummaryItem item = row.getSummaryItem();
         PartitionedPortfolioRow.PartitionSummary summary = item.getSummary();
         boolean bottom = item.isSection();
         if (bottom && summary != null) {
            if (summary instanceof PartitionedPortfolioRow.RowActions) {
               bottom = ((PartitionedPortfolioRow.RowActions)summary).isBottom();
            } else {
               bottom = summary instanceof PartitionedPortfolioRow.PartitionTotal;
            }
         } else {
            bottom = false;
         }

         int background;
         if (bottom) {
            background = R.drawable.impact_partitioned_portfolio_section_bottom;
         } else {
            background = R.drawable.impact_partitioned_portfolio_row_bg;
         }

         view.setBackgroundResource(background);
      }

      @Override
      public View createRowView(PartitionedPortfolioRow row, PartitionedPortfolioRowType type) {
         View view = null;
         switch (type) {
            case CASH:
            case POSITION:
               view = (View)this.itemView.getParent();
               this.applyBackground(row, view);
               break;
            default:
               break;
         }

         return view;
      }
   }
}
