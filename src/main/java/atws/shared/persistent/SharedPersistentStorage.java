/*
 * Keeps the app-wide settings of the device in one preference store, storage2, and mirrors parts
 * of it in memory: key-value maps, token stores, URLs, users and quote pages. The constructor
 * fills each part through an init method, most of them going through loadFromStorage. Changes are
 * written back by saveConfig, which encodes a part and stores it under its key through
 * setConfigValue. Several saves run later on the BackgroundWorker, while the in-memory change
 * happens at once. Files such as cached images and videos, web-app files and shared images live in
 * directories under the app's files dir. A static instance is set by setInstance, which also runs
 * the work that runWhenReady queued until then.
 */
package atws.shared.persistent;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import atws.shared.app.BackgroundWorker;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.MiscUrlChecker;
import atws.shared.ui.ScrollablePricePanel;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.util.TwsLinkUtil;
import authtoken.StTokenManager;
import com.connection.auth2.LoadedTokenData;
import app.contract3.ComboContract;
import app.fyi.IntroStorage;
import app.fyi.SuppressibleIntroDescriptor;
import contract.item.QuotePersistentItem;
import app.keyvalue.KeyValueMap;
import app.keyvalue.StringEncoder;
import app.keyvalue.StringLoader;
import login.UserCredentialsForDemoEmail;
import orders.Order;
import app.navigation.AppPlatformHolder;
import app.navigation.SessionController;
import common.BaseUtils;
import utils.Base64Codec;
import utils.ChangeTrackingList;
import utils.ApplicationState;
import utils.ConfigStore;
import utils.Defaults;
import utils.CommonUtils2;
import utils.LogDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SharedPersistentStorage extends CloseAllPositionsStore implements PersistentSettings.Store {

    public final Context context;

    /**
     * The preference file "atws.app.persistance.storage"; every saveConfig, setConfigValue and
     * flag write ends up here.
     */
    public final PreferenceWrapper storage2;

    /** The key that setConfigValue or setFlaggedValue wrote last. */
    public String m_lastKey;

    /** Runnables that wait until this storage is the app's instance. */
    public final List<Runnable> m_whenReady = new ArrayList<>();

    /**
     * Set only through setInstance and destroyInstance; isReady compares itself with it.
     */
    public static SharedPersistentStorage instance;

    /**
     * Loaded only when initFeatureIntro is called, which the constructor doesn't do, and saved
     * under "feature_intro" by saveFeatureIntro.
     */
    public final FeatureIntroManager featureIntroStorage = FeatureIntroManager.getInstance();

    /**
     * Not final because savePages swaps in its saved copy; its modified mark drives
     * saveQuotesIfModified, hasPendingChanges and flush.
     */
    public ChangeTrackingList<QuotePagePersistentItem> quotes = new ChangeTrackingList<>();

    /**
     * Quote items keyed by the text given to getQuoteItem, built on first use; clearCache,
     * clearSession and clearData empty it.
     */
    public final Map<String, QuotePersistentItem> cachedAssets = new HashMap<>();

    /**
     * Ids of messages already recorded; markMessage stores them with empty text, hasMessage only
     * checks the key, and showMessages writes the whole map under "messages".
     */
    public final KeyValueMap messages = new KeyValueMap() {
        @Override
        public ParserStrategy getParser() {
            return pairParser;
        }
    };

    /**
     * Ids of recorded dialogs, written under "dialogs" by showDialogs and checked by hasDialog.
     */
    public final KeyValueMap dialogs = new KeyValueMap() {
        @Override
        public ParserStrategy getParser() {
            return pairParser;
        }
    };

    public final KeyValueMap preCheckedDialogs = new KeyValueMap() {
        @Override
        public ParserStrategy getParser() {
            return pairParser;
        }
    };

    public final DataAvailabilityStore dataAvailability =
            new DataAvailabilityStore();

    public final SslStatusStore conmanSsl = new SslStatusStore();

    public final MiscUrlStorage miscUrls = new MiscUrlStorage();

    public final DemoUsersStorage demo = new DemoUsersStorage();

    public final KnownUsersStore knownUsers = new KnownUsersStore();

    public final IntroStorage<SuppressibleIntroDescriptor> newIntro = new IntroStorage<>();

    /**
     * Maps a web-app file name to the value given with it in saveWebAppFile; the encoded map is
     * kept under "web_app_files".
     */
    public final KeyValueMap webAppFiles = new KeyValueMap() {
        @Override
        public ParserStrategy getParser() {
            return pairParser;
        }
    };

    /**
     * Each token store gets a tag and a runnable that saves it under the same key its init method
     * loads from; the temporary tokens use "tst", the others a "_storage" key.
     */
    public final TokenStorage tstStorage = new TokenStorage("TST: ", new Runnable() {
        @Override
        public void run() {
            saveConfig(tstStorage, "tst");
        }
    });

    public final TokenStorage stStorage = new TokenStorage(StTokenManager.tokenTag, new Runnable() {
        @Override
        public void run() {
            saveConfig(stStorage, "st_storage");
        }
    });

    public final ReadOnlyTokenStorage pstStorage = new ReadOnlyTokenStorage("PST: ", new Runnable() {
        @Override
        public void run() {
            saveConfig(pstStorage, "pst_storage");
        }
    });

    public final TokenStorage sstStorage = new TokenStorage("SST: ", new Runnable() {
        @Override
        public void run() {
            saveConfig(sstStorage, "sst_storage");
        }
    });

    /**
     * Order matters: TwsPersistentSettings is set up first because initTradeButtons and
     * initPstStorage read its instance, and storage2 is created before any init reads it.
     * initUpgradeState runs after messages and dialogs are loaded, so its marks join the loaded
     * maps. The social-share directory is emptied on every construction.
     */
    public SharedPersistentStorage(Context context) {
        this.context = context;
        TwsPersistentSettings.initialize(context);
        storage2 = new PreferenceWrapper("atws.app.persistance.storage", context);
        initQuotes();
        initMessages();
        initDialogs();
        initUpgradeState();
        initPreCheckedDialogs();
        initDataAvailability();
        initConmanSsl();
        initLayouts();
        initMiscUrls();
        initDemo();
        initKnownUsers();
        initWebAppFiles();
        initTstStorage();
        initStStorage();
        initPstStorage();
        initSstStorage();
        initTradeButtons();
        initNewIntro();
        cleanupSocialSharedStorage();
    }

    /**
     * Only drops the static reference; a runWhenReady call made afterwards queues its runnable
     * again until a new setInstance.
     */
    public static void destroyInstance() {
        CommonUtils2.logMessageWithFlag("SharedPersistentStorage.destroy(): " + instance, true);
        instance = null;
    }

    public static File getStorageDir(Context baseActivity, String dirName) throws IOException {
        return getOrCreateStorageDir(baseActivity, dirName, true);
    }

    /**
     * The directory is resolved under getFilesDir; with createIfNotExists false the returned File
     * may not exist. A failed mkdirs throws, and the message names the base dir, not the one asked
     * for.
     */
    public static File getOrCreateStorageDir(Context baseActivity, String dirName, boolean createIfNotExists) throws IOException {
        File baseDir = baseActivity.getFilesDir();
        File parentDir = new File(baseDir, dirName);
        if (!parentDir.exists() && createIfNotExists) {
            boolean created = parentDir.mkdirs();
            if (!created) {
                throw new IOException("unable to create storage dir: " + baseDir.getCanonicalPath());
            }
        }
        return parentDir;
    }

    /**
     * Despite its name, parentDir is the file being written; FileOutputStream replaces any earlier
     * content, and the stream is closed even when the write fails.
     */
    public static void writeBytesToFile(byte[] bytes, File parentDir) throws IOException {
        FileOutputStream fos = new FileOutputStream(parentDir);
        try {
            fos.write(bytes);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    public static SharedPersistentStorage getInstance() {
        return instance;
    }

    /**
     * The queued runnables run on the calling thread right after the assignment; passing null only
     * clears the reference and runs nothing.
     */
    public static void setInstance(SharedPersistentStorage instance) {
        CommonUtils2.logMessageWithFlag("SharedPersistentStorage.instance(): " + instance, true);
        SharedPersistentStorage.instance = instance;
        if (instance != null) {
            instance.runWaiting();
        }
    }

    /**
     * Writing empty text makes the next load of "known_users" and "demo" log an empty store and
     * load nothing.
     */
    private void loadDefaultUsers() {
        setConfigValue("known_users", "");
        setConfigValue("demo", "");
    }

    /**
     * Three-step fallback: with no instance it takes MiscUrlStorage's base URL, otherwise the
     * stored "log_upload" URL, and if either gives null it takes the built-in default.
     */
    public static String getLogUploadUrl() {
        SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
        String result = null;
        if (storage == null) {
            result = MiscUrlStorage.getBaseUrl();
        } else {
            result = storage.miscUrls.getUrlValue("log_upload");
        }
        if (result == null) {
            result = SharedPersistentStorage.getDefaultLogUploadUrl();
        }
        return result;
    }

    public static String getDefaultLogUploadUrl() {
        TwsPersistentSettings pstorage = TwsPersistentSettings.instance;
        if (pstorage != null) {
            pstorage.isPublicNetwork();
        }
        String url = "https://misc.tradingapp.example/java/tws/log/loguploadbundle.pl";
        return url;
    }

    /**
     * Returns the live list, not a copy, so edits by callers mark it modified and are picked up by
     * saveQuotesIfModified.
     */
    @Override public List<QuotePagePersistentItem> getQuotePages() {
        return quotes;
    }

    /**
     * getStorageDir creates the video directory if it is missing; the result is false when the
     * file was not there to delete.
     */
    public boolean deleteCachedVideo(String name) throws IOException {
        File dir = SharedPersistentStorage.getStorageDir(context, "cached_video_storage");
        File videofile = new File(dir, name);
        boolean deleted = videofile.delete();
        return deleted;
    }

    public void showDialogs() { saveConfig(dialogs, "dialogs"); }

    @Override public boolean isFeatureEnabled() { return !TwsPersistentSettings.instance.isFeatureDisabled(); }

    /**
     * The first stored demo user, or null when the list is null or empty.
     */
    public UserCredentialsForDemoEmail loadDemoEmail() {
        List<UserCredentialsForDemoEmail> users = demo.getUsers();
        UserCredentialsForDemoEmail result = CommonUtils2.isEmptyCollection(users) ? null : users.get(0);
        return result;
    }

    public void saveCachedVideo(String name, byte[] data) throws IOException {
        File dir = SharedPersistentStorage.getStorageDir(context, "cached_video_storage");
        File videofile = new File(dir, name);
        SharedPersistentStorage.writeBytesToFile(data, videofile);
    }

    @Override public void saveFeatureIntro()  {
        saveConfig(featureIntroStorage, "feature_intro");
    }

    /**
     * Each call writes the whole messages map to storage2 on the calling thread.
     */
    @Override public void putMessage(String key, String value){
        messages.put(key, value);
        showMessages();
    }

    /** The device's trading restriction (the read-only login). */
    public final TradingConfig tradingConfig = new TradingConfig();

    public TradingConfig getTradingConfig() {
        return tradingConfig;
    }

    /**
     * The permanent token is cleared first, then the read-only user name and the flag that enables
     * read-only login.
     */
    @Override public void clearReadOnlyLogin() {
        clearPermanentToken();
        TwsPersistentSettings.instance.setRoUname(null);
        TwsPersistentSettings.instance.setEnableReadOnlyLogin(false);
    }

    /**
     * The demo list becomes just this user, or empty for null, at once in memory; the encoded list
     * reaches storage2 later on the BackgroundWorker.
     */
    public void saveDemoEmail(UserCredentialsForDemoEmail user) {
        ArrayList<UserCredentialsForDemoEmail> users = new ArrayList<>();
        if (user != null) {
            users.add(user);
        }
        demo.setUsers(users);
        BackgroundWorker.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                saveConfig(demo, "demo");
            }
        });
    }

    /**
     * getBytes uses the platform charset, the same one readWebAppFile decodes with, so text
     * round-trips.
     */
    public void saveWebAppFile(String key, String value, String contents) {
        saveWebAppFile(key, value, contents.getBytes());
    }

    /**
     * The file is written before the map changes, so on an IOException neither the map nor the
     * stored "web_app_files" index is touched. The index is written straight to storage2, not
     * through setConfigValue, so m_lastKey is left as it was.
     */
    public void saveWebAppFile(String key, String value, byte[] contents) {
        try {
            File dir = SharedPersistentStorage.getStorageDir(context, "atws.app.web_app_storage");
            File imagefile = new File(dir, key);
            SharedPersistentStorage.writeBytesToFile(contents, imagefile);
            webAppFiles.put(key, value);
            String content = webAppFiles.encode();
            storage2.setString("web_app_files", content);
        } catch (IOException e) {
            CommonUtils2.logErrorWithCause("Error saving file: name=" + key + ": " + e, e);
        }
    }

    @Override public void addDataAvailability(String exchange, String securityType, boolean accepted) {
        dataAvailability.addItem(
                new DataAvailabilityItem(exchange, securityType, accepted)
        );
    }

    public String findDemoSecret(String user) {
        return demo.findDemoSecret(user);
    }

    /**
     * Argument order is security type first, the reverse of addDataAvailability and findItem. With
     * no user storage the result is null; when the user storage ignores availability, the DEFAULT
     * item is returned without a lookup.
     */
    @Override public DataAvailabilityItem findAvailabilityItem(String securityType, String exchange) {
        AppSettings userPersistentStorage = UserPersistentStorage.getInstance();
        if (userPersistentStorage == null) {
            CommonUtils2.logErrorMessage("Error: no UserPersistentStorage");
            return null;
        }

        if (userPersistentStorage.ignoreDataAvailability()) {
            return DataAvailabilityItem.DEFAULT;
        }

        return dataAvailability.findItem(exchange, securityType);
    }

    @Override public ReadOnlyTokenStorage getPstStorage() {
        return pstStorage;
    }

    public String getWebAppFileValue(String name) {
        String result = (String) webAppFiles.get(name);
        return result;
    }

    /**
     * The file URL of a web app file stored by saveWebAppFile, or null when the storage dir can't
     * be had.
     */
    public String getWebAppUrl(String name) {
        // Unlike getWebAppFileUrl, this neither creates the directory nor checks that the file
        // exists.
        try {
            return Uri.fromFile(new File(getOrCreateStorageDir(context, "atws.app.web_app_storage", false), name)).toString();
        } catch (IOException e) {
            CommonUtils2.logErrorWithCause("Error locating file: name=" + name + ": " + e, e);
            return null;
        }
    }

    /**
     * For a new user, US_STOCKS_IN_SHARES is put in both the dialog and the message maps, and each
     * map is saved at once.
     */
    public final void initUpgradeState() {
        if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
            markDialog("US_STOCKS_IN_SHARES");
            markMessage("US_STOCKS_IN_SHARES");
        }
    }

    public final void initConmanSsl() {
        loadFromStorage(conmanSsl, "conman_ssl");
    }

    @Override public TokenStorage getSstStorage() {
        return sstStorage;
    }

    @Override public void setSecondFactorSmsDialog(int dialog) {
        storage2.setInt("SECOND_FACTOR_SMS_DIALOG", dialog);
    }

    public final void initDataAvailability() {
        loadFromStorage(dataAvailability, "data_availability");
    }

    @Override public void clearCache() {
        cachedAssets.clear();
    }

    public final void initDemo() {
        loadFromStorage(demo, "demo");
    }

    @Override public String getConmanSslState() {
        return conmanSsl.encode();
    }

    public final void initDialogs() {
        loadFromStorage(dialogs, "dialogs");
    }

    public void initFeatureIntro() {
        loadFromStorage(featureIntroStorage, "feature_intro");
    }

    /**
     * Without stored values the panel counts as expanded at position 0.
     */
    @Override public ScrollablePricePanel.ScrollState getScrollState() {
        boolean expanded = storage2.getBooleanOrDefault(
                "scrollable_price_panel_expanded",
                true
            );

        int position = storage2.getIntOrDefault(
                "scrollable_price_panel_position",
                0
            );

        return new ScrollablePricePanel.ScrollState(expanded, position);
    }

    public final void initKnownUsers() {
        loadFromStorage(knownUsers, "known_users");
    }

    /**
     * Layouts are cleared first, so a reload with nothing stored leaves none from before.
     */
    public void initLayouts() {
        BaseLayoutManager.clearAllLayouts();
        String tableLayouts = storage2.getString("layouts");
         if (!CommonUtils2.isEmptyText(tableLayouts)) {
            BaseLayoutManager.loadLayouts(tableLayouts);
        } else {
            CommonUtils2.logMessageWithFlag("'" + "layouts" + "' storage is empty", true);
        }
    }

    /**
     * The token is cleared only when the store is usable, and the log line reports whether that
     * happened.
     */
    @Override public void clearPermanentToken() {
        boolean removed = pstStorage.isUsable();
        if (removed) {
            pstStorage.clearToken();
        }
        CommonUtils2.logMessageWithFlag("Permanent cleared:" + removed, true);
    }

    @Override public void markMessage(String key) {
        putMessage(key, "");
    }

    public final void initMessages() {
        loadFromStorage(messages, "messages");
    }

    @Override public boolean hasMessage(String messageId) {
        boolean result = messages.containsKey(messageId);
        return result;
    }

    /**
     * The sell/buy setting is only written when no value is stored yet, so a stored value is kept;
     * its first value depends on BaseTwsPlatform.matchesHostname.
     */
    public void initTradeButtons()
    {
        if (!TwsPersistentSettings.instance.hasKey("TRADE_BUTTON_SELL_BUY")) {
            boolean value = BaseTwsPlatform.matchesHostname("830.a-928");
            TwsPersistentSettings.instance.setTradeButtonSellBuy(value);
        }

        if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
            TwsPersistentSettings.instance.setAuthKeyInNavmenu(true);
        }
    }

    @Override public void setTimeZone(String value) {
        storage2.setString("TIME_ZONE", value);
    }

    @Override public TokenStorage getStStorage() {
        return stStorage;
    }

    public final void initMiscUrls() {
        loadFromStorage(miscUrls, "miscUrls");
    }

    @Override public void logDataAvailabilityState() {
        logDataAvailability("MD Availability delayed data acceptance state:");
    }

    @Override public boolean isUserStorage() {
        return false;
    }

    /**
     * Loaded directly rather than through loadFromStorage, so nothing is logged for empty content
     * and a load failure is not caught here.
     */
    public final void initNewIntro() {
        String content = storage2.getString("NEW_INTRO_STORAGE_ID");
        CommonUtils2.logMessage("UserPersistentStorage.initNewIntro() content=" + content);
        if (!CommonUtils2.isEmptyText(content)) {
            newIntro.load(content);
        }
    }

    @Override public void setScrollState(ScrollablePricePanel.ScrollState scrollState) {
        storage2.setBoolean(
                "scrollable_price_panel_expanded",
                scrollState.expanded
            );

        storage2.setInt(
                "scrollable_price_panel_position",
                scrollState.position
            );
    }

    @Override public String getTimeZone() {
        return storage2.getString("TIME_ZONE");
    }

    public final void initPreCheckedDialogs() {
        loadFromStorage(preCheckedDialogs, "pre_checked_dialogs");
    }

    /**
     * Loads the permanent token, then moves a token kept in the file "raw_data" into it. Migration
     * needs the file, an unusable store, non-empty bytes and a read-only user name. The file isn't
     * deleted when it migrates; on the next construction the store is usable, so the else branch
     * deletes it. Any Throwable is logged so construction goes on.
     */
    public final void initPstStorage() {
        loadFromStorage(pstStorage, "pst_storage");
        pstStorage.clearMarkedForRemoval();

        try {
            File oldPstKeyFile = new File(context.getFilesDir().getAbsolutePath() + "/raw_data");
            if (oldPstKeyFile.exists() && !pstStorage.isUsable()) {
                // migrate viewer only token file into new ReadonlyTokenStorage
                byte[] tokenBytes = readFileBytes(oldPstKeyFile);
                String ro_uname = TwsPersistentSettings.instance.getRoUname();
                if (tokenBytes != null && tokenBytes.length > 0 && CommonUtils2.isNotEmpty(ro_uname)) {
                    LoadedTokenData viewToken = BaseClient.getInstance().getAppSettings().createTokenData(tokenBytes, ro_uname, "");
                    pstStorage.storeToken(viewToken);
                    CommonUtils2.logMessage(String.format("SharedPersistentStorage.initPstStorage: successfully migrated \"%s\" into key store.", viewToken));
                } else {
                    CommonUtils2.logErrorMessage(String.format("SharedPersistentStorage.initPstStorage: failed to migrate PST key - %s",
                            CommonUtils2.isEmptyText(ro_uname) ? "RO user is missing" : "file exists but data is missing")
                    );
                }
            } else if (oldPstKeyFile.exists()) {
                oldPstKeyFile.delete();
            }
        } catch (Throwable e) {
            CommonUtils2.logErrorWithCause("SharedPersistentStorage.initPstStorage: failed to migrate PST key due file reading error", e);
        }
    }

    /**
     * clearModified after loading keeps freshly read pages from counting as unsaved, so
     * saveQuotesIfModified skips them.
     */
    public final void initQuotes() {
        quotes.clear();
        String s = storage2.getString("quotes");
        if (!CommonUtils2.isEmptyText(s)) {
            List<QuotePagePersistentItem> qs = QuotePagePersistentItem.parseAll(s);
            quotes.addAll(qs);
            quotes.clearModified();
        } else {
            CommonUtils2.logMessageWithFlag("'" + "quotes" + "' storage is empty", true);
        }
    }

    public final void initSstStorage() {
        loadFromStorage(sstStorage, "sst_storage");
    }

    public final void initStStorage() {
        loadFromStorage(stStorage, "st_storage");
    }

    public final void initTstStorage() {
        loadFromStorage(tstStorage, "tst");
    }

    @Override public void markDialog(String key) {
        dialogs.put(key, "");
        showDialogs();
    }

    /**
     * Loads without loadFromStorage, so a decode failure is not caught and nothing is logged when
     * the text is empty.
     */
    public final void initWebAppFiles() {
        String s = storage2.getString("web_app_files");
         if (CommonUtils2.isNotEmpty(s)) {
             webAppFiles.load(s);
         }
    }

    /**
     * The URLs change in memory at once; saving under "miscUrls" happens later on the
     * BackgroundWorker.
     */
    @Override public void setMiscUrls(final Map miscUrls) {
        this.miscUrls.replaceUrls(miscUrls);
        BackgroundWorker.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                saveConfig(SharedPersistentStorage.this.miscUrls, "miscUrls");
            }
        });
    }

    /**
     * Each item is copied, so later edits to the caller's items don't reach what is written. On
     * the BackgroundWorker the copy, already marked unmodified, replaces quotes, so a following
     * saveQuotesIfModified finds nothing to save. An empty serialization leaves the stored
     * "quotes" text as it was, and atEnd runs on the worker after the write.
     */
    @Override public void savePages(List<QuotePagePersistentItem> items, final Runnable atEnd) {
        // make copy
        final ChangeTrackingList<QuotePagePersistentItem> copy = new ChangeTrackingList<>();
        for (QuotePagePersistentItem item : items) {
            copy.add(new QuotePagePersistentItem(item));
        }

        copy.clearModified();

        BackgroundWorker.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                quotes = copy;
                String s = QuotePagePersistentItem.serializeAll(copy);
                if (CommonUtils2.isNotEmpty(s)) {
                    storage2.setString("quotes", s);
                }

                if (null != atEnd) {
                    atEnd.run();
                }
            }
        });
    }

    @Override public void setQuotesPageIndex(int index) {
        TwsPersistentSettings.instance.setQuotesPageIndex(index);
    }

    /**
     * True when no stored user matches, as findMatching decides.
     */
    public boolean isKnownUserAbsent(KnownUsersStore.KnownUser knownUser) {
        return knownUsers.findMatching(knownUser) == null;
    }

    @Override public int getQuotesPageIndex() {
        return TwsPersistentSettings.instance.getQuotesPageIndex();
    }

    /**
     * Only file-scheme URIs count; the path is compared by plain prefix with the directory path,
     * not by canonical path. Any failure counts as not a web-app URI.
     */
    public boolean isWebAppUri(Uri uri) {
        boolean isFile = TwsLinkUtil.isFileUrl(uri.getScheme());
        if (!isFile) {
            return false;
        }

        try {
            File dir = SharedPersistentStorage.getStorageDir(context, "atws.app.web_app_storage");
            String fullPath = CommonUtils2.nullToEmpty(uri.getPath());
            return fullPath.startsWith(dir.getPath());
        } catch (Throwable ex) {
            CommonUtils2.logErrorWithCause("Failed to detect webapp storage", ex);
        }

        return false;
    }

    @Override public void saveDataAvailability() {
        saveConfig(dataAvailability, "data_availability");
        logDataAvailability("MD Availability delayed data acceptance save:");
    }

    public void addNewIntro(final List<SuppressibleIntroDescriptor> newContent) {
        newIntro.restoreDescriptors(newContent);
    }

    /**
     * With nothing stored, the part is left as it is and only a log line is written; a decode
     * exception is logged, not thrown, so construction continues past a damaged entry.
     */
    public void loadFromStorage(StringLoader configPart, String key) {
        String s = storage2.getString(key);
        if (CommonUtils2.isNotEmpty(s)) {
            try {
                configPart.load(s);
            } catch (Exception e) {
                CommonUtils2.logErrorWithCause(String.format("Failed to decode \"%s\"", key), e);
            }
        } else {
            CommonUtils2.logMessageWithFlag("'" + key + "' storage is empty", true);
        }
    }

    @Override public int getSecondFactorSmsDialog() {
        return storage2.getInt("SECOND_FACTOR_SMS_DIALOG");
    }

    @Override public void updateSslStatus(long timestamp, String host, MiscUrlChecker.NoSslStatus cause) {
        conmanSsl.updateStatus(timestamp, host, cause);
        showConmanSsl();
    }

    /**
     * The directory is created if needed; the URL is built only for an existing file, otherwise
     * null.
     */
    public String getWebAppFileUrl(final String fname) {
        try {
            File dir = SharedPersistentStorage.getStorageDir(context, "atws.app.web_app_storage");
            File imagefile = new File(dir, fname);
            return imagefile.exists() ? "file://" + imagefile.getAbsolutePath() : null;
        } catch (IOException e) {
            CommonUtils2.logErrorWithCause("error loading image: " + e, e);
            return null;
        }
    }

    /** A shareable uri of a stored web-app file, or null when the file is absent or outside its directory. */
    public Uri getFileUri(final String fname) {
        // Comparing canonical paths rejects names that resolve outside the directory; for example
        // "../x" resolves beside the directory, fails the prefix test and gives null.
        // FileProvider.getUriForFile throws when the file is outside the provider's configured
        // paths, and that lands in the catch as null.
        try {
            File dir = SharedPersistentStorage.getStorageDir(context, "atws.app.web_app_storage");
            File file = new File(dir, fname);
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) || !file.exists()) {
                return null;
            }
            return FileProvider.getUriForFile(context, "atws.fileprovider", file);
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("error sharing file " + fname + ": " + e, e);
            return null;
        }
    }

    /**
     * Items are joined by commas using their describe text; with no items the line ends in
     * "empty".
     */
    public final void logDataAvailability(String msg) {
        StringBuilder sb = new StringBuilder();
        for (DataAvailabilityItem item : dataAvailability.getItems()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(item.describe());
        }
        CommonUtils2.logMessageWithFlag(msg + (sb.length() > 0 ? sb.toString() : "empty"), true);
    }

    @Override public boolean hasReadOnlyUser() {
        return CommonUtils2.isNotEmpty(TwsPersistentSettings.instance.getRoUname());
    }

    @Override public TokenStorage getTstStorage() {
        return tstStorage;
    }

    @Override public Map getMiscUrls() {
        return miscUrls.copyUrls();
    }

    @Override public PreferenceWrapper getSettings() {
        return storage2;
    }

    @Override public SslStatusStore.SslStatusEntry findSslEntry(String host) {
        return conmanSsl.findByHost(host);
    }

    /** No setting of the code holds these yet; they stay null until one does. */
    private ConfigStore m_configStore;
    private Order m_order;
    private Order m_pendingOrder;
    private Order m_defaultOrder;

    @Override public ConfigStore getConfigStore() {
        return m_configStore;
    }

    @Override public Order getOrder() {
        return m_order;
    }

    @Override public Order getPendingOrder() {
        return m_pendingOrder;
    }

    @Override public Order getDefaultOrder() {
        return m_defaultOrder;
    }

    public String getMiscUrl(String key) {
        return miscUrls.getUrlValue(key);
    }

    /**
     * When storeUser reports a change, the list is cut down to its first user, which saveDemoEmail
     * then saves on the BackgroundWorker; with users [A, B] only A remains.
     */
    public void updateDemoEmail(UserCredentialsForDemoEmail userCredentials) {
        if (demo.storeUser(userCredentials)) {
            saveDemoEmail(loadDemoEmail());
        }
    }

    public String getPassResetDirUrl() {
        return miscUrls.getPassResetDirUrl();
    }

    public String getPassResetFallbackUrl() {
        return miscUrls.getPassResetFallbackUrl();
    }

    @Override public void disableResetQuotes() { TwsPersistentSettings.instance.setResetQuotes(false); }

    @Override public void showMessages() { saveConfig(messages, "messages"); }

    /**
     * The cache directory is created if missing; a missing file makes FileInputStream throw.
     */
    public byte[] readCachedImage(String name) throws IOException {
        File dir = SharedPersistentStorage.getStorageDir(context, "cached_image_storage");
        File imagefile = new File(dir, name);
        byte[] bytes = readFileBytes(imagefile);
        return bytes;
    }

    public String readWebAppFile(final String fname) throws IOException {
        File dir = SharedPersistentStorage.getStorageDir(context, "atws.app.web_app_storage");
        File imagefile = new File(dir, fname);
        byte[] bytes = readFileBytes(imagefile);
        return new String(bytes);
    }

    /**
     * Empty or null keys give null. Otherwise the item is built once from the contract id and
     * account parsed out of the key, then served from cachedAssets until the cache is cleared.
     */
    @Override public QuotePersistentItem getQuoteItem(String key) {
        if (CommonUtils2.isEmptyText(key)) {
            return null;
        }
        QuotePersistentItem result = cachedAssets.get(key);
        if (result == null) {
            int id = ComboContract.parseConId(key);
            String account = ComboContract.extractAccount(key);
            result = new QuotePersistentItem(new ComboContract(id, account));
            cachedAssets.put(key, result);
        }
        return result;
    }

    /**
     * All three maps are emptied and saved, then the session heartbeat stops if a controller
     * exists; any exception is only logged, so a failure can leave later steps undone.
     */
    public void resetDialogs() {
        try {
            messages.clear();
            dialogs.clear();
            preCheckedDialogs.clear();
            showMessages();
            showDialogs();
            showPreCheckedDialogs();
            SessionController sessionController = AppPlatformHolder.getSessionController();
            if ( sessionController != null ) {
                sessionController.stopHeartbeat();
            }
        } catch (Exception e) {
            LogDispatcher.describeThrowable(e);
        }
    }

    /**
     * Merging happens in memory at once; the "known_users" save runs on the BackgroundWorker.
     */
    public void addKnownUser(final KnownUsersStore.KnownUser user) {
        knownUsers.addOrMerge(user);
        BackgroundWorker.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                saveConfig(knownUsers, "known_users");
            }
        });
    }

    public void showConmanSsl() { saveConfig(conmanSsl, "conman_ssl"); }

    /**
     * An empty serialization leaves the stored "layouts" text as it was.
     */
    @Override public void saveLayouts() {
        String serialized = BaseLayoutManager.getInstance().serializeLayouts();
        if (CommonUtils2.isNotEmpty(serialized)) {
            storage2.setString("layouts", serialized);
        }
    }

    /**
     * Users vanish from memory at once, while the stored entries are replaced with empty text
     * later on the BackgroundWorker.
     */
    public void clearAll() {
        knownUsers.getItems().clear();
        demo.getItems().clear();
        BackgroundWorker.getInstance().enqueue(() -> loadDefaultUsers());
    }

    /**
     * Takes either "label,base64" or bare base64 data. For "data:image/jpeg;base64,AAAA" the
     * extension is the text between the first "/" and the first ";", giving ".jpeg"; bare data
     * keeps ".png". A label without ";" makes substring throw, which ends in null.
     */
    public Uri saveSocialSharedData(String data) {
        try {
            final String[] labelAndData = data.split(",", 2);
            String dataB64;
            String ext = ".png";
            if (labelAndData.length == 2) {
                dataB64 = labelAndData[1];
                int start = labelAndData[0].indexOf("/") + 1;
                int end = labelAndData[0].indexOf(";");
                ext = "." + labelAndData[0].substring(start, end);
            } else {
                dataB64 = labelAndData[0];
            }

            byte[] contents = Base64Codec.decode(dataB64.getBytes());

            File socialShareDir = SharedPersistentStorage.getStorageDir(context, "atws.app.social_shared");
            String filename = System.currentTimeMillis() + ext;
            File imageFile = new File(socialShareDir, filename);
            // The extension comes from the input, so the canonical check refuses a name that would
            // leave the share directory.
            String dirPath = socialShareDir.getCanonicalPath() + File.separator;
            if (!imageFile.getCanonicalPath().startsWith(dirPath)) {
                throw new IOException("invalid file name: " + filename);
            }
            SharedPersistentStorage.writeBytesToFile(contents, imageFile);
            return FileProvider.getUriForFile(context, "atws.fileprovider", imageFile);
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("SharedPersistentStorage.saveDataIntoSocialSharedStorage can't save file", e);
            return null;
        }
    }

    /**
     * getStorageDir creates the directory, so it always exists here; the recursive delete removes
     * it along with its contents, and mkdir brings it back empty.
     */
    public void cleanupSocialSharedStorage() {
        try {
            File socialShareDir = SharedPersistentStorage.getStorageDir(context, "atws.app.social_shared");
            if (socialShareDir.exists()) {
                deleteFilesRecursively(socialShareDir);
            }
            socialShareDir.mkdir();
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("SharedPersistentStorage.cleanupSocialSharedStorage can't cleanup directory", e);
        }
    }

    /**
     * Children are deleted first so each directory is empty when its own delete runs.
     */
    public final void deleteFilesRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for(File child : children) {
                deleteFilesRecursively(child);
            }
        }
        try {
            f.delete();
        } catch (Exception e) {
            CommonUtils2.logWarning("SharedPersistentStorage.deleteFilesRecursively can't delete file: " + f + ". Cause: " + e.getMessage());
        }
    }

    public void saveCachedImage(String name, byte[] data) throws IOException {
        File dir = SharedPersistentStorage.getStorageDir(context, "cached_image_storage");
        File imageFile = new File(dir, name);
        SharedPersistentStorage.writeBytesToFile(data, imageFile);
    }

    @Override public void setConfigValue(String key, String encodedData) {
        m_lastKey = key;
        storage2.setString(key, encodedData);
    }

    /**
     * With nothing modified, atEnd still runs, at once on the calling thread; otherwise it runs on
     * the BackgroundWorker after the save.
     */
    @Override public void saveQuotesIfModified(Runnable atEnd) {
        if (!quotes.isModified()) {
            if (atEnd != null) {
                atEnd.run();
            }
            return;
        }

        savePages(quotes, atEnd);
    }

    /**
     * Checks the SSL status store: true only when an entry exists for this id and its state is
     * enabled; a null id or no entry gives false.
     */
    public boolean isCachedDialogAccepted(final String pid) {
        if (pid == null) {
            return false;
        }
        SslStatusStore.SslStatusEntry status = conmanSsl.findByHost(pid);
        if (status != null) {
            return status.getSslState().isEnabled();
        }
        return false;
    }

    /**
     * Descriptors change in memory at once; the encoding happens when the worker runs, so it
     * reflects the state at that moment.
     */
    public void saveNewIntro(final List<SuppressibleIntroDescriptor> newContent) {
        newIntro.saveDescriptors(newContent);
        BackgroundWorker.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                String map = newIntro.encode();
                CommonUtils2.logMessage("Saving saveNewIntro: " + map);
                storage2.setString("NEW_INTRO_STORAGE_ID", map);
            }
        });
    }

    @Override public boolean hasDialog(String dialogId) {
        return dialogs.containsKey(dialogId);
    }

    /**
     * Clears the SSL status entries and saves the emptied store under "conman_ssl"; the data
     * availability items are left as they are.
     */
    public void resetDataAvailability() {
        conmanSsl.clear();
        showConmanSsl();
    }

    public void showPreCheckedDialogs() {
        saveConfig(preCheckedDialogs, "pre_checked_dialogs");
    }

    @Override public String getMessage(String key) {
        String result = (String) messages.get(key);
        return result;
    }

    /**
     * False when no item is found, including when there is no user storage.
     */
    @Override public boolean isDataAvailable(String exchange, String securityType) {
        DataAvailabilityItem item = findAvailabilityItem(securityType, exchange);
        return item != null ? item.getAllowed(): false;
    }

    public boolean deleteCachedImage(String name) throws IOException {
        File dir = SharedPersistentStorage.getStorageDir(context, "cached_image_storage");
        File imagefile = new File(dir, name);
        boolean deleted = imagefile.delete();
        return deleted;
    }

    /**
     * Goes through setConfigValue, so m_lastKey becomes this key as well.
     */
    public void saveConfig(StringEncoder configPart, String key) {
        setConfigValue(key, configPart.encode());
    }

    /**
     * Reads in 128-byte chunks until end of stream; try-with-resources closes both streams even on
     * failure.
     */
    public static byte[] readFileBytes(File inputFile) throws IOException {
        try (FileInputStream byteArrayInputStream = new FileInputStream(inputFile);
             ByteArrayOutputStream re = new ByteArrayOutputStream()
        ) {
            int len;
            byte[] data = new byte[128];
            while ((len = byteArrayInputStream.read(data)) != -1) {
                re.write(data, 0, len);
            }
            return re.toByteArray();
        }
    }

    /**
     * Persists the shown-message and dialog maps and the quote pages when they changed.
     */
    @Override public void commit() {
        showMessages();
        showDialogs();
        showPreCheckedDialogs();
        saveQuotesIfModified(null);
    }

    /**
     * Forgets what belongs to the session: the cached contracts and the flagged values.
     */
    @Override public void clearSession() {
        clearCache();
        resetFlags();
    }

    /**
     * The flag is kept beside the value under "FLAG_" + name.
     */
    @Override public void setFlaggedValue(String name, String value, boolean flag) {
        m_lastKey = name;
        storage2.setString(name, value);
        if (flag) {
            storage2.setBoolean("FLAG_" + name, true);
        } else {
            storage2.remove("FLAG_" + name);
        }
    }

    /**
     * Removes every key starting with "FLAG_", the prefix setFlaggedValue uses; the values
     * themselves stay.
     */
    @Override public void resetFlags() {
        for (String key : storage2.getKeys()) {
            if (key.startsWith("FLAG_")) {
                storage2.remove(key);
            }
        }
    }

    @Override public void setCounter(int i) {
        storage2.setInt("COUNTER", i);
    }

    @Override public int getCounter() {
        return storage2.getIntOrDefault("COUNTER", 0);
    }

    @Override public String getLastKey() {
        return m_lastKey;
    }

    @Override public void setPreferredName(String preferredName) {
        storage2.setString("PREFERRED_NAME", preferredName);
    }

    @Override public String getSavedSymbol() {
        return storage2.getString("SAVED_SYMBOL");
    }

    @Override public void setSavedSymbol(String symbol) {
        storage2.setString("SAVED_SYMBOL", symbol);
    }

    @Override public String getValue(String key) {
        return storage2.getString(key);
    }

    @Override public boolean containsKey(String key) {
        return storage2.containsKey(key);
    }

    /**
     * A key that is stored with empty text has no value.
     */
    @Override public boolean hasValue(String historykey) {
        return CommonUtils2.isNotEmpty(storage2.getString(historykey));
    }

    @Override public boolean matchesValue(String key, String value) {
        return BaseUtils.equalStrings(storage2.getString(key), value);
    }

    @Override public void removeValue(String key) {
        storage2.remove(key);
    }

    @Override public Map getAllValues() {
        return storage2.getAll();
    }

    @Override public Map<String, String> getStoredValues() {
        return storage2.getAllStrings();
    }

    /**
     * Each entry is written as text; keys absent from the map are left as they are.
     */
    @Override public void saveValues(Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            storage2.setString(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Each given key gets its new value; a null value removes the key.
     */
    @Override public void replaceValues(Map keyValues) {
        for (Object o : keyValues.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() == null) {
                storage2.remove(key);
            } else {
                storage2.setString(key, String.valueOf(entry.getValue()));
            }
        }
    }

    @Override public boolean hasPendingChanges() {
        return quotes.isModified();
    }

    /**
     * Saves quotes only when modified, with no callback.
     */
    @Override public void flush() {
        saveQuotesIfModified(null);
    }

    /**
     * Drops the unsaved change mark of the quote pages.
     */
    @Override public void clearPending() {
        quotes.clearModified();
    }

    @Override public void setVersion(int v) {
        storage2.setInt("STORAGE_VERSION", v);
    }

    @Override public int getVersion() {
        return storage2.getIntOrDefault("STORAGE_VERSION", 0);
    }

    /**
     * The storage is set up once its constructor has run.
     */
    @Override public boolean isInitialized() {
        return storage2 != null;
    }

    /**
     * Ready once it is the app's storage instance.
     */
    @Override public boolean isReady() {
        return instance == this;
    }

    /**
     * Active while the app's state is (see ApplicationState: connected, and not disconnecting):
     * the state this storage holds, or the app's default one when it holds none. Apart from
     * isReady, which only says that this is the app's storage instance.
     */
    public boolean isActive() {
        ApplicationState state = getConfigStore();
        return (state != null ? state : Defaults.defaultState).isActive();
    }

    /**
     * The readiness check and the add share the lock that runWaiting drains under, so a runnable
     * can't slip in between them and stay queued. When ready, r runs at once on the caller's
     * thread, outside the lock.
     */
    @Override public void runWhenReady(Runnable r) {
        boolean ready;
        synchronized (m_whenReady) {
            ready = isReady();
            if (!ready) {
                m_whenReady.add(r);
            }
        }
        if (ready) {
            r.run();
        }
    }

    /**
     * The queue is copied and emptied under the lock and run outside it, so a runnable may call
     * runWhenReady itself without blocking or changing the list being walked.
     */
    public final void runWaiting() {
        List<Runnable> waiting;
        synchronized (m_whenReady) {
            waiting = new ArrayList<>(m_whenReady);
            m_whenReady.clear();
        }
        for (Runnable r : waiting) {
            r.run();
        }
    }

    /**
     * Reads the stored parts again, as the constructor does.
     */
    @Override public void reload() {
        initQuotes();
        initMessages();
        initDialogs();
        initPreCheckedDialogs();
        initDataAvailability();
        initConmanSsl();
        initLayouts();
        initMiscUrls();
        initDemo();
        initKnownUsers();
        initWebAppFiles();
        initNewIntro();
    }

    /**
     * Removes every stored value and the maps kept in memory.
     */
    @Override public void clearData() {
        for (String key : storage2.getKeys()) {
            storage2.remove(key);
        }
        quotes.clear();
        quotes.clearModified();
        messages.clear();
        dialogs.clear();
        preCheckedDialogs.clear();
        cachedAssets.clear();
    }
}
