/*
 * Holds the views of one contract row and reports taps on the whole row to a ContractClickListener
 * with the row's current adapter position, which ChainAdapter uses as an index into its flat row
 * list.
 */
package app.clicks;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ids.ViewIds;

import utils.CommonUtils2;

public class ContractHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView titleView, subtitleView, startDateView, endDateView;
    public ContractClickListener listener;
    
    public interface ContractClickListener {
        void onContractClicked(int i);
    }
    
    public ContractHolder(RelativeLayout layout, ContractClickListener listener) {
        super(layout);
        startDateView = (TextView) layout.findViewById(ViewIds.start_date);
        endDateView = (TextView) layout.findViewById(ViewIds.end_date);
        titleView = (TextView) layout.findViewById(ViewIds.contract_title);
        subtitleView = (TextView) layout.findViewById(ViewIds.contract_subtitle);
        this.listener = listener;
        // The listener sits on the entire row layout, so a tap anywhere in the row counts.
        layout.setOnClickListener(this);
    }
    
    public TextView getTitleView() {
        return titleView;
    }
    
    public TextView getStartDateView() {
        return startDateView;
    }
    
    public TextView getSubtitleView() {
        return subtitleView;
    }
    
    public TextView getEndDateView() {
        return endDateView;
    }

    @Override // View.OnClickListener
    public void onClick(View v) {
        int position = getAdapterPosition();
        // The position is NO_POSITION while the row is being laid out or removed, and such a tap
        // is only logged, not forwarded.
        if (position != RecyclerView.NO_POSITION) {
            listener.onContractClicked(position);
            return;
        }
        CommonUtils2.logWarning("Contract was clicked, however it hasn't got posotion yet. Click while UI is in state could cause this.");
    }
}
