/*
 * Trades list variant that uses ImpactOrdersAdapter and turns off seven-day trades, local search
 * and sort, custom empty and loading states, and list footers. After the base view setup it
 * filters the subscription and removes the list divider.
 */
package atws.impact.trades;

import android.os.Bundle;
import android.view.View;

import atws.activity.trades.TradesAdapter;
import atws.activity.trades.TradesFragment;
import atws.shared.util.BaseUIUtil;

import app.trades.impact.ImpactOrdersAdapter;

import app.quote.SymbolKey;

public class ImpactTradesFragment extends TradesFragment {
    @Override
    public TradesAdapter createAdapter() {
        return new ImpactOrdersAdapter(this);
    }

    @Override
    public void updateListFooters() {

    }

    @Override
    public boolean enableSevenDaysTrades() {
        return false;
    }

    @Override
    public boolean supportsLocalSearchAndLocalSort() {
        return false;
    }

    @Override
    public boolean supportsCustomEmptyStatesAndCustomLoading() {
        return false;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // getOrCreateSubscription creates the subscription when the base setup has not, so the
        // filter is always applied.
        getOrCreateSubscription().setFilter(SymbolKey.ofKind(127), true);

        // The divider is removed only when the base class has created the trades list.
        if (m_tradesList != null) {
            BaseUIUtil.removeDivider(m_tradesList);
        }
    }
}
