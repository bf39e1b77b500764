package AlvoVik;

/**
 * The second factor a user authenticates with during activation, with the type code the server
 * uses for it.
 */
public enum SecondFactorType {
	BINGO("3"),
	SWTK("4.1"),
	SMS("4.2"),
	SWCR("5"),
	IBKEYa("5.2a"),
	IBKEYi("5.2i"),
	IBTK("6");

	private final String m_type;

	SecondFactorType(String type) {
		m_type = type;
	}

	/** The server's code of this type. */
	public String getType() {
		return m_type;
	}

	/**
	 * The type of a server code or a name; "5.1" is a challenge/response card too. Null when
	 * nothing matches.
	 */
	public static SecondFactorType fromString(String value) {
		if (value == null) {
			return null;
		}
		String code = value.trim();
		if ("5.1".equals(code)) {
			return SWCR;
		}
		for (SecondFactorType type : values()) {
			if (type.m_type.equalsIgnoreCase(code) || type.name().equalsIgnoreCase(code)) {
				return type;
			}
		}
		return null;
	}
}
