/*
 * Receives cost report results: a plain message, or a JSON report with title and footer.
 */
package atws.shared.activity.orders;

import org.json.JSONObject;

public interface ICostReportCallback {
  enum CostReportType {
    GET,
    SAVE
  }

  void onMessage(String message);

  void onReportReceived(JSONObject report, String title, String footer);
}
