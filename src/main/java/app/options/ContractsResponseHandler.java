/*
 * Turns a strike-contracts reply into StrikeContracts rows and passes them, with the currency, to
 * a StrikeListener. A message whose success flag is present and false goes straight to onError
 * with its text, and anything else is parsed as a JSON payload. A blank payload or a JSON error is
 * logged and reported through onError.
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

public class ContractsResponseHandler implements commands.Command {
  private final StrikeListener listener;

  public ContractsResponseHandler(StrikeListener listener) {
    this.listener = listener;
  }

  @Override public void onMessage(MessageProxy target) {
    FixFieldMap map = target.getParsedMessage();
    // An absent flag counts as success, so only an explicit false is treated as a failure.
    if (FixTags.successFlag.hasIn(map) && !FixTags.successFlag.isTrue(map)) {
      listener.onError(FixTags.messageText.readValue(map));
    } else {
      parseContracts(map);
    }
  }

  private void parseContracts(FixFieldMap map) {
    String json = FixTags.jsonPayload.readValue(map);
    if (CommonUtils2.isNotBlank(json)) {
      try {
        JSONObject jResponse = new JSONObject(json);
        String currency = jResponse.optString("currency");
        List<StrikeContracts> strikes = new ArrayList<>();
        // getJSONArray throws if "contracts" is missing, and the catch below reports it; the
        // optString reads give an empty string for a missing key instead.
        JSONArray jStrikes = jResponse.getJSONArray("contracts");
        for (int i = 0; i < jStrikes.length(); i++) {
          JSONObject jStrike = jStrikes.getJSONObject(i);
          String strike = jStrike.optString("strike");
          String call = jStrike.optString("call");
          String put = jStrike.optString("put");
          strikes.add(new StrikeContracts(strike, call, put));
        }
        listener.onContracts(currency, strikes);
      } catch (JSONException ex) {
        CommonUtils2.logErrorWithCause("contracts json parse error: " + ex, ex);
        listener.onError("contracts loading error");
      }
    } else {
      CommonUtils2.logErrorMessage("no json in response");
      listener.onError("empty data");
    }
  }
}
