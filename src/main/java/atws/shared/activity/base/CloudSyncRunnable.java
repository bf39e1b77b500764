/*
 * Runs the cloud stage of the watchlist migration with the state ConfigMigrationState gathered:
 * the shared timestamps object, both preference sets and two encrypted user names. It asks the
 * control's cloud storage for the Last-Modified time of the watchlist file and hands the reply to
 * ProdTimestampCallback, which may chain PaperTimestampCallback. The last callback to answer calls
 * ConfigMigrationState.runWatchlistMigration, so the source is chosen after ts holds the cloud
 * times.
 */
package atws.shared.activity.base;

import app.watchlist.sync.WatchlistManager;

import atws.shared.persistent.PreferenceWrapper;

import control.Control;

import app.cloud.CloudStorage;

import utils.CommonUtils2;

public class CloudSyncRunnable implements Runnable {
    public final ConfigMigrationState.WatchlistTimestamps ts;
    public final PreferenceWrapper prodPrefs;
    public final PreferenceWrapper paperPrefs;
    public final Control control;
    public final String prodEncrypted;
    public final String paperEncrypted;
    public final ConfigMigrationState migration;

    public CloudSyncRunnable(
        ConfigMigrationState migration,
        Control control,
        ConfigMigrationState.WatchlistTimestamps ts,
        PreferenceWrapper prodPrefs,
        PreferenceWrapper paperPrefs,
        String username,
        String paperUser) {
        this.migration = migration;
        this.control = control;
        this.ts = ts;
        this.prodPrefs = prodPrefs;
        this.paperPrefs = paperPrefs;
        // Holds the username argument; this name builds the second storage below and decides in
        // ProdTimestampCallback whether a PAPER timestamp is requested.
        this.prodEncrypted = username;
        this.paperEncrypted = paperUser;
    }
    @Override
    public void run() {
        CloudStorage cloud = control.getCloudStorage();
        if (cloud == null) {
            CommonUtils2.logMessage("mapProdToPaper-'importDeviceConfiguration' Cloud-Storage isn't available.");
            // Without a cloud both cloud timestamps keep their default of 0, so
            // findNewerWatchlistSource can only pick LIVE_CONFIG or PAPER_CONFIG, which need no
            // key or storage.
            ConfigMigrationState.runWatchlistMigration(
                migration,
                null,
                ts.findNewerWatchlistSource(),
                prodPrefs, paperPrefs, null, null);
            return;
        }
        CloudStorage prodCloud = CloudStorage.create(
            prodEncrypted,
            control.getCloudUser(),
            control.getCloudKey(),
            control.getCloudRegion(),
            true
        );
        // Both timestamp requests and the later watchlist download use this one key.
        String syncKey = WatchlistManager.toCloudKey(WatchlistManager.getWatchlistFileName());
        CommonUtils2.logMessage("mapProdToPaper-ConfigMigrationState: getting sync timestamp for " + syncKey);
        // The label only appears in the base class's log lines.
        CloudStorage.UploadTask uploadListener2 = new ProdTimestampCallback(
            this,
            "PROD-" + paperEncrypted,
            prodCloud,
            syncKey,
            cloud
        );
        cloud.downloadDefault(syncKey, uploadListener2);
    }
}
