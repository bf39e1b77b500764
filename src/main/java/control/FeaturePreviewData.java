package control;

/**
 * The feature preview state of a record's market data. No message of the code carries it yet; it
 * stays inactive until one does.
 */
public class FeaturePreviewData {
    private boolean m_active;

    public boolean isActive() {
        return m_active;
    }
}
