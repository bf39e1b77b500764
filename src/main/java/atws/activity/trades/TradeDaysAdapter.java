/*
 * Builds a fixed list of seven day choices for a selectable recycler list: today, yesterday, then
 * five earlier days labelled with the short weekday, short month and day of month in the login
 * locale. Each item carries a flag with exactly one bit set, so several chosen days can be
 * combined into one mask. indexOfItem turns a flag back into a list position through that bit's
 * index. onCreateViewHolder inflates a TextView row and onBindViewHolder writes the item's label
 * into it after the base binding.
 */
package atws.activity.trades;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.login.LoginState;
import atws.shared.ui.SelectableAdapter;

import app.resources.AndroidResources;

import java.util.Calendar;

public class TradeDaysAdapter extends SelectableAdapter<TradeDaysAdapter.DayViewHolder, TradeDaysAdapter.DayItem> {

    public static class DayItem {
        public final int dayFlag;
        public final String label;

        public DayItem( int dayFlag, String label ) {
            this.dayFlag = dayFlag;
            this.label = label;
        }
    }

    public static class DayViewHolder extends SelectableAdapter.SelectableViewHolder {
        public final TextView textView;

        public DayViewHolder( TextView view, SelectableAdapter adapter ) {
            super( view, adapter );
            this.textView = view;
        }
    }

    public final LayoutInflater inflater;
    /**
     * Positions run 0 to 6, and the flag of the item at position i is always 1 << i, which is what
     * lets indexOfItem recover the position from the flag alone.
     */
    public final DayItem[] dayItems = new DayItem[7];

    public TradeDaysAdapter( Context context ) {
        dayItems[0] = new DayItem( 1, AndroidResources.getString( R.string.TODAY ) );
        dayItems[1] = new DayItem( 2, AndroidResources.getString( R.string.YESTERDAY ) );

        // The calendar starts two days back because positions 0 and 1 use fixed labels rather than
        // dates.
        Calendar calendar = Calendar.getInstance();
        calendar.add( Calendar.DATE, -2 );

        // Each day gets its own bit flag, going back one day per item
        for ( int i = 2; i < dayItems.length; i++ ) {
            // Each pass labels the calendar's current day, then steps it back one day, so position
            // 2 is two days ago and position 6 is six days ago.
            String dayOfWeek = calendar.getDisplayName( Calendar.DAY_OF_WEEK, Calendar.SHORT, LoginState.getLocale() );
            String month = calendar.getDisplayName( Calendar.MONTH, Calendar.SHORT, LoginState.getLocale() );
            int day = calendar.get( Calendar.DAY_OF_MONTH );

            // This gives flags 4, 8, 16, 32 and 64 for positions 2 to 6, following 1 and 2 for
            // today and yesterday.
            dayItems[i] = new DayItem( 1 << i, dayOfWeek + " " + month + " " + day );
            calendar.add( Calendar.DATE, -1 );
        }

        // onCreateViewHolder uses this inflater, so it must be set before any row is created.
        inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public int getItemCount() {
        return dayItems.length;
    }

    @Override
    public DayItem getItem( int position ) {
        return dayItems[position];
    }

    // The position is the index of the single bit set in the day flag
    @Override
    public int indexOfItem( DayItem item ) {
        if ( item != null && item.dayFlag != 0 ) {
            // Example: flag 8 has three trailing zeros, and 8 >>> 3 is 1, so the position is 3.
            int trailingZeros = Integer.numberOfTrailingZeros( item.dayFlag );
            // A flag with more than one bit set is rejected. For example, 12 has two trailing
            // zeros, but 12 >>> 2 is 3, so the method returns -1, just as it does for null or a
            // zero flag.
            if ( ( item.dayFlag >>> trailingZeros ) == 1 ) {
                return trailingZeros;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder( DayViewHolder holder, int position ) {
        super.onBindViewHolder( holder, position );
        DayItem item = getItem( position );
        holder.textView.setText( item.label );
    }

    @Override
    public DayViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        // The cast requires the layout's root to be a TextView. The view is not attached here
        // because the list attaches it itself.
        TextView itemView = (TextView) inflater.inflate( R.layout.trades_day_recycler_view_item, parent, false );
        return new DayViewHolder( itemView, this );
    }
}
