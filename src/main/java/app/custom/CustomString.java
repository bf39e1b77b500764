/*
 * Immutable key/value pair plus a settable error text, used both to name a custom string in a
 * request and to hold one parsed reply entry, which carries either a value or an error.
 */
package app.custom;

public class CustomString {
	
	public static CustomString pendingAccDisclaimers;
	
	static {
		pendingAccDisclaimers = new CustomString("PEND_ACC_DISCLAIMERS");
	}
	
	private final String key;
	private final String value;
	/**
	 * Set after construction; parseResponse sets it only on entries whose result code is not 1,
	 * whose value stays null.
	 */
	private String error;
	
	public CustomString(String key) {
		this(key, (String)null);
	}

	public CustomString(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	public String getError() {
		return error;
	}
		
	public void setError(String error) {
		this.error = error;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder().append("CustomString[");
		// A null value or error is left out, so a key-only entry prints as CustomString[key=K].
		sb.append("key=").append(key).append((value != null ? ",value=" + value : "")).append((error != null ? ",error=" + error : "")).append("]");
		return sb.toString();
	}
}
