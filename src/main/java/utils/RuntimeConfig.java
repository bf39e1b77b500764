package utils;

/**
 * How the app runs: in test mode, and whether under an automated test.
 */
public class RuntimeConfig {
    private final boolean m_testMode;
    private final boolean m_automatedTest;

    public RuntimeConfig(boolean testMode, boolean automatedTest) {
        m_testMode = testMode;
        m_automatedTest = automatedTest;
    }

    public boolean isTestMode() {
        return m_testMode;
    }

    public boolean isAutomatedTest() {
        return m_automatedTest;
    }
}
