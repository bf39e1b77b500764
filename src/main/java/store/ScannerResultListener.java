package store;

import java.util.List;

import app.contract3.ComboContract;

/**
 * Receives the outcome of a scanner run.
 */
public interface ScannerResultListener {
    void onResult(List<ComboContract> contracts);

    void onFail(String[] errors);
}
