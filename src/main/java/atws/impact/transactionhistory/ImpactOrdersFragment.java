/*
 * Orders screen variant that sets a specific status filter on the model before its row model is
 * built, and drops the list divider. It subscribes again only when show-all is switched on.
 */
package atws.impact.transactionhistory;

import android.view.View;
import android.widget.ListView;

import atws.activity.jaltavio.OrdersFragment;
import atws.shared.util.BaseUIUtil;

import app.impact.ImpactOrderRow;

import app.jaltavio.ContractJaltaVioModel;
import app.jaltavio.JaltaVioTableModel;

import logic.OrdersLogic;

import orders.OrdersStatusFilter;

import app.jaltavio.columns.JaltaVioSubscription;

public class ImpactOrdersFragment extends OrdersFragment {

    @Override
    public JaltaVioTableModel createAdapter(ContractJaltaVioModel model) {
        // The filter is applied before ImpactOrderRow is built, so the row model starts with it
        // already in place.
        model.getModel().setStatusFilter(OrdersStatusFilter.buildSpecificFilter());
        return new ImpactOrderRow(this, model);
    }

    @Override
    public View initList() {
        View view = super.initList();
        // Only a ListView loses its divider, and any other view from the base class is returned
        // unchanged.
        if (view instanceof ListView) {
            ListView listView = (ListView) view;
            BaseUIUtil.removeDivider(listView);
        }

        return view;
    }

    @Override
    public void onShowAllSwitch(boolean showAll) {
        // The cast requires the subscription to be a JaltaVioSubscription. Switching show-all off
        // does nothing here.
        OrdersLogic logic = ((JaltaVioSubscription) getSubscription()).getTableModel().getModel();
        if (showAll) {
            logic.subscribe();
        }
    }
}
