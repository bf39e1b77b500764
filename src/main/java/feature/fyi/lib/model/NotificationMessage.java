package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;

import messaging.MessageField;

import org.json.JSONObject;

import melvirix.FyiConfiguration;
import melvirix.FyiPropertyBounds;
import melvirix.FyiPropertyType;

/**
 * Wraps standard json structure for a notification
 */
public class NotificationMessage extends BaseFYIMessage implements NotificationInfo
{
  public static final MessageField<?>[] defaultFields = {
   FYIFields.TYPE,
   FYIFields.RANGE,
   FYIFields.COLOR,
   FYIFields.ENABLED,
   FYIFields.SILENT,
   FYIFields.LABEL
  };
  public TopicKey cachedType;
  public FyiPropertyType cachedTarget;
  public FyiPropertyBounds cachedSender;

  /**
   * Decodes a JSONObject into a notification
   * @param version message version
   * @param jsonObject the json object
   */
  public NotificationMessage(int version, JSONObject jsonObject)
  {
    super(version, jsonObject);
  }

  /**
   * Returns by default this fields this message will need
   */
  @Override
  public MessageField<?>[] getFieldKeys()
  {
    return defaultFields;
  }

  /**
   * Returns the notification type
   * @return the notification type
   */
  @Override
  public TopicKey getKey()
  {
    // The type is looked up once and cached; while the field is missing the lookup is retried on
    // every call.
    if (cachedType == null) {
      String key = FYIFields.TYPE.getValue(this);
      if (key != null) {
        cachedType = TopicKey.findByKey(key);
      }
    }

    return cachedType;
  }

  /**
   * Returns true if this is a silent notification
   * @return true if this is a silent notification
   */
  @Override
  public boolean isSilent()
  {
    return FYIFields.SILENT.getValue(this);
  }

  /**
   * Returns the color for this notification
   */
  @Override
  public FyiPropertyBounds getColor()
  {
    // The color is parsed once and cached; a missing field leaves the cache empty, so this returns
    // null.
    if (cachedSender == null) {
      String sender = FYIFields.COLOR.getValue(this);
      if (sender != null) {
        cachedSender = FyiPropertyBounds.parse(sender);
      }
    }

    return cachedSender;
  }

  /**
   * Returns the label of this notification
   */
  @Override
  public String getLabel()
  {
    return FYIFields.LABEL.getValue(this);
  }

  /**
   * Range for this notification
   */
  @Override
  public FyiPropertyType getRange()
  {
    if (cachedTarget == null) {
      String range = FYIFields.RANGE.getValue(this);

      if (range != null) {
        cachedTarget = FyiPropertyType.lookup(range);
      }

      // An unknown or missing range still yields a value built from the raw string, so after the
      // first call this is not retried.
      if (cachedTarget == null) {
        cachedTarget = FyiPropertyType.of(range, range);
      }
    }

    return cachedTarget;
  }

  /**
   * Returns if this notification is preserved, by default is not
   */
  @Override
  public boolean isPinned()
  {
    return false;
  }

  /**
   * Returns true if the enabled flag is present
   */
  @Override
  public boolean isMore()
  {
    // Presence of the enabled field alone marks the message as "more", whatever its value.
    return FYIFields.ENABLED.isPresentIn(this);
  }

  @Override
  public boolean isDismissible()
  {
    // Dismissible when the field is absent; otherwise the field's value decides.
    return !FYIFields.ENABLED.isPresentIn(this) ? true : FYIFields.ENABLED.getValue(this);
  }

  /**
   * Creates notification message
   * @param version version
   * @param config notification config
   * @param range notification range, optional
   * @param sender notification sender, optional
   * @param encodeType encoding type
   */
  public NotificationMessage(final int version, final FyiConfiguration config, final FyiPropertyType range, final FyiPropertyBounds sender, final IJSONMessage.EncodeTypeValue encodeType)
  {
    super(version);

    // notification type key
    setJsonField(FYIFields.TYPE, config.getType().getKey());

    // Enabled is written only for configurations that may be disabled, which is what makes isMore
    // true on the other side.
    if (config.getCanDisable()) {
      putBoolean(FYIFields.ENABLED, config.getEnabled());
    }

    // silent notification
    putBoolean(FYIFields.SILENT, config.getTrusted());

    // range
    if (range != null) {
      setJsonField(FYIFields.RANGE, range.getCode());
    }

    // sender (color)
    if (sender != null) {
      setJsonField(FYIFields.COLOR, sender.getEncoded());
    }

    // label / sso
    if (config.getSso() != null && config.getSso().length() > 0) {
      setJsonField(FYIFields.LABEL, config.getSso());
    }
  }

  public NotificationMessage(int version)
  {
    super(version);
  }
}
