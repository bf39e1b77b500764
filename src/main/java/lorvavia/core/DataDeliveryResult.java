package lorvavia.core;

/**
 * The data the server delivered after a data read: its message type and two named values. The
 * second value is the secret asked for (a password).
 */
public class DataDeliveryResult {
	public final String msgType;
	public final String name1;
	public final String name2;
	public final String value1;
	public final String password;

	public DataDeliveryResult(String msgType, String name1, String name2, String value1, String value2) {
		this.msgType = msgType;
		this.name1 = name1;
		this.name2 = name2;
		this.value1 = value1;
		this.password = value2;
	}
}
