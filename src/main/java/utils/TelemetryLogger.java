package utils;

import org.json.JSONObject;

/**
 * Writes telemetry that cannot go to the session's telemetry channel (no user session yet) to the
 * local log, tagged with its source.
 */
public class TelemetryLogger {

    private static final TelemetryLogger s_instance = new TelemetryLogger();

    private final Logger m_logger = new Logger("Telemetry: ");

    public static TelemetryLogger getInstance() {
        return s_instance;
    }

    public void logTelemetry(JSONObject data, String source) {
        if (data != null) {
            m_logger.log(source + " " + data, true);
        }
    }
}
