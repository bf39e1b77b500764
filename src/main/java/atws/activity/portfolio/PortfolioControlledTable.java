/*
 * Portfolio table that forwards its lifecycle and viewport events to a UPortfolioBaseLogic
 * controller. Subscribe, unsubscribe, destroy and detach each map to a controller call, and row
 * positions become viewport positions. These methods use the controller without a null check, so
 * setController must run before them.
 */
package atws.activity.portfolio;

import atws.activity.base.BaseActivity;
import atws.shared.ui.table.RowSelection;
import atws.shared.ui.table.TableCallbacks;

import app.portfolio.UPortfolioBaseLogic;

import rows.PortfolioRowBase;
import rows.RowActionHandler;

/**
 * Portfolio table driven by a {@link UPortfolioBaseLogic} controller.
 */
public abstract class PortfolioControlledTable<RowType extends PortfolioRowBase> extends BasePortfolioTable<RowType> implements RowActionHandler {

    public UPortfolioBaseLogic controller;

    public PortfolioControlledTable(PortfolioAdapter<RowType> adapter) {
        super(adapter);
    }

    public RowSelection getTable() {
        return this;
    }

    public void onDataUpdated() {
    	BaseActivity.notifyOnData();
    }

    public void onSubscribe() {
        super.onSubscribe();
       controller.subscribeDefault();
    }

    public void onUnsubscribe() {
        super.onUnsubscribe();
        controller.unsubscribeAll();
    }

    public void onDestroy() {
        // The superclass drops queued UI tasks before the controller unsubscribes.
        super.onDestroy();
        controller.unsubscribeAll();
    }

    public void setTableModel(TableCallbacks callbacks) {
        super.setTableModel(callbacks);
        // Only detaching is reported to the controller; on attach the superclass posts the queued
        // tasks again.
        if (callbacks == null) {
            controller.onTableDetached();
        }
    }

    public void setSelected(boolean selected) {
        // This assumes the attached callbacks are a PortfolioViewportTable; the sync is posted
        // rather than run here.
        PortfolioViewportTable adapter = (PortfolioViewportTable) getCallbacks();
        if (adapter != null) {
            adapter.postViewportSynch(selected);
        }
    }

    public UPortfolioBaseLogic getController() {
        return controller;
    }

    public void setController(UPortfolioBaseLogic controller) {
        this.controller = controller;
    }

    public void updateSelection(int index, boolean visible) {
        controller.setViewportPosition(index, visible);
    }

    /** Tells the controller the first visible row; a forced sync also shows the rows again. */
    public void synchViewport(int firstVisiblePosition, boolean force) {
        // The row is always reported as visible, unlike updateSelection, which passes its flag
        // through.
        controller.setViewportPosition(firstVisiblePosition, true);
        if (force) {
            fireDataChanged();
        }
    }

    public void enableSelection() {
    	getController().resubscribe(true);
    }

    public void reloadController() {
    	getController().reload();
    }

}
