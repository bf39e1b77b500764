package scanner;

import app.store.RowGroupMessage;

/**
 * Receives a scanner reply: the rows of the scan, or the problems that stopped it.
 */
public interface ScannerCallback {
   void onFail(String[] problems);

   void onData(RowGroupMessage notification);
}
