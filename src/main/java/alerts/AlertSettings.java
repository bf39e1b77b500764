package alerts;

/**
 * The settings that come with the alerts: the string list ("," separated) and the client settings
 * text; either is null when the server sent none (see Control.applyAlertSettings).
 */
public class AlertSettings {
	private final String m_stringList;
	private final String m_clientSettings;

	public AlertSettings( String stringList, String clientSettings ) {
		m_stringList = stringList;
		m_clientSettings = clientSettings;
	}

	public String getStringList() {
		return m_stringList;
	}

	public String getClientSettings() {
		return m_clientSettings;
	}
}
