package pdf.strategy;

/**
 * One expiry offered for the underlying of the probability lab.
 */
public class AlertData {

    public final String m_key;
    public final boolean m_selected;

    public AlertData(String key, boolean selected) {
        m_key = key;
        m_selected = selected;
    }

    public String getKey() {
        return m_key;
    }

    /** The expiry that the reply is for. */
    public boolean isSelected() {
        return m_selected;
    }

    @Override
    public String toString() {
        return m_key + (m_selected ? "*" : "");
    }
}
