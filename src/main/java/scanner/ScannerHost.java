/*
 * Callbacks ScannerTableModel relies on: posting tasks, the list model, the scan request or query
 * symbol, and row notifications.
 */
package scanner;

import app.model.ListModel;
import app.store.ScannerDetails;

public interface ScannerHost {
   void post(Runnable task);

   ListModel getModel();

   ScannerDetails getSubscriptionRequest();

   void onSymbolsLoaded(String[] symbols);

   void onRowsChanged();

   String getQuerySymbol();
}
