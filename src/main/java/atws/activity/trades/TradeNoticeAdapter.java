/*
 * A table column that binds trade-list rows in one of two modes and reports which field it needs.
 * Placeholder rows, which are not trade rows, show a message stretched to the screen width; it is
 * centred only when the row's count is zero. Trade rows show the booking id, or the sub-account
 * when the booking id is empty and the company-name setting is on, and the description is hidden
 * when neither gives text. Every bind sets the visibility of both parts and the root's enabled
 * state from the same placeholder test.
 */
package atws.activity.trades;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableAdapterListener;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.model.BaseRow;

import trade.Trade;

import utils.CommonUtils2;

public class TradeNoticeAdapter extends TableColumn implements TableAdapterListener {

    public TradeNoticeAdapter( String[] fields ) {
        super( 100, 16, R.id.column_0, fields );
    }

    @Override
    public Integer[] getFieldIds() {
        // The array always holds exactly one id. Which id it is depends on the setting at the time
        // of the call, so the result can change between calls.
        return new Integer[] {
                TwsPersistentSettings.instance.isShowCompanyName() ? 14 : Integer.MAX_VALUE
        };
    }

    @Override
    public ColumnHolder createHolder( View view ) {
        return new NoticeViewHolder( view );
    }

    public static class NoticeViewHolder extends ColumnHolder {
        public final View cellContainer;
        public final TextView description;
        public final TextView noData;
        public final View rootView;

        public NoticeViewHolder( View view ) {
            super( view );
            cellContainer = view.findViewById( R.id.cell_container );
            description = (TextView) view.findViewById( R.id.DESCRIPTION );
            noData = (TextView) view.findViewById( R.id.no_data );
            rootView = view;
        }

        @Override
        public void bindRow( BaseRow item ) {
            // Items of any other type are skipped and their views are left as they were.
            if ( !(item instanceof TradesTableRow) ) {
                return;
            }
            boolean isDummy = !((TradesTableRow) item).isTradeRow();
            if ( isDummy ) {
                // Placeholder row: show the message across the full width
                TradesTableRow.NoDataRow noItemItem = (TradesTableRow.NoDataRow) item;
                String message = noItemItem.getMessage();
                noData.setText( message );
                ViewGroup.LayoutParams layoutParams = noData.getLayoutParams();
                // The width is changed directly on the existing layout params, so the message
                // spans the screen rather than one cell.
                layoutParams.width = BaseUIUtil.getScreenWidthOrDefault( cellContainer.getContext() );
                description.setVisibility( View.GONE );

                // Example: a count of 0 centres the message both ways, while any other count
                // aligns it to the start.
                int textGravity = noItemItem.getCount() == 0 ? Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL : Gravity.START;
                noData.setGravity( textGravity );
            } else {
                Trade trade = ((TradesTableRow) item).getTrade();
                String desc = null;
                if ( trade != null ) {
                    desc = trade.getBookingId();
                }
                // Example: an empty booking id with the company-name setting on falls back to the
                // sub-account; with the setting off, the description stays empty and is hidden.
                if ( trade != null && CommonUtils2.isEmptyText( desc ) && TwsPersistentSettings.instance.isShowCompanyName() ) {
                    desc = trade.getSubAccount();
                }
                description.setVisibility( CommonUtils2.isNotEmpty( desc ) ? View.VISIBLE : View.GONE );
                description.setText( desc );
            }

            // These lines run after either branch, so a holder reused across row kinds always
            // switches between the message and the cell. Placeholder rows are also disabled.
            noData.setVisibility( isDummy ? View.VISIBLE : View.GONE );
            cellContainer.setVisibility( isDummy ? View.GONE : View.VISIBLE );
            rootView.setEnabled( !isDummy );
        }
    }
}
