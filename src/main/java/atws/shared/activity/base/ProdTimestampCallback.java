/*
 * Handles the first cloud timestamp reply for the watchlist file: it records it as the live cloud
 * timestamp, then either runs the migration at once or chains a PAPER timestamp request. It keeps
 * both storages and the sync key so later steps download from the same storages the timestamps
 * came from.
 */
package atws.shared.activity.base;

import utils.CommonUtils2;

import atws.shared.persistent.PreferenceWrapper;

import app.cloud.CloudStorage;

import java.util.Date;

import utils.DateFormats;

public class ProdTimestampCallback extends ConfigMigrationState.TimestampRequestCallback {
    public final CloudSyncRunnable cloudSync;
    public final CloudStorage prodCloud;
    public final String syncKey;
    public final CloudStorage cloud;

    public ProdTimestampCallback(
        CloudSyncRunnable cloudSync,
        String prod,
        CloudStorage prodCloud,
        String syncKey,
        CloudStorage cloud
    ) {
        super(prod);
        this.cloudSync = cloudSync;
        this.prodCloud = prodCloud;
        this.syncKey = syncKey;
        this.cloud = cloud;
    }
    @Override
    public void setContentLength(long last_modified) {
        String text = !CommonUtils2.isZeroOrMaxLong(last_modified) ?
            DateFormats.formatDateTime(new Date(last_modified)) : "NULL";
        CommonUtils2.logMessage(String.format("mapProdToPaper-ConfigMigrationState: received PROD %s=%s", getKey(), text));
        // Zero or MAX_VALUE, including the MAX_VALUE the base class sends on error or not-found,
        // is stored as MAX_VALUE, which findNewerWatchlistSource skips.
        ConfigMigrationState.WatchlistTimestamps.setLiveCloudTimestamp(
            cloudSync.ts,
            CommonUtils2.isZeroOrMaxLong(last_modified) ? Long.MAX_VALUE : last_modified
        );
        String secondUserName = cloudSync.prodEncrypted;
        // With an empty name no second request is made; paperCloudTimestamp keeps its default of 0
        // and is left out of the source choice.
        if (!CommonUtils2.isNotEmpty(secondUserName)) {
            CommonUtils2.logWarning("no paperUserName = skip request TimeStamp for PAPER user");
            CloudSyncRunnable self = cloudSync;
            ConfigMigrationState migration = self.migration;
            String cloudKeyName = syncKey;
            WatchlistSource src = self.ts.findNewerWatchlistSource();
            PreferenceWrapper originPrefsx = self.prodPrefs;
            PreferenceWrapper targetPrefs = self.paperPrefs;
            CloudStorage prodCloud = this.prodCloud;
            ConfigMigrationState.runWatchlistMigration(migration, cloudKeyName, src, originPrefsx, targetPrefs, prodCloud, cloud);
            return;
        }
        final CloudStorage.UploadTask timestampDownloader2 = new PaperTimestampCallback(
            this,
            "PAPER-" + secondUserName
        );
        // The PAPER time comes from prodCloud, the storage built from prodEncrypted, which is also
        // where a PAPER_CLOUD watchlist is later downloaded.
        prodCloud.downloadDefault(syncKey, timestampDownloader2);
    }
}
