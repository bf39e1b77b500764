package atws.shared.fenlemex;

import atws.shared.activity.quotes.QuotePageType;

import app.message.MessageProxy;

import request.RequestCallback;

import org.json.JSONObject;

public class AddScannerCallback extends RequestCallback {
    public final String serverName;

    public final JSONObject data;

    public final AddScannerRequest owner;

    /**
     * The hash argument is stored in the field named serverName and is passed on as such to
     * addItem.
     */
    public AddScannerCallback(AddScannerRequest owner, String hash, JSONObject data) {
        this.owner = owner;
        this.serverName = hash;
        this.data = data;
    }

    @Override
    public void onError(String error) {
        if (owner.callback != null) {
            owner.callback.onError(error);
        }
    }

    @Override
    public void onResponse(MessageProxy messageProxy) {
        // data is stored as its JSON text; a storage failure goes to onError instead, so nothing is
        // added locally.
        WatchlistToCcpStorageMgr.addItem(QuotePageType.SCANNER, owner.scannerId, owner.scannerName, owner.flag, owner.callback, false, serverName, data.toString());
    }
}
