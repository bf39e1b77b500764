package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

/**
 * The estimated quantity shown next to the entered one for crypto orders; it uses the same views
 * inside the secondary header. Edits made here mark the estimate as the last edited control.
 */
public class EstimatedQuantityParamItem extends CashQtyParamItem {

    public EstimatedQuantityParamItem(OrderEntryDataHolder dataHolder, Activity activity, ArrayList<Integer> items, View baseContainer, int compositeId,
            int labelId, int valueId, int detailLabelId, int detailValueId, int hintId, OrderParamBase.ValueListener listener) {
        super(dataHolder, activity, items, baseContainer, compositeId, labelId, valueId, detailLabelId, detailValueId, hintId, listener);
    }

    @Override
    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return BaseOrderEntryDataHolder.ControlType.ESTIMATED;
    }

    /**
     * Shows the estimate that follows from the entered quantity: the reverse of the quantity
     * control's onEstimateChanged. updateType also refreshes the input type of the estimate.
     */
    public void updateFromQuantity(Double quantity, boolean updateType) {
        OrderEntryDataHolder holder = getDataHolder();
        if (holder == null || quantity == null || !isValueValid(quantity)) {
            return;
        }
        double estimate = OrderUtils.roundQuantity(getOrderRules(), holder.getMultiplier(), holder.isPreview(), quantity);
        setValue(Double.valueOf(estimate));
        if (updateType) {
            refreshInputType();
        }
    }
}
