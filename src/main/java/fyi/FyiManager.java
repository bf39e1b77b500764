/*
 * Drives the FYI notification feature against one FYIEngine. start creates or reuses the engine
 * and subscribes, paging calls fetch notifications after the last held id, and the settings calls
 * read or write configuration lists. Every request goes through runWithEngine as an EngineAction,
 * so it is dropped with a logged error while no engine exists. The notifications list and offset
 * are guarded by lock and cleared by destroy, and listeners receive count, list, config and stop
 * events. Action classes chain engine callbacks back into replaceNotificationEntry.
 */
package fyi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import atws.shared.util.MobileTool;

import control.Control;

import backend.FyiKey;
import backend.FyiResponseHandler;

import feature.fyi.lib.model.ConfigListener;
import feature.fyi.lib.model.NoneMessage;
import feature.fyi.lib.model.DisclaimerMessage;
import feature.fyi.lib.model.FYIEngine;
import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.FYISubscriptionMessage;
import feature.fyi.lib.model.IFYINotificationListener;
import feature.fyi.lib.model.IJSONMessage;
import feature.fyi.lib.model.TopicKey;

import messaging.JsonEncoder;
import messaging.Message2;

import app.connection.logic.DefaultProtocolRequest;

import com.raltara.service.PushDispatcher;

import fyi.callback.FyiCallback;
import fyi.callback.FyiEngineCallback;
import fyi.callback.FyiHtmlCallback;

import melvirix.FyiConfiguration;
import melvirix.FyiConfigurationListener;
import melvirix.FyiConfigurationObserver;
import melvirix.FyiPropertyBounds;
import melvirix.FyiPropertyType;

import common.LoggerHolder;

import filter.NotificationFilter;

import utils.AppConfig;
import utils.CommonUtils2;
import utils.Logger;

/**
 * Contains business logic for retrieving FYI data from the backend.
 * Implement {@link FyiListener} to handle updates.
 */
public class FyiManager {
	/**
	 * Shared prefixed logger; the static block also routes the library's LoggerHolder output into
	 * it.
	 */
	public static final Logger logger = new Logger("FYI: ");
	/**
	 * Held notifications in order; the last entry's id is the paging cursor, and the accesses
	 * under lock either take copies or update entries in place.
	 */
	public final List<FYINotification> notifications = new ArrayList<>();
	public final Object lock = new Object();
	/**
	 * Set by start and cleared by stop; isLoading reports it, and volatile lets other threads see
	 * the change without taking lock.
	 */
	public volatile boolean active;
	/**
	 * Copy-on-write, so the notify loops iterate a snapshot while listeners are added or removed.
	 */
	public final List<FyiListener> listeners = new CopyOnWriteArrayList<>();
	public final IFYINotificationListener listener = new NotificationListener(this);
	public NotificationFilter config;
	/**
	 * Sent as the subscription's enabled flag by saveSettings and passed to refreshSubscription
	 * when start reuses the engine.
	 */
	public boolean ready;

	/**
	 * Maximum number of visible recent notifications.
	 */
	public final int maxCount;

	public final int pageSize;

	/**
	 * Created by initEngine under lock and set to null by destroy; runWithEngine reads it once per
	 * action.
	 */
	public FYIEngine<FyiKey> engine;
	/**
	 * Encoder reported by the engine; each outgoing request's response handler gets the value that
	 * is current when the request is sent.
	 */
	public JsonEncoder<FyiKey> dataSource;
	/**
	 * Added to the filter's base count before any count reaches listeners; start and destroy reset
	 * it to zero.
	 */
	public int offset;

	public FyiManager(int max, int pageSize) {
		this.maxCount = max;
		this.pageSize = pageSize;
		// The counts and the list read the filter from the first update on.
		setConfig(new filter.FyiNotificationFilter());
	}

	public void setConfig(NotificationFilter config) {
		this.config = config;
	}

	/* Static init block, initialize global logger */ static {
		// Installs a global logger that forwards to this class's logger. Debug text passes only
		// when extended logging is on, and exceptions are logged with an empty message.
		LoggerHolder.setInstance(new LoggerHolder(new common.Logger() {
			@Override
			public void debug(String msg) {
				if (isExtLogEnabled()) {
					logger.debug(msg);
				}
			}

			public boolean isExtLogEnabled() {
				return logger.extLogEnabled();
			}

			@Override
			public void log(String msg) {
				logger.log(msg);
			}

			@Override
			public void warning(String msg) {
				logger.warning(msg);
			}

			@Override
			public void err(String msg) {
				logger.err(msg);
			}

			@Override
			public void logException(Exception e) {
				logger.err("", e);
			}
		}));
	}

	/**
	 * Fills the list toward maxCount. With maxCount 100 and pageSize 20: an empty list asks for
	 * 100; 85 held asks for 20 because 85 + 20 reaches 100; 40 held asks for 100; 100 held asks
	 * for nothing. A pageSize above maxCount is capped to maxCount.
	 */
	public void loadMoreIfNeeded() {
		int size = notifications.size();
		if (size < maxCount) {
			if (size != 0 && size + pageSize >= maxCount) {
				fetchPage(pageSize < maxCount ? pageSize : maxCount);
			} else {
				fetchPage(maxCount);
			}
		}
	}

	public final void fetchPage(int size) {
		runWithEngine(new EngineAction() {
			@Override
			public void run(final FYIEngine engine) {
				// The request continues after the last held id, or starts from the beginning with
				// a null id when the list is empty.
				engine.getMoreNotifications(new FYISubscriptionMessage.SubscriptionRequest(size, getLastNotificationId()), new LoggingCallback(logger));
			}
		});
	}

	public final String getLastNotificationId() {
		synchronized (lock) {
			int index = notifications.size() - 1;
			FYINotification notification = index > -1 ? notifications.get(index) : null;
			return notification != null ? notification.getNotificationId() : null;
		}
	}

	public void loadNextPage() {
		fetchPage(pageSize);
	}


	public void fetchConfigs(final FyiConfigurationListener callback) {
		runWithEngine(new EngineAction() {
			@Override
			public void run(final FYIEngine engine) {
				engine.addPagesCallback(callback);
			}
		});
	}

	public void fetchSettings(final FyiConfigurationObserver callback) {
		runWithEngine(new SettingsFetchAction(this, callback));
	}

	public void submitConfigs(final List<FyiConfiguration> configs, final FyiCallback callback) {
		runWithEngine(new EngineAction() {
			@Override
			public void run(final FYIEngine engine) {
				FYISubscriptionMessage.SetConfigurationListMessage message = new FYISubscriptionMessage.SetConfigurationListMessage();
				message.encodeWith(IJSONMessage.EncodeTypeValue.JSON_ENCODING);
				// Each configuration becomes one item per property with non-null bounds. A
				// configuration with no such property still goes out as a bare item carrying only
				// its type and enabled flag.
				for (FyiConfiguration configuration : configs) {
					boolean enabledPropertyFound = false;
					Map<FyiPropertyType, FyiPropertyBounds> boundsByType = configuration.getBounds();
					for (FyiPropertyType propertyType : boundsByType.keySet()) {
						FyiPropertyBounds propertyBounds = boundsByType.get(propertyType);
						if (propertyBounds != null) {
							message.addItem(new FYISubscriptionMessage.ConfigurationItem(configuration.getType(), configuration.getTrusted(), propertyType, propertyBounds, configuration.getEnabled()));
							enabledPropertyFound = true;
						}
					}
					if (!enabledPropertyFound) {
						FYISubscriptionMessage.ConfigurationItem item = new FYISubscriptionMessage.ConfigurationItem(configuration.getType());
						item.setEnabled(configuration.getEnabled());
						message.addItem(item);
					}
				}
				engine.setConfigurationList(message, callback);
				// Listeners hear about the configs as soon as the message is handed to the engine,
				// whatever the callback later reports.
				notifyConfigsChanged(configs);
			}
		});
	}

	public void sendUpdate(final TopicKey type, final ConfigListener configListener) {
		runWithEngine(new EngineAction() {
			@Override
			public void run(FYIEngine engine) {
				List<TopicKey> topicKeys = new ArrayList<>();
				topicKeys.add(type);
				engine.fetchDisclaimer(topicKeys, configListener);
			}
		});
	}

	/**
	 * Marks the disclaimer of the topic read on the server; the callback hears how it ended.
	 */
	public void loadDisclaimer(final TopicKey type, final FyiCallback callback) {
		runWithEngine(new EngineAction() {
			@Override
			public void run(FYIEngine engine) {
				List<TopicKey> topicKeys = new ArrayList<>();
				topicKeys.add(type);
				engine.markDisclaimerRead(topicKeys, callback);
			}
		});
	}

	public void requestTopic(final TopicKey type, final FyiCallback callback) {
		runWithEngine(new EngineAction() {
			@Override
			public void run(FYIEngine engine) {
				List<TopicKey> topicKeys = new ArrayList<>();
				topicKeys.add(type);
				engine.requestTopics(topicKeys, callback);
			}
		});
	}

	public boolean isLoading() {
		return active;
	}

	public final void notifyConfigsChanged(List<FyiConfiguration> configs) {
		for (FyiListener listener : listeners) {
			listener.onConfigsChanged(configs);
		}
	}

	public final void notifyNotificationsAdded(List<FYINotification> notifications) {
		for (FyiListener listener : listeners) {
			listener.onNotificationsAdded(notifications);
		}
	}

	public final void notifyCountChanged(int newCount) {
		for (FyiListener listener : listeners) {
			listener.onCountChanged(newCount + config.getBaseCount());
		}
	}

	public final void notifyNotificationChanged(FYINotification notification, List<FyiConfiguration> configs) {
		for (FyiListener listener : listeners) {
			listener.onNotificationChanged(notification, configs);
		}
	}

	/**
	 * An id the filter treats as empty only re-announces the current count. Any other id is marked
	 * read on the server, and failures are only logged.
	 */
	public void refresh(final String id) {
		if (config.isEmptyId(id)) {
			notifyCountChanged(offset);
		} else {
			runWithEngine(new EngineAction() {
				@Override
				public void run(final FYIEngine engine) {
					engine.markRead(id, true, new FyiCallback() {
						@Override
						public void onSuccess(int version) {
						}

						@Override
						public void onError(String error) {
							CommonUtils2.logErrorMessage(error);
						}
					});
				}
			});
		}
	}

	/**
	 * Resets offset and sets active under lock, creating the engine if there is none. The listener
	 * is registered on both paths. A fresh engine starts a subscription for id through
	 * saveLocalSettings, while a reused engine only refreshes its subscription with ready.
	 */
	public void start(final String id) {
		boolean engineExisted;
		synchronized (lock) {
			offset = 0;
			active = true;
			if (engine == null) {
				initEngine();
				engineExisted = false;
			} else {
				engineExisted = true;
			}
		}
		runWithEngine(new EngineAction() {
			@Override
			public void run(final FYIEngine engine) {
				engine.addNotificationListener(listener);
				if (engineExisted) {
					engine.refreshSubscription(ready);
				} else {
					saveLocalSettings(id);
				}
			}
		});
	}

	/**
	 * Only clears active and informs listeners; the engine and the held notifications stay until
	 * destroy.
	 */
	public void stop() {
		active = false;
		for (FyiListener listener : listeners) {
			listener.onStopped();
		}
	}

	public void handleNotification(FYINotification notification) {
		runWithEngine(new NotificationUpdateAction(this, notification));
	}

	public final void dispatchUpdate(final FYINotification notification, final List<FyiConfiguration> configs) {
		runWithEngine(new ConfigUpdateAction(this, configs, notification));
	}

	/**
	 * Gives one listener the count (offset plus the filter's base count) and a copy of the list
	 * with the filter's pending notifications appended. The copy is made under lock and delivered
	 * outside it.
	 */
	public final void pushInitialState(FyiListener listener) {
		listener.onCountChanged(offset + config.getBaseCount());
		List<FYINotification> notifications;
		synchronized (lock) {
			notifications = new ArrayList<>(this.notifications);
			notifications.addAll(config.getPendingNotifications(this.notifications));
		}
		listener.onNotificationsAdded(notifications);
	}

	public void toggleSubscription() {
		FYINotification notification = notifications.get(0);
		listener.onNotificationUpdate(IFYINotificationListener.NotficationTypeUpdate.SUBSCRIPTION, notification);
		active = !active;
	}

	public void addListener(FyiListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			pushInitialState(listener);
		}
	}

	public void removeListener(FyiListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Called from start under lock. Outgoing engine messages are sent through Control, with a
	 * FyiResponseHandler holding the encoder the engine reported last.
	 */
	public final void initEngine() {
		String url = AppConfig.getInstance().getServerUrl();
		engine = new FYIEngine<FyiKey>(new FyiEngineCallback<FyiKey>() {
			@Override
			public boolean isAuthRequired() {
				return false;
			}

			@Override
			public void onError(String message, FyiKey dataSource) {
				logger.err(message);
			}

			@Override
			public void onEncoderReady(JsonEncoder<FyiKey> dataSource) {
				FyiManager.this.dataSource = dataSource;
			}

			@Override
			public void onRequest(Message2 message) {
				Control.getInstance().sendMessage(new DefaultProtocolRequest(message), new FyiResponseHandler(dataSource, FyiManager.this));
			}
		}, url, null);
		logger.log("FYI engine init done", true);
	}

	/**
	 * Swaps the engine out under lock and resets it outside the lock, so a later start builds a
	 * new engine; actions already holding the old engine keep it.
	 */
	public void destroy() {
		FYIEngine<FyiKey> current;
		synchronized (lock) {
			notifications.clear();
			offset = 0;
			current = this.engine;
			this.engine = null;
		}
		if (current != null) {
			current.reset();
			logger.log("FYI engine destroy", true);
		}
	}

	public void saveLocalSettings(String category) {
		saveSettings(category, new LoggingCallback(logger));
	}

	public void saveSettings(final String category, final FyiCallback callback) {
		runWithEngine(new EngineAction() {
			@Override
			public void run(final FYIEngine engine) {
				// Size 0 request. The category and the filter both receive the normalized id, so
				// an empty id or "-1" subscribes with "-1".
				FYISubscriptionMessage.SubscriptionRequest subscriptionRequest = new FYISubscriptionMessage.SubscriptionRequest(0);
				String cat = normalizeId(category);
				subscriptionRequest.setCategory(cat);
				subscriptionRequest.setFilter(cat);
				subscriptionRequest.getToolIds().addAll(MobileTool.getSupportedTools());
				subscriptionRequest.setEnabled(ready);
				engine.startSubscription(subscriptionRequest, callback);
			}
		});
	}

	/**
	 * Replace notification and notifies listeners
	 * if the notification is found otherwise does nothing.
	 */
	public final void replaceNotificationEntry(
			FYINotification notification,
			List<FyiConfiguration> configs) {
		// Only the first entry with an equal id is updated, in place. Listeners are notified after
		// lock is released and receive the passed notification, not the stored one.
		boolean found = false;
		synchronized (lock) {
			int i = 0;
			for (; i < notifications.size(); i++) {
				FYINotification existing = notifications.get(i);
				if (utils.CommonUtils2.equalStrings(existing.getNotificationId(), notification.getNotificationId())) {
					existing.updateFrom(notification);
					found = true;
					break;
				}
			}
		}
		if (found) {
			notifyNotificationChanged(notification, configs);
		}
	}

	public void updateSettings(final String category, final FyiHtmlCallback callback) {
		runWithEngine(new EngineAction() {
			@Override
			public void run(final FYIEngine engine) {
				engine.requestHtml(category, callback);
			}
		});
	}

	public void setSubscription(final String category, final boolean enabled, final FyiCallback callback) {
		runWithEngine(new SubscriptionAction(this, category, enabled, callback));
	}

	/**
	 * Reads engine once, so a concurrent destroy cannot null it mid-call. With no engine the
	 * action is not run, and nothing reaches its callbacks from here.
	 */
	public final void runWithEngine(EngineAction action) {
		FYIEngine<FyiKey> current = engine;
		if (current == null) {
			// Log or report the error.
			CommonUtils2.logErrorMessage("FYIEngine is null, execution failed.");
		} else {
			action.run(current);
		}
	}

	/**
	 * Empty text and "-1" both collapse to "-1". An raltara URL is kept as it is; any other id is
	 * wrapped with buildGcmUrl.
	 */
	public final String normalizeId(String id) {
		return utils.CommonUtils2.isEmptyText(id) || "-1".equals(id) ? "-1"
				: PushDispatcher.isRaltaraUrl(id) ? id : PushDispatcher.buildGcmUrl(id);
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public static FyiConfiguration findConfigByType(List<FyiConfiguration> configs, String key) {
		for (FyiConfiguration config : configs) {
			if (config.getType().getCode().equals(key)) {
				return config;
			}
		}
		return null;
	}

	/**
	 * The first item whose type equals type wins; with no match, an error is logged and an empty
	 * string is returned.
	 */
	public static String getDisclaimerText(DisclaimerMessage message, TopicKey type) {
		for (NoneMessage disclaimer : message.getItems()) {
			if (disclaimer.getType2().equals(type)) {
				return disclaimer.getText();
			}
		}
		CommonUtils2.logErrorMessage("Disclaimer message by requested type was not found");
		return "";
	}

	public interface EngineAction {
		void run(FYIEngine engine);
	}

	public static List<FyiConfiguration> copyConfigs(List<FyiConfiguration> configs) {
		List<FyiConfiguration> copies = new ArrayList<>(configs.size());
		for (FyiConfiguration config : configs) {
			copies.add(config.clone());
		}
		return copies;
	}

	/**
	 * Removes, through the iterator, every user config whose type code has no matching meta
	 * config, logging each one; the user list is changed in place.
	 */
	public static void removeUnmatched(List<FyiConfiguration> userConfigs, List<FyiConfiguration> metaConfigs) {
		for (Iterator<FyiConfiguration> it = userConfigs.iterator(); it.hasNext(); ) {
			FyiPropertyType type = it.next().getType();
			FyiConfiguration meta = findConfigByType(metaConfigs, type.getCode());
			if (meta == null) {
				CommonUtils2.logErrorMessage("There is discrepancy between user and meta configs with type: " + type);
				it.remove();
			}
		}
	}

	public NotificationFilter getConfig() {
		return config;
	}
}
