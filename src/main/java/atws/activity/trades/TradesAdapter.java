/*
 * Backs the trades ListView. rebuildRows turns the data model's trades into rows, adds an
 * empty-state row or a notification row, then reloads, redraws and reports the trades to the
 * fragment. The inner TradesSorter orders rows by row type first, then by the chosen sort method,
 * then by date with the newest first, and finally by hash code; if sorting throws, it falls back
 * to the base sort. The adapter holds the sort method, the sorter reads it through getSortMethod,
 * and setSortMethod redraws only when the value changes. Notification rows (DataRow) have their
 * own view type, layout and holder factory.
 */
package atws.activity.trades;

import amc.datamodel.trades.TradesDataModel;

import android.content.Context;
import android.widget.ListView;

import app.clarification.ClarificationCache;
import app.sorting.SortingModel;

import atws.app.R;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.BaseListAdapter;
import atws.shared.ui.table.Layout2;
import atws.shared.ui.table.ListSorter;
import atws.shared.ui.table.NoticeViewHolderFactory;
import atws.shared.ui.table.TableAdapterListener;
import atws.shared.ui.table.TableColumn;

import control.OrderSide;

import crypto.BelreLiaOrigin;

import trade.Trade;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import trades.TradeSortMethod;

import utils.CommonUtils2;

import utils.DateTimeUtils;
import utils.ListFilter;

public class TradesAdapter extends BaseListAdapter<TradesTableRow> {
    public final TradesFragment fragment;
    public TradesDataModel dataModel;
    /**
     * Field initializers run after the base constructor returns, so this view is found before the
     * constructor body sets the adapter on it.
     */
    public final ListView listView = (ListView) findViewById2( R.id.trades_list );
    public TradeSortMethod sortMethod;

    public final Layout2<TradesTableRow> noticeHolderFactory;

    public TradesAdapter( TradesFragment activity ) {
        this( activity, R.layout.cell_container_with_divider, BaseLayoutManager.getTradesNewLayout() );
    }

    public TradesAdapter( TradesFragment activity, int resource, Layout2 layout ) {
        super( activity, resource, layout );
        listView.setAdapter( this );
        this.fragment = activity;
        noticeHolderFactory = new Layout2( Layout2.wrapInList( new NoticeViewHolderFactory() ) );
    }

    /**
     * DataRow rows receive this method as a callback: true rebuilds the rows from the data model
     * before redrawing, and false only redraws.
     */
    private void refreshRows( boolean addRows ) {
        if ( addRows ) {
            rebuildRows();
        }
        notifyDataSetChanged();
    }

    public static TradeSortMethod getSortMethod( TradesAdapter self ) {
        return self.sortMethod;
    }

    @Override
    public SortingModel<TradesTableRow> createSorter( Context context ) {
        return new TradesSorter( context, this, false );
    }

    public class TradesSorter extends SortingModel<TradesTableRow> {
        public final Calendar calendar = Calendar.getInstance();

        public TradesSorter( Context context, ListSorter<TradesTableRow> listSorter, boolean descending ) {
            super( context, listSorter, descending );
        }

        /**
         * A lower priority sorts first, so the earlier side in the chosen order comes ahead of the
         * other.
         */
        private int compareByPriority( boolean buysAndSells, TradesTableRow first, TradesTableRow second ) {
            int x = priorityOf( first, buysAndSells );
            int y = priorityOf( second, buysAndSells );
            return Integer.compare( x, y );
        }

        // Buys and sells come first in the requested order, other sides follow by their rank
        public final int priorityOf( TradesTableRow trade, boolean buysAndSells ) {
            OrderSide side = OrderSide.fromCode( trade.getTrade().getSide() );
            if ( side == OrderSide.BUY ) {
                return buysAndSells ? 1 : 2;
            } else if ( side == OrderSide.SELL ) {
                return buysAndSells ? 2 : 1;
            }

            // Example: rank 3 gives 5. A rank of Integer.MAX_VALUE - 2 or more maps to
            // Integer.MAX_VALUE, so the + 2 can never overflow.
            return side.getRank() >= Integer.MAX_VALUE - 2 ? Integer.MAX_VALUE : side.getRank() + 2;
        }

        private int compareByTime( TradesTableRow first, TradesTableRow second ) {
            // The arguments are compared in reverse order, so later trade dates sort first.
            return Long.compare( timeOf( second ), timeOf( first ) );
        }

        public final long timeOf( TradesTableRow trade ) {
            // Every parse is given the sorter's single Calendar instance.
            return DateTimeUtils.parseLocalCalendar( trade.getTrade().getTradeDate(), calendar ).getTimeInMillis();
        }

        public static int compareByType( TradesTableRow objectx, TradesTableRow objecty ) {
            // Two BaseTradeRow rows are ordered by row type; a BaseTradeRow sorts after any other
            // row, and two rows of other types tie.
            if ( objectx instanceof TradesTableRow.BaseTradeRow && objecty instanceof TradesTableRow.BaseTradeRow ) {
                return Integer.compare( ((TradesTableRow.BaseTradeRow) objectx).getRowType(),
                        ((TradesTableRow.BaseTradeRow) objecty).getRowType() );
            } else if ( objectx instanceof TradesTableRow.BaseTradeRow ) {
                return 1;
            } else if ( objecty instanceof TradesTableRow.BaseTradeRow ) {
                return -1;
            }

            return 0;
        }

        public static int compareBySymbol( boolean ascending, TradesTableRow objectx, TradesTableRow objecty ) {
            TradesTableRow first = ascending ? objectx : objecty;
            TradesTableRow second = ascending ? objecty : objectx;

            String symbolX = first.getName();
            String symbolY = second.getName();

            // When either name is null the rows tie here, and the later comparators in the chain
            // decide.
            return symbolX != null && symbolY != null ? symbolX.compareTo( symbolY ) : 0;
        }

        public final Comparator<TradesTableRow> buysFirstComparator( boolean ascending ) {
            return ( o1, o2 ) -> TradesSorter.this.compareByPriority( ascending, o1, o2 );
        }

        public final Comparator<TradesTableRow> dateComparator() {
            return ( o1, o2 ) -> TradesSorter.this.compareByTime( o1, o2 );
        }

        public final Comparator<TradesTableRow> symbolComparator( boolean ascending ) {
            return ( objectx, objecty ) -> compareBySymbol( ascending, objectx, objecty );
        }

        public final Comparator<TradesTableRow> typeComparator() {
            return ( objectx, objecty ) -> compareByType( objectx, objecty );
        }

        @Override
        public List<TradesTableRow> sortRows( List<TradesTableRow> rowsList ) {
            // With sorting off the rows keep the order they were added in.
            if ( !isSortingEnabled() ) {
                return rowsList;
            }
            try {
                Comparator<TradesTableRow> secondaryComparator;
                // While no sort method has been set this switch receives null and throws, and the
                // catch below falls back to the base sort.
                switch ( TradesAdapter.getSortMethod( TradesAdapter.this ) ) {
                    case BUYS_AND_SELLS: {
                        secondaryComparator = buysFirstComparator( true );
                        break;
                    }
                    case SELLS_AND_BUYS: {
                        secondaryComparator = buysFirstComparator( false );
                        break;
                    }
                    case ALPHABETICAL_SYMBOL: {
                        secondaryComparator = symbolComparator( true );
                        break;
                    }
                    case ALPHABETICAL_SYMBOL_REVERSED: {
                        secondaryComparator = symbolComparator( false );
                        break;
                    }
                    default: {
                        // Every other sort method, including any date-based one, orders by date
                        // with the newest first.
                        secondaryComparator = dateComparator();
                        break;
                    }
                }

                // The final hash-code step breaks any tie left after type, method and date.
                rowsList.sort( typeComparator()
                        .thenComparing( secondaryComparator )
                        .thenComparing( dateComparator() )
                        .thenComparingInt( Object::hashCode ) );
            } catch ( Exception e ) {
                CommonUtils2.logException( e );

                return super.sortRows( rowsList );
            }
            return rowsList;
        }
    }

    public void addNotification( List<TradesTableRow> rows, List<Trade> tradesList ) {
        // Only trades with a non-empty product category count. The first of those supplies the
        // key, and the row is added only when the cache reports that key as resolved for the
        // POSITION origin.
        List<Trade> validTrades = ListFilter.filter( tradesList, trade -> hasValidSymbol( trade ) );
        if ( CommonUtils2.isNotEmptyCollection( validTrades ) ) {
            String symbol = validTrades.get( 0 ).getProductCategory();
            ClarificationCache cache = ClarificationCache.getInstance();
            if ( cache.isResolved( symbol, BelreLiaOrigin.POSITION ) ) {
                rows.add( new TradesTableRow.DataRow( symbol, this::refreshRows ) );
            }
        }
    }

    public static boolean hasValidSymbol( Trade trade ) {
        return CommonUtils2.isNotEmpty( trade.getProductCategory() );
    }

    public void notifyListChanged() {
        refreshTable();
    }

    /**
     * The market data fields that the columns of the layout show.
     */
    public List<Integer> getColumnIds() {
        List<Integer> list = new ArrayList<>();
        // Only active columns that implement TableAdapterListener contribute ids. They are added
        // in column order, and duplicates are kept.
        for (TableColumn<TradesTableRow> col : getLayout().getActiveColumns()) {
            if (col instanceof TableAdapterListener) {
                for (Integer fid : ((TableAdapterListener) col).getFieldIds()) {
                    list.add(fid);
                }
            }
        }
        return list;
    }

    public void rebuildRows() {
        // Without a data model the existing rows are left untouched.
        if ( dataModel == null ) {
            return;
        }

        List<TradesTableRow> rows = getRows();
        rows.clear();
        // The trades are copied, so the loop and the fragment both work on one fixed snapshot of
        // the model's list.
        List<Trade> tradeList = new ArrayList<>( dataModel.getTradesList() );
        for ( Trade trade : tradeList ) {
            rows.add( new TradesTableRow( trade ) );
        }
        if ( tradeList.isEmpty() ) {
            // The empty-state row is added only when shouldShowEmptyState allows it, which this
            // class never does.
            if ( shouldShowEmptyState() ) {
                rows.add( new TradesTableRow.NoDataRow( getEmptyText() ) );
            }
        } else {
            addNotification( rows, tradeList );
        }
        // The list can take focus only while it holds trades.
        listView.setFocusable( !tradeList.isEmpty() );
        reloadRows();
        notifyListChanged();

        // The fragment is told last, after the rows have been reloaded and redrawn.
        fragment.dataSetChanged( tradeList );
    }

    public void setDataModel( TradesDataModel dataModel ) {
        this.dataModel = dataModel;
    }

    /**
     * The screen shows again: the list is given this adapter if it holds another one, and the table
     * is redrawn with the rows and sort method held.
     */
    public void resume() {
        if ( listView.getAdapter() != this ) {
            listView.setAdapter( this );
        }
        refreshTable();
    }

    @Override
    public int getViewTypeCount() {
        // This must match getRowViewTypeId, which returns only 0 for ordinary rows and 1 for
        // notification rows.
        return 2;
    }

    public boolean shouldShowEmptyState() {
        return false;
    }

    /** Whether the rows are sorted (by the sort method); subclasses may keep the added order. */
    public boolean isSortingEnabled() {
        return true;
    }

    @Override
    public int getRowViewTypeId( TradesTableRow row ) {
        return row instanceof TradesTableRow.DataRow ? 1 : 0;
    }

    @Override
    public Layout2<TradesTableRow> getRowLayout( TradesTableRow item ) {
        return item instanceof TradesTableRow.DataRow ? noticeHolderFactory : super.getRowLayout( item );
    }

    @Override
    public int getRowLayoutId( TradesTableRow row ) {
        return row instanceof TradesTableRow.DataRow ? R.layout.crypto_inline_notification_row_wrapper : super.getRowLayoutId( row );
    }

    public boolean setSortMethod( TradeSortMethod sortMethod ) {
        boolean isChanged = false;
        // Setting the same method again returns false and skips the redraw.
        if ( this.sortMethod != sortMethod ) {
            this.sortMethod = sortMethod;
            refreshTable();
            isChanged = true;
        }
        return isChanged;
    }

    @Override
    public boolean isEnabled( int position ) {
        // A selected row is disabled, so it cannot be chosen again while it stays selected.
        return !getItem( position ).isSelected();
    }
}
