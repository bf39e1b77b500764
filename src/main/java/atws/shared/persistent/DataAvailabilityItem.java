/*
 * Holds one availability record (security type, exchange and an allowed flag) in a KeyValueMap
 * under numeric keys 1, 2 and 3. The record can be serialized to a single encoded string and
 * rebuilt from it.
 */
package atws.shared.persistent;

import app.keyvalue.KeyValueMap;

public class DataAvailabilityItem {

    private static final int KP_SECTYPE = 1;
    private static final int KP_EXCHANGE = 2;
    private static final int KP_ALLOWED = 3;

    /**
     * A shared record with empty security type and exchange whose allowed flag is true.
     */
    public static DataAvailabilityItem DEFAULT = new DataAvailabilityItem("", "", true);

    public final KeyValueMap fields;

    public DataAvailabilityItem(String secType, String exchange, boolean allowed) {
        fields = new KeyValueMap();
        setSecType(secType);
        setExchange(exchange);
        setAllowed(allowed);
    }

    public String getSecType() {
        return fields.getString(KP_SECTYPE);
    }

    public void setSecType(String secType) {
        fields.setObject(KP_SECTYPE, secType);
    }

    public String getExchange() {
        return fields.getString(KP_EXCHANGE);
    }

    public void setExchange(String exchange) {
        fields.setObject(KP_EXCHANGE, exchange);
    }

    public boolean getAllowed() {
        return fields.getBoolean(KP_ALLOWED);
    }

    public void setAllowed(boolean allowed) {
        fields.setBoolean(KP_ALLOWED, allowed);
    }

    /**
     * Rebuilds a record from a string produced by serialize; the keys read back are whatever the
     * encoding holds.
     */
    public DataAvailabilityItem(String encodedValue) {
        fields = new KeyValueMap(encodedValue);
    }

    public String serialize() {
        return fields.encode();
    }

    /**
     * Used by toString, which prefixes it with a class label.
     */
    public String describe() {
        return "[secType=" + getSecType() + ", exchange=" + getExchange() + ", allowed=" + getAllowed() + "]";
    }

    @Override
    public String toString() {
        return "DataAvailabilityPersistentItem" + describe();
    }
}
