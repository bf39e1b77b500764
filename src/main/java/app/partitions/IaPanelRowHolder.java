/*
 * Holder for a partitioned portfolio table row that can show a link into the invest screen. Its
 * constructor binds a click on go_to_ia to open that screen and looks up the panel view once; each
 * bind reruns the base binding and then toggles the panel from hasIaAction.
 */
package app.partitions;

import android.view.View;

import atws.activity.partitions.PartitionedPortfolioPage;
import atws.app.R;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;

import app.ia.IAPortfolioUtils;
import app.portfolio.rows.PartitionedPortfolioRow;
import app.ui.AppUiUtil;

public class IaPanelRowHolder extends BaseFixedColumnTableRowAdapter<PartitionedPortfolioRow>.DataRowHolder {
   public final View goToIaPanel;

   public IaPanelRowHolder(PartitionedPortfolioPage page, View view, BaseFixedColumnTableRowAdapter<PartitionedPortfolioRow>.RowLabelHolder rowSectionHolder, BaseFixedColumnTableRowAdapter<PartitionedPortfolioRow>.CellsHolder sectionHolder) {
      // The page is the enclosing adapter instance that this inner DataRowHolder class requires.
      page.super(view, rowSectionHolder, sectionHolder);
      view.findViewById(R.id.go_to_ia).setOnClickListener(clicked -> onGoToIaClick(clicked));
      this.goToIaPanel = view.findViewById(R.id.go_to_ia_panel);
   }

   public static void onGoToIaClick(View view) {
      IAPortfolioUtils.openInvestActivity(view.getContext());
   }

   @Override
   public void bind(PartitionedPortfolioRow row, int position) {
      super.bind(row, position);
      AppUiUtil.setVisible(this.goToIaPanel, this.hasIaAction(row.getSummaryItem()));
   }

   /**
    * Checks the summary first and falls back to a nested summary only when the summary is a
    * RowActions, so a section whose own summary is not eligible still shows the panel if the
    * nested one is. Anything but a non-null section item with a summary yields false.
    */
   public final boolean hasIaAction(PartitionedPortfolioRow.SummaryItem item) {
      if (item != null && item.isSection()) {
         PartitionedPortfolioRow.PartitionSummary summary = item.getSummary();
         if (summary != null) {
            if (summary.isIaEligible()) {
               return true;
            }

            if (summary instanceof PartitionedPortfolioRow.RowActions) {
               PartitionedPortfolioRow.PartitionSummary nested = ((PartitionedPortfolioRow.RowActions)summary).getNestedSummary();
               if (nested != null && nested.isIaEligible()) {
                  return true;
               }
            }
         }
      }

      return false;
   }
}
