package app.bottomsheet;

import atws.activity.contractdetails.ContractButtonsPanel;
import control.AllowedFeatures;

/**
 * Panel host that also reports whether details are enabled and collapsible.
 */
public interface ContractDetailsListener extends ContractButtonsPanel.ButtonsPanelHost {

    public boolean isSwapAvailable();

    /** Whether the swap button, when shown, is enabled: the swap feature is allowed. */
    public default boolean isSwapAllowed() {
        return AllowedFeatures.isSwapAllowed();
    }

    public boolean isCollapsible();
}
