package atws.shared.activity.orders;

/**
 * The 'Trail Stop Price' order param: reads the plain trail stop price of the order.
 */
public class TrailStopPriceField extends OrderParamItemBase {

    public TrailStopPriceField(OrderEntryCallbacks holder, OrderParamBase.ValueListener callback, OrderEntryDataHolder dataHolder) {
        super(holder, callback, dataHolder);
    }

    @Override
    public boolean usesAlternateValue() {
        return false;
    }

    @Override
    public String toString() {
        return "OrderParamItemTrailStopPrice[double]";
    }
}
