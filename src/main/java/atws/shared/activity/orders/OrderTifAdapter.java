package atws.shared.activity.orders;

import java.util.ArrayList;
import java.util.List;

import orders.ExchangeCapabilities;
import orders.OrderRulesResponse;

/**
 * Adapts the order entry data holder's time-in-force values (those of its order rules) to the TIF
 * selector's item list.
 */
public class OrderTifAdapter {

    public final BaseOrderEntryDataHolder m_dataHolder;

    public OrderTifAdapter(BaseOrderEntryDataHolder dataHolder) {
        m_dataHolder = dataHolder;
    }

    /**
     * The holder's TIF values; empty until its order rules arrive.
     */
    public List<ExchangeCapabilities> getValues() {
        OrderRulesResponse rules = m_dataHolder.getRulesResponse();
        List<ExchangeCapabilities> values = rules != null ? rules.getTimesInForce() : null;
        return values != null ? new ArrayList<ExchangeCapabilities>(values) : new ArrayList<ExchangeCapabilities>();
    }
}
