package app.tooltip;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.tooltip.TextTooltip;
import atws.shared.ui.tooltip.Tooltip;

import control.Record;

/**
 * Shows the tooltip text of a record in the container, anchored at a view; one tooltip at a time.
 */
public class ViewTooltipHelper {
    public final ViewGroup m_container;
    public final View m_anchor;
    public Tooltip m_tooltip;

    public ViewTooltipHelper(ViewGroup container, View anchor) {
        m_container = container;
        m_anchor = anchor;
    }

    public void showTooltip(Record record) {
        dismissTooltip();
        m_tooltip = new TextTooltip(m_container.getContext(), record.getDisplayName(), record.getTooltipText(), Gravity.BOTTOM, TextTooltip.HighlightMode.NONE, null, true);
        Tooltip.show(m_container, m_tooltip, m_anchor);
    }

    public void dismissTooltip() {
        Tooltip tooltip = m_tooltip;
        if (tooltip != null) {
            tooltip.dismiss();
            m_tooltip = null;
        }
    }

    /** Dismisses the tooltip when one is on screen; true when there was one. */
    public boolean hideTooltipIfShowing() {
        Tooltip tooltip = m_tooltip;
        boolean showing = tooltip != null && tooltip.getState() == Tooltip.State.SHOWING;
        dismissTooltip();
        return showing;
    }
}
