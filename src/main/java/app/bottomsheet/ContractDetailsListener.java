package app.bottomsheet;

import atws.activity.contractdetails.ContractButtonsPanel;

/**
 * Panel host that also reports whether details are enabled and collapsible.
 */
public interface ContractDetailsListener extends ContractButtonsPanel.ButtonsPanelHost {

    public boolean isSwapAvailable();

    public boolean isCollapsible();
}
