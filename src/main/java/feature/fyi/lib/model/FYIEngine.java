/*
 * Client-side engine for a notification service. Requests leave through sendRequest to the
 * channel. Replies come back as JSON through responseHandler into the message handler, which calls
 * the inner EventHandler. Most requests park a callback in a per-type list of listenersByType or
 * in a keyed waiter map, and the matching reply drains that list once and runs its callbacks on
 * the executor. Page and meta configurations are cached with version numbers and loaded flags, so
 * callbacks added after loading are answered at once. The subscription last started is kept so it
 * can be resent with the newest notification ID, and reset clears the listeners and shuts the
 * executor down.
 */
package feature.fyi.lib.model;

import static feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_REMOVE;
import static feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_RESPONSE;
import static feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_UPDATE;
import static feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum.GET_MORE_NOTIFICATIONS;
import static feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum.MARK_DISCLAIMER_READ;
import static feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum.META_CONFIGURATION;
import static feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum.REQUEST_DISCLAIMER;
import static feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum.SET_CONFIGURATION_LIST;
import static feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum.START_SUBSCRIPTION;
import static feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum.STOP_SUBSCRIPTION;
import static feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum.USER_CONFIGURATION_REQUEST;
import static feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum.HTMLR;
import static feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum.MARK_READ;

import feature.fyi.lib.communication.FYIFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import messaging.JsonEncoder;
import messaging.MessageHandler;
import messaging.Message2;
import messaging.MessageTypeKey;

import common.Logger;
import common.LoggerHolder;
import common.StringHelper;

import api.DeliveryPrefsCallback;
import fyi.callback.FyiCallback;
import fyi.callback.FyiHtmlCallback;
import fyi.callback.FyiEngineCallback;

import melvirix.FyiConfiguration;
import melvirix.FyiConfigurationListener;
import melvirix.FyiConfigurationObserver;
import melvirix.FyiPropertyBounds;

public class FYIEngine<T>
{
	/**
	 * Set once onUserConfig has filled pages; after that, addPagesCallback answers from the cache
	 * instead of sending a request.
	 */
	public final AtomicBoolean pagesLoaded = new AtomicBoolean();
	/**
	 * Set once onMetaConfig has taken a general meta configuration; after that,
	 * addNotificationCallback answers from pendingPages.
	 */
	public final AtomicBoolean listLoaded = new AtomicBoolean();
	public final AtomicInteger pageVersion = new AtomicInteger();
	public final AtomicInteger notificationVersion = new AtomicInteger();
	/**
	 * Page configurations from user-configuration replies, appended by onUserConfig and changed in
	 * place by applyUpdate.
	 */
	public final List<FyiConfiguration> pages = new CopyOnWriteArrayList<FyiConfiguration>();
	/**
	 * Configurations from general meta-configuration replies, appended by onMetaConfig.
	 */
	public final List<FyiConfiguration> pendingPages = new CopyOnWriteArrayList<FyiConfiguration>();
	public final List<FyiCallback> moreListeners = new CopyOnWriteArrayList<FyiCallback>();
	public final List<FyiCallback> prefsListeners = new CopyOnWriteArrayList<FyiCallback>();
	public final List<FyiCallback> configListeners = new CopyOnWriteArrayList<FyiCallback>();
	/**
	 * Callbacks of requestTopics, keyed by the sorted, joined topic codes; onUserTypeConfig
	 * removes a whole entry when a reply with the same code set arrives.
	 */
	public final Map<String, List<FyiCallback>> subscriptionWaiters = new ConcurrentHashMap<String, List<FyiCallback>>();
	/**
	 * Observers keyed by joined topic codes that onMetaConfig serves before the general meta
	 * listeners.
	 */
	public final Map<String, List<FyiCallback>> disclaimerWaiters = new ConcurrentHashMap<String, List<FyiCallback>>();
	public final List<FyiCallback> metaListeners = new CopyOnWriteArrayList<FyiCallback>();
	public final List<FyiCallback> htmlListeners = new CopyOnWriteArrayList<FyiCallback>();
	/**
	 * Pending fetchDisclaimer callbacks keyed by the exact requested key list; List equality means
	 * a reply must name the same types in the same order to find its callback.
	 */
	public final Map<List<TopicKey>, ConfigListener> disclaimerCallbacks = Collections.synchronizedMap(new HashMap<List<TopicKey>, ConfigListener>());
	public final NotificationStore<T> notificationStore = new NotificationStore<T>(this);
	/**
	 * Parses replies and calls the matching EventHandler method.
	 */
	public final MessageHandler<T> connection = new FYIMessageHandler<T>(new EventHandler());
	/**
	 * Given to the channel in the constructor; the channel passes each incoming JSON reply and its
	 * payload through here to the message handler.
	 */
	public final JsonEncoder<T> responseHandler = new JsonEncoder<T>()
	{
		@Override
		public void encode(JSONObject json, T originalPayload)
		{
			connection.handle(json, originalPayload);
		}
	};
	/**
	 * Maps each reply type to its pending one-shot callbacks; the constructor maps the fixed
	 * lists, and addResponseListener creates the rest on demand.
	 */
	public final Map<MessageTypeKey, List<FyiCallback>> listenersByType = Collections.synchronizedMap(new HashMap<MessageTypeKey, List<FyiCallback>>());

	/**
	 * The subscription last started, kept for updateSubscription; null after stopSubscription.
	 */
	public final AtomicReference<FYISubscriptionMessage.SubscriptionRequest> subscription = new AtomicReference<FYISubscriptionMessage.SubscriptionRequest>();
	public final FyiEngineCallback<T> channel;
	public final String appId;
	public final String accountId;
	public ExecutorService executor;

	public static Logger getLogger()
	{
		return LoggerHolder.getInstance().getLogger();
	}

	/**
	 * Builds one configuration per distinct non-null key from the responders; responders with a
	 * null key are skipped.
	 */
	public static List<FyiConfiguration> convertPages(List<NotificationInfo> responders)
	{
		Map<TopicKey, FyiConfiguration> typeMap = new LinkedHashMap<TopicKey, FyiConfiguration>();
		Set<TopicKey> enabledKeys = new LinkedHashSet<TopicKey>();
		for (NotificationInfo responder : responders)
		{
			if (responder.getKey() != null)
			{
				FyiConfiguration page = typeMap.get(responder.getKey());
				if (page == null)
				{
					// The first responder with a key sets the page's flags and label; later
					// responders with the same key only add colour bounds.
					page = new FyiConfiguration(responder.getKey(), responder.isSilent(), responder.isPinned(), responder.getLabel());
					page.setEnabled(responder.isDismissible());
					page.setCanDisable(responder.isMore());
					typeMap.put(responder.getKey(), page);
				}
				// Bounds are added only when both range and colour are present, so a responder
				// with a range but no colour adds nothing.
				if (responder.getRange() != null)
				{
					final FyiPropertyBounds color = responder.getColor();
					if (color != null)
					{
						page.getBounds().put(responder.getRange(), color);
					}
				}
				if (responder.isDismissible())
				{
					enabledKeys.add(responder.getKey());
				}
			}
		}
		// Pages come out in the order their keys were first seen, because typeMap is a
		// LinkedHashMap.
		List<FyiConfiguration> newPages = new ArrayList<FyiConfiguration>();
		for (Map.Entry<TopicKey, FyiConfiguration> entry : typeMap.entrySet())
		{
			newPages.add(entry.getValue());
		}
		return newPages;
	}

	public FYIEngine(final FyiEngineCallback<T> channel, String appId, String accountId)
	{
		this.channel = channel;
		channel.onEncoderReady(responseHandler);
		this.appId = appId;
		this.accountId = accountId;
		this.executor = createExecutor(channel);
		// The three delivery-preference types share one list, so a reply of any of them drains
		// every pending preference callback.
		listenersByType.put(DELIVERY_PREFS_RESPONSE, prefsListeners);
		listenersByType.put(GET_MORE_NOTIFICATIONS, moreListeners);
		listenersByType.put(USER_CONFIGURATION_REQUEST, configListeners);
		listenersByType.put(META_CONFIGURATION, metaListeners);
		listenersByType.put(DELIVERY_PREFS_UPDATE, prefsListeners);
		listenersByType.put(DELIVERY_PREFS_REMOVE, prefsListeners);
		listenersByType.put(HTMLR, htmlListeners);
	}

	/**
	 * Answers from the disclaimer cache when every key is cached, otherwise requests the disclaimers.
	 */
	public void fetchDisclaimer(final List<TopicKey> keys, final ConfigListener callback)
	{
		// An empty key list never counts as cached, so it always takes the request path.
		if (notificationStore.containsAllDisclaimers(keys))
		{
			callback.onConfig(notificationStore.collectDisclaimers(keys));
		}
		else
		{
			disclaimerCallbacks.put(keys, callback);
			// Also registered for REQUEST_DISCLAIMER replies, so an OK or error reply reaches the
			// callback through onSuccess or onError, apart from the content that onDisclaimer
			// delivers.
			addResponseListener(REQUEST_DISCLAIMER, callback);
			sendRequest(DisclaimerMessage.createRequest(keys));
		}
	}

	public void addNotificationCallback(final FyiConfigurationObserver callback)
	{
		// Until a general meta configuration arrives, callbacks queue in metaListeners, and only
		// the caller that finds the list empty sends the request, so concurrent callers share one
		// request.
		if (listLoaded.get() == false)
		{
			boolean isTrigger = false;
			synchronized (metaListeners)
			{
				isTrigger = metaListeners.isEmpty();
				metaListeners.add(callback);
			}
			if (isTrigger)
			{
				sendRequest(new FYISubscriptionMessage.MetaConfigurationMessage());
			}
		}
		else
		{
			// Once loaded, the callback is answered on the calling thread with a copy of
			// pendingPages.
			callback.onConfigurationsChanged(notificationVersion.get(), new ArrayList<FyiConfiguration>(pendingPages));
		}
	}

	/**
	 * Page configurations need the meta configuration first: the first waiting callback registers
	 * a wrapper observer, and when the meta configuration arrives the wrapper sends the
	 * user-configuration request, whose reply onUserConfig uses to answer all of configListeners.
	 */
	public void addPagesCallback(final FyiConfigurationListener callback)
	{
		if (pagesLoaded.get() == false)
		{
			boolean isTrigger = false;
			synchronized (configListeners)
			{
				isTrigger = configListeners.isEmpty();
				configListeners.add(callback);
			}
			if (isTrigger)
			{
				// The wrapper forwards errors and success codes from the meta step only to the
				// first callback; the pages reach every queued callback through onUserConfig.
				FyiConfigurationObserver wrapper = new FyiConfigurationObserver()
				{
					@Override
					public void onError(final String error)
					{
						callback.onError(error);
					}

					@Override
					public void onConfigurationsChanged(final int version, final List<FyiConfiguration> pages)
					{
						sendRequest(new FYISubscriptionMessage.UserConfigurationRequest());
					}

					@Override
					public void onSuccess(final int code)
					{
						callback.onSuccess(code);
					}
				};
				// If the meta configuration is already loaded, this calls the wrapper at once and
				// the user-configuration request goes out on this thread.
				addNotificationCallback(wrapper);
			}
		}
		else
		{
			callback.onConfigurations(pageVersion.get(), new ArrayList<FyiConfiguration>(pages));
		}
	}

	/**
	 * Asks the configurations of the topics; the callback waits under the topics' sorted, joined
	 * codes, the key that onUserTypeConfig gives the reply.
	 */
	public void requestTopics(List<TopicKey> topics, FyiCallback callback)
	{
		// A TreeSet sorts and deduplicates the codes, so topics with codes B, A, A and with codes
		// A, B give the same key.
		Set<String> codes = new TreeSet<String>();
		for (TopicKey topic : topics)
		{
			codes.add(topic.getCode());
		}
		final String key = StringHelper.join(codes);
		// Callers asking for the same code set share one entry, yet each call sends its own
		// request; the first matching reply releases them all.
		synchronized (subscriptionWaiters)
		{
			List<FyiCallback> waiters = subscriptionWaiters.get(key);
			if (waiters == null)
			{
				waiters = new ArrayList<FyiCallback>();
				subscriptionWaiters.put(key, waiters);
			}
			waiters.add(callback);
		}
		sendRequest(new FYISubscriptionMessage.UserTypeConfigurationMessage(key));
	}

	public void markDisclaimerRead(List<TopicKey> itemTypes, FyiCallback callback)
	{
		sendRequest(DisclaimerMessage.createMarkRead(itemTypes));
		addResponseListener(MARK_DISCLAIMER_READ, callback);
	}

	public void updateSubscription(final String note, boolean enable)
	{
		// Resends only when notification listeners exist and a subscription was started; the copy
		// carries the newest stored notification ID plus the new note and flag, and goes out as a
		// start message.
		final FYISubscriptionMessage.SubscriptionRequest sub = subscription.get();
		if (notificationStore.hasListeners() && (sub != null))
		{
			final FYISubscriptionMessage.SubscriptionRequest update = sub.copyWithId(notificationStore.getLatestKey());
			update.setEnabled(enable);
			update.setNote(note);
			sendRequest(new FYISubscriptionMessage.StartSubscriptionMessage(update));
		}
	}

	/**
	 * The same resend with a null note.
	 */
	public void refreshSubscription(boolean enable)
	{
		updateSubscription(null, enable);
	}

	public void runOnExecutor(Runnable runable)
	{
		// After shutdown, work is logged and dropped rather than handed to the executor, so
		// callbacks dispatched after reset never run.
		if (!executor.isShutdown())
		{
			executor.execute(runable);
		}
		else
		{
			getLogger().log("excutor processing skipped as executor is shut down");
		}
	}

	public void requestHtml(String id, final FyiHtmlCallback callback)
	{
		this.addResponseListener(HTMLR, callback);
		sendRequest(new HtmlRequest(id));
	}

	public void markRead(String topicId, boolean read, FyiCallback callback)
	{
		this.addResponseListener(MARK_READ, callback);
		sendRequest(new MarkReadMessage(topicId, read));
	}

	public final void sendRequest(Message2 msg)
	{
		// Every request passes here; a non-empty accountId is written into the APPLICATION field
		// before the channel sends the message.
		if (StringHelper.isNotEmpty(accountId))
		{
			msg.setJsonField(FYIFields.APPLICATION, accountId);
		}
		channel.onRequest(msg);
	}

	public void shutdown()
	{
		executor.shutdown();
	}

	public void startSubscription(final FYISubscriptionMessage.SubscriptionRequest subscription, FyiCallback callback)
	{
		// A blank label defaults to appId; this changes the caller's request object.
		if (StringHelper.isNotEmpty(appId) && StringHelper.isBlank(subscription.getLabel()))
		{
			subscription.setLabel(appId);
		}
		addResponseListener(START_SUBSCRIPTION, callback);
		// Stored so later updateSubscription calls can resend it.
		this.subscription.set(subscription);
		sendRequest(new FYISubscriptionMessage.StartSubscriptionMessage(subscription));
	}

	public void stopSubscription(final String subId, FyiCallback callback)
	{
		addResponseListener(STOP_SUBSCRIPTION, callback);
		sendRequest(new FYISubscriptionMessage.StopSubscriptionMessage(subId));
		// Clearing it makes updateSubscription do nothing until the next start.
		this.subscription.set(null);
	}

	public final void applyUpdate(FYISubscriptionMessage.ConfigurationItem item)
	{
		// Stops at the first page of the item's type whose applyUpdate returns true; pages of that
		// type that return false are passed over.
		for (FyiConfiguration page : pages)
		{
			if (page.getType().equals(item.getKey()) && page.applyUpdate(item))
			{
				break;
			}
		}
	}

	/**
	 * Synchronized on listenersByType, so the first registration of a new type creates exactly one
	 * list.
	 */
	public final void addResponseListener(final MessageTypeKey responseType, final FyiCallback callback)
	{
		List<FyiCallback> listeners;
		synchronized (listenersByType)
		{
			listeners = listenersByType.get(responseType);
			if (listeners == null)
			{
				listeners = new CopyOnWriteArrayList<FyiCallback>();
				listenersByType.put(responseType, listeners);
			}
		}
		listeners.add(callback);
	}

	public void addNotificationListener(IFYINotificationListener listener)
	{
		notificationStore.addListener(listener);
	}

	public void setConfigurationList(FYISubscriptionMessage.SetConfigurationListMessage updateConfigMessage, FyiCallback callback)
	{
		// When pages are cached, the items are applied locally before the request goes out, so the
		// cache shows the change before any reply.
		if (pagesLoaded.get())
		{
			for (final FYISubscriptionMessage.ConfigurationItem item : updateConfigMessage.getItems())
			{
				applyUpdate(item);
			}
		}
		addResponseListener(SET_CONFIGURATION_LIST, callback);
		sendRequest(updateConfigMessage);
	}

	public ExecutorService createExecutor(final FyiEngineCallback<T> channel)
	{
		// With auth required, work runs on a single worker thread named "FYIEngine :0", and any
		// replacement thread gets the next number; otherwise a SynchronousExecutor is used.
		return channel.isAuthRequired()
				? Executors.newFixedThreadPool(1, new ThreadFactory()
				{
					int counter = 0;

					@Override
					public Thread newThread(Runnable r)
					{
						return new Thread(r, "FYIEngine :" + (counter++));
					}
				}) : new SynchronousExecutor();
	}

	public void reset()
	{
		// Lists are cleared in place, so listenersByType still points at them; shutting the
		// executor down makes runOnExecutor drop all later dispatch.
		metaListeners.clear();
		configListeners.clear();
		subscriptionWaiters.clear();
		disclaimerWaiters.clear();
		moreListeners.clear();
		prefsListeners.clear();
		htmlListeners.clear();
		notificationStore.clearListeners();
		shutdown();
	}

	public void getMoreNotifications(FYISubscriptionMessage.SubscriptionRequest subscription, FyiCallback callback)
	{
		// The callback joins moreListeners; an OK reply calls it, while a MORE notification list
		// clears it without calling it.
		addResponseListener(GET_MORE_NOTIFICATIONS, callback);
		FYISubscriptionMessage.GetMoreNotificationsMessage message = new FYISubscriptionMessage.GetMoreNotificationsMessage(subscription);
		sendRequest(message);
	}

	/**
	 * Receives decoded replies from the message handler; most methods take a snapshot of a
	 * listener list, empty the list, and run the snapshot on the executor.
	 */
	public final class EventHandler implements NotificationHandler<T>
	{
		@Override
		public void onReply(final MessageTypeKey responseType, final int requestId, T originalPayload)
		{

			final List<FyiCallback> listeners = listenersByType.get(responseType);
			if (listeners != null)
			{
				// Snapshot then removing the snapshot makes the listeners one-shot, and callbacks
				// added during dispatch wait for the next reply.
				final List<FyiCallback> copy = new ArrayList<FyiCallback>(listeners);
				listeners.removeAll(copy);
				runOnExecutor(new Runnable()
				{
					@Override
					public void run()
					{
						for (FyiCallback callback : copy)
						{
							try
							{
								// Each callback gets the request ID; an exception is logged so the
								// remaining callbacks still run.
								callback.onSuccess(requestId);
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
				// A type with no list was never registered, so the reply goes to the channel as
				// unrecognized; a registered type with an empty list does nothing.
				channel.onError("Unrecognized OK messaged received", originalPayload);
			}
		}

		@Override
		public void onDeliveryPrefsResponse(final DeliveryPreferencesMessage.DeliveryPreferencesResponse prefs)
		{
			final List<FyiCallback> copy = new ArrayList<FyiCallback>(prefsListeners);
			prefsListeners.removeAll(copy);
			runOnExecutor(new Runnable()
			{
				@Override
				public void run()
				{
					for (FyiCallback callback : copy)
					{
						try
						{
							// Callbacks that are not DeliveryPrefsCallback are still removed but
							// receive nothing.
							if (callback instanceof DeliveryPrefsCallback)
							{
								((DeliveryPrefsCallback) callback).onDeliveryPrefs(prefs);
							}
						}
						catch (Exception e)
						{
							LoggerHolder.getInstance().getLogger().logException(e);
						}
					}
				}
			});
		}

		@Override
		public void onReplyError(MessageTypeKey responseType, int requestId, final String errorMesage, T originalPayload)
		{

			List<FyiCallback> listeners = listenersByType.get(responseType);
			if (listeners != null)
			{
				final List<FyiCallback> copy = new ArrayList<FyiCallback>(listeners);
				listeners.removeAll(copy);
				runOnExecutor(new Runnable()
				{
					@Override
					public void run()
					{
						for (FyiCallback callback : copy)
						{
							try
							{
								callback.onError(errorMesage);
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
				// Errors for types nobody registered are only logged.
				LoggerHolder.getInstance().getLogger().err(errorMesage);
			}
		}

		@Override
		public void onUserConfig(NotificationListResponse message, T originalPayload)
		{
			List<FyiConfiguration> newPages = convertPages(message.getResponders());
			// Pages are appended, so a second reply adds its pages to the ones already held.
			pages.addAll(newPages);
			pageVersion.set(message.getVersion());
			// Version and pages are set before pagesLoaded, so a caller that sees the flag also
			// sees them.
			pagesLoaded.set(true);
			final List<FyiCallback> copy = new ArrayList<FyiCallback>(configListeners);
			configListeners.removeAll(copy);
			runOnExecutor(new Runnable()
			{
				@Override
				public void run()
				{
					for (FyiCallback callback : copy)
					{
						try
						{
							((FyiConfigurationListener) callback).onConfigurations(pageVersion.get(), new ArrayList<FyiConfiguration>(pages));
						}
						catch (Exception e)
						{
							LoggerHolder.getInstance().getLogger().logException(e);
						}
					}
				}
			});
		}

		@Override
		public void onUserTypeConfig(UserTypeConfigurationRequest configResponse, T originalPayload)
		{
			final List<FyiConfiguration> newPages = convertPages(configResponse.getResponders());
			// The key is rebuilt from the reply's page codes and must equal the requestTopics key:
			// if A and B were asked for but only A comes back, the key is A and the waiters under
			// A and B stay in the map.
			Set<String> keys = new TreeSet<String>();
			for (FyiConfiguration page : newPages)
			{
				keys.add(page.getType().getCode());
			}
			final String key = StringHelper.join(keys);
			List<FyiCallback> waiters;
			synchronized (subscriptionWaiters)
			{
				waiters = subscriptionWaiters.remove(key);
			}
			final int version = configResponse.getVersion();
			if (waiters != null)
			{
				final List<FyiCallback> waitersCopy = waiters;
				runOnExecutor(new Runnable()
				{
					@Override
					public void run()
					{
						for (FyiCallback callback : waitersCopy)
						{
							try
							{
								((FyiConfigurationListener) callback).onConfigurations(version, new ArrayList<FyiConfiguration>(newPages));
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

		@Override
		public void onMetaConfig(final ResponderMessage metaConfigurationMessage, T originalPayload)
		{
			final List<FyiConfiguration> newPages = convertPages(metaConfigurationMessage.getResponders());
			boolean handled = false;
			// pending waiters get the response first; otherwise it becomes the general meta configuration
			if (disclaimerWaiters.isEmpty() == false)
			{

				List<FyiCallback> waiters;
				// An empty reply releases every disclaimer waiter at once.
				if (newPages.isEmpty())
				{
					waiters = new ArrayList<FyiCallback>();
					for (List<FyiCallback> set : disclaimerWaiters.values())
					{
						waiters.addAll(set);
					}
					disclaimerWaiters.clear();
				}
				else
				{
					Set<String> keys = new TreeSet<String>();
					for (FyiConfiguration page : newPages)
					{
						keys.add(page.getType().getCode());
					}
					final String key = StringHelper.join(keys);
					// A non-empty reply releases only the waiters of its exact code set; if none
					// match, the reply falls through to the general handling below.
					waiters = disclaimerWaiters.remove(key);
				}
				if (waiters != null)
				{
					final List<FyiCallback> waitersCopy = waiters;
					handled = true;
					runOnExecutor(new Runnable()
					{
						@Override
						public void run()
						{
							for (FyiCallback callback : waitersCopy)
							{
								try
								{
									((FyiConfigurationObserver) callback).onConfigurationsChanged(metaConfigurationMessage.getVersion(), new ArrayList<FyiConfiguration>(
											newPages));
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
			if (!handled)
			{
				// This is the general meta configuration: pages are appended and listLoaded is set
				// before the queued meta listeners are drained.
				pendingPages.addAll(newPages);
				notificationVersion.set(metaConfigurationMessage.getVersion());
				listLoaded.set(true);
				final List<FyiCallback> waitersCopy = new ArrayList<FyiCallback>(metaListeners);
				metaListeners.removeAll(waitersCopy);
				runOnExecutor(new Runnable()
				{

					@Override
					public void run()
					{
						for (FyiCallback callback : waitersCopy)
						{
							try
							{
								((FyiConfigurationObserver) callback).onConfigurationsChanged(notificationVersion.get(), new ArrayList<FyiConfiguration>(pendingPages));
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

		@Override
		public void onNotifications(NotificationListMessage notificationsMessage, T originalPayload)
		{
			final IFYINotificationListener.NotficationTypeUpdate updateType = notificationsMessage.getUpdateType();
			if (updateType == IFYINotificationListener.NotficationTypeUpdate.MORE)
			{
				// A MORE list answers the pending get-more requests, so those callbacks are
				// dropped without being called.
				moreListeners.clear();
			}
			// The count goes out with the version in its badge slot, before the list itself.
			notificationStore.notifyCountUpdate(IFYINotificationListener.CountUpdateType.NOTIFICATION, updateType, notificationsMessage.getVersion(),
					notificationsMessage.getCount());
			notificationStore.notifyNotificationsUpdated(updateType, notificationsMessage.toNotifications());
		}

		@Override
		public void onDisclaimer(final DisclaimerMessage disclaimer, T originalPayload)
		{
			notificationStore.cacheDisclaimers(disclaimer);
			// Only a callback whose key list equals the reply's item types gets the reply, and it
			// runs on this thread, not on the executor.
			ConfigListener cb = disclaimerCallbacks.remove(disclaimer.getItemTypes());
			if (cb != null)
			{
				cb.onConfig(disclaimer);
			}
		}

		@Override
		public void onHtml(final HtmlMessage message, T originalPayload)
		{
			// Each HTML callback runs as its own task.
			List<FyiCallback> copy = new ArrayList<FyiCallback>(htmlListeners);
			htmlListeners.removeAll(copy);
			for (final FyiCallback callback : copy)
			{
				runOnExecutor(new Runnable()
				{
					@Override
					public void run()
					{
						((FyiHtmlCallback) callback).onHtml(message);
					}
				});
			}
		}

		@Override
		public void onUpdate(final NotificationMessage2.UpdateNotificationMessage notificationUpdateMessage, T t)
		{
			final FYINotification notification = notificationUpdateMessage.toNotification();
			// The count is only applied when the notification could be built, since its priority
			// is passed along with the count.
			final Integer badgeNumber = notificationUpdateMessage.getCount();
			if (badgeNumber != null && notification != null)
			{
				notificationStore
						.notifyCountUpdate(IFYINotificationListener.CountUpdateType.NOTIFICATION, IFYINotificationListener.NotficationTypeUpdate.SUBSCRIPTION, notification.getPriority(),
								badgeNumber);
			}
			if (notification != null)
			{
				notificationStore.updateNotification(notification);
			}
			else
			{
				LoggerHolder.getInstance().getLogger().log("Unknow notification received: " + notificationUpdateMessage.encodeToString(IJSONMessage.EncodeTypeValue.JSON_ENCODING));
			}
		}

		@Override
		public void onBadgeNumber(NotificationListMessage.BadgeNumberMessage message, T t)
		{
			// A badge-only count update, with the version in the badge slot.
			notificationStore.notifyCountUpdate(IFYINotificationListener.CountUpdateType.BADGE, IFYINotificationListener.NotficationTypeUpdate.SUBSCRIPTION, message.getVersion(),
					message.getCount());
		}
	}
}
