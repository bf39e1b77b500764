/*
 * Holds notifications keyed by ID in sorted order, the last count, and a cache of disclaimers by
 * topic key. Updates are stored on the calling thread, and the listener calls run as tasks on the
 * owner engine's executor, with each listener's exception logged so the rest still run.
 */
package feature.fyi.lib.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import common.LoggerHolder;

public class NotificationStore<T> 
{
	final public List<IFYINotificationListener> listeners = new CopyOnWriteArrayList<IFYINotificationListener>();
	final public SortedMap<String, FYINotification> notifications = Collections.synchronizedSortedMap(new TreeMap<String, FYINotification>());
	final public Map<TopicKey, NoneMessage> disclaimerCache = new HashMap<TopicKey, NoneMessage>();
	public int badgeCount = 0;
	public FYIEngine<T> owner;

	public NotificationStore(FYIEngine<T> owner) {
		this.owner = owner;
	}

	public  void notifyCountUpdate(final IFYINotificationListener.CountUpdateType countUpdateType, final IFYINotificationListener.NotficationTypeUpdate updateType,  final int badge, final int count) 
	{
		// A count of Integer.MAX_VALUE is ignored entirely: nothing is stored and no listener is
		// told.
		if (count != Integer.MAX_VALUE)
		{
			badgeCount = count;
			owner.runOnExecutor(new Runnable()
			{
				@Override
				public void run()
				{
					for (IFYINotificationListener listener : listeners)
					{
						try
						{
							// The badge argument is whatever the caller passes: the engine sends a
							// version for lists and badges, and a priority for single updates.
							listener.onCountUpdate(countUpdateType, updateType, badge, count);
						}
						catch (Exception e)
						{
							LoggerHolder.getInstance().getLogger().logException(e);
						}
					}
				}
			});
		}
	}

	public void notifyNotificationsUpdated(final IFYINotificationListener.NotficationTypeUpdate updateType, final List<FYINotification> list) 
	{
		for (FYINotification info : list)
		{
			// Notifications are stored by ID, so one with an ID already held replaces the earlier
			// entry.
			notifications.put(info.getNotificationId(), info);
		}
		final List<FYINotification> copy = new ArrayList<FYINotification>(list);
		owner.runOnExecutor(new Runnable()
		{
			@Override
			public void run(){
				for (IFYINotificationListener listener : listeners)
				{
					try
					{
						listener.onNotificationListUpdate(updateType, copy);
					}
					catch (Exception e)
					{
						LoggerHolder.getInstance().getLogger().logException(e);
					}
				}
				// The copy is emptied after all listeners have run, so a listener must not keep
				// the list beyond its call.
				copy.clear();
			}
		});
	}
	
	/**
	 * Applies the update to the stored notification with the same ID and notifies listeners if it changed.
	 * @param update  The notification to update.
	 */
	public void updateNotification(final FYINotification update) {
		FYINotification old = notifications.get(update.getNotificationId());
		if (old != null) {
			// The stored notification is changed in place, and listeners receive that stored
			// object rather than the update.
			if (old.updateFrom(update)) 
			{
				owner.runOnExecutor(new Runnable(){
					@Override
					public void run(){
						for (IFYINotificationListener listener : listeners)
						{
							try
							{
								listener.onNotificationUpdate(IFYINotificationListener.NotficationTypeUpdate.SUBSCRIPTION, old);
							}
							catch (Exception e)
							{
								LoggerHolder.getInstance().getLogger().logException(e);
							}
						}
					}
				});
			}
			else 
			{
				LoggerHolder.getInstance().getLogger().log("Update received but there are no changes, updated skipped: " + update.getCategory());
			}
		} else {
			LoggerHolder.getInstance().getLogger().log("Update received for a notification which has not be processed yet: " + update.getCategory());
		}
	}

	public void addListener(IFYINotificationListener listener) {
		// Removing first means a listener added twice appears once and moves to the end of the
		// order.
		listeners.remove(listener);
		listeners.add(listener);
	}

	public void clearListeners() {
		listeners.clear();
	}

	public void cacheDisclaimers(DisclaimerMessage disclaimer){
		for (NoneMessage item: disclaimer.getItems()){
			disclaimerCache.put(item.getType2(), item);
		}
	}
	
	public DisclaimerMessage collectDisclaimers(List<TopicKey> keys){
		DisclaimerMessage result = DisclaimerMessage.createResponse();
		// Keys with no cached disclaimer are skipped; results follow the order of the keys.
		for (TopicKey key : keys){
			NoneMessage message = disclaimerCache.get(key);
			if (message != null){
				result.getItems().add(message);
			}
		}
		return result;
	}

	public boolean containsAllDisclaimers(List<TopicKey> keys){
		// An empty key list gives false, so it never counts as fully cached.
		boolean hasAll = !keys.isEmpty();
		for (TopicKey key : keys){
			if (disclaimerCache.containsKey(key) == false){
				hasAll = false;
				break;
			}
		}
		return hasAll;
	}

	public boolean hasListeners() {
		return !listeners.isEmpty();
	}

	public String getLatestKey() {
		// The greatest ID in String order, not numeric order; for example "9" comes after "10".
		return notifications.isEmpty() ? null : notifications.lastKey();
	}
}
