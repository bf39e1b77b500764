/*
 * Builds the FYI request messages. Each one writes its subtype's JSON value into the STATUS field
 * and returns the subtype from getSubtype. SubscriptionRequest is a plain holder of subscription
 * parameters; StartSubscriptionMessage and GetMoreNotificationsMessage copy them into JSON fields
 * when they are constructed. SetConfigurationListMessage collects ConfigurationItem objects: it
 * writes them as the CONFIGURATIONS array only when it is encoded, and rebuilds them one by one
 * through addObject when it is decoded.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIFields.ShortCode;
import feature.fyi.lib.communication.FYIFields.ToolId;
import feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum;
import feature.fyi.lib.communication.FYIMessageType;

import java.util.ArrayList;
import java.util.List;

import melvirix.FyiConfiguration;
import melvirix.FyiPropertyBounds;
import melvirix.FyiPropertyType;

import messaging.Message2;
import messaging.MessageField;
import messaging.MessageTypeKey;

import org.json.JSONObject;

import common.StringHelper;

public class FYISubscriptionMessage extends Message2 {

	/**
	 * Held both here and as the STATUS JSON value, so getSubtype can answer without reading the
	 * JSON.
	 */
	public final FYIMessageSubtypeEnum subtype;

	public FYISubscriptionMessage(int version, FYIMessageSubtypeEnum subtype, boolean requiredSubformat) {
		this(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, version, subtype, requiredSubformat);
	}

	public FYISubscriptionMessage(FYIMessageType.FYIMessageTypeEnum type, int version, FYIMessageSubtypeEnum subtype,
			boolean requiredSubformat) {
		super(type, version, requiredSubformat);
		// subtype is dereferenced here, so a null subtype throws before the field is assigned.
		setJsonField(FYIFields.STATUS, subtype.jsonValue());
		this.subtype = subtype;
	}


	@Override
	public MessageTypeKey getSubtype() {
		return subtype;
	}

	public static class SubscriptionRequest {

		/**
		 * The list object is final and is changed only in place, as copyWithId does; shortCodes,
		 * by contrast, may be replaced.
		 */
		public final List<ToolId> toolIds = new ArrayList<>();
		public List<ShortCode> shortCodes = new ArrayList<>();
		public final int limit;
		public final String key;

		public String label;
		public String category;
		public String filter;
		public boolean enabled;
		public String note;

		/**
		 * Creates a request with no key, so KEY is sent as null by StartSubscriptionMessage and
		 * GetMoreNotificationsMessage.
		 */
		public SubscriptionRequest(int limit) {
			this(limit, null);
		}

		public SubscriptionRequest(int limit, String key) {
			this.limit = limit;
			this.key = key;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * A null label is ignored and the current value is kept; copyWithId relies on this when
		 * the source label is null.
		 */
		public void setLabel(String label) {
			if (label != null) {
				this.label = label;
			}
		}

		/**
		 * @param keyToReplace key to replace
		 * @return copy of this request for specified key
		 */

		public SubscriptionRequest copyWithId(String keyToReplace) {
			// A blank key returns this same instance rather than a copy, so changes to the result
			// also change the original.
			if (StringHelper.isBlank(keyToReplace)) {
				return this;
			}
			// The copy's limit is always Integer.MAX_VALUE, whatever this request's limit is. Only
			// label, category, filter and tool ids are carried over; shortCodes, enabled and note
			// keep their defaults (empty list, false, null).
			SubscriptionRequest request = new SubscriptionRequest(Integer.MAX_VALUE, keyToReplace);
			request.setLabel(label);
			request.setCategory(category);
			request.setFilter(filter);
			request.getToolIds().clear();
			request.getToolIds().addAll(toolIds);
			return request;
		}

		public String getCategory() {
			return category;
		}

		/**
		 * Like setLabel, this ignores null.
		 */
		public void setCategory(String category) {
			if (category != null) {
				this.category = category;
			}
		}

		public String getKey() {
			return key;
		}

		public List<ShortCode> getShortCodes() {
			return shortCodes;
		}

		public int getLimit() {
			return limit;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public String getNote() {
			return note;
		}

		public void setNote(String note) {
			this.note = note;
		}

		public List<ToolId> getToolIds() {
			return toolIds;
		}

		public String getFilter() {
			return filter;
		}

		/**
		 * Unlike setLabel and setCategory, a null value is stored here and clears the filter.
		 */
		public void setFilter(String filter) {
			this.filter = filter;
		}
	}

	/**
	 * Request that carries only its subtype, with version 1 and requiredSubformat false.
	 */
	public static class UserConfigurationRequest extends FYISubscriptionMessage {

		public UserConfigurationRequest() {
			super(1, FYIMessageSubtypeEnum.USER_CONFIGURATION_REQUEST, false);
		}
	}

	/**
	 * Asks the configurations of the given types: their codes, sorted and joined as the engine keys
	 * the reply.
	 */
	public static class UserTypeConfigurationMessage extends FYISubscriptionMessage {

		public UserTypeConfigurationMessage(String typeCodes) {
			super(1, FYIMessageSubtypeEnum.USER_TYPE_CONFIGURATION_REQUEST, false);
			setJsonField(FYIFields.TYPE, typeCodes);
		}
	}


	public static class StartSubscriptionMessage extends FYISubscriptionMessage {

		/**
		 * Lists every key the constructor below can write; SHORT_CODES and NOTE are written only
		 * under the conditions shown there.
		 */
		public static final MessageField<?>[] fields = new MessageField<?>[]{
				FYIFields.LIMIT, FYIFields.KEY, FYIFields.LABEL, FYIFields.CATEGORY, FYIFields.FILTER,
				FYIFields.TOOL_IDS, FYIFields.SHORT_CODES, FYIFields.SUBSCRIPTION_ENABLED, FYIFields.NOTE
		};

		/**
		 * The only message here built with requiredSubformat set to true; limit, tool ids and the
		 * enabled flag are written every time.
		 */
		public StartSubscriptionMessage(SubscriptionRequest request, FYIMessageSubtypeEnum subtype,
				FYIMessageType.FYIMessageTypeEnum type) {
			super(type, 1, subtype, true);
			putInteger(FYIFields.LIMIT, request.getLimit());
			setJsonField(FYIFields.KEY, request.getKey());
			setJsonField(FYIFields.LABEL, request.getLabel());
			setJsonField(FYIFields.CATEGORY, request.getCategory());
			setJsonField(FYIFields.FILTER, request.getFilter());
			putCollection(FYIFields.TOOL_IDS, request.getToolIds());
			// short codes are sent if not empty
			if (!request.getShortCodes().isEmpty()) {
				putCollection(FYIFields.SHORT_CODES, request.getShortCodes());
			}
			putBoolean(FYIFields.SUBSCRIPTION_ENABLED, request.isEnabled());
			if (request.getNote() != null) {
				setJsonField(FYIFields.NOTE, request.getNote());
			}
		}

		/**
		 * Default form: the START_SUBSCRIPTION subtype sent with the SUBSCRIBE type.
		 */
		public StartSubscriptionMessage(SubscriptionRequest request) {
			this(request, FYIMessageSubtypeEnum.START_SUBSCRIPTION, FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE);
		}
	}

	public static class StopSubscriptionMessage extends FYISubscriptionMessage {

		public StopSubscriptionMessage(String key) {
			super(1, FYIMessageSubtypeEnum.STOP_SUBSCRIPTION, false);
			setJsonField(FYIFields.CATEGORY, key);
		}
	}

	public static class GetMoreNotificationsMessage extends FYISubscriptionMessage {

		public static final MessageField<?>[] fields = new MessageField<?>[]{FYIFields.LIMIT, FYIFields.KEY};

		/**
		 * Only the request's limit and key are sent; its other settings are ignored.
		 */
		public GetMoreNotificationsMessage(SubscriptionRequest request) {
			super(1, FYIMessageSubtypeEnum.GET_MORE_NOTIFICATIONS, false);
			putInteger(FYIFields.LIMIT, request.getLimit());
			setJsonField(FYIFields.KEY, request.getKey());
		}
	}

	public static class MetaConfigurationMessage extends FYISubscriptionMessage {

		public MetaConfigurationMessage() {
			super(1, FYIMessageSubtypeEnum.META_CONFIGURATION, false);
		}
	}

	public static class SetConfigurationListMessage extends FYISubscriptionMessage {

		/**
		 * The single array field whose elements come back through addObject.
		 */
		public static final MessageField<?>[] FIELDS = {FYIFields.CONFIGURATIONS};

		/**
		 * Created lazily; it stays null until getItems or addItem first runs, which toString
		 * accounts for.
		 */
		public List<ConfigurationItem> items;

		public SetConfigurationListMessage() {
			super(1, FYIMessageSubtypeEnum.SET_CONFIGURATION_LIST, false);
		}

		public void addItem(ConfigurationItem item) {
			getItems().add(item);
		}

		public List<ConfigurationItem> getItems() {
			if (items == null) {
				items = new ArrayList<>();
			}
			return items;
		}

		/**
		 * Each key becomes one item that carries the same enabled flag; with no keys, the message
		 * has no items.
		 */
		public static SetConfigurationListMessage ofItems(boolean enabled, TopicKey... keys) {
			SetConfigurationListMessage msg = new SetConfigurationListMessage();
			for (TopicKey topicKey : keys) {
				ConfigurationItem item = new ConfigurationItem(topicKey);
				item.setEnabled(enabled);
				msg.addItem(item);
			}
			return msg;
		}

		@Override
		public void addObject(MessageField.ArrayField field, JSONObject jObj) {
			final ConfigurationItem item = new ConfigurationItem(1, jObj);
			getItems().add(item);
		}


		@Override
		public JSONObject encodeWith(IJSONMessage.EncodeTypeValue encodeType) {
			// Items are written only at encode time, so items added after construction are still
			// included; getItems makes sure a list exists first.
			putMessages(FYIFields.CONFIGURATIONS, getItems());
			return super.encodeWith(encodeType);
		}

		@Override
		public String toString() {
			// Reads the field directly; a list not yet created counts as size 0.
			return getClass().getSimpleName() + " [list size=" + (items == null ? 0 : items.size()) + "]";
		}
	}

	public static class ConfigurationItem extends NotificationMessage {
		/**
		 * Sets TOPIC from the key's string, keeps the key object as cachedType, and encodes STATUS
		 * as SET_CONFIGURATION with FIX_ECONDING.
		 */
		public ConfigurationItem(TopicKey topicKey) {
			super(1);
			setJsonField(FYIFields.TOPIC, topicKey.getKey());
			cachedType = topicKey;
			IJSONMessage.EncodeTypeValue.FIX_ECONDING.encode(this, FYIFields.STATUS, FYIMessageSubtypeEnum.SET_CONFIGURATION);
		}

		/**
		 * Builds the item from an FyiConfiguration through the NotificationMessage constructor,
		 * then writes ENABLED afterwards.
		 */
		public ConfigurationItem(TopicKey topicKey, boolean isAbbreviateTopicType, FyiPropertyType propertyType, FyiPropertyBounds bounds, boolean isEnabled) {
			super(1, new FyiConfiguration(topicKey, isAbbreviateTopicType, false, null), propertyType, bounds, IJSONMessage.EncodeTypeValue.FIX_ECONDING);
			setEnabled(isEnabled);
		}

		public void setEnabled(boolean isEnabled) {
			putBoolean(FYIFields.ENABLED, isEnabled);
		}

		public boolean isEnabled() {
			// Reads ENABLED back from the message's JSON fields, where setEnabled wrote it.
			return FYIFields.ENABLED.getValue(this);
		}

		public ConfigurationItem(int version, JSONObject json) {
			super(version, json);
		}
	}
}
