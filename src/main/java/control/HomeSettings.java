package control;

/** The home page settings that the login reply carries; kept as sent until the next login. */
public class HomeSettings {
	private volatile String m_settings;

	public void apply( String settings ) {
		m_settings = settings;
	}
}
