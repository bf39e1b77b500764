/*
 * Represents a NONE-type message that carries a topic key. It is built either from a TopicKey,
 * which stores the key string in the type field, or by decoding type, title and text. getType2
 * turns that string back into a TopicKey.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType;

import messaging.Message2;
import messaging.MessageField;
import messaging.MessageTypeKey;

import org.json.JSONObject;

public final class NoneMessage extends Message2
{
  public static final FYIMessageType.FYIMessageTypeEnum noneType = FYIMessageType.FYIMessageTypeEnum.NONE;

  public static final MessageField<?>[] noneFields = {
    FYIFields.TYPE, FYIFields.TITLE, FYIFields.TEXT
  };

  public NoneMessage(JSONObject jsonObject)
  {
    super(noneType, 0);
    decodeAll(jsonObject, noneFields);
  }

  public String getText()
  {
    return FYIFields.TEXT.getValue(this);
  }

  public TopicKey getType2()
  {
    return TopicKey.findByKey(FYIFields.TYPE.getValue(this));
  }

  public NoneMessage(TopicKey type)
  {
    super(noneType, 0);
    setJsonField(FYIFields.TYPE, type.getKey());
  }

  @Override
  public MessageTypeKey getSubtype()
  {
    // Reports the message type itself as the subtype.
    return getType();
  }
}
