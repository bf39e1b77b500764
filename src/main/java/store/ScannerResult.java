package store;

import java.util.ArrayList;
import java.util.List;

import app.contract3.ComboContract;

/**
 * The contracts a scanner run returned, with the scanner's id and server-side name.
 */
public class ScannerResult implements ScannerData {
    public final String scannerId;
    public final String serverName;
    public final boolean readOnly;
    public final List<ComboContract> contracts;

    public ScannerResult(String scannerId, String serverName, boolean readOnly, List<ComboContract> contracts) {
        this.scannerId = scannerId;
        this.serverName = serverName;
        this.readOnly = readOnly;
        this.contracts = contracts != null ? contracts : new ArrayList<ComboContract>();
    }

    @Override
    public List<ComboContract> getContracts() {
        return contracts;
    }

    /** The scanner's server-side name doubles as the title of the result page. */
    @Override
    public String getPageName() {
        return serverName;
    }

    @Override
    public String getScannerId() {
        return scannerId;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }
}
