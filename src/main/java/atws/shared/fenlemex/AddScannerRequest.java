/*
 * Handles the server's reply to a request for a scanner's parameters and passes them on to scanner
 * storage. onResponse reads the server name and hash from the message, wraps the scanner id and
 * hash in a single storage item and sends it. AddScannerCallback then hands the JSON data on to
 * local storage. Errors go to the optional callback.
 */
package atws.shared.fenlemex;

import fenlemex.NullWatchlistItem;
import fenlemex.ScannerStorageMessage;
import fenlemex.WatchlistItem;

import handler.JsonResponseHandler;

import java.util.ArrayList;
import java.util.List;

import app.message.MessageProxy;

import app.text.tags.FixTags;

import org.json.JSONObject;

import utils.CommonUtils2;
import utils.Callback;

public class AddScannerRequest extends JsonResponseHandler {

    public final String scannerId;

    public final String scannerName;

    public final boolean flag;

    public final Callback callback;

    public AddScannerRequest(String scannerId, String scannerName, boolean flag, Callback callback) {
        super();
        this.scannerId = scannerId;
        this.scannerName = scannerName;
        this.flag = flag;
        this.callback = callback;
    }

    @Override
    public void onError(String error) {
        // callback may be null, and in that case the error is dropped.
        if (callback != null) {
            callback.onError(error);
        }
    }

    @Override
    public void onResponse(JSONObject data, MessageProxy messageProxy) {
        final String serverName = messageProxy.getField(FixTags.SERVER_NAME.getId());
        final String hash = messageProxy.getField(FixTags.HASH.getId());
        CommonUtils2.logDebug("addScannerFromLibrary Scanner parameters for Scanner id = " + this.scannerId + " Server name = " + serverName +
                " Hash = " + hash + " data = " + data);
        final List<WatchlistItem> scannerStorageItems = new ArrayList<>();
        // The anonymous item carries the scanner id as its conid and the hash as its exchange;
        // every other value comes from NullWatchlistItem.
        scannerStorageItems.add(new NullWatchlistItem() {
            @Override
            public String getConid() {
                return scannerId;
            }

            @Override
            public String getExchange() {
                return hash;
            }
        });
        // AddScannerCallback receives the hash, not the server name read above, and later stores
        // it together with the data.
        WatchlistToCcpStorageMgr.getAppService().sendMessage(ScannerStorageMessage.createList(scannerStorageItems), new AddScannerCallback(this, hash, data));
    }
}
