/*
 * Table model for the partitioned portfolio page. It wraps a PartitionTable, forwards most calls
 * to it and ties the table's lifetime to the subscription: onSubscribe starts it, onUnsubscribe
 * stops it, and clearing the callbacks or calling release releases it. The page reached through
 * getCallbacks receives dialogs, viewport syncs and relayout requests, and each of those calls is
 * skipped while the callbacks are null. On a click, a row may open an investing screen or a
 * read-only partition instead of the normal row update. The model also keeps the indexes and keys
 * of expanded rows for the page's expand logic.
 */
package partitions;

import android.os.Bundle;

import atws.activity.partitions.PartitionedPortfolioPage;
import atws.activity.partitions.ReadOnlyPartitionActivity;
import atws.activity.portfolio.BasePortfolioTable;
import atws.activity.portfolio.PortfolioAdapter;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.InteractiveAdvisorsDialog;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.TableCallbacks;
import app.ia.IAPortfolioUtils;
import app.partitions.PartitionLauncher;
import app.portfolio.rows.PartitionTable;
import app.portfolio.rows.PartitionedPortfolioRow;
import app.portfolio.rows.PortfolioRowsHost;
import app.portfolio.rows.RowMetrics;
import uportfolio.PortfolioSortHelper;
import uportfolio.UPortfolioType;

import java.util.List;

public class PartitionedPortfolioTableModel extends BasePortfolioTable<PartitionedPortfolioRow> implements PortfolioRowsHost {
    /**
     * Indexes of expanded rows. This stays null until the page sets it, and prepareExpand leaves a
     * null list as null.
     */
    public List<Integer> selectedIndices;
    public final PartitionTable portfolioTable;

    public PartitionedPortfolioTableModel(PartitionedPortfolioPage activity, int columnsRender, int columnsTotal) {
        super(activity);
        // The constructor arguments are passed on, in order, as createRowFactory's columnCount and
        // filterType.
        portfolioTable = createRowFactory(columnsRender, columnsTotal);
    }

    @Override
    public String getName() {
        return "PartitionedPortfolioTableModel";
    }

    @Override
    public void showMessage(String message) {
        TableCallbacks<PartitionedPortfolioRow> tableCallbacks = getCallbacks();
        if (tableCallbacks != null) {
            // The info is marked as seen just before the dialog opens, and only when a page is
            // attached.
            TwsPersistentSettings.instance.setPartitionInfoSeen(true);

            Bundle bundle = InteractiveAdvisorsDialog.createArguments(message);
            tableCallbacks.activity().showDialog(107, bundle);
        }
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        // The partition table runs only while the table is subscribed (BasePortfolioSubscription).
        portfolioTable.start();
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        // Stops the partition table, the counterpart of the start in onSubscribe.
        portfolioTable.stop();
    }

    @Override
    public void setTableModel(TableCallbacks tableCallbacks) {
        super.setTableModel(tableCallbacks);
        if (tableCallbacks == null) {
            // Null callbacks mean the page has detached, so the partition table is released.
            portfolioTable.release();
        }
    }

    @Override
    public void setSelected(boolean val) {
        // The cast expects a PartitionedPortfolioPage; callbacks of any other type throw
        // ClassCastException.
        PartitionedPortfolioPage selectedSubsClientCallback = (PartitionedPortfolioPage) getCallbacks();
        if (selectedSubsClientCallback != null) {
            selectedSubsClientCallback.scheduleViewportSync(val);
        }
    }

    @Override
    public boolean applyFilterSettings(PortfolioSortHelper sortHelper, boolean sortHelperType, boolean llavgCheck, boolean additionalCheck) {
        // Sorting is refused until the first snapshot has arrived. In that case nothing is saved
        // or applied, and false tells the caller so.
        if (portfolioTable.isSnapshotReceived()) {
            TwsPersistentSettings.instance.setPortfolioSorting(sortHelper, sortHelperType, llavgCheck);
            portfolioTable.applySortingState(sortHelper, sortHelperType, llavgCheck, additionalCheck);
            // The order is: save the settings, apply them to the table, clear the shared layout
            // map, then refresh all rows.
            BaseLayoutManager.getInstance().clearLayoutMap();
            refreshRows(null);
            return true;
        } else {
            getLogger().warning(".sortingTypeChanged ignored - snapshot not yet received");
            return false;
        }
    }

    @Override
    public void setExpanded(boolean isExpanded) {
        PortfolioAdapter<PartitionedPortfolioRow> a = (PortfolioAdapter) getCallbacks();
        if (a != null) {
            a.syncViewport(isExpanded);
            a.requestRelayout();
        }
    }

    public void refresh2() {
        portfolioTable.refreshAll();
    }

    /**
     * Releases the partition table, as clearing the callbacks does.
     */
    public void release() {
        portfolioTable.release();
    }

    /**
     * Runs the task once the row change that runs on the page's list has finished, at once when
     * none runs.
     */
    public void runAfterAnimation(Runnable task) {
        PartitionedPortfolioPage page = (PartitionedPortfolioPage) getCallbacks();
        // With no page or no list, no animation can be running, so the task runs at once.
        RowMetrics metrics = page != null && page.recyclerView != null ? PartitionedPortfolioPage.getRowAnimation(page.recyclerView) : null;
        // While the animation is unfinished the task is queued for its end. Otherwise it runs
        // synchronously on this call.
        if (metrics != null && !metrics.m_finished) {
            metrics.addOnEndAction(task);
        } else {
            task.run();
        }
    }

    public void setSortIndex(int sortPrefs) {
        portfolioTable.setSortColumn(sortPrefs);
    }

    public PartitionTable createRowFactory(int columnCount, int filterType) {
        return new PartitionTable(this, columnCount, filterType) {
            @Override
            public void onRowUpdate(int position, PartitionedPortfolioRow t, RowMetrics metrics, boolean isClick) {
                PartitionedPortfolioRow.RowActions rowActions = t.getRowActions();
                boolean openIA = rowActions.isOpenInvest();
                // On a click, the investing screen comes first when the row asks for it or the
                // static IAPortfolioUtils.isOpeningInvest is set. The read-only partition check
                // comes next. Only other clicks and non-click updates reach the default handling.
                if (isClick && (openIA || IAPortfolioUtils.isOpeningInvest)) {
                    ReadOnlyPartitionActivity.openZentaTor(rowActions.getAccountId(), rowActions.getPartitionName());
                } else {
                    boolean ro = rowActions.isRoOpen();
                    if (isClick && (ro || PartitionLauncher.roOpen)) {
                        PartitionLauncher.openRoPartition(rowActions.getAccountId());
                    } else {
                        super.onRowUpdate(position, t, metrics, isClick);
                    }
                }
            }
        };
    }

    public void setFilter(String filterString) {
        // Same call as setFilterText.
        portfolioTable.applyFilter(filterString);
    }

    public boolean hasData() {
        return portfolioTable.hasRows();
    }

    public PartitionTable getTable2() {
        return portfolioTable;
    }

    public void updateRow(int i, PartitionedPortfolioRow dataRow, RowMetrics rowMetrics, boolean isRowModel) {
        portfolioTable.updateRowData(i, dataRow, rowMetrics, isRowModel);
    }

    public void resizeColumn(int pos, int value, boolean resizeColumn) {
        portfolioTable.applyColumnWidth(pos, value, resizeColumn);
    }

    public void setPortfolioType(UPortfolioType portfolioType) {
        portfolioTable.applyPortfolioType(portfolioType);
    }

    public void enableSorting() {
        portfolioTable.setSortingEnabled(true);
    }

    public void reset() {
        portfolioTable.clear();
    }

    public void setFilterText(String filterText) {
        portfolioTable.applyFilter(filterText);
    }

    public List<Integer> getSelectedIndices() {
        return selectedIndices;
    }

    /**
     * Before the row at this index expands or collapses: the stored indexes of expanded rows from it
     * on no longer hold once rows appear or go, so only those above it are kept; the page stores
     * them all again when the change has finished.
     */
    public void prepareExpand(int index) {
        List<Integer> indices = selectedIndices;
        if (indices != null) {
            List<Integer> kept = new java.util.ArrayList<>();
            for (Integer i : indices) {
                // Example: indices [1, 4, 7] with index 4 keep only [1]. Null entries are dropped
                // as well.
                if (i != null && i < index) {
                    kept.add(i);
                }
            }
            // A new list replaces the old one, so a list passed to setSelectedIndices is not
            // modified.
            selectedIndices = kept;
        }
    }

    /** Keys of the position rows shown expanded, as the page's expand logic holds them. */
    public final java.util.Set<String> expandedItems = new java.util.HashSet<>();

    public void setExpandedItems(String selectedKey) {
        // Holds at most one key, because each call clears the set; a null key leaves it empty.
        expandedItems.clear();
        if (selectedKey != null) {
            expandedItems.add(selectedKey);
        }
    }

    public void setSelectedIndices(List<Integer> selectedIndices) {
        // Keeps the caller's list itself, not a copy.
        this.selectedIndices = selectedIndices;
    }

    @Override
    public PartitionedPortfolioTableModel getTable() {
        // The model serves as its own table.
        return this;
    }
}
