package analytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The analytics values kept for the current session; cleared when the session is reset. */
public class AnalyticsCache {
	private static final Map<String, Object> s_values = new ConcurrentHashMap<>();

	public static void clear() {
		s_values.clear();
	}
}
