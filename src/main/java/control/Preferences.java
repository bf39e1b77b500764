package control;

/**
 * The preferences of the session's screens: whether they are enabled; the contract details turn
 * them off when the user tries the new contract details.
 */
public class Preferences {
	private volatile boolean m_enabled = true;

	public void setEnabled( boolean enabled ) {
		m_enabled = enabled;
	}
}
