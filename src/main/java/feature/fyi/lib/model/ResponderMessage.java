package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import messaging.MessageField;
import messaging.MessageTypeKey;

import org.json.JSONObject;

/**
 * Message that includes a list of other messages
 *
 */
public abstract class ResponderMessage extends BaseFYIMessage
{
  /**
   * Default for responders request
   */
  public static final MessageField<?>[] defaultFields = {
    FYIFields.SUBTYPE,
    FYIFields.ITEMS
  };
  public final MessageTypeKey subtype;
  public List<NotificationInfo> responders;

  /**
   * Creates a responder message
   * @param version message version
   * @param jsonObject json data
   */
  public ResponderMessage(final int version, final JSONObject jsonObject)
  {
    super(version, jsonObject);
    // The subtype is taken once the base constructor has decoded the fields, and is then fixed.
    this.subtype = super.getSubtype();
  }

  /**
   * Returns by default responder request fields
   */
  @Override
  public MessageField<?>[] getFieldKeys()
  {
    return defaultFields;
  }

  public List<NotificationInfo> ensureResponders()
  {
    if (responders == null) {
      // Copy-on-write, so the list can be iterated while items are added without a
      // concurrent-modification error.
      responders = new CopyOnWriteArrayList<NotificationInfo>();
    }

    return responders;
  }

  /**
   * Returns the list of responders
   */
  public List<NotificationInfo> getResponders()
  {
    return ensureResponders();
  }

  /**
   * Returns the subtype
   */
  @Override
  public MessageTypeKey getSubtype()
  {
    return subtype;
  }

  /**
   * Adds an object to internal list of responders
   */
  @Override
  public void addObject(final MessageField.ArrayField field, final JSONObject object)
  {
    // Only the items array is parsed into responders; other arrays go to the base handling.
    if (field == FYIFields.ITEMS) {
      final NotificationInfo info = parseResponder(object);
      ensureResponders().add(info);
    } else {
      super.addObject(field, object);
    }
  }

  public abstract NotificationInfo parseResponder(final JSONObject object);
}
