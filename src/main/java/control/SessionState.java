package control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State of the authenticated session that a new authentication starts without: the orders known
 * in the session, by order id.
 */
public class SessionState {
	private final Map<Long, String> m_orders = new ConcurrentHashMap<>();

	/** The orders of the session: order id to its last known status. */
	public Map<Long, String> getOrders() {
		return m_orders;
	}
}
