package fyi;

import java.util.List;

import feature.fyi.lib.model.FYINotification;

import melvirix.FyiConfiguration;

/**
 * Listener which gets notified on updates and contains update handlers.
 */
public interface FyiListener {
	/**
	 * Called on whichever thread triggers the update, so listeners handle any threading
	 * themselves.
	 */
	void onConfigsChanged(List<FyiConfiguration> configs);
	void onNotificationChanged(FYINotification notification, List<FyiConfiguration> configs);
	void onStopped();

	/**
	 * The value already includes the filter's base count.
	 */
	void onCountChanged(int value);
	void onNotificationsAdded(List<FYINotification> notification);
}
