package store;

import java.util.List;

import app.contract3.ComboContract;

/**
 * The outcome of a scanner run that a quotes screen can show: its contracts, in the scanner's order,
 * with the scanner's id and page name.
 */
public interface ScannerData {
    List<ComboContract> getContracts();

    String getPageName();

    String getScannerId();

    boolean isReadOnly();
}
