package app.store;

/**
 * A scanner of the scanners list: one built from an instrument and its details, or one stored as
 * a blob in the cloud.
 */
public abstract class ScannerDefinition {

    public abstract boolean isBlob();

    public abstract String getDisplayName();
}
