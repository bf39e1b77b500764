/*
 * Portfolio adapter that lets its owning table request a viewport sync. The sync is deferred as a
 * selection task and then runs on the adapter's table context.
 */
package atws.activity.portfolio;

import atws.shared.ui.table.ActivityHost;
import atws.shared.ui.table.Layout2;
import atws.shared.ui.table.RowSelection;

import rows.PortfolioRow;

import uportfolio.UPortfolioType;

/**
 * Portfolio adapter that posts viewport synchronization to its table context.
 */
public class PortfolioViewportTable <T extends PortfolioRow> extends PortfolioAdapter<T> {

    public PortfolioViewportTable(ActivityHost host, UPortfolioType portfolioType, RowSelection owner,
                                   int initialLogicState, int launchpadLogicState, int orderLogicState,
                                   Layout2<T> layout) {
        super(host, portfolioType, owner, initialLogicState, launchpadLogicState, orderLogicState, layout);
    }

    /**
     * The instanceof check happens when the posted task runs, so nothing happens if the adapter is
     * not a PortfolioTableContext by then.
     */
    private void viewportSynch(boolean selected) { if (getAdapter() instanceof PortfolioTableContext) getTableView().viewportSynch(selected); }
    public void postViewportSynch(final boolean selected) { postSelectionTask(new Runnable() { public void run() { viewportSynch(selected); } }); }

    public final PortfolioTableContext getTableView() {
        return (PortfolioTableContext) getAdapter();
    }

    public PortfolioControlledTable getPortfolioTable() {
        // The selection owner is cast without a check, so it must be a PortfolioControlledTable.
        return (PortfolioControlledTable) getSelection();
    }
}
