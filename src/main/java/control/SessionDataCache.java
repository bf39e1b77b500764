package control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The data kept for the current login session, by key; cleared by Control.cleanUp. */
public class SessionDataCache {
	private static final SessionDataCache INSTANCE = new SessionDataCache();

	private final Map<String, Object> m_values = new ConcurrentHashMap<>();

	public static SessionDataCache instance() {
		return INSTANCE;
	}

	public void clear() {
		m_values.clear();
	}
}
