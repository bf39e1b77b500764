/*
 * Orders list model restricted to one contract id. It wires a SimpleOrdersLogic in filtered mode
 * with the given seed ids and shows orders of every status.
 */
package atws.activity.contractdetails;

import atws.app.R;

import java.util.List;

import app.jaltavio.BaseOrdersModel;
import logic.OrdersLogic;
import logic.SimpleOrdersLogic;
import orders.OrdersStatusFilter;
import app.resources.AndroidResources;

public class ContractOrdersModel extends BaseOrdersModel<SimpleOrdersLogic> {
    
    public ContractOrdersModel(Long conId, List<Integer> seedList) {
        setModel(new SimpleOrdersLogic(ContractOrdersModel.this, ContractOrdersModel.this, conId,
                getSeedId(), seedList, OrdersLogic.MODE_FILTERED, getFooterText()));
        // The ALL status filter means the conId filtering alone decides which orders appear.
        getModel().setStatusFilter(OrdersStatusFilter.ALL);
    }
    
    @Override
    public String getEmptyText() {
        return AndroidResources.getString(R.string.NO_ORDERS);
    }
}
