package app.lifecycle;

/**
 * Supplies a name for log output; the default text marks an implementation that never overrode it.
 */
public interface LoggerNameProvider {

    /**
     * Returns the name used for logging; implementations should override it.
     */
    default String loggerName() {
        return "Default logger name. Should be overridden";
    }
}
