/*
 * Models delivery-preference messages. The abstract base decodes the subtype, then whichever
 * fields the subclass lists. The response subclass turns each object handed to addObject into a
 * preference through MobilePreference.parseFromJson. Encoding writes those preferences back into
 * the items array before the base encoding runs. Equality depends on the concrete class: the base
 * compares names, while DeliveryMobilePreference compares preference ids.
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

import common.LoggerHolder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeliveryPreferencesMessage extends Message2
{
  public static final FYIMessageType.FYIMessageTypeEnum deliveryPrefsType = FYIMessageType.FYIMessageTypeEnum.DELIVERY_PREFS;
  public static final FYIMessageSubtype.FYIMessageSubtypeEnum deliveryPrefsQuery = FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_QUERY;
  public static final FYIMessageSubtype.FYIMessageSubtypeEnum deliveryPrefsResponse = FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_RESPONSE;
  public static final FYIMessageSubtype.FYIMessageSubtypeEnum deliveryPrefsUpdate = FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_UPDATE;
  public static final FYIMessageSubtype.FYIMessageSubtypeEnum deliveryPrefsRemove = FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS_REMOVE;

  public DeliveryPreferencesMessage(int version, JSONObject jsonObject)
  {
    super(deliveryPrefsType, version);

    // The subtype is decoded on its own because the subclass field lists do not include it;
    // decodeAll then fills the fields the subclass returns.
    FYIFields.SUBTYPE.decodeInto(this, jsonObject);

    // defaulting
    decodeAll(jsonObject, getFieldDefinitions());
  }

  /** each implementation will decide its required fields */
  public abstract MessageField<?>[] getFieldDefinitions();

  /** response consist of a list of 'phone preferences' */
  public static class DeliveryPreferencesResponse extends DeliveryPreferencesMessage
  {
    /**
     * Static, so it is already set when the base constructor calls getFieldDefinitions before the
     * subclass's instance initialisers run.
     */
    public static final MessageField<?>[] deviceFields = {
     FYIFields.STATUS,
     FYIFields.ITEMS
    };
    /**
     * Has no initialiser, so devices added by addObject while the base constructor decodes are
     * kept; an initialiser would run after super() and replace them.
     */
    public List<MobilePreference> devices;
    /**
     * Number of devices already written into the items array by encodeWith. It starts at 0, so the
     * first encode writes every device.
     */
    private int writtenDevices;

    public DeliveryPreferencesResponse(int version, JSONObject jsonObject)
    {
      super(version, jsonObject);
    }

    @Override
    public MessageField<?>[] getFieldDefinitions()
    {
      return deviceFields;
    }

    /**
     * Creates the list lazily, so callers never get null even when nothing was decoded.
     */
    public List<MobilePreference> getDevices()
    {
      if (devices == null) {
        devices = new ArrayList<MobilePreference>();
      }
      return devices;
    }

    @Override
    public MessageTypeKey getSubtype()
    {
      return deliveryPrefsResponse;
    }

    @Override
    public void addObject(MessageField.ArrayField field, JSONObject object)
    {
      // The field argument is ignored, so every object passed in becomes a device.
      getDevices().add(MobilePreference.fromJson(object));
    }

    @Override
    public JSONObject encodeWith(IJSONMessage.EncodeTypeValue encoding)
    {
      // Devices are written into the items array before the base encoding; a later call only
      // appends devices not written yet.
      List<MobilePreference> all = getDevices();
      // Example: with 3 devices and writtenDevices at 1, devices 1 and 2 are written and the count
      // becomes 3; a second call with no new devices writes nothing.
      for (int i = writtenDevices; i < all.size(); i++) {
        all.get(i).writeTo(this);
      }
      writtenDevices = all.size();

      return super.encodeWith(encoding);
    }

    @Override
    public String toString()
    {
      return super.toString() + ", mobile devices (" + getDevices().size() + ")";
    }
  }

  // stands for a 'phone preference' downloaded from the back-end
  public static abstract class MobilePreference
  {
    public boolean enabled;

    public MobilePreference(boolean enabled)
    {
      this.enabled = enabled;
    }

    public static MobilePreference fromJson(JSONObject object)
    {
      return parseFromJson(object);
    }

    public abstract String getName();

    public abstract void writeTo(Message2 toMessage);

    public boolean isEnabled()
    {
      return enabled;
    }

    public static MobilePreference parseFromJson(JSONObject jsonObj)
    {
      // optString yields an empty string rather than null for a missing key, so ids and name read
      // here are never null.
      String prefid = jsonObj.optString(FYIFields.PREFERENCE_ID.getName());
      String uniqueid = jsonObj.optString(FYIFields.UNIQUE_ID.getName());
      String label = jsonObj.optString(FYIFields.NAME.getName());
      // Accepts either a JSON boolean or the integer 1. For "enabled": 1, optBoolean gives false
      // but the optInt branch gives true; a missing key gives false.
      boolean enabled = jsonObj.optBoolean(FYIFields.ENABLED.getName()) || jsonObj.optInt(FYIFields.ENABLED.getName(), 0) == 1;
      // Parsing always produces the delivery implementation.
      return new DeliveryMobilePreference(prefid, uniqueid, label, enabled);
    }

    @Override
    public boolean equals(Object obj)
    {
      // Requires the exact same class, so instances of different subclasses are never equal, even
      // with the same name.
      if (obj == null || getClass() != obj.getClass())
        return false;
      return getName().equals(((MobilePreference) obj).getName());
    }

    @Override
    public int hashCode()
    {
      return getName().hashCode();
    }
  }

  // one of the possible implementations of 'MobilePreference'
  public static class DeliveryMobilePreference extends MobilePreference
  {
    public final String preferenceId;
    public final String uniqueKey;
    /**
     * Mutable and not used by this subclass's equals or hashCode.
     */
    public String name;
    public final int hash;

    public DeliveryMobilePreference(String preferenceId, String uniqueKey, String name, boolean enabled)
    {
      super(enabled);

      this.name = name;
      this.preferenceId = preferenceId;
      this.uniqueKey = uniqueKey;
      // Computed once, since both ids are final: the preferenceId hash if present, else the
      // uniqueKey hash, else 0.
      this.hash = preferenceId != null ? preferenceId.hashCode() : uniqueKey != null ? uniqueKey.hashCode() : 0;
    }

    @Override
    public String getName()
    {
      return name;
    }

    @Override
    public void writeTo(Message2 toMessage)
    {
      // Writes the same four keys that parseFromJson reads, with enabled as 1 or 0, which
      // parseFromJson accepts through its optInt branch.
      JSONObject object = new JSONObject();
      try {
        object.put(FYIFields.PREFERENCE_ID.getName(), getPreferenceId());
        object.put(FYIFields.UNIQUE_ID.getName(), getUniqueKey());
        object.put(FYIFields.NAME.getName(), getName());
        object.put(FYIFields.ENABLED.getName(), isEnabled() ? 1 : 0);

        // Appends to the target message's items array, creating it if needed. A JSONException is
        // only logged, and this preference is then left out.
        toMessage.getArrayOrCreate(FYIFields.ITEMS).put(object);
      } catch (JSONException e) {
        LoggerHolder.getInstance().getLogger().err("error encoding mobile delivery preference " + e.getMessage());
      }
    }

    @Override
    public boolean equals(Object obj)
    {
      boolean isEqual = false;

      if (obj != null && getClass() == obj.getClass()) {
        // Equal when both preference ids are null or when they match. This replaces the base
        // class's name comparison, and uniqueKey, name and enabled are ignored.
        isEqual = (preferenceId == null && ((DeliveryMobilePreference) obj).preferenceId == null || preferenceId != null && preferenceId.equals(((DeliveryMobilePreference) obj).preferenceId));
      }

      return isEqual;
    }

    public String getPreferenceId()
    {
      return preferenceId;
    }

    public String getUniqueKey()
    {
      return uniqueKey;
    }

    @Override
    public int hashCode()
    {
      return hash;
    }

    @Override
    public String toString()
    {
      return "DeliveryMobilePreference [id=" + getPreferenceId() + ", uniqueid=" + getUniqueKey() + ", name=" + getName() + ", enabled=" + isEnabled() + "]";
    }
  }
}
