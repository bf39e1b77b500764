/*
 * Switches a section between a collapsed and an expanded layout. The constructor looks up the
 * title, layout, details, toggle and focus views under the root, wires the toggle to flip the
 * shared expanded flag, and applies the starting state without moving focus. Later changes go
 * through setExpanded, which shows or hides the views and posts a focus request when expanding.
 * setLocked detaches the toggle and hides the layouts until unlocking restores both from the flag.
 */
package atws.shared.ui;

import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import app.ids.ViewIds;

public class ExpandableSection {
    public final View rootView;
    public final View collapsedView;
    public final View expandedView;
    public final View expandedDetails;
    public final View toggleButton;
    public final TextView titleView;
    public final View focusView;
    public boolean expanded;

    /**
     * Goes through setExpanded, so a tap that expands the section also requests focus.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setExpanded(!expanded);
        }
    };

    public ExpandableSection(View rootView, int expandedContainerId, int focusViewId, String title, boolean expanded) {
        this.rootView = rootView;
        initialize();

        titleView = (TextView) rootView.findViewById(ViewIds.section_title);
        titleView.setText(title);

        collapsedView = rootView.findViewById(ViewIds.collapsed_view);
        expandedView = rootView.findViewById(ViewIds.expanded_view);
        expandedDetails = rootView.findViewById(expandedContainerId);

        toggleButton = rootView.findViewById(ViewIds.section_toggle);
        if (toggleButton != null) {
            toggleButton.setOnClickListener(clickListener);
        }
        focusView = rootView.findViewById(focusViewId);

        // Passes false so that building the section never moves focus.
        applyExpanded(expanded, false);
    }

    public void initialize() {
        throw new NullPointerException();
    }

    public View getRootView() {
        return rootView;
    }


    public void setExpanded(boolean expanded) {
        applyExpanded(expanded, true);
    }

    public void applyExpanded(boolean expanded, boolean requestFocus) {
        // Stored first so that setLocked(false) can later rebuild visibility from it.
        this.expanded = expanded;

        BaseUIUtil.setVisible(collapsedView, !expanded);
        BaseUIUtil.setVisible(expandedView, expanded);
        BaseUIUtil.setVisible(expandedDetails, expanded);
        if (expanded && requestFocus) {
            requestFocus();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void requestFocus() {
        if (focusView == null) return;

        // Posted so the focus request runs after the current message, once the newly shown views
        // have gone through layout.
        focusView.post(new Runnable() {
            @Override
            public void run() {
                focusView.requestFocus();
            }
        });
    }

    public void setVisible(boolean visible) {
        getRootView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLocked(boolean locked) {
        // Locking removes the collapsed layout entirely but keeps the expanded layout's space by
        // using INVISIBLE; expandedDetails is left as it is.
        if (locked) {
            if (toggleButton != null) {
                toggleButton.setOnClickListener(null);
            }
            if (collapsedView != null) {
                collapsedView.setVisibility(View.GONE);
            }
            if (expandedView != null) {
                expandedView.setVisibility(View.INVISIBLE);
            }
        } else {
            if (toggleButton != null) {
                toggleButton.setOnClickListener(clickListener);
            }
            // Visibility is restored from the stored flag rather than through applyExpanded, so no
            // focus is requested and expandedDetails is not touched.
            BaseUIUtil.setVisible(collapsedView, !expanded);
            BaseUIUtil.setVisible(expandedView, expanded);
        }
    }
}
