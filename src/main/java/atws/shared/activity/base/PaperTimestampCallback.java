/*
 * Handles the second cloud timestamp reply: it stores it as the paper cloud timestamp, then picks
 * the watchlist source from all four times and runs the migration, using the storages, key and
 * preferences held by the ProdTimestampCallback that created it.
 */
package atws.shared.activity.base;

import atws.shared.persistent.PreferenceWrapper;

import app.cloud.CloudStorage;

import java.util.Date;

import utils.CommonUtils2;
import utils.DateFormats;

public class PaperTimestampCallback extends ConfigMigrationState.TimestampRequestCallback {
    public final ProdTimestampCallback prodCallback;

    public PaperTimestampCallback(ProdTimestampCallback prodCallback, String paper) {
        super(paper);
        this.prodCallback = prodCallback;
    }
    @Override
    public void setContentLength(long last_modified) {
        String text = !CommonUtils2.isZeroOrMaxLong(last_modified) ?
            DateFormats.formatDateTime(new Date(last_modified)) : "NULL";
        CommonUtils2.logMessage(String.format("mapProdToPaper-ConfigMigrationState: received PAPER %s=%s", getKey(), text));
        // Zero or MAX_VALUE, including the MAX_VALUE sent on error or not-found, is stored as
        // MAX_VALUE, which the source choice skips.
        ConfigMigrationState.WatchlistTimestamps.setPaperCloudTimestamp(
            prodCallback.cloudSync.ts,
            CommonUtils2.isZeroOrMaxLong(last_modified) ? Long.MAX_VALUE : last_modified
        );
        CloudSyncRunnable self = prodCallback.cloudSync;
        ConfigMigrationState migration = self.migration;
        String cloudKeyName = prodCallback.syncKey;
        // Chosen only now, after both cloud replies; prodPrefs is the origin and paperPrefs the
        // target, matching the order migrateProdToPaper passed them.
        WatchlistSource src = self.ts.findNewerWatchlistSource();
        PreferenceWrapper originPrefsy = self.prodPrefs;
        PreferenceWrapper targetPrefs = self.paperPrefs;
        CloudStorage prodCloud = prodCallback.prodCloud;
        CloudStorage cloud = prodCallback.cloud;
        ConfigMigrationState.runWatchlistMigration(migration, cloudKeyName, src, originPrefsy, targetPrefs, prodCloud, cloud);
    }
}
