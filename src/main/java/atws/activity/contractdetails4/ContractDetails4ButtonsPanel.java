package atws.activity.contractdetails4;

import android.view.View;

import atws.activity.contractdetails2.ButtonsPanelHost;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

/**
 * The buy, sell, watchlist and alert buttons of the contract details page. A click reaches the host
 * only when its subscription is ready.
 */
public class ContractDetails4ButtonsPanel {

    private static final int[] BUTTON_IDS = {R.id.btn_buy, R.id.btn_sell, R.id.add_to_watchlist, R.id.create_alert};

    private final ButtonsPanelHost m_host;

    public ContractDetails4ButtonsPanel(ButtonsPanelHost host) {
        m_host = host;
        View root = host.getPanelView().getRootView();
        for (int id : BUTTON_IDS) {
            View button = root.findViewById(id);
            if (button != null) {
                button.setOnClickListener(v -> {
                    if (m_host.isSubscriptionReady()) {
                        m_host.onButtonClicked(v.getId());
                    }
                });
            }
        }
    }

    /**
     * Shows the panel unless the current tab hides the trade buttons, then updates the buttons.
     */
    public void refresh() {
        BaseUIUtil.setVisible(m_host.getPanelView(), !m_host.isTradeButtonsHidden());
        updatePanel();
    }

    /**
     * Buy and sell are enabled only for a record that can be traded.
     */
    public void updatePanel() {
        View root = m_host.getPanelView().getRootView();
        boolean editable = m_host.record() != null && m_host.isEditable();
        for (int id : new int[]{R.id.btn_buy, R.id.btn_sell}) {
            View button = root.findViewById(id);
            if (button != null) {
                button.setEnabled(editable);
            }
        }
    }
}
