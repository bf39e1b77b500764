package scanner;

import java.util.List;

import app.store.CellHolder;

/**
 * Told each time a scanner subscription delivers its rows, or why it failed.
 */
public interface ScannerSubscriptionCallback {
   void onFail(String[] problems);

   void onUpdate(List<CellHolder> rows, String subtitle, String title);
}
