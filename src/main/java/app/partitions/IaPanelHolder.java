/*
 * Row holder for the partitioned portfolio table that adds a shortcut into the invest screen. The
 * constructor hooks the go_to_ia button to open that screen and keeps the panel view; bind then
 * shows the panel only when hasIaAction accepts the row's summary item.
 */
package app.partitions;

import android.view.View;

import atws.activity.partitions.PartitionedPortfolioPage;
import atws.app.R;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;

import app.ia.IAPortfolioUtils;
import app.portfolio.rows.PartitionedPortfolioRow;
import app.ui.AppUiUtil;

public class IaPanelHolder extends BaseFixedColumnTableRowAdapter<PartitionedPortfolioRow>.DataRowHolder {
   public final View goToIaPanel;

   public IaPanelHolder(PartitionedPortfolioPage page, View view, BaseFixedColumnTableRowAdapter<PartitionedPortfolioRow>.RowLabelHolder rowSectionHolder, BaseFixedColumnTableRowAdapter<PartitionedPortfolioRow>.CellsHolder sectionHolder) {
      // DataRowHolder is an inner class of the table adapter, so the page is passed as its
      // enclosing instance.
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
    * True only for a section item whose summary is IA-eligible, or whose summary is a RowActions
    * carrying an IA-eligible nested summary; a null item, a non-section item or a missing summary
    * gives false.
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
