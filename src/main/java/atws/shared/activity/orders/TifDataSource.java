package atws.shared.activity.orders;

import orders.ExchangeCapabilities;
import utils.Predicate2;

/**
 * The time-in-force options that the order entry offers: in algo mode only the algo-default TIF,
 * otherwise every TIF of the rules (as OrderEntryDataHolder.updateTifControl filters them).
 */
public class TifDataSource implements Predicate2<ExchangeCapabilities> {

    public final BaseOrderEntryDataHolder m_dataHolder;

    public TifDataSource(BaseOrderEntryDataHolder dataHolder) {
        m_dataHolder = dataHolder;
    }

    @Override
    public boolean accept(ExchangeCapabilities tifOption) {
        return !m_dataHolder.getDropDownMode().ibAlgo() || OrderEntryDataHolder.isAlgoTif(tifOption);
    }
}
