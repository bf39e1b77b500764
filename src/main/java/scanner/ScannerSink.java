/*
 * Declares task posting, list model access, symbol-change notification and a settings store.
 */
package scanner;

import app.model.ListModel;
import app.store.SettingsStore;

public interface ScannerSink {
   void post(Runnable task);

   ListModel getModel();

   void onSymbolChanged(String symbol);

   SettingsStore getSubscriptionKey();
}
