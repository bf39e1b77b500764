package atws.activity.contractdetails2;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import atws.activity.contractdetails.ContractButtonsPanel;

import control.Record;

/**
 * What the trade buttons panel of the contract details asks its screen.
 */
public interface ButtonsPanelHost extends ContractButtonsPanel.ButtonsPanelHost {

    boolean hasChartPeriods();

    boolean isChartAllowed();

    Record record();

    FragmentActivity getActivity();

    boolean isTradeButtonsHidden();

    View getPanelView();

    boolean isEditable();

    void onButtonClicked(int buttonId);

    boolean isSubscriptionReady();
}
