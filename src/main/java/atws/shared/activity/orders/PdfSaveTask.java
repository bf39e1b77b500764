package atws.shared.activity.orders;

import atws.shared.activity.base.BaseActivityLogic;

import app.http.HttpRequestTask;
import app.http.HttpRequester;
import app.ids.StringIds;
import app.resources.AndroidResources;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import utils.Callback;
import utils.CommonUtils2;

/**
 * Posts the cost report to the link the report request found and saves the PDF that comes back
 * into the file that createTargetFile names. The owner's hourglass ends once the file is written
 * or the download or the write fails.
 */
public abstract class PdfSaveTask implements ICostReportCallback {
  private final BaseActivityLogic m_owner;
  private final BaseActivityLogic.ProgressState m_hourglass;

  public PdfSaveTask(BaseActivityLogic owner, BaseActivityLogic.ProgressState hourglass) {
    m_owner = owner;
    m_hourglass = hourglass;
  }

  /** The file the PDF is written to. */
  public abstract File createTargetFile();

  @Override
  public void onMessage(String message) {
    m_owner.clearStateAndNotify(m_hourglass);
    m_owner.showToastOnUi(message);
  }

  @Override
  public void onReportReceived(JSONObject report, String title, String url) {
    Map<String, String> headers = new HashMap<>();
    headers.put("Accept", "application/pdf");
    HttpRequester requester = HttpRequester.getInstance();
    // A non-empty body makes the task a POST.
    requester.submit(new HttpRequestTask(requester, url, report.toString(), headers, null), new Callback<byte[]>() {
      @Override
      public void onSuccess(byte[] pdf) {
        File file = createTargetFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
          out.write(pdf);
          CommonUtils2.logMessage("PdfSaveTask: cost report saved to " + file.getAbsolutePath());
          m_owner.clearStateAndNotify(m_hourglass);
        } catch (IOException e) {
          CommonUtils2.logErrorWithCause("PdfSaveTask: cost report could not be written to " + file.getAbsolutePath(), e);
          onMessage(AndroidResources.getString(StringIds.costReportFailed));
        }
      }

      @Override
      public void onError(String error) {
        CommonUtils2.logErrorMessage("PdfSaveTask: cost report download failed: " + error);
        onMessage(AndroidResources.getString(StringIds.costReportFailed));
      }
    });
  }
}
