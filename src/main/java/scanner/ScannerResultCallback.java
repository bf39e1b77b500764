package scanner;

import java.util.List;

import app.contract3.ComboContract;

/**
 * Receives the contracts of a one-time scan, or the problems that stopped it.
 */
public interface ScannerResultCallback {
   void onFail(String[] problems);

   void onResult(List<ComboContract> contracts);
}
