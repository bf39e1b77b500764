/*
 * Holds the portfolio table's rows and forwards sort, filter, search and portfolio-type changes to
 * a UPortfolioBaseLogic controller, which the constructor creates with the adapter's viewport and
 * scroll state. Sort changes are persisted only once the controller reports that the portfolio is
 * ready. The nested PortfolioRow wraps either a live position or a snapshot, and live rows build
 * snapshot child rows from the position's children.
 */
package atws.activity.portfolio;

import atws.app.R;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.PrecisionProvider;
import portfoliodata.ItemInfo;
import portfolio.Position;
import portfolio.PositionData;
import app.portfolio.UPortfolioBaseLogic;
import app.resources.AndroidResources;
import app.portfolio.rows.PortfolioRowBinder;

import uportfolio.PortfolioSortHelper;
import uportfolio.UPortfolioType;

import java.util.ArrayList;
import java.util.List;

public class PortfolioTableModel extends PortfolioControlledTable<PortfolioTableModel.PortfolioRow> {

    public PortfolioTableModel(PortfolioAdapter2 adapter, UPortfolioType portfolioType, PortfolioSortHelper sort, boolean sortAscending, boolean sortAsList, int viewportRowsCount, int firstVisiblePosition,  Integer scrollPos, Integer scrollOffset) {
        super(adapter);
        setController(
                new UPortfolioBaseLogic(
                    this,
                    portfolioType,
                    sort,
                    sortAscending,
                    sortAsList,
                    viewportRowsCount,
                    firstVisiblePosition,
                    scrollPos,
                    scrollOffset
                )
        );
    }

    @Override
    public String emptyMessage() {
        // While the portfolio widget is shown the message is empty, so no empty-state text
        // appears.
        return PortfolioPages.showPortfolioWidget() ? "" : AndroidResources.getString(R.string.NOTHING_TO_DISPLAY_IN_PORTFOLIO);
    }

    @Override
    public rows.PortfolioRow createRow(Position position) {
        return new PortfolioRow(position);
    }

    @Override
    public boolean applyFilterSettings(PortfolioSortHelper sort, boolean sortAscending, boolean sortAsList, boolean needSlide) {
        // Before the portfolio is ready the change is dropped without touching the persisted sort,
        // and false tells the caller it was ignored.
        if (getController().isPortfolioReady()) {
            TwsPersistentSettings.instance.setPortfolioSorting(sort, sortAscending, sortAsList);
            getController().changeFilter(sort, sortAscending, sortAsList, needSlide);
            return true;
        } else {
            getLogger().warning(".sortingTypeChanged ignored - snapshot not yet received");
            return false;
        }
    }

    public void setFilter(String str) {
        getController().setPendingSymbol(str);
    }

    public void setPortfolioType(UPortfolioType portfolioType) {
        getController().setPortfolioType(portfolioType);
    }

    public void setSortType(String code) {
        getController().applySearch(code);
    }

    @Override
    public String getName() {
        return "PortfolioTableModel";
    }

    public static class PortfolioRow extends rows.PortfolioRow implements PrecisionProvider {

        /**
         * True only for rows built from a PositionData snapshot. isEnabled returns this flag, so
         * rows that wrap a live position report as disabled.
         */
        public final boolean isSnapshot;
        public List<PortfolioRow> children;

        public PortfolioRow(Position position) {
            super(position);
            isSnapshot = false;
            // Child rows are built eagerly when the row is constructed; the snapshot constructor
            // skips this.
            getChildRows();
        }

        public PortfolioRow(PositionData snapshot) {
            super(snapshot);
            isSnapshot = true;
        }

        @Override
        public boolean isEnabled() {
            return isSnapshot;
        }

        @Override
        public int getPrecision() {
            return getTarget().getVolumeLimit();
        }

        @Override
        public List<PortfolioRow> getChildRows() {
            if (children == null) {
                children = new ArrayList<>();
            }
            Position position = getData2().getPosition();
            if (PortfolioRowBinder.isColumnEnabled() && position != null) {
                // The list is rebuilt only when the counts differ: with 3 cached rows and 3
                // children it is kept, and with 2 cached rows it is cleared and refilled with 3.
                // Each child is wrapped in a new PositionData snapshot, so child rows are enabled
                // snapshot rows.
                if (children.size() != position.getChildren().size()) {
                    children.clear();
                    for (Position p : position.getChildren().values()) {
                        PositionData snapshot = new PositionData();
                        snapshot.setPosition(p);
                        children.add(new PortfolioRow(snapshot));
                    }
                }
            } else {
                // With the column disabled or no position, the cached list is emptied but kept for
                // reuse.
                children.clear();
            }
            return children;
        }

        @Override
        public ItemInfo getKey2() {
            Position position = getTarget();
            // A position with an unknown code has no key, so null is returned.
            if (position.isUnknownCode()) {
                return null;
            } else {
                return new ItemInfo(position);
            }
        }

        @Override
        public String toString() {
            return "PortfolioRow[position=" + getData2() + "]";
        }
    }
}
