package atws.impact.options;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import atws.shared.util.BaseUIUtil;

/**
 * The exchange chooser of the option chain toolbar: a click on the chooser view lists the chain's
 * exchanges, and the one picked is broadcast (locally) under getSelectedExchangeKey().
 */
public class ExchangeSelectorLogic {
    private static final String EXCHANGE_SELECTED_ACTION = "atws.impact.options.EXCHANGE_SELECTED";
    private static final String SELECTED_EXCHANGE_KEY = "atws.impact.options.selected_exchange";

    private final View m_chooserView;
    private final FragmentManager m_fragmentManager;
    private final List<String> m_exchanges = new ArrayList<>();
    private String m_activeExchange;

    public ExchangeSelectorLogic(View chooserView, FragmentManager fragmentManager) {
        m_chooserView = chooserView;
        m_fragmentManager = fragmentManager;
        m_chooserView.setOnClickListener(v -> showChooser());
    }

    public static String getSelectedExchangeKey() {
        return SELECTED_EXCHANGE_KEY;
    }

    public void registerReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(m_chooserView.getContext()).registerReceiver(receiver, new IntentFilter(EXCHANGE_SELECTED_ACTION));
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(m_chooserView.getContext()).unregisterReceiver(receiver);
    }

    public void setVisible(boolean visible) {
        BaseUIUtil.setVisible(m_chooserView, visible);
    }

    public void setExchanges(String activeExchange, List<String> exchanges) {
        m_activeExchange = activeExchange;
        m_exchanges.clear();
        m_exchanges.addAll(exchanges);
    }

    /** Not while the fragment's state is saved: a dialog then can't be shown. */
    private void showChooser() {
        if (m_exchanges.isEmpty() || m_fragmentManager.isStateSaved()) {
            return;
        }
        String[] items = m_exchanges.toArray(new String[0]);
        new AlertDialog.Builder(m_chooserView.getContext())
            .setSingleChoiceItems(items, m_exchanges.indexOf(m_activeExchange), (dialog, which) -> {
                m_activeExchange = items[which];
                LocalBroadcastManager.getInstance(m_chooserView.getContext())
                    .sendBroadcast(new Intent(EXCHANGE_SELECTED_ACTION).putExtra(SELECTED_EXCHANGE_KEY, m_activeExchange));
                dialog.dismiss();
            })
            .show();
    }
}
