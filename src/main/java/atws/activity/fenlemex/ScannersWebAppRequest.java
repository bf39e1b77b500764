/*
 * Handshake payload for the scanners web app. It adds a nested WL object that holds the library
 * tab and, unless the mode is DUAL, the mode's communication name.
 */
package atws.activity.fenlemex;

import atws.shared.fenlemex.WatchlistToCcpStorageMgr;

import org.json.JSONException;
import org.json.JSONObject;

import melneno.HandshakePayload;

public class ScannersWebAppRequest extends HandshakePayload {

    public final WatchlistToCcpStorageMgr.LibraryTab libraryTab;
    public final WatchlistLibraryWebAppSubscription.WebAppMode webAppMode;

    public ScannersWebAppRequest(WatchlistToCcpStorageMgr.LibraryTab libraryTab, WatchlistLibraryWebAppSubscription.WebAppMode webAppMode) {
        super("1", null);
        this.libraryTab = libraryTab;
        this.webAppMode = webAppMode;
    }

    @Override
    public void addPayloadFields(JSONObject baseObject) throws JSONException {
        final JSONObject wlObject = new JSONObject();
        baseObject.put("WL", wlObject);
        // Only SYSTEM is sent as SYSTEM; every other tab value becomes USER. For example, SYSTEM
        // with SCANNERS mode gives WL = {TAB: SYSTEM, SC: that mode's communication name}.
        wlObject.put("TAB", libraryTab == WatchlistToCcpStorageMgr.LibraryTab.SYSTEM ? "SYSTEM" : "USER");
        if (webAppMode != WatchlistLibraryWebAppSubscription.WebAppMode.DUAL) {
            wlObject.put("SC", webAppMode.communicationName());
        }
    }
}
