package control;

import app.connection.logic.AppConnection;

import com.connection.connect.AuthTimeoutMonitor;

/**
 * The auth monitoring of the session: its timeout tracker restarts the auth timeout of the current
 * connection when the user acts on the auth screen.
 */
public class AuthMonitor {
	private final Control m_control;
	private final TimeoutTracker m_timeoutTracker = new TimeoutTracker();

	public AuthMonitor( Control control ) {
		m_control = control;
	}

	public TimeoutTracker timeoutTracker() {
		return m_timeoutTracker;
	}

	/** Tracks the auth timeout of the current connection (its AuthTimeoutMonitor). */
	public class TimeoutTracker {
		/**
		 * Restarts the clock of an active auth timeout, so the user's action counts as activity;
		 * an inactive timeout (or no connection) is left as it is.
		 */
		public void reset() {
			AppConnection connection = m_control.getConnection();
			AuthTimeoutMonitor monitor = connection != null ? connection.getAuthMonitor() : null;
			if( monitor != null ) {
				synchronized( monitor ) {
					if( monitor.state != 0 ) {
						monitor.activate( monitor.state, true );
					}
				}
			}
		}
	}
}
