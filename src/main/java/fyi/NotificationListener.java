package fyi;

import java.util.LinkedList;
import java.util.List;

import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.IFYINotificationListener;

public class NotificationListener implements IFYINotificationListener {
	public final FyiManager manager;

	public NotificationListener(FyiManager manager) {
		this.manager = manager;
	}

	/**
	 * The stored offset is written under the lock, and listeners are told outside it.
	 */
	@Override
	public void onCountUpdate(
			CountUpdateType countUpdateType,
			NotficationTypeUpdate typeUpdate,
			int recievedCount,
			int unreadCount) {
		synchronized (manager.lock) {
			manager.offset = unreadCount;
		}
		manager.notifyCountChanged(unreadCount);
	}

	@Override
	public void onNotificationUpdate(
			NotficationTypeUpdate notificationTypeUpdate,
			final FYINotification notification) {
		manager.runWithEngine(new ReplaceNotificationAction(this, notification));
	}

	@Override
	public void onNotificationListUpdate(
			NotficationTypeUpdate notificationTypeUpdate,
			List<FYINotification> notifications) {
		// An incoming notification whose id is already loaded counts as updated and is not
		// appended. Only new ones are added to the list and announced.
		List<FYINotification> updated = new LinkedList<>();
		List<FYINotification> added = new LinkedList<>(notifications);
		synchronized (manager.lock) {
			for (FYINotification notification : added) {
				for (FYINotification existing : manager.notifications) {
					if (existing.getNotificationId().equals(notification.getNotificationId())) {
						updated.add(notification);
					}
				}
			}
			added.removeAll(updated);
			manager.notifications.addAll(added);
		}
		// After a MORE page, a full page, or exactly maxCount items, means more may exist. A
		// shorter page marks loading as done.
		if (IFYINotificationListener.NotficationTypeUpdate.MORE.equals(notificationTypeUpdate)) {
			int size = added.size();
			manager.active = size == manager.maxCount || size == manager.pageSize;
		}
		for (FYINotification notification : added) {
			FyiManager.logger.log("Recived notification:" + notification, true);
		}
		for (FYINotification notification : updated) {
			FyiManager.logger.log("Updated notification:" + notification, true);
		}

		manager.notifyNotificationsAdded(added);

		// Updated entries are refreshed one by one after the added ones are announced.
		for (FYINotification notification : updated) {
			onNotificationUpdate(notificationTypeUpdate, notification);
		}
	}
}
