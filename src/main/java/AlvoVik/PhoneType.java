package AlvoVik;

/**
 * The kind of a phone number registered for a user; the server names it by the constant's name.
 */
public enum PhoneType {
	MOBILE,
	LANDLINE,
	OTHER;

	/** The type the server names; OTHER for a name it does not know. */
	public static PhoneType fromString(String value) {
		if (value != null) {
			for (PhoneType type : values()) {
				if (type.name().equalsIgnoreCase(value.trim())) {
					return type;
				}
			}
		}
		return OTHER;
	}
}
