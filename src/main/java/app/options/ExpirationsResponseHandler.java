/*
 * Parses an expirations reply into the exchange list, the current exchange, the expirations and
 * the current expiration, then passes them to an ExpirationListener. A message whose success flag
 * is present and false is reported by its text without parsing. The JSON payload must hold
 * "exchanges", "current_exchange", "expirations" and "current_expiration"; a missing one raises
 * JSONException, which is logged and reported as a loading error. The current expiration is looked
 * up by id in the parsed list, and not finding it is also reported as an error.
 */
package app.options;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.handler.MessageListener;
import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import utils.CommonUtils2;

public class ExpirationsResponseHandler implements commands.Command {
  private final ExpirationListener listener;

  public ExpirationsResponseHandler(ExpirationListener listener) {
    this.listener = listener;
  }

  @Override public void onMessage(MessageProxy target) {
    FixFieldMap map = target.getParsedMessage();
    if (FixTags.successFlag.hasIn(map) && !FixTags.successFlag.isTrue(map)) {
      listener.onError(FixTags.messageText.readValue(map));
    } else {
      parseExpirations(map);
    }
  }

  private void parseExpirations(FixFieldMap map) {
    String json = FixTags.jsonPayload.readValue(map);
    if (CommonUtils2.isNotBlank(json)) {
      try {
        JSONObject jResponse = new JSONObject(json);
        List<String> exchanges = new ArrayList<>();
        JSONArray jExchanges = jResponse.getJSONArray("exchanges");
        for (int i = 0; i < jExchanges.length(); i++) {
          exchanges.add(jExchanges.optString(i));
        }
        String current = jResponse.getString("current_exchange");
        List<ExpirationData> expirations = new ArrayList<>();
        JSONArray jExpirations = jResponse.getJSONArray("expirations");
        String currentId = null;
        for (int i = 0; i < jExpirations.length(); i++) {
          JSONObject jExpiration = jExpirations.getJSONObject(i);
          String id = jExpiration.optString("id");
          // consecutive entries with the same id are added once
          if (!CommonUtils2.equalStrings(currentId, id)) {
            String date = jExpiration.optString("date");
            boolean regular = jExpiration.optBoolean("regular");
            String tradingClass = jExpiration.optString("trading_class");
            expirations.add(new ExpirationData(id, date, regular, tradingClass));
            currentId = id;
          }
        }
        String currentExpirationId = jResponse.getString("current_expiration");
        // The first expiration with that id wins; matchesExpiration compares with equals, and
        // getString has already thrown if the id is absent.
        ExpirationData currentExpiration = expirations.stream()
            .filter(item -> matchesExpiration(currentExpirationId, item))
            .findFirst()
            .orElse(null);
        if (currentExpiration == null) {
          CommonUtils2.logErrorMessage("current expiration was not found");
          listener.onError("current expiration was not found");
        } else {
          listener.onExpirations(exchanges, current, expirations, currentExpiration);
        }
      } catch (JSONException ex) {
        CommonUtils2.logErrorWithCause("expirations json parse error: " + ex, ex);
        listener.onError("expirations loading error");
      }
    } else {
      CommonUtils2.logErrorMessage("no json in response");
      listener.onError("empty data");
    }
  }

  private static boolean matchesExpiration(String id, ExpirationData item) {
    return id.equals(item.getId());
  }
}
