package atws.activity.cynefen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.BaseLayoutManager;

import app.contracts.CarbonTransactionHistorySubscription;
import app.contracts.TransactionHistoryAdapter;
import app.platform.SubscriptionManager;

/**
 * Page of the transaction history that lists the carbon offset transactions of the current
 * account; the subscription loads them and calls onDataSetChanged when they arrive.
 */
public class ImpactCarbonTransactionHistoryFragment extends BaseFragment<CarbonTransactionHistorySubscription> {

    private TransactionHistoryAdapter m_adapter;
    private TextView m_emptyText;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.impactHistoryKey;
    }

    @Override
    public CarbonTransactionHistorySubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new CarbonTransactionHistorySubscription(key);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        getOrCreateSubscription();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.impact_carbon_transaction_history, container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // The adapter finds the list in this fragment's view and attaches itself to it.
        m_adapter = new TransactionHistoryAdapter(this, R.layout.impact_cd_order_row, BaseLayoutManager.getCyneFenLayout());
        m_emptyText = view.findViewById(R.id.empty_text);
        m_adapter.getListView().setEmptyView(m_emptyText);
        rebuild();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        rebuild();
    }

    /**
     * Called by the subscription, possibly off the main thread, when transactions or the carbon
     * library arrive or are cleared.
     */
    public void onDataSetChanged() {
        runOnUiThread(this::rebuild);
    }

    private void rebuild() {
        // Before the view exists there is no list to fill; onViewCreatedGuarded rebuilds then.
        if (m_adapter != null) {
            m_adapter.rebuild();
            m_emptyText.setText(m_adapter.getEmptyText());
        }
    }

    @Override
    public void onDestroyViewGuarded() {
        m_adapter = null;
        m_emptyText = null;
        super.onDestroyViewGuarded();
    }
}
