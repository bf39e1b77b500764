/*
 * Holds the expander row and reports taps on its container to an ExpanderListener with the row's
 * adapter position and the expanded flag set during binding. That flag tells the listener whether
 * to insert or remove extra contracts, and the position is used as the insertion point.
 */
package app.clicks;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.ui.component.ChevronView;

import app.ids.ViewIds;

import utils.CommonUtils2;

/**
 * Expander is an element which is used to display/hide contracts
 */
public class ExpanderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public ChevronView chevron;
    public LinearLayout container;
    public ExpanderListener listener;
    public TextView labelView;
    /**
     * Value sent with each click; true means the click should expand, and ChainAdapter sets it per
     * view type on every bind.
     */
    public boolean expanded;

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onExpanderClicked(position, expanded);
            return;
        }
        CommonUtils2.logWarning("ContractExpander was clicked, however it hasn't got posotion yet. Click while UI is in state could cause this.");
    }

    public interface ExpanderListener  {
        void onExpanderClicked(int expiryPosition, boolean expanded);
    }

    public ExpanderHolder(RelativeLayout layout, ExpanderListener expanderListener) {
        super(layout);
        container = (LinearLayout) layout.findViewById(ViewIds.expander_container);
        labelView = (TextView) layout.findViewById(ViewIds.expander_label);
        // Defaults to true, which matches a collapsed expander, until binding sets it.
        expanded = true;
        chevron = (ChevronView) layout.findViewById(ViewIds.expander_chevron);
        listener = expanderListener;
        // Only the container takes clicks, so hiding it for view type 5 also disables the
        // expander.
        container.setOnClickListener(this);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public ChevronView getChevron() {
        return chevron;
    }

    public LinearLayout getContainer() {
        return container;
    }

    public TextView getLabelView() {
        return labelView;
    }
}
