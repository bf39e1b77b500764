package control;

/**
 * The option strategy information of a record. No message of the code carries it yet; it stays
 * disabled until one does.
 */
public class StrategyInfo {
    private boolean m_enabled;

    public boolean isEnabled() {
        return m_enabled;
    }
}
