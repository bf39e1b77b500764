package control;

import atws.shared.persistent.PersistentSettings;

import utils.AppSession;

/**
 * What the app shows and remembers of the current login: the user and server names, taken again
 * from the Control when a login completes, and whether it was a demo login (the welcome screen
 * offers "return to the demo" after one).
 */
public class LoginInfo {
	private final Control m_control;
	private volatile String m_userName;
	private volatile String m_serverName;

	public LoginInfo( Control control ) {
		m_control = control;
	}

	/** Takes the login's user and server names from the Control and stores the kind of the login. */
	public void refresh() {
		m_userName = m_control.userName;
		m_serverName = m_control.getServerName();
		PersistentSettings settings = PersistentSettings.instance;
		if( settings != null ) {
			settings.setLastLoginIsDemo( AppSession.isDemo() );
		}
	}
}
