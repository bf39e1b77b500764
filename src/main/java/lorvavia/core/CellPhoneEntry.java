package lorvavia.core;

import AlvoVik.PhoneType;

/**
 * A phone number registered for the user, as the server lists it: the number, its type's name
 * and the country code.
 */
public class CellPhoneEntry {
	public final String number;
	public final String phoneType;
	public final String countryCode;

	public CellPhoneEntry(String number, PhoneType phoneType, String countryCode) {
		this.number = number;
		this.phoneType = phoneType == null ? null : phoneType.name();
		this.countryCode = countryCode;
	}
}
