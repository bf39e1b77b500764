package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;

import messaging.MessageField;
import messaging.MessageTypeKey;

import org.json.JSONException;
import org.json.JSONObject;

/** used by messages that return a json representation of the object. implemetations can use toJsonObject to default the serialization */
public interface IJSONMessage
{
  /** returns the subtype. in same cases, becomes necessary */
  MessageTypeKey getSubtype();

  /** sets the json field to provided value */
  void setJsonField(MessageField.StringField field, String value);

  /** sets the fix field to provided value */
  void setFixField(MessageField.StringField field, Integer value);

  /** returns the object as a json object */
  JSONObject toJsonObject();

  /** depending on the provider, case encoding should be updated */
  static enum EncodeTypeValue
  {
    FIX_ECONDING {
      @Override
      public void encode(IJSONMessage msg, MessageField.StringField field, MessageTypeKey type)
      {
        // The base-subtype field takes the message's own subtype; every other field takes the
        // given type.
        if (field == FYIFields.BASE_SUBTYPE) {
          msg.setFixField(field, msg.getSubtype().fixValue());
        } else {
          msg.setFixField(field, type.fixValue());
        }
      }

      @Override
      public void encode(JSONObject object, MessageField.StringField field, MessageTypeKey type, MessageTypeKey baseType) throws JSONException
      {
        // In this overload the base-subtype field is filled from baseType instead of type.
        if (field == FYIFields.BASE_SUBTYPE) {
          object.put(field.getName(), baseType.fixValue());
        } else {
          object.put(field.getName(), type.fixValue());
        }
      }
    },
    JSON_ENCODING {
      @Override
      public void encode(IJSONMessage msg, MessageField.StringField field, MessageTypeKey type)
      {
        // JSON encoding ignores which field it is and always writes the type's JSON value.
        msg.setJsonField(field, type.jsonValue());
      }

      @Override
      public void encode(JSONObject object, MessageField.StringField field, MessageTypeKey type, MessageTypeKey baseType) throws JSONException
      {
        // baseType is unused here; every field gets type's JSON value.
        object.put(field.getName(), type.jsonValue());
      }
    };

    public abstract void encode(IJSONMessage msg, MessageField.StringField field, MessageTypeKey type);

    public abstract void encode(JSONObject object, MessageField.StringField field, MessageTypeKey type, MessageTypeKey baseType) throws JSONException;
  }
}
