/*
 * Holds the views of one month cell and reports taps on the whole cell to a MonthClickListener
 * with the cell's position inside the month list, which ExpiryHolder later pairs with its own row
 * position.
 */
package app.clicks;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ids.ViewIds;

import utils.CommonUtils2;

public class MonthHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView titleView, subtitleView, labelView;
    public View divider;
    public MonthClickListener listener;
    
    public interface MonthClickListener {
        void onMonthClicked(int i);
    }

    public MonthHolder(RelativeLayout layout, MonthClickListener listener) {
        super(layout);
        titleView = (TextView) layout.findViewById(ViewIds.title);
        subtitleView = (TextView) layout.findViewById(ViewIds.date);
        labelView = (TextView) layout.findViewById(ViewIds.label);
        // Selection indicator that MonthAdapter shows only for the selected month.
        divider = layout.findViewById(ViewIds.selection_indicator);
        layout.setOnClickListener(this);
        this.listener = listener;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    public TextView getLabelView() {
        return labelView;
    }
    
    public View getDivider() {
        return divider;
    }

    public TextView getTitleView() {
        return titleView;
    }

    // View.OnClickListener
    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        // A tap while the cell has no adapter position is logged and dropped.
        if (position != RecyclerView.NO_POSITION) {
            listener.onMonthClicked(position);
            return;
        }
        CommonUtils2.logWarning("BackMonth was clicked, however it hasn't got posotion yet. Click while UI is in state could cause this.");
    }
}
