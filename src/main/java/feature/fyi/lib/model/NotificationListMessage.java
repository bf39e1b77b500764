/*
 * Decodes a notification list or badge-number message by reading STATUS, EVENT, BADGE_NUMBER and
 * MODIFIER from the JSON. Each object handed to addObject becomes a NotificationMessage2 in
 * notifications, which toNotifications converts in order. BadgeNumberMessage reuses the same
 * decoding under the BADGE_NUMBER type.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum;

import java.util.ArrayList;
import java.util.List;

import messaging.Message2;
import messaging.MessageField;
import messaging.MessageTypeKey;

import org.json.JSONObject;

public class NotificationListMessage extends Message2 {
	public final static MessageField<?>[] fields = new MessageField<?>[] { FYIFields.STATUS, FYIFields.EVENT, FYIFields.BADGE_NUMBER, FYIFields.MODIFIER };

	/**
	 * Field initializers run right after super(), so this list exists before the constructor body
	 * calls decodeAll.
	 */
	public List<NotificationMessage2> notifications = new ArrayList<NotificationMessage2>();

	public NotificationListMessage(final int version, final JSONObject json) {
		this(version, json, FYIMessageTypeEnum.NOTIFICATION);
	}

	public NotificationListMessage(final int version, final JSONObject json, final FYIMessageTypeEnum type) {
		super(type, version);
		decodeAll(json, fields);
	}

	public static class BadgeNumberMessage extends NotificationListMessage {
		public BadgeNumberMessage(final int version, final JSONObject json) {
			super(version, json, FYIMessageTypeEnum.BADGE_NUMBER);
		}
	}

	public List<FYINotification> toNotifications() {
		final List<FYINotification> n = new ArrayList<FYINotification>(notifications.size());
		for (final NotificationMessage2 b : notifications) {
			n.add(b.toNotification());
		}
		return n;
	}

	public Integer getCount() {
		return getIntegerOrMax(FYIFields.BADGE_NUMBER);
	}

	/**
	 * MODIFIER true gives MORE; false or absent gives SUBSCRIPTION.
	 */
	public IFYINotificationListener.NotficationTypeUpdate getUpdateType() {
		return getBooleanOr(FYIFields.MODIFIER, false) ? IFYINotificationListener.NotficationTypeUpdate.MORE : IFYINotificationListener.NotficationTypeUpdate.SUBSCRIPTION;
	}

	/**
	 * Every array object gets this message's version, whichever array field f is.
	 */
	@Override
	public void addObject(final MessageField.ArrayField f, final JSONObject object) {
		notifications.add(new NotificationMessage2(getVersion(), object));
	}

	@Override
	public MessageTypeKey getTypeKey() {
		return getType();
	}
}
