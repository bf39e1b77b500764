package contract;

import app.contract3.ComboContract;

/**
 * A contract as an order, a leg or an alert names it: its contract key (the conid and what
 * follows it) and the name it is shown under.
 */
public class ContractSpec extends ComboContract {
    private final String m_displayName;

    public ContractSpec(String uniqueKey, String displayName) {
        super(uniqueKey);
        m_displayName = displayName;
    }

    /** The conid as text; null when the key holds none. */
    public String getConid() {
        return hasConId() ? Integer.toString(getConId()) : null;
    }

    public String getDisplayName() {
        return m_displayName;
    }
}
