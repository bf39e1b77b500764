/*
 * Adapts the JSON response handler to a ScannerStorageCallback. Errors and timeouts both reach the
 * callback's onError, and responses pass through with their message proxy. The nested Impl
 * subclass adds only the HandlerMarker interface.
 */
package fenlemex;

import handler.HandlerMarker;
import handler.JsonResponseHandler;

import app.locale.LocalizedStrings;
import app.message.MessageProxy;

import org.json.JSONObject;

public class ScannerStorageHandler extends JsonResponseHandler {
  public final ScannerStorageCallback callback;

  public ScannerStorageHandler(ScannerStorageCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onError(String error) {
    callback.onError(error);
  }

  @Override
  public void onTimeout() {
    // A timeout has no error text of its own, so the callback gets the localized timeout message
    // and cannot tell it apart from a server error.
    callback.onError(LocalizedStrings.translate(LocalizedStrings.failedByTimeout));
  }

  @Override
  public void onResponse(JSONObject response, MessageProxy responseProxy) {
    callback.onResponse(response, responseProxy);
  }

  public static abstract interface ScannerStorageCallback {
    void onError(String error);

    void onResponse(JSONObject response, MessageProxy msgProxy);
  }

  public static class ScannerStorageHandlerImpl extends ScannerStorageHandler implements HandlerMarker {
    public ScannerStorageHandlerImpl(ScannerStorageHandler.ScannerStorageCallback callback) {
      super(callback);
    }
  }
}
