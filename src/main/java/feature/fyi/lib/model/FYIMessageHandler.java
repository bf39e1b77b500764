/*
 * Routes decoded FYI JSON messages to a NotificationHandler by message type. The constructor
 * registers one Processor per FYIMessageTypeEnum with the base MessageHandler. Each Processor's
 * process method inspects the incoming object. A present OK_STATUS field becomes onReply, a
 * present ERROR field becomes onReplyError with its text, and anything else is wrapped in a typed
 * message and passed to the matching callback with the caller's token. Exceptions, including those
 * thrown by the callbacks, are logged and turned into a false result in every processor except
 * HtmlReplyHandler.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum;
import feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum;

import common.LoggerHolder;

import messaging.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class FYIMessageHandler<T> extends MessageHandler<T> {

	/**
	 * Shared receiver of every reply, error and decoded message; the inner processors reach it
	 * through the enclosing instance.
	 */
	public final NotificationHandler<T> handler;

	/**
	 * NOTIFICATION is served by StartSubscriptionHandler, whose ok and error replies are reported
	 * under the START_SUBSCRIPTION subtype.
	 */
	public FYIMessageHandler(final NotificationHandler<T> handler) {
		this.handler = handler;

		register(FYIMessageTypeEnum.SUBSCRIBE, new SubscribeReplyHandler());
		register(FYIMessageTypeEnum.NOTIFICATION, new StartSubscriptionHandler());
		register(FYIMessageTypeEnum.BADGE_NUMBER, new BadgeNumberHandler());
		register(FYIMessageTypeEnum.UPDATE, new UpdateHandler());
		register(FYIMessageTypeEnum.DISCLAIMER, new DisclaimerHandler());
		register(FYIMessageTypeEnum.MARK_READ, new MarkReadHandler());
		register(FYIMessageTypeEnum.DELIVERY_PREFS, new DeliveryPrefsHandler());
		register(FYIMessageTypeEnum.HTMLR, new HtmlReplyHandler());
		register(FYIMessageTypeEnum.SUBSCRIBE_NS, new SubscribeNsReplyHandler());
	}

	/**
	 * Errors raised by the base handler carry no message type or request, so they are reported as
	 * NONE with a fixed identifier of 1.
	 */
	@Override
	public void onError(final String error, final T app) {
		handler.onReplyError(FYIMessageTypeEnum.NONE, 1, error, app);
	}

	/**
	 * Returns NONE when json is null or has no STATUS field, so callers passing a possibly missing
	 * payload still get NONE from this path; otherwise the STATUS string is decoded in the context
	 * of type.
	 */
	public FYIMessageSubtypeEnum parseSubtype(final FYIMessageTypeEnum type, final JSONObject json) throws JSONException {
		return json != null && json.has(FYIFields.STATUS.getName()) ? FYIMessageSubtypeEnum.decodeType(type, json.getString(FYIFields.STATUS.getName())) : FYIMessageSubtypeEnum.NONE;
	}

	/**
	 * The payload must be present before any status is considered, so an ok or error reply without
	 * payload is logged and returns false. Ok is checked before error, so a message carrying both
	 * counts as success.
	 */
	public final class StartSubscriptionHandler implements Processor<T> {

		@Override
		public boolean process(final JSONObject json, final int identifier, final T token) {

			try {
				final JSONObject payload = FYIFields.PRIORITY.getObject(json);
				if (payload != null) {
					if (json.has(FYIFields.OK_STATUS.getName())) {
						handler.onReply(FYIMessageSubtypeEnum.START_SUBSCRIPTION, identifier, token);
					} else if (json.has(FYIFields.ERROR.getName())) {
						handler.onReplyError(FYIMessageSubtypeEnum.START_SUBSCRIPTION, identifier, json.getString(FYIFields.ERROR.getName()), token);
					} else {
						handler.onNotifications(new NotificationListMessage(identifier, payload), token);
					}
					return true;
				} else {
					LoggerHolder.getInstance().getLogger().err("json reply handler: did not receive message payload");
				}
			} catch (final Exception e) {
				LoggerHolder.getInstance().getLogger().logException(e);
			}
			return false;
		}
	}

	/**
	 * The subtype comes from the payload's STATUS field, while the ok and error markers are read
	 * from the outer object.
	 */
	public final class SubscribeReplyHandler implements Processor<T> {

		@Override
		public boolean process(final JSONObject json, final int identifier, final T token) {
			try {
				final JSONObject payload = FYIFields.PRIORITY.getObject(json);
				if (payload != null) {
					final FYIMessageSubtypeEnum subtype = parseSubtype(FYIMessageTypeEnum.SUBSCRIBE, payload);
					// A payload without STATUS yields NONE here, not null, so it still reaches the
					// dispatch below.
					if (subtype != null) {
						if (json.has(FYIFields.OK_STATUS.getName())) {
							handler.onReply(subtype, identifier, token);
						} else if (json.has(FYIFields.ERROR.getName())) {
							handler.onReplyError(subtype, identifier, json.getString(FYIFields.ERROR.getName()), token);
						} else {
							// Only the three configuration subtypes carry data, each wrapped with
							// the request identifier as version; any other subtype without a
							// status marker returns false.
							if (subtype == FYIMessageSubtypeEnum.USER_CONFIGURATION_REQUEST) {
								handler.onUserConfig(new NotificationListResponse(identifier, payload), token);
							} else if (subtype == FYIMessageSubtypeEnum.USER_TYPE_CONFIGURATION_REQUEST) {
								handler.onUserTypeConfig(new UserTypeConfigurationRequest(identifier, payload), token);
							} else if (subtype == FYIMessageSubtypeEnum.META_CONFIGURATION) {
								handler.onMetaConfig(new MetaConfigurationRequest(identifier, payload), token);
							} else {
								LoggerHolder.getInstance().getLogger().warning("json reply handler: received an unknown subtype for subscribe message: " + subtype);
								return false;
							}
						}

						return true;
					} else {
						LoggerHolder.getInstance().getLogger().err("json reply handler: did not receive a subtype for subscribe message");
					}
				} else {
					LoggerHolder.getInstance().getLogger().err("json reply handler: did not receive message payload");
				}
			} catch (final Exception e) {
				LoggerHolder.getInstance().getLogger().logException(e);
			}

			return false;
		}
	}

	/**
	 * Only ok and error outcomes reach the handler; any other message is logged and returns false.
	 */
	public final class SubscribeNsReplyHandler implements Processor<T> {

		@Override
		public boolean process(final JSONObject json, final int identifier, final T token) {
			try {
				final JSONObject payload = FYIFields.PRIORITY.getObject(json);
				if (payload != null) {
					final FYIMessageSubtypeEnum subtype = parseSubtype(FYIMessageTypeEnum.SUBSCRIBE_NS, payload);
					if (subtype != null) {
						if (json.has(FYIFields.OK_STATUS.getName())) {
							handler.onReply(subtype, identifier, token);
						} else if (json.has(FYIFields.ERROR.getName())) {
							handler.onReplyError(subtype, identifier, json.getString(FYIFields.ERROR.getName()), token);
						} else {
							LoggerHolder.getInstance().getLogger().warning("json reply handler: received an unknown subtype for ns subscribe message: " + subtype);
							return false;
						}

						return true;
					} else {
						LoggerHolder.getInstance().getLogger().err("json reply handler: did not receive a subtype for ns subscribe message");
					}
				} else {
					LoggerHolder.getInstance().getLogger().err("json reply handler: did not receive message payload");
				}
			} catch (final Exception e) {
				LoggerHolder.getInstance().getLogger().logException(e);
			}

			return false;
		}
	}

	/**
	 * Follows the payload-first order of StartSubscriptionHandler, but replies are keyed by the
	 * message type itself rather than a subtype.
	 */
	public final class BadgeNumberHandler implements Processor<T> {

		@Override
		public boolean process(final JSONObject json, final int identifier, final T token) {

			try {
				final JSONObject payload = FYIFields.PRIORITY.getObject(json);
				if (payload != null) {
					if (json.has(FYIFields.OK_STATUS.getName())) {
						handler.onReply(FYIMessageTypeEnum.BADGE_NUMBER, identifier, token);
					} else if (json.has(FYIFields.ERROR.getName())) {
						handler.onReplyError(FYIMessageTypeEnum.BADGE_NUMBER, identifier, json.getString(FYIFields.ERROR.getName()), token);
					} else {
						handler.onBadgeNumber(new NotificationListMessage.BadgeNumberMessage(identifier, payload), token);
					}
					return true;
				} else {
					LoggerHolder.getInstance().getLogger().err("json reply handler: did not receive message payload");
				}
			} catch (final Exception e) {
				LoggerHolder.getInstance().getLogger().logException(e);
			}
			return false;
		}
	}

	/**
	 * Status markers are checked before the payload is read, so ok and error replies need no
	 * payload; the payload, possibly null, is read only for an update notification.
	 */
	public final class UpdateHandler implements Processor<T> {

		@Override
		public boolean process(final JSONObject json, final int identifier, final T token) {
			try {

				if (json.has(FYIFields.OK_STATUS.getName())) {
					handler.onReply(FYIMessageTypeEnum.UPDATE, identifier, token);
				} else if (json.has(FYIFields.ERROR.getName())) {
					handler.onReplyError(FYIMessageTypeEnum.UPDATE, identifier, json.getString(FYIFields.ERROR.getName()), token);
				} else {
					final JSONObject payload = FYIFields.PRIORITY.getObject(json);
					handler.onUpdate(new NotificationMessage2.UpdateNotificationMessage(identifier, payload), token);
				}

				return true;
			} catch (final Exception e) {
				LoggerHolder.getInstance().getLogger().logException(e);
				return false;
			}
		}
	}

	/**
	 * Replies are keyed by the payload's decoded subtype, which is NONE when the payload or its
	 * STATUS field is missing.
	 */
	public final class DisclaimerHandler implements Processor<T> {

		@Override
		public boolean process(final JSONObject json, final int identifier, final T token) {
			try {

				final JSONObject payload = FYIFields.PRIORITY.getObject(json);
				final FYIMessageSubtypeEnum subtypeEnum = parseSubtype(FYIMessageTypeEnum.DISCLAIMER, payload);

				if (json.has(FYIFields.OK_STATUS.getName())) {
					handler.onReply(subtypeEnum, identifier, token);
				} else if (json.has(FYIFields.ERROR.getName())) {
					handler.onReplyError(subtypeEnum, identifier, json.getString(FYIFields.ERROR.getName()), token);
				} else {
					handler.onDisclaimer(new DisclaimerMessage(identifier, payload), token);
				}

				return true;
			} catch (final Exception e) {
				LoggerHolder.getInstance().getLogger().logException(e);
				return false;
			}
		}
	}

	/**
	 * A message with neither marker is accepted and returns true without calling the handler.
	 */
	public final class MarkReadHandler implements Processor<T> {

		@Override
		public boolean process(final JSONObject json, final int identifier, final T token) {
			try {

				if (json.has(FYIFields.OK_STATUS.getName())) {
					handler.onReply(FYIMessageTypeEnum.MARK_READ, identifier, token);
				} else if (json.has(FYIFields.ERROR.getName())) {
					handler.onReplyError(FYIMessageTypeEnum.MARK_READ, identifier, json.getString(FYIFields.ERROR.getName()), token);
				}

				return true;
			} catch (final Exception e) {
				LoggerHolder.getInstance().getLogger().logException(e);
				return false;
			}
		}
	}

	/**
	 * Data is forwarded only for DELIVERY_PREFS_RESPONSE, without the token since that callback
	 * takes none; other subtypes without a marker return true silently.
	 */
	public final class DeliveryPrefsHandler implements Processor<T> {

		@Override
		public boolean process(final JSONObject json, final int identifier, final T token) {
			try {
				final JSONObject payload = FYIFields.PRIORITY.getObject(json);
				final FYIMessageSubtypeEnum subtypeEnum = parseSubtype(FYIMessageTypeEnum.DELIVERY_PREFS, payload);

				if (json.has(FYIFields.OK_STATUS.getName())) {
					handler.onReply(subtypeEnum, identifier, token);
				} else if (json.has(FYIFields.ERROR.getName())) {
					handler.onReplyError(subtypeEnum, identifier, json.getString(FYIFields.ERROR.getName()), token);
				} else if (subtypeEnum.equals(FYIMessageSubtypeEnum.DELIVERY_PREFS_RESPONSE)) {
					handler.onDeliveryPrefsResponse(new DeliveryPreferencesMessage.DeliveryPreferencesResponse(identifier, payload));
				}

				return true;
			} catch (final Exception e) {
				LoggerHolder.getInstance().getLogger().logException(e);
				return false;
			}
		}
	}

	/**
	 * An ERROR field is reported, or the JSONException message if reading its text fails, and
	 * false is returned; otherwise the payload becomes an HtmlMessage and true is returned.
	 * Exceptions on that path are not caught.
	 */
	public class HtmlReplyHandler implements Processor<T> {

		@Override
		public boolean process(final JSONObject json, final int requestIdentifier, final T token) {

			if (json.has(FYIFields.ERROR.getName())) {
				try {
					handler.onReplyError(FYIMessageTypeEnum.HTMLR, requestIdentifier, json.getString(FYIFields.ERROR.getName()), token);
				} catch (JSONException e) {
					handler.onReplyError(FYIMessageTypeEnum.HTMLR, requestIdentifier, e.getMessage(), token);
				}
			} else {
				JSONObject object = FYIFields.PRIORITY.getObject(json);
				HtmlMessage htmlMessage = new HtmlMessage(object);
				handler.onHtml(htmlMessage, token);
				return true;
			}
			return false;
		}

	}
}
