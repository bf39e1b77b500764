/*
 * Parses a performance series reply into PerformancePoint values and passes them, with the target
 * expiration id, to a PerformanceListener. A success flag that is present and false is reported by
 * its text; a blank payload or a JSON error is logged and reported as an error.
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

public class PerformanceResponseHandler implements commands.Command {
  private final PerformanceListener listener;

  public PerformanceResponseHandler(PerformanceListener listener) {
    this.listener = listener;
  }

  @Override public void onMessage(MessageProxy target) {
    FixFieldMap map = target.getParsedMessage();
    if (FixTags.successFlag.hasIn(map) && !FixTags.successFlag.isTrue(map)) {
      listener.onError(FixTags.messageText.readValue(map));
    } else {
      parsePerformance(map);
    }
  }

  private void parsePerformance(FixFieldMap map) {
    String json = FixTags.jsonPayload.readValue(map);
    if (CommonUtils2.isNotBlank(json)) {
      try {
        JSONObject jResponse = new JSONObject(json);
        List<PerformancePoint> items = new ArrayList<>();
        JSONArray jPoints = jResponse.getJSONArray("series");
        for (int i = 0; i < jPoints.length(); i++) {
          JSONObject item = jPoints.getJSONObject(i);
          // A point without "y" becomes a null entry instead of being skipped, so the list keeps
          // one slot per series element and listeners must handle null items.
          if (item.has("y")) {
            // optDouble yields NaN when "x" or "y" is missing or not numeric.
            double x = item.optDouble("x");
            double y = item.optDouble("y");
            items.add(new PerformancePoint(x, y));
          } else {
            items.add(null);
            CommonUtils2.logWarning("PerformanceChart point without y value: " + item);
          }
        }
        // Null when "targetExpiration" is absent.
        String optionId = jResponse.optString("targetExpiration", null);
        listener.onPerformance(items, optionId);
      } catch (JSONException ex) {
        CommonUtils2.logErrorWithCause("series json parse error: " + ex, ex);
        listener.onError("series loading error");
      }
    } else {
      CommonUtils2.logErrorMessage("no json in response");
      listener.onError("empty data");
    }
  }
}
