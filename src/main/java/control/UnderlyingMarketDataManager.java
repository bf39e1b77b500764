package control;

import app.contract3.ComboContract;

/** Keeps the records of underlying contracts, apart from the ones the screens subscribe. */
public class UnderlyingMarketDataManager extends MarketDataManager {

    @Override
    public Record createRecord(ComboContract contract) {
        return new Record(contract) {
            @Override
            public boolean isUnderlyingRecord() {
                return true;
            }
        };
    }
}
