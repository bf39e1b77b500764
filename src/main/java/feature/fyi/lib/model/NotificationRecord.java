/*
 * Exposes a decoded notification record through NotificationInfo. The base class is given its
 * field list through getFieldKeys. The getters read values back and parse color, range and topic
 * key lazily into public cache fields.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;

import messaging.MessageField;

import org.json.JSONObject;

import melvirix.FyiPropertyBounds;
import melvirix.FyiPropertyType;

public class NotificationRecord extends BaseFYIMessage implements NotificationInfo {

	public NotificationRecord(final int version, final JSONObject json) {
		super(version, json);
	}

	/**
	 * Each cache stays null, and is recomputed on every call, until its inputs are present.
	 */
	public FyiPropertyBounds cachedColor;
	public TopicKey cachedKey;
	public FyiPropertyType cachedRange;

	public static final MessageField<?>[] keys = { FYIFields.FORMAT_CODE, FYIFields.FILE_NAME, FYIFields.FORMAT_DATA, FYIFields.PRICE_CHANGE, FYIFields.PAGE_NUMBER, FYIFields.PUBLISHER, FYIFields.MESSAGE_TEXT, FYIFields.SESSION_STATUS };

	@Override
	public MessageField<?>[] getFieldKeys() {
		return keys;
	}

	@Override
	public boolean isDismissible() {
		return FYIFields.ACKNOWLEDGEMENT.getValue(this);
	}

	@Override
	public boolean isMore() {
		return false;
	}

	@Override
	public FyiPropertyBounds getColor() {
		if (cachedColor == null) {
			final String value = FYIFields.PUBLISHER.getValue(this);
			if (value != null) {
				cachedColor = FyiPropertyBounds.parse(value);
			}
		}
		return cachedColor;
	}

	@Override
	public String getLabel() {
		return FYIFields.SESSION_STATUS.getValue(this);
	}

	/**
	 * Needs both PRICE_CHANGE and PAGE_NUMBER; if either is missing, null is returned.
	 */
	@Override
	public FyiPropertyType getRange() {
		if (cachedRange == null) {
			final String change = FYIFields.PRICE_CHANGE.getValue(this);
			final String pageNumber = FYIFields.PAGE_NUMBER.getValue(this);
			if (change != null && pageNumber != null) {
				cachedRange = FyiPropertyType.of(change, pageNumber);
			}
		}
		return cachedRange;
	}

	/**
	 * Needs FORMAT_CODE and FILE_NAME, while FORMAT_DATA may be null when the key is interned.
	 */
	@Override
	public TopicKey getKey() {
		if (cachedKey == null) {
			final String code = FYIFields.FORMAT_CODE.getValue(this);
			final String file = FYIFields.FILE_NAME.getValue(this);
			final String data = FYIFields.FORMAT_DATA.getValue(this);
			if (code != null && file != null) {
				cachedKey = TopicKey.intern(code, file, data);
			}
		}
		return cachedKey;
	}

	@Override
	public boolean isPinned() {
		return FYIFields.MESSAGE_TEXT.getValue(this);
	}

	@Override
	public boolean isSilent() {
		return FYIFields.HEADER.getValue(this);
	}

}
