package control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The state of the current login session's parts, by name; cleared by Control.cleanUp. */
public class SessionStateRegistry {
	private static final SessionStateRegistry INSTANCE = new SessionStateRegistry();

	private final Map<String, Object> m_values = new ConcurrentHashMap<>();

	public static SessionStateRegistry instance() {
		return INSTANCE;
	}

	public void clear() {
		m_values.clear();
	}
}
