package app.store;

import handler.JsonResponseHandler;

import app.message.MessageProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the reply to a ScannerSettingsMessage into the instrument columns and, when the reply has
 * them, the saved entries (in the text form SettingsStore.parseEntries reads). The JSON keys are
 * the members' names: placeholders until the server's are known.
 */
public class ScannerSettingsHandler extends JsonResponseHandler {
   private final AlertData m_callback;

   public ScannerSettingsHandler(AlertData callback) {
      m_callback = callback;
   }

   @Override
   public void onResponse(JSONObject response, MessageProxy responseProxy) {
      try {
         List<Instrument> columns = new CopyOnWriteArrayList<>();
         JSONArray instruments = response.getJSONArray("instruments");
         for (int i = 0; i < instruments.length(); i++) {
            columns.add(toInstrument(instruments.getJSONObject(i)));
         }
         List<ScannerDetails> entries = response.has("entries") ? new CopyOnWriteArrayList<>(SettingsStore.parseEntries(response.getString("entries"))) : null;
         m_callback.onLoaded(new MarketHoursAdapter(columns, entries));
      } catch (JSONException e) {
         onError("Can not parse scanner settings: " + e.getMessage());
      }
   }

   @Override
   public void onError(String error) {
      m_callback.onError(error);
   }

   public static Instrument toInstrument(JSONObject json) throws JSONException {
      List<ScannerTypeItem> typeItems = new ArrayList<>();
      JSONArray types = json.optJSONArray("typeItems");
      for (int i = 0; types != null && i < types.length(); i++) {
         JSONObject item = types.getJSONObject(i);
         typeItems.add(new ScannerTypeItem(item.getString("key"), item.getString("value"), toExchangeType(item)));
      }
      List<ScannerField> fields = new ArrayList<>();
      JSONArray fieldArray = json.optJSONArray("fields");
      for (int i = 0; fieldArray != null && i < fieldArray.length(); i++) {
         JSONObject field = fieldArray.getJSONObject(i);
         fields.add(new ScannerField(field.getString("key"), field.getString("value"), toExchangeType(field), toItems(field.optJSONArray("options")), field.optInt("defaultIndex")));
      }
      return new Instrument(json.getString("code"), json.getString("name"), toItems(json.optJSONArray("scannerTypes")), typeItems, fields);
   }

   public static ExchangeType toExchangeType(JSONObject json) {
      return json.optBoolean("exclusive") ? ExchangeType.EXCLUSIVE : ExchangeType.SHARED;
   }

   public static List<BaseItem> toItems(JSONArray array) throws JSONException {
      List<BaseItem> items = new ArrayList<>();
      for (int i = 0; array != null && i < array.length(); i++) {
         JSONObject item = array.getJSONObject(i);
         items.add(new BaseItem(item.getString("key"), item.getString("value")));
      }
      return items;
   }
}
