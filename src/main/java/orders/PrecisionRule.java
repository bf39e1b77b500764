package orders;

/**
 * The precision settings of the order rules, kept as the server sends them.
 */
public class PrecisionRule {

    public final String m_config;

    public PrecisionRule(String config) {
        m_config = config;
    }

    public static PrecisionRule fromString(String config) {
        return new PrecisionRule(config);
    }

    @Override
    public String toString() {
        return m_config;
    }
}
