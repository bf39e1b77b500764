/*
 * Holds one expiry row: date labels, a background striped with one of two theme colors, and a
 * horizontal month list. Month clicks from the nested MonthAdapter reach onMonthClicked, which
 * scrolls the month into view and then forwards the month index with this row's adapter position.
 * When the month list stops scrolling, the layout manager's state is sent to the ExpiryCallback
 * with the same position, so the ExpiryItem keeps it and bindExpiry can restore it after
 * recycling. Both forwards are skipped while the row has no adapter position.
 */
package app.clicks;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.shared.util.BaseUIUtil;

import app.ids.AttrIds;
import app.ids.ViewIds;

/**
 * Holder for one expiry row with a nested horizontal month list; it connects month clicks to the
 * chain adapter using its own adapter position.
 */
public class ExpiryHolder extends RecyclerView.ViewHolder implements MonthHolder.MonthClickListener {
	
	/**
	 * Implemented by ChainAdapter; both calls carry this row's adapter position, which must still
	 * index the expiry row.
	 */
	public interface ExpiryCallback  {
	    void onNestedContractClicked(int position, int clickedPosition);
	    void onScrollStateSaved(int position, Parcelable scrollState);
	}
	
    public int evenColor;
    public int oddColor;
    public View background;
    public TextView titleView, dateView, yearView;
    public RecyclerView monthList;
    public LinearLayoutManager layoutManager;
    public ExpiryCallback expiryListener;

    public ExpiryHolder(RelativeLayout layout, Context context, ExpiryCallback expiryListener) {
        super(layout);
        // Both stripe colors are resolved once per holder from the theme; setHighlighted only
        // chooses between them.
        evenColor = BaseUIUtil.getThemeColorForView(layout, AttrIds.even_row_color);
        oddColor = BaseUIUtil.getThemeColorForView(layout, AttrIds.odd_row_color);
        background = layout.findViewById(ViewIds.background);
        titleView = (TextView) layout.findViewById(ViewIds.title);
        dateView = (TextView) layout.findViewById(ViewIds.date);
        yearView = (TextView) layout.findViewById(ViewIds.year);

        monthList = (RecyclerView) layout.findViewById(ViewIds.month_list);
        monthList.setHasFixedSize(true);
        monthList.setOverScrollMode(RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // Horizontal layout manager whose saved state is what gets stored on the ExpiryItem.
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        monthList.setLayoutManager(layoutManager);
        // Save the month list scroll position once scrolling stops
        monthList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // Saving on idle records the resting position once a drag or fling has ended.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    saveScrollState(layoutManager.onSaveInstanceState());
                }
                super.onScrollStateChanged(rv, newState);
            }
        });
        this.expiryListener = expiryListener;
    }

    public TextView getDateView() {
        return dateView;
    }
    
    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public TextView getTitleView() {
        return titleView;
    }
    
    public void saveScrollState(Parcelable scrollState) {
        // The adapter position is used as the index into the chain list; a row without one is
        // skipped.
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            expiryListener.onScrollStateSaved(position, scrollState);
        }
    }

    public RecyclerView getMonthList() {
        return monthList;
    }

    public void setHighlighted(boolean highlighted) {
        // true picks the odd-row color and false the even-row color.
        background.setBackgroundColor(highlighted ? oddColor : evenColor);
    }

    public TextView getYearView() {
        return yearView;
    }

    @Override
    public void onMonthClicked(int position) {
        // The clicked month is scrolled into view before the chain list changes; the forward is
        // skipped if this row has no position.
        monthList.smoothScrollToPosition(position);
        int expiryPosition = getAdapterPosition();
        if (expiryPosition != RecyclerView.NO_POSITION) {
            expiryListener.onNestedContractClicked(expiryPosition, position);
        }
    }
}
