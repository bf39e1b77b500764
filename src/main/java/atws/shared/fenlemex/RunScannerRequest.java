/*
 * Runs a scanner once its parameters arrive from the server. onResponse builds ScannerDetails from
 * the reply's server name and JSON data, then asks Control for the scanner data. It passes a
 * RunScannerCallback, which reports the result or failure to callback.
 */
package atws.shared.fenlemex;

import app.store.ScannerDetails;

import app.message.MessageProxy;

import app.text.tags.FixTags;

import control.Control;

import handler.JsonResponseHandler;

import org.json.JSONObject;

import utils.Callback;
import utils.CommonUtils2;

public class RunScannerRequest extends JsonResponseHandler {

    public final String scannerId;

    public final Callback callback;

    public final boolean flag;

    public RunScannerRequest(String scannerId, Callback callback, boolean flag) {
        super();
        this.scannerId = scannerId;
        this.callback = callback;
        this.flag = flag;
    }

    @Override
    public void onError(String error) {
        // callback is called without a null check here, so it must be supplied.
        callback.onError(error);
    }

    @Override
    public void onResponse(JSONObject data, MessageProxy messageProxy) {
        final String serverName = messageProxy.getField(FixTags.SERVER_NAME.getId());
        // The hash is read only for the debug log and plays no part in the scanner request.
        final String hash = messageProxy.getField(FixTags.HASH.getId());
        CommonUtils2.logDebug("runScanner Scanner parameters for Scanner id = " + this.scannerId + " Server name = " + serverName +
                " Hash = " + hash + " data = " + data);
        final ScannerDetails request = ScannerDetails.fromJson(serverName, data);
        Control.getInstance().requestScannerData(request, new RunScannerCallback(this, serverName));
    }
}
