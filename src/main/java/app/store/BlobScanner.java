package app.store;

/**
 * A scanner stored in the cloud: its name and the payload that defines it.
 */
public class BlobScanner extends ScannerDefinition {

    public final String name;
    public String payload;

    public BlobScanner(String name, String payload) {
        this.name = name;
        this.payload = payload;
    }

    public String getName() {
        return name;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public boolean isBlob() {
        return true;
    }

    @Override
    public String getDisplayName() {
        return name;
    }
}
