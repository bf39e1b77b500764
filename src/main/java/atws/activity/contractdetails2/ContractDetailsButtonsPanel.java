package atws.activity.contractdetails2;

import android.widget.TextView;

import atws.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog;
import atws.activity.contractdetails.ContractButtonsPanel;
import atws.activity.contractdetails.TradingRestrictedBottomSheetDialog;

/**
 * The trade buttons panel of the contract details screen. The reasons why trading is restricted
 * open in the plain trading-restricted bottom sheet.
 */
public class ContractDetailsButtonsPanel extends ContractButtonsPanel<ButtonsPanelHost, TextView> {

    public ContractDetailsButtonsPanel(atws.activity.contractdetails2.ButtonsPanelHost host) {
        super(host);
    }

    /**
     * The screen's host tells the trade buttons apart by their ids, btn_buy and btn_sell.
     */
    @Override
    public void initViews() {
        primaryButton = (TextView) container.findViewById(atws.app.R.id.btn_buy);
        secondaryButton = (TextView) container.findViewById(atws.app.R.id.btn_sell);
        findButtonViews();
    }

    @Override
    public String getLoggerName() {
        return "ContractDetailsButtonsPanel";
    }

    /**
     * The panel holds only the common buttons and labels, so its empty state is the trade buttons
     * hidden.
     */
    @Override
    public void showEmptyState() {
        hideButtons();
    }

    @Override
    public BaseTradingRestrictedBottomSheetDialog createReasonsDialog(CharSequence htmlText) {
        return TradingRestrictedBottomSheetDialog.newInstance(htmlText);
    }
}
