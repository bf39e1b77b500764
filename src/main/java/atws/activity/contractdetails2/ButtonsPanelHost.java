package atws.activity.contractdetails2;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import atws.activity.contractdetails.ContractButtonsPanel;

import control.Record;

/**
 * What the trade buttons panel of the contract details asks its screen.
 */
public interface ButtonsPanelHost extends ContractButtonsPanel.ButtonsPanelHost {

    /** A host with no chart periods says false. */
    default boolean hasChartPeriods() {
        return false;
    }

    /** A host with no chart says false. */
    default boolean isChartAllowed() {
        return false;
    }

    Record record();

    FragmentActivity getActivity();

    /** A host without tabs never hides the trade buttons. */
    default boolean isTradeButtonsHidden() {
        return false;
    }

    /**
     * The panel is available while the host shows its trade buttons.
     */
    @Override
    default boolean isAvailable() {
        return !isTradeButtonsHidden();
    }

    View getPanelView();

    /** A host that doesn't say is not editable. */
    default boolean isEditable() {
        return false;
    }

    void onButtonClicked(int buttonId);

    /** A host that doesn't say is not ready. */
    default boolean isSubscriptionReady() {
        return false;
    }

    /** Whether the host can show the chart inside the screen; a host that doesn't say can't. */
    default boolean supportsIntegratedChart() {
        return false;
    }

    /** Whether the combo legs of the host's contract are loaded; a host that doesn't say has none. */
    default boolean isComboLoaded() {
        return false;
    }

    /** Whether the host shows the chart inside the screen; a host that doesn't say doesn't. */
    default boolean showIntegratedChart() {
        return false;
    }
}
