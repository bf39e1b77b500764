package app.store;

/**
 * A location a scanner of an instrument can run on; the key is its location code.
 */
public class ScannerTypeItem extends ConidExchange {

    public ScannerTypeItem(String key, String value, ExchangeType type) {
        super(key, value, type);
    }
}
