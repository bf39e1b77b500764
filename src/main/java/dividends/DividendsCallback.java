package dividends;

import java.util.List;

public interface DividendsCallback {

    void onDividendsLoaded(List<ContractAdjustment> dividends);
}
