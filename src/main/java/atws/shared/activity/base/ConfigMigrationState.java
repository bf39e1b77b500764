/*
 * Copies per-user configuration from the last user's config into the paper user's config, in
 * stages that share one instance and its onComplete callback. Construction runs migrateProdToPaper
 * at once: it moves config files to their encrypted names, returns early when no migration
 * applies, copies general settings, then queues CloudSyncRunnable and starts the
 * impact-preferences request. The cloud callbacks fill a WatchlistTimestamps, pick a
 * WatchlistSource and return through runWatchlistMigration into migrateWatchlistIfNeeded, which
 * writes the watchlist into the target preferences and then runs onComplete. Static helpers
 * inspect the shared_prefs folder and the persistent store for user settings and saved watchlists.
 */
package atws.shared.activity.base;

import android.app.Application;
import android.content.Context;

import utils.CommonUtils2;
import app.watchlist.sync.WatchlistManager;

import atws.shared.persistent.PreferenceWrapper;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.web.WebRequests;

import com.connection.auth2.AlertController;

import control.AllowedFeatures;
import control.Control;
import control.UserAccountTypes;

import app.session.UserSession;

import app.cloud.CloudStorage;
import app.cloud.CloudWorker;

import login.LoginCredentials;

import utils.Callback;
import utils.DateFormats;
import utils.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Maps user settings and the watchlist between PROD and PAPER users.
 */
public class ConfigMigrationState {

    /**
     * Run when the migration ends: on the early returns of migrateProdToPaper, or from the
     * completion step of migrateWatchlistIfNeeded.
     */
    public final Runnable onComplete;

    public ConfigMigrationState(Runnable onComplete) {
        this.onComplete = onComplete;
        // Because migration starts here, onComplete can already run before the constructor
        // returns, on the paths that finish without cloud work.
        migrateProdToPaper();
    }

    /**
     * Moves a config stored under the plain name to the name from encryptConditionally by copying
     * the preferences into the encrypted config and then deleting the plain file. Does nothing for
     * an empty name, when the plain file is missing, or when both files exist.
     */
    public static void migratePreferencesFile(final String origName) {
        if (CommonUtils2.isEmptyText(origName)) {
            return;
        }

        String origConfigPath = getConfigFilePath(origName);
        File origConfigFile = new File(origConfigPath);
        final String encryptedName = StringUtils.encryptConditionally(origName);
        final String encryptedConfigPath = getConfigFilePath(encryptedName);
        File encryptedConfigFile = new File(encryptedConfigPath);
        // If encryptConditionally returns the name unchanged, both paths are the same file, so an
        // existing file lands here and is neither copied nor deleted.
        if (encryptedConfigFile.exists() && origConfigFile.exists()) {
            CommonUtils2.logErrorMessage("ConfigMigrationState: both files with original name and encrypted name exists, skipping copying.");
            return;
        }
        if (!origConfigFile.exists()) {
            return;
        }

        // if not exists yet initialize it with content of config for original display name.
        Application application = app.navigation.AppPlatformHolder.getApplicationHolder().getApplication();
        PreferenceWrapper srcPref = new PreferenceWrapper(UserPersistentStorage.prefsName(origName), application);
        PreferenceWrapper destPref = new PreferenceWrapper(UserPersistentStorage.prefsName(encryptedName), application);

        // The copy comes before the delete so the settings sit in at least one file at every step;
        // if the delete fails, both files exist and later calls stop at the check above.
        destPref.copyFrom(srcPref, null);

        boolean removed = origConfigFile.delete();

        if (AlertController.isDebugEnabled()) {
            CommonUtils2.logMessageWithFlag(String.format("ConfigMigrationState: copied not crypted config data from '%s' to crypted in same folder", origConfigPath), true);
            CommonUtils2.logMessageWithFlag(String.format("ConfigMigrationState:  %s to remove original file '%s' ", removed ? "succeeded" : "failed", origConfigPath), true);
        }
    }

    public static String getConfigFilePath(String configName) {
        // Gives dataDir/shared_prefs/<prefsName(configName)>.xml, the folder Android keeps shared
        // preference XML files in; callers test and date config files through this path.
        return String.format("%s/shared_prefs/%s.xml", getDataDirectory(), UserPersistentStorage.prefsName(configName));
    }

    public static String getDataDirectory() {
        return app.navigation.AppPlatformHolder.getApplicationHolder().getApplication().getApplicationInfo().dataDir;
    }

    public static boolean hasUserSettings() {
        // Returns true at the first file whose name starts with atws.app.persistance.storage. and
        // is not one of the two excluded names, so atws.app.persistance.storage.xml itself never
        // counts. A missing or unreadable folder, where File.list gives null, or an empty one
        // gives false.
        File sharedPrefs = new File(String.format("%s/shared_prefs/", getDataDirectory()));
        String[] sharedPrefsFiles = sharedPrefs.list();
        if (sharedPrefsFiles != null && sharedPrefsFiles.length > 0) {
            for (String fileName : sharedPrefsFiles) {
                if (!CommonUtils2.equalsIgnoreCaseNullable(fileName, "atws.app.persistance.storage.xml") &&
                        !CommonUtils2.equalsIgnoreCaseNullable(fileName, "atws.app_preferences.xml") &&
                         fileName.startsWith("atws.app.persistance.storage.")) {
                    if (CommonUtils2.isDebugEnabled()) {
                        CommonUtils2.logDebug(String.format("ConfigMigrationState.hasUserSettings=true since found at least one user specific config '%s'", fileName));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasSavedWatchlists() {
        // True only when the persistent store returns a non-empty list of quote pages.
        List<QuotePagePersistentItem> savedWatchlists = app.navigation.AppPlatformHolder.getPersistentStore().getQuotePages();
        boolean ret = savedWatchlists != null && !savedWatchlists.isEmpty();
        return ret;
    }

    /**
     * check from cached settings.
     * @return true if we found any 'signs' that for previous login free user was used
     */
    public static boolean isOnlyFreeUtilitiesUsed() {
        if (!hasSavedWatchlists()) {
            if (CommonUtils2.isDebugEnabled()) {
                CommonUtils2.logDebug("ConfigMigrationState.isOnlyFreeUtilitiesUsed=false since not found free-user's saved watch-lists.");
            }
            return false;
        }
        // Reached only when saved watchlists exist, so the result is true exactly when there are
        // watchlists but no user-specific config file.
        return !hasUserSettings();
    }

    public static Control getController() {
        return Control.getInstance();
    }

    /**
     * When non-null, the completion step of migrateWatchlistIfNeeded records this source instead
     * of the chosen one and seeds a fixed watchlist into an empty target; being static, it affects
     * every instance.
     */
    public static WatchlistSource simulatedSource;


    /**
     * Base for the Last-Modified requests of the cloud stage. The response body is ignored, and
     * error or not-found both end in setContentLength(Long.MAX_VALUE), so the subclass step also
     * runs on failure and the chain still reaches the migration with that timestamp stored as
     * unset.
     */
    public abstract static class TimestampRequestCallback extends CloudStorage.UploadTask {
        public final String label;

        public TimestampRequestCallback(String label) {
            this.label = label;
        }

        @Override public void onError(String what) {
            CommonUtils2.logErrorMessage(String.format("mapProdToPaper-ConfigMigrationState: %s onFailureInt %s", label, what));
            // just skip on error
            setContentLength(Long.MAX_VALUE);
        }

        @Override public void onProgress(int percentage) {}

        @Override public void onFinish() {
            CommonUtils2.logErrorMessage(String.format("mapProdToPaper-ConfigMigrationState: %s onNotFound", label));
            // just skip when not found
            setContentLength(Long.MAX_VALUE);
        }

        @Override public void onData(byte[] data) {}

        @Override public String getKey() {
            // Subclasses log the value passed to setContentLength under this name.
            return "Last-Modified";
        }

        /** The timestamp request is a plain GET, sent with an empty Content-Type. */
        @Override public String getContentType() {
            return "";
        }
    }


    /**
     * Four change times in epoch milliseconds, one per WatchlistSource candidate; 0, the field
     * default, and Long.MAX_VALUE are treated as unset. Config times come from local preferences
     * in migrateProdToPaper, cloud times from the two timestamp callbacks.
     */
    public static class WatchlistTimestamps {
        public long liveConfigTimestamp;
        public long paperConfigTimestamp;
        public long liveCloudTimestamp;
        public long paperCloudTimestamp;

        /**
         * Static and mutable, so it applies to every instance; times closer than this count as
         * equal.
         */
        public static long toleranceMillis = 10000L;

        public static long getPaperConfigTimestamp(WatchlistTimestamps ts) {
            return ts.paperConfigTimestamp;
        }

        public static long setPaperConfigTimestamp(WatchlistTimestamps ts, long value) {
            ts.paperConfigTimestamp = value;
            return value;
        }

        public static long setLiveConfigTimestamp(WatchlistTimestamps ts, long value) {
            ts.liveConfigTimestamp = value;
            return value;
        }

        public static long setLiveCloudTimestamp(WatchlistTimestamps ts, long value) {
            ts.liveCloudTimestamp = value;
            return value;
        }

        public static long setPaperCloudTimestamp(WatchlistTimestamps ts, long value) {
            ts.paperCloudTimestamp = value;
            return value;
        }

        /**
         * True when v2 is unset, otherwise only when v1 is later by more than toleranceMillis.
         * With 10000: v1 = v2 + 15000 gives true, v1 = v2 + 5000 gives false, and any v1 before v2
         * gives false.
         */
        public static boolean isNewerThan(long v1, long v2) {
            // any date is newer than an unset one
            return CommonUtils2.isZeroOrMaxLong(v2) ? true : Math.abs(v1 - v2) > toleranceMillis && v1 > v2;
        }

        /**
         * Decide from what source we need to migrate watchlist across users.
         * @return the source with the newest timestamp
         */
        public WatchlistSource findNewerWatchlistSource() {
            // Starts from LIVE_CONFIG, the target's own watchlist, even when its time is unset,
            // then tests PAPER_CONFIG, PAPER_CLOUD and LIVE_CLOUD in that order; a set candidate
            // replaces the pick only if isNewerThan the current newest, so times within tolerance
            // keep the earlier pick. Example: both config times unset, paper cloud T, live cloud T
            // + 20000 gives PAPER_CLOUD, then LIVE_CLOUD.
            long newestTimeStamp = liveConfigTimestamp;
            WatchlistSource ret = WatchlistSource.LIVE_CONFIG;

            if (!CommonUtils2.isZeroOrMaxLong(paperConfigTimestamp) && isNewerThan(paperConfigTimestamp, newestTimeStamp)) {
                newestTimeStamp = paperConfigTimestamp;
                ret = WatchlistSource.PAPER_CONFIG;
            }
            // select, if date has acceptable difference.
            if (!CommonUtils2.isZeroOrMaxLong(paperCloudTimestamp) && isNewerThan(paperCloudTimestamp, newestTimeStamp)) {
                newestTimeStamp = paperCloudTimestamp;
                ret = WatchlistSource.PAPER_CLOUD;
            }
            if (!CommonUtils2.isZeroOrMaxLong(liveCloudTimestamp) && isNewerThan(liveCloudTimestamp, newestTimeStamp)) {
                // Last candidate, so newestTimeStamp needs no update.
                ret = WatchlistSource.LIVE_CLOUD;
            }
            CommonUtils2.logMessage("findNewerWatchlistSource() ret=" + ret);
            return ret;
        }
    }

    /**
     * Lets the anonymous completion step reach this instance's callback.
     */
    public static Runnable getOnComplete(ConfigMigrationState self) { return self.onComplete; }

    public static void runWatchlistMigration(
            ConfigMigrationState migration,

            String cloudKeyName,
            WatchlistSource watchlistSource,
            PreferenceWrapper originPrefs,
            PreferenceWrapper targetPrefs,
            CloudStorage prodCloud,
            CloudStorage cloud) {
        // Static entry point for CloudSyncRunnable and the timestamp callbacks; it only forwards
        // to the given instance.
        migration.migrateWatchlistIfNeeded(cloudKeyName, watchlistSource, originPrefs, targetPrefs, prodCloud, cloud);
    }

    /**
     * Stores a watchlist downloaded from the cloud in the target preferences.
     */
    public static class WatchlistDownloadListener extends CloudStorage.TransferTask {
        public final PreferenceWrapper targetPrefs;
        /**
         * Run on every outcome of the download, whether or not anything was written.
         */
        public final Runnable onComplete;

        public WatchlistDownloadListener(PreferenceWrapper targetPreferences, Runnable onComplete) {
            this.targetPrefs = targetPreferences;
            this.onComplete = onComplete;
        }

        /**
         * A failed download leaves the target preferences unchanged and still completes.
         */
        @Override public void onError(String reason) {
            CommonUtils2.logErrorMessage(String.format("mapProdToPaper-ConfigMigrationState: WatchlistDownload onFailureInt %s", reason));
            onComplete.run();
        }

        @Override public void onProgress(int percentage) {}

        @Override public void onFinish() {
            CommonUtils2.logErrorMessage("mapProdToPaper-ConfigMigrationState: Watchlist Download onNotFound");
            onComplete.run();
        }

        /**
         * A parse exception leaves the target unchanged. A parsed result replaces the target's
         * quotes string and sets INITIALIZED_FROM_CLOUD; completion runs in every case.
         */
        @Override public void onData(byte[] data) {
            CommonUtils2.logMessage("RemoteWatchListDownloader.onFileDownloadCompleted() payload=" + data);
            Vector<QuotePagePersistentItem> parsedTickers;
            try {
                parsedTickers = WatchlistManager.parseWatchlists(data);
            } catch (Exception e) {
                CommonUtils2.logErrorWithCause("mapProdToPaper-ConfigMigrationState: failed to parse data from cloud" + new String(data), e);
                parsedTickers = null;
            }

            CommonUtils2.logMessage(" parseWatchlistXml=" + parsedTickers);

            if (parsedTickers != null) {
                final String toWrite = QuotePagePersistentItem.serializeAll(parsedTickers);
                CommonUtils2.logMessage("mapProdToPaper-ConfigMigrationState toWrite=" + toWrite);
                PreferenceWrapper targetPrefs = this.targetPrefs;
                targetPrefs.setString("quotes", toWrite);
                targetPrefs.setBoolean("INITIALIZED_FROM_CLOUD", true);
            }

            onComplete.run();
        }
    }


    // copies or downloads the watchlist of the chosen source into the target preferences, then completes
    public final void migrateWatchlistIfNeeded(
            String cloudKey,

            WatchlistSource src,
            PreferenceWrapper originPrefs,
            final PreferenceWrapper targetPrefs,
            CloudStorage prodCloudStorage,
            CloudStorage cloud
             ) {

        // Set by each branch that finishes synchronously; the download branch leaves it false
        // because WatchlistDownloadListener runs onComplete itself.
        boolean runNow = false;

        // Completion step for all branches: stores the source name under watchlist_migrate_source
        // in the target preferences, then runs the instance's onComplete.
        final Runnable onComplete = new Runnable() {
            @Override public void run() {
                WatchlistSource watchlistSource = src;
                CommonUtils2.logMessage("migrateWatchlistIfNeeded.callback.run() watchlistSource=" + watchlistSource);

                if (simulatedSource != null) {
                    CommonUtils2.logDebug("simulateS3watchlistMigrateTarget -> source=" + src);
                    // Seeds the fixed watchlist only when the target has no quotes yet, so an
                    // existing or just downloaded watchlist is kept.
                    if (CommonUtils2.isEmptyText(targetPrefs.getString("quotes"))) {
                        CommonUtils2.logErrorMessage("simulate hardcoded watchlist from s3");
                        Vector<QuotePagePersistentItem> hardcodedTickers = WatchlistManager.parseWatchlist("$Favorites,416904@CBOE,265598,3691937");
                        targetPrefs.setString("quotes", QuotePagePersistentItem.serializeAll(hardcodedTickers));
                        CommonUtils2.logMessage(" hardcodedWatchlists=" + hardcodedTickers);
                    }

                    watchlistSource = simulatedSource;
                }

                String sourceName = watchlistSource.getName();
                CommonUtils2.logMessage("migrate sourceName=" + sourceName);

                targetPrefs.setString("watchlist_migrate_source", sourceName);
                getOnComplete(ConfigMigrationState.this).run();
            }
        };

        // LIVE_CONFIG is the target's own config, so its watchlist stays as it is.
        if (src == WatchlistSource.LIVE_CONFIG) {
            CommonUtils2.logMessage("mapProdToPaper-ConfigMigrationState: NO migrate needed, keep PROD watchlist");
            runNow = true;
        } else {
            WatchlistSource watchlistSource = src;
            CloudStorage downloadStorage = null;

            CommonUtils2.logMessageWithFlag(String.format("mapProdToPaper-ConfigMigrationState: migrating %s watchlist", watchlistSource), true);
            if (watchlistSource == WatchlistSource.PAPER_CONFIG) {
                // Copies only the quote keys from the origin preferences and marks the target as
                // migrated.
                targetPrefs.copyFrom(originPrefs, UserPersistentStorage.quoteKeys);
                targetPrefs.setBoolean("PAPER_PROD_MIGRATION_APPLIED", true);
                runNow = true;
            } else if (watchlistSource == WatchlistSource.PAPER_CLOUD || watchlistSource == WatchlistSource.LIVE_CLOUD) {
                // PAPER_CLOUD reads from the storage built for prodEncrypted and LIVE_CLOUD from
                // the control's storage, the same storages their timestamps came from.
                // CloudSyncRunnable passes null for both when it found no cloud.
                downloadStorage = watchlistSource == WatchlistSource.PAPER_CLOUD ? prodCloudStorage : cloud;

                if (downloadStorage != null) {
                    final CloudStorage.TransferTask downloadListener = new WatchlistDownloadListener(targetPrefs, onComplete);
                    String remoteKey = cloudKey;
                    // Completion is deferred here: WatchlistDownloadListener runs onComplete when
                    // the download ends.
                    downloadStorage.downloadDefault(remoteKey, downloadListener);
                } else {
                    CommonUtils2.logErrorMessage(String.format("mapProdToPaper-ConfigMigrationState: failed %s migration since cloud isn't available. ",
                            watchlistSource));
                    runNow = true;
                }
            } else {
                CommonUtils2.logErrorMessage(String.format("mapProdToPaper-ConfigMigrationState: unknown %s migration", watchlistSource));
                runNow = true;
            }
        }
        if (runNow) {
            onComplete.run();
        }
    }

    /**
     * Migrates user settings and the watchlist between PROD and PAPER configs if needed.
     */
    public final void migrateProdToPaper() {
        // In order: require a connection and a session, move config files to encrypted names, stop
        // when the account state needs no migration or the paper user already logged in as
        // non-applicant, read the local watchlist times, copy general settings, then queue the
        // cloud stage. The early stops run onComplete at once.
        Control control = getController();
        if (control.isConnected()) {
            UserSession preference = app.navigation.AppPlatformHolder.getSessionController().getAuthState();
            if (preference != null) {
                LoginCredentials loginParameters = preference.getLoginUser();

                String lastUserName = loginParameters.getUsername();
                String paperUserName = loginParameters.getPaperUserName();

                // Uses the plain names, before they are encrypted below, so settings still saved
                // under a plain name move to the encrypted config that the rest of this method
                // reads.
                migratePreferencesFile(lastUserName);
                migratePreferencesFile(paperUserName);

                // make always uses crypted version to save config there.
                lastUserName = StringUtils.encryptConditionally(lastUserName);
                paperUserName = StringUtils.encryptConditionally(paperUserName);

                UserAccountTypes accountTypes = control.getContractRequestQueue();
                // True only when accountTypes reports neither isProdLike nor isDemo; migration
                // goes on when this or isWaitingForLogin is true.
                boolean lastWasPROD = !(accountTypes.isProdLike() || accountTypes.isDemo());
                boolean wasRTAOon = Control.getInstance().isWaitingForLogin();
                CommonUtils2.logMessage("migrateApplicantPaperSettingsIfNeeded() prodLogin=" + lastWasPROD + "; forcedAllowCloud=" + wasRTAOon);
                if (!lastWasPROD && !wasRTAOon) {
                    CommonUtils2.logMessageWithFlag(String.format("mapProdToPaper-ConfigMigrationState: NO migration needed: RTAO is ON, with %s mode, 'paperUserName' %s",
                            (lastWasPROD ? "PROD" : "PAPER or DEMO"),
                            loginParameters.hasPaperUserName() ? "is available" : "is NOT available"
                    ), true);
                    onComplete.run();
                    return;
                }

                Application application = app.navigation.AppPlatformHolder.getApplicationHolder().getApplication();
                PreferenceWrapper originPreferences = new PreferenceWrapper(UserPersistentStorage.prefsName(lastUserName), application);
                WatchlistTimestamps ts = new WatchlistTimestamps();

                PreferenceWrapper paperPreferences = new PreferenceWrapper(UserPersistentStorage.prefsName(paperUserName), application);
                // Stops when the user is not an applicant now and the paper config holds
                // PAPER_USER_LOGGED_IN_AS_APPLICANT as false; a config without that key does not
                // stop here.
                if (!control.getAllowedFeatures().isApplicant() &&
                        paperPreferences.hasKey("PAPER_USER_LOGGED_IN_AS_APPLICANT") &&
                        !paperPreferences.getBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT")) {
                    CommonUtils2.logMessageWithFlag(String.format("mapProdToPaper-ConfigMigrationState: no Migration needed since was already logged in as NONE-Applicant"), true);
                    onComplete.run();
                    return;
                }

                // The flag is read from the origin config; when false, the PAPER_CONFIG time is
                // set to MAX_VALUE so findNewerWatchlistSource skips that candidate.
                if (!originPreferences.getBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT")) {
                    CommonUtils2.logMessage(String.format("mapProdToPaper-ConfigMigrationState: no user's settings migrate needed from PAPER config due user %s wasn't logged as APPLICANT", paperUserName));
                    WatchlistTimestamps.setPaperConfigTimestamp(ts, Long.MAX_VALUE);
                } else {
                    // A missing timestamp key gives MAX_VALUE, which also rules PAPER_CONFIG out.
                    WatchlistTimestamps.setPaperConfigTimestamp(ts, originPreferences.getLongOrDefault("WATCH_LIST_CHANGE_TIMESTAMP", Long.MAX_VALUE));
                    CommonUtils2.logMessage(String.format("mapProdToPaper-ConfigMigrationState: needs to check user's settings migration, " +
                                    "since under PAPER user %s was logged as APPLICANT, it's watchlist timestamp=%s",
                            paperUserName,  DateFormats.formatDateTime(new Date(WatchlistTimestamps.getPaperConfigTimestamp(ts)))));
                }
                // The LIVE_CONFIG time is read from the paper user's config, which is the target
                // of the watchlist step, while the PAPER_CONFIG time comes from the origin config.
                WatchlistTimestamps.setLiveConfigTimestamp(ts, paperPreferences.getLongOrDefault("WATCH_LIST_CHANGE_TIMESTAMP", Long.MAX_VALUE));

                // General settings are copied from the origin into the paper config before the
                // cloud stage is queued, so they do not depend on the watchlist result.
                migrateUserSettings(paperPreferences, originPreferences, paperUserName, lastUserName);

                PreferenceWrapper finalPaperPreferences = paperPreferences;
                PreferenceWrapper finalLastPreferences = originPreferences;

                // From here onComplete is run by the watchlist step the cloud stage leads to.
                CloudWorker.getInstance().execute(new CloudSyncRunnable(this, control, ts, finalLastPreferences, finalPaperPreferences, lastUserName, paperUserName));
                // Its outcome is only logged and does not feed onComplete.
                migrateImpactPreferences(application);
            } else {
                CommonUtils2.logMessageWithFlag("mapProdToPaper-ConfigMigrationState: finishing due no login parameters", true);
            }
        } else {
            CommonUtils2.logMessageWithFlag("mapProdToPaper-ConfigMigrationState: finishing due disconnect", true);
        }
    }


    public final void migrateImpactPreferences(Context context) {
        // Sends one request when the impact-settings feature allows it; success and failure are
        // only logged.
        if (!AllowedFeatures.isImpactSettingMigration()) {
            CommonUtils2.logWarning("ConfigMigrationState.impactPreferencesMigration migration is not allowed");
            return;
        }
        WebRequests.requestImpactPreferencesMigration(context, new Callback<String>() {
            @Override public void onError(String response) {
                CommonUtils2.logErrorMessage("ConfigMigrationState.impactPreferencesMigration. Migration request failed with reason: " + response);
            }
            @Override public void onSuccess(String result) {
                CommonUtils2.logMessageWithFlag("ConfigMigrationState.impactPreferencesMigration. Migration request successful. Service response: " + result, true);
            }
        });
    }

    /**
     * Copies the general settings from the source config to the target config
     * when the source has settings and the target is empty or older.
     */
    public final void migrateUserSettings(PreferenceWrapper target, PreferenceWrapper src, String targetName, String srcName) {
        // Copies UserPersistentStorage.generalKeys from src into target when src has entries and
        // either target is empty or src's file was modified later. File.lastModified gives 0 for a
        // missing file, so a missing target file lets any existing source file win the date test,
        // and a missing source file never wins it.
        String srcPath = getConfigFilePath(srcName);
        File srcFile = new File(srcPath);

        String targetPath = getConfigFilePath(targetName);
        File destFile = new File(targetPath);

        boolean hasGeneralKeys = !src.isEmpty2();
        // Example: source file dated 1000 and a non-empty target dated 900 gives a copy; with the
        // dates swapped nothing is copied.
        boolean targetIsFresh =
                target.isEmpty2() || srcFile.lastModified() > destFile.lastModified();

        boolean shouldCopyGeneralPrefs = hasGeneralKeys && targetIsFresh;
        if (shouldCopyGeneralPrefs) {
            CommonUtils2.logMessageWithFlag(String.format("mapProdToPaper-ConfigMigrationState: migrating user's settings from PAPER %s to PROD %s", srcName, targetName), true);
            PreferenceWrapper preferenceWrapper = target;
            preferenceWrapper.copyFrom(src, UserPersistentStorage.generalKeys);
        } else {
            CommonUtils2.logMessage("mapProdToPaper-ConfigMigrationState: migrating user's settings from PAPER is NOT needed");
        }
    }
}
