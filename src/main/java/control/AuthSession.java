package control;

/**
 * The auth state of the session that Control keeps between the auth steps: the result of the
 * platinum (SDSA) challenge saved by LoginListener.onPlatinum.
 */
public class AuthSession {
	private final Control m_control;
	private final PlatinumAuth2Result m_platinumAuth2Result = new PlatinumAuth2Result();

	public AuthSession( Control control ) {
		m_control = control;
	}

	public PlatinumAuth2Result platinumAuth2Result() {
		return m_platinumAuth2Result;
	}

	/** The SDSA challenge saved from the platinum processor and when it was saved. */
	public class PlatinumAuth2Result {
		/** Drops the saved challenge, as LoginListener.resetAuthState does. */
		public void reset() {
			Control.setPendingToken( m_control, null );
			Control.setPendingTime( m_control, 0 );
		}
	}
}
