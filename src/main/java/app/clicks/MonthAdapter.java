/*
 * Feeds the horizontal month list inside one expiry row: each month shows its date and
 * description, and a selection indicator only when selected. The adapter is the click listener of
 * its own holders and passes each month index on to the listener given at construction.
 */
package app.clicks;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.util.BaseUIUtil;

import java.util.List;

import app.ids.LayoutIds2;

import utils.DateFormats;

public class MonthAdapter extends RecyclerView.Adapter<MonthHolder> implements MonthHolder.MonthClickListener {
    public List<MonthItem> months;
    public final MonthHolder.MonthClickListener listener;

    public MonthAdapter(List<MonthItem> monthItems, MonthHolder.MonthClickListener listener) {
        months = monthItems;
        this.listener = listener;
    }
    
    /**
     * Does not notify; bindExpiry sets the adapter on the list right after calling this.
     */
    public void setMonths(List<MonthItem> monthItems) {
        months = monthItems;
    }

    @Override
    public void onBindViewHolder(MonthHolder holder, int position) {
        holder.getTitleView().setText(DateFormats.monthFormat.format(months.get(position).getDate()).toUpperCase());
        holder.getSubtitleView().setText(DateFormats.dayFormat.format(months.get(position).getDate()));
        holder.getLabelView().setText(months.get(position).getTitle());
        // The indicator follows the month's selected flag, which is why ChainAdapter refreshes
        // every month adapter after a selection change.
        BaseUIUtil.setVisible(holder.getDivider(), months.get(position).isSelected());
    }

    @Override
    public MonthHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MonthHolder((RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(LayoutIds2.month_item, parent, false), this);
    }

    @Override
    public int getItemCount() {
        return months.size();
    }

    @Override
    public void onMonthClicked(int position) {
        listener.onMonthClicked(position);
    }
}
