/*
 * Decodes and builds disclaimer messages whose items are NoneMessage entries, each naming a topic
 * key. Decoding reads subtype, items and timestamp, and turns each item object into a NoneMessage.
 * The factories set the subtype through the chosen encoding and add one item per key. encodeWith
 * pushes the items list into the items field before the base encoding.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype;
import feature.fyi.lib.communication.FYIMessageType;

import java.util.ArrayList;
import java.util.List;

import messaging.Message2;
import messaging.MessageField;
import messaging.MessageTypeKey;

import org.json.JSONObject;

public class DisclaimerMessage extends Message2
{
  public static final MessageField<?>[] disclaimerFields = {
   FYIFields.SUBTYPE,
   FYIFields.ITEMS,
   FYIFields.TIMESTAMP
  };
  public static final FYIMessageType.FYIMessageTypeEnum disclaimerType = FYIMessageType.FYIMessageTypeEnum.DISCLAIMER;
  /**
   * Created lazily by getItems. It holds decoded items, or the ones added by the factories.
   */
  public List<NoneMessage> items;
  public final MessageTypeKey subtype;
  public final boolean markRead;

  public DisclaimerMessage(int version, JSONObject jsonObject)
  {
    super(disclaimerType, version);
    decodeAll(jsonObject, disclaimerFields);
    // Read after decodeAll so it captures the decoded subtype. markRead compares by identity
    // against the enum constant.
    subtype = super.getSubtype();
    markRead = super.getSubtype() == FYIMessageSubtype.FYIMessageSubtypeEnum.MARK_DISCLAIMER_READ;
  }

  public DisclaimerMessage(FYIMessageSubtype.FYIMessageSubtypeEnum type, IJSONMessage.EncodeTypeValue provider)
  {
    super(disclaimerType, 1);
    // Runs before the subtype field is assigned. This works because neither encoding calls
    // getSubtype for the SUBTYPE field: FIX writes type.fixValue() and JSON writes
    // type.jsonValue().
    provider.encode(this, FYIFields.SUBTYPE, type);
    subtype = type;
    markRead = subtype == FYIMessageSubtype.FYIMessageSubtypeEnum.MARK_DISCLAIMER_READ;
  }

  public static DisclaimerMessage createMarkRead(List<TopicKey> types)
  {
    DisclaimerMessage disclaimer = new DisclaimerMessage(FYIMessageSubtype.FYIMessageSubtypeEnum.MARK_DISCLAIMER_READ, IJSONMessage.EncodeTypeValue.FIX_ECONDING);
    // Of the factories, only mark-read adds a timestamp.
    disclaimer.putTimestamp();

    for (TopicKey type : types) {
      disclaimer.addItem(new NoneMessage(type));
    }

    return disclaimer;
  }

  public static DisclaimerMessage create(FYIMessageSubtype.FYIMessageSubtypeEnum type, List<TopicKey> types)
  {
    DisclaimerMessage disclaimer = new DisclaimerMessage(type, IJSONMessage.EncodeTypeValue.FIX_ECONDING);

    for (TopicKey k : types) {
      disclaimer.addItem(new NoneMessage(k));
    }

    return disclaimer;
  }

  public static DisclaimerMessage createRequest(List<TopicKey> keys)
  {
    return create(FYIMessageSubtype.FYIMessageSubtypeEnum.REQUEST_DISCLAIMER, keys);
  }

  public static DisclaimerMessage createResponse()
  {
    // Uses JSON encoding and starts with no items, while the other factories use FIX encoding.
    return new DisclaimerMessage(FYIMessageSubtype.FYIMessageSubtypeEnum.RESPONSE_DISCLAIMER, IJSONMessage.EncodeTypeValue.JSON_ENCODING);
  }

  public final void addItem(NoneMessage item)
  {
    getItems().add(item);
  }

  public List<NoneMessage> getItems()
  {
    if (items == null) {
      items = new ArrayList<NoneMessage>();
    }
    return items;
  }

  public List<TopicKey> getItemTypes()
  {
    List<TopicKey> ret = new ArrayList<TopicKey>();
    for (NoneMessage msg : getItems()) {
      // One entry per item, in item order, each looked up through TopicKey.findByKey from the
      // item's stored key string.
      ret.add(msg.getType2());
    }
    return ret;
  }

  @Override
  public MessageTypeKey getSubtype()
  {
    return subtype;
  }

  @Override
  public void addObject(MessageField.ArrayField field, JSONObject object)
  {
    // The field argument is ignored; every object becomes a NoneMessage item.
    getItems().add(new NoneMessage(object));
  }

  @Override
  public JSONObject encodeWith(IJSONMessage.EncodeTypeValue encoding)
  {
    // Items are put into the message on every call, just before the base encoding builds the JSON.
    putMessages(FYIFields.ITEMS, getItems());
    return super.encodeWith(encoding);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + " [size=" + getItems().size() + "]";
  }
}
