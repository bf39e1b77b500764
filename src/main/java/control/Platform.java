package control;

import android.app.Activity;

/**
 * The trading platform's own switches that the order screens change: whether the post-order
 * status screen follows a submitted order.
 */
public class Platform {
	private volatile boolean m_postOrderStatus;

	/**
	 * Turns the post-order status screen on or off; the screen's options menu is built again so
	 * that it shows the new state.
	 */
	public void setPostOrderStatus( Activity activity, boolean enabled ) {
		m_postOrderStatus = enabled;
		if( activity != null ) {
			activity.invalidateOptionsMenu();
		}
	}
}
