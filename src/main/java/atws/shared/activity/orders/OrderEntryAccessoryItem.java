/*
 * Shows and edits an order's auxiliary price through the aux-price container, label, input and
 * small and large step buttons handed to BasePriceField. The field is editable only for stop order
 * types, always reports itself visible, and is enabled only while the order is modifiable and
 * simplified mode is off.
 */
package atws.shared.activity.orders;

import app.ids.ViewIds;
import orders.IndexedValue;
import orders.Order;

/**
 * The item to show auxiliary price in the order param field when required by order type.
 */
public class OrderEntryAccessoryItem extends BasePriceField
{

    public OrderEntryAccessoryItem( OrderEntryCallbacks orderEntryCallbacks, 
                                    OrderParamBase.ValueListener listener,
                                    OrderEntryDataHolder aDataHolder )
    {
        super( aDataHolder,
               orderEntryCallbacks,
               null,
               orderEntryCallbacks.findViewById( ViewIds.auxPriceContainer ),
               ViewIds.auxPriceLabel, ViewIds.auxPriceInput, 
               listener,
               ViewIds.auxPriceButtonDown, ViewIds.auxPriceButtonUp, ViewIds.auxPriceButtonDownLarge,
               ViewIds.auxPriceButtonUpLarge );
    }

    @Override
    public void onExternalValue( Object obj )
    {
        // Any object that is not an Order makes this cast throw ClassCastException.
        Order order = (Order)obj;
        setNumericValue( order.getAuxPrice() );
        // The aux price is still loaded for trailing limit orders, but the field is then made
        // inactive.
        setActive( !getDataHolder().isTrailLimitOrder() );
    }

    @Override
    public IndexedValue getDefaultType()
    {
        return BaseOrderEntryDataHolder.dropDownType5;
    }

    @Override
    public int getLabelId() 
    {
        return ViewIds.auxPriceTitle;
    }

    @Override
    public boolean isChangeAllowed() 
    {
        return getDataHolder().isStopOrderType();
    }
    
    @Override
    public boolean isReadOnly()
    {
        // This is the exact negation of isChangeAllowed, so both answers always come from the same
        // stop-type check.
        return ! getDataHolder().isStopOrderType();
    }
    
    @Override
    public boolean isVisible()
    {
        return true;
    }

    @Override
    public void refreshEnabled() {
        final OrderEntryDataHolder dataHolder = getDataHolder();
        // Both conditions must hold, so simplified mode disables the field even on a modifiable
        // order.
        setEnabled(dataHolder.isOrderModifiable() && !dataHolder.isSimplifiedModeActive());
    }
}
