package orders;

/**
 * Who placed an order, as the order's originator character names it. The characters and names are
 * placeholders until the server's are known.
 */
public enum OrderOriginators {
	CLIENT( 'C', "Client"),
	ADVISOR( 'A', "Advisor"),
	BROKER( 'B', "Broker");

	private final char m_code;
	private final String m_displayName;

	OrderOriginators( char code, String displayName) {
		m_code = code;
		m_displayName = displayName;
	}

	public char code() {
		return m_code;
	}

	public String displayName() {
		return m_displayName;
	}

	/** The name of the originator of the character, either case; null for any other character. */
	public static String toDisplayName( char code) {
		char upper = Character.toUpperCase( code);
		for (OrderOriginators originator : values()) {
			if (originator.m_code == upper) {
				return originator.m_displayName;
			}
		}
		return null;
	}
}
