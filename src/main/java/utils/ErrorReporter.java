package utils;

/**
 * A named debug switch: debug screens turn it on or off and the code checks it with isEnabled.
 * Until it is set it holds its initial value, null meaning not set.
 */
public class ErrorReporter {

    public static final ErrorReporter forceLogUpload = new ErrorReporter("Force log upload");

    public final String name;
    private volatile Boolean m_value;

    public ErrorReporter(String name) {
        this(name, null);
    }

    public ErrorReporter(String name, Boolean value) {
        this.name = name;
        m_value = value;
    }

    public boolean isEnabled() {
        return isEnabled(false);
    }

    /** The value set; the given default while none is. */
    public boolean isEnabled(boolean def) {
        Boolean value = m_value;
        return value != null ? value : def;
    }

    public void update(boolean value) {
        m_value = value;
    }

    public void toggle() {
        m_value = !isEnabled();
    }

    /** True while the switch is on; else the value itself. */
    public Boolean filter(Boolean value) {
        return isEnabled() ? Boolean.TRUE : value;
    }

    /** Debug switches act only in a debug build. */
    public static boolean isDebugEnabled() {
        AppConfig config = AppConfig.getInstance();
        return config != null && config.isDebugMode();
    }

    public static boolean isUploadForced() {
        return forceLogUpload.isEnabled();
    }

    /** A switch that also holds a delay, e.g. of a simulated slow response. */
    public static class Setting extends ErrorReporter {
        private final long m_delay;

        public Setting(String name, Boolean value, long delay) {
            super(name, value);
            m_delay = delay;
        }

        public long getDelay() {
            return m_delay;
        }
    }
}
