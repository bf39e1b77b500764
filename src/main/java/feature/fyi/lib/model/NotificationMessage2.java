/*
 * Holds one decoded notification and converts it to an FYINotification. Both constructors decode
 * the fixed notificationFields list through populateFields, which other Message2 instances can
 * also use. toNotification then reads those fields back and resolves the topic through getKey,
 * whose result is cached in cachedKey.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum;

import java.util.Date;

import messaging.Message2;
import messaging.MessageField;
import messaging.MessageTypeKey;

import org.json.JSONObject;

public class NotificationMessage2 extends Message2 {

	public static final MessageField<?>[] notificationFields = new MessageField<?>[] { FYIFields.IDENTIFIER, FYIFields.DATA, FYIFields.FORMAT_CODE, FYIFields.FILE_NAME, FYIFields.FORMAT_DATA, FYIFields.MESSAGE_SOURCE, FYIFields.MARKET_DATA, FYIFields.CATEGORY, FYIFields.RESULT, FYIFields.INFO, FYIFields.BADGE_NUMBER, FYIFields.HOLD_TIME };

	public NotificationMessage2(final int version, final JSONObject object) {
		this(version, FYIMessageTypeEnum.NOTIFICATION, object);
	}

	public NotificationMessage2(final int version, final FYIMessageTypeEnum type, final JSONObject object) {
		super(type, version);

		populateFields(this, object);
	}

	public static class UpdateNotificationMessage extends NotificationMessage2 {

		public UpdateNotificationMessage(final int version, final JSONObject object) {
			super(version, FYIMessageTypeEnum.UPDATE, object);
		}
	}

	public static void populateFields(final Message2 message, final JSONObject object) {
		for (final MessageField<?> f : notificationFields) {
			// The cast lets decodeInto take the message and object whatever each field's value
			// type.
			@SuppressWarnings("unchecked")
			final MessageField<Object> fy = (MessageField<Object>) f;
			fy.decodeInto(message, object);
		}
	}

	public TopicKey cachedKey;

	public FYINotification toNotification() {

		final TopicKey key = getKey();

		final String formatCode = FYIFields.FORMAT_CODE.getValue(this);

		// Without a resolvable topic, the reference falls back to the raw format code, which may
		// itself be null.
		final KeyReference keyRef = key != null ? new KeyReference(key) : new KeyReference(formatCode);

		final Integer data = FYIFields.DATA.isPresentIn(this) ? FYIFields.DATA.getValue(this) : null;
		final Date date;
		if (data != null) {
			// DATA holds seconds. The long literal widens the product to long, so 90 becomes 90000
			// milliseconds and large second counts cannot overflow int.
			date = new Date(data * 1000l);
		} else {
			date = null;
		}

		final String marketData = FYIFields.MESSAGE_SOURCE.getValue(this);
		final String json = FYIFields.MARKET_DATA.getValue(this);
		// A missing value counts as false.
		final Boolean result = FYIFields.RESULT.getValue(this) == Boolean.TRUE;
		final String identifier = FYIFields.IDENTIFIER.getValue(this);
		FYIFields.CATEGORY.getValue(this);
		final String info = FYIFields.INFO.getValue(this);
		final boolean holding = FYIFields.HOLD_TIME.getValue(this) == Boolean.TRUE;

		return new FYINotification(getVersion(), keyRef, identifier, date, marketData, json, result, info, holding);
	}

	public Integer getCount() {
		return FYIFields.BADGE_NUMBER.getValue(this);
	}

	/**
	 * Only a non-null key is cached, so a miss is retried on each call. A known format code is
	 * looked up first. Otherwise a key is interned from the format code, possibly null, with
	 * FILE_NAME and FORMAT_DATA, and only when both are non-empty.
	 */
	public TopicKey getKey() {
		if (cachedKey == null) {

			final String formatCode = FYIFields.FORMAT_CODE.getValue(this);
			if (formatCode != null) {
				cachedKey = TopicKey.findByKey(formatCode);
			}

			if (cachedKey == null) {

				final String fileName = getStringOrEmpty(FYIFields.FILE_NAME);
				final String formatData = getStringOrEmpty(FYIFields.FORMAT_DATA);

				if (fileName != null && !fileName.isEmpty() && formatData != null && !formatData.isEmpty()) {
					cachedKey = TopicKey.intern(formatCode, fileName, formatData);
				}
			}
		}
		return cachedKey;
	}

	@Override
	public MessageTypeKey getTypeKey() {
		return getType();
	}
}
