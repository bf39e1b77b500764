package app.orders;

import app.contract3.ContractMessage2;
import contract.ContractSelector;
import contract.item.QuotePersistentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen side of a contract search: the order draft reports its results and state through
 * it, and the option chain hands the chosen contracts back to it.
 */
public interface Controller {
    void onReloadRequested();

    void clearState();

    void showError(String message);

    void onSearchFailed(String requestId, String errorMsg);

    void onContractsFound(String ticker, ArrayList<ContractMessage2> rows, String primaryExchange);

    void onQuickAddItems(List<QuotePersistentItem> quickAddItems, ContractSelector.QuickAddToWatchlist dest);

    void onWatchlistSelected(ContractSelector.QuickAddToWatchlist watchlist);

    void finalContractSelected(Contract contract);

    void onExitContracts(Contract[] contracts);
}
