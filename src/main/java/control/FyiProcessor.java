package control;

import atws.shared.fyi.FyiUnreadCounterMgr;

/** The FYI notifications of the session; a new login starts without the unread count of the last one. */
public class FyiProcessor {
	public void onLogin() {
		FyiUnreadCounterMgr.INSTANCE.setCounter( 0 );
	}
}
