package control;

/**
 * The session's market data entitlement, as the quote screens check it. No message of the code
 * carries the entitlement yet, so it answers not allowed until one does.
 */
public class MarketDataSettings {
	private boolean m_allowed;

	/** Whether the session is entitled to market data; false while nothing said it is. */
	public boolean isAllowed() {
		return m_allowed;
	}
}
