package atws.shared.activity.orders;

import java.util.List;

import orders.AttachStopType;
import orders.ExchangeCapabilities;
import orders.OrderTypeToken;

import utils.Predicate2;

/**
 * The time-in-force options the attached orders may use: those whose order type list allows the
 * profit taker's limit type or the stop loss's current stop type (an empty list allows every type,
 * as RegularTifOrderEntry.isTokenAllowed reads it).
 */
public class AttachRulesPredicate implements Predicate2<ExchangeCapabilities> {

    public final OrderEntryDataHolder m_dataHolder;

    public AttachRulesPredicate(OrderEntryDataHolder dataHolder) {
        m_dataHolder = dataHolder;
    }

    @Override
    public boolean accept(ExchangeCapabilities tifOption) {
        List<OrderTypeToken> tokens = tifOption.getOrderTypeTokens();
        if (RegularTifOrderEntry.isTokenAllowed(tokens, OrderEntryDataHolder.DEFAULT_ORDER_TYPE)) {
            return true;
        }
        // The stop type control is read at filtering time; it is built after this filter.
        OrderDropDown<AttachStopType> stopTypeControl = m_dataHolder.stopTypeControl;
        AttachStopType stopType = stopTypeControl != null ? stopTypeControl.getValue() : null;
        return stopType != null && RegularTifOrderEntry.isTokenAllowed(tokens, stopType.orderTypeToken());
    }
}
