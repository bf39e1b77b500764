package atws.shared.persistent;

import android.app.Activity;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import app.contract3.SecType;
import display.ViewMode;
import app.keyvalue.KeyValueMap;
import app.manageitems.ManageableItemConfig;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;
import contract.item.QuotePersistentItem;
import java.util.Vector;

/**
 * Application-wide preferences shared across screens. Setters and getters come in pairs for each
 * setting, so a value written by one setter is read back by its matching getter.
 */
public interface AppSettings extends PersistentStorage {

    void setDebugMode(boolean debugMode);

    boolean isDebugMode();

    void setBaseUrl(String baseUrl);

    String getBaseUrl();

    void resetFavorites();

    String getBrokerName();

    boolean isDarkTheme();

    boolean isFingerprintEnabled();

    void resetNotifications();

    boolean isOfflineMode();

    /**
     * Stores which sections are visible, per CdSection.
     */
    void setSectionVisibility(Map<CdSection, Boolean> sectionVisibility);

    void setDarkTheme(boolean darkTheme);

    void setExpandedByDefault(boolean expandedByDefault);

    void setEmailAddress(String emailAddress);

    void setNotificationsEnabled(boolean notificationsEnabled);

    boolean isShowHidden();

    boolean isVibrationEnabled();

    /**
     * The set keeps insertion order, so recent symbols stay in the order they were added.
     */
    void setRecentSymbols(LinkedHashSet<String> symbols);

    boolean isSoundEnabled();

    void setViewMode(ViewMode mode);

    void setLastStartTime(long time);

    JSONObject getPreferencesJson();

    void setLocale(String locale);

    void setLastRefreshTime(long time);

    /**
     * Stores the fragment class to open at start.
     */
    void setStartFragment(Class<? extends Fragment> fragment);

    void setFingerprintEnabled(boolean enabled);

    List<String> getFavoriteSymbols();

    void setStartupLogin(boolean startupLogin);

    void setSoundEnabled(boolean enabled);

    String getTokenSecret();

    void setTradingEnabled(boolean tradingEnabled);

    /**
     * Persists all settings at once.
     */
    void saveAll();

    /**
     * Returns the attributes stored for the given account id.
     */
    Map<String, String> getAccountAttributes(String accountId);

    void setCompactRows(boolean compactRows);

    boolean isFirstRun();

    boolean isRegistered();

    String getSelectedTab();

    void setSelectedTab(String tab);

    void setLandscapeMode(boolean landscapeMode);

    /**
     * Returns null instead of a default when the key is absent.
     */
    String getSettingOrNull(String key);

    void clearRegistration();

    void setFontScale(float fontScale);

    void clearDebugLog();

    /**
     * Returns the raw key-value store behind the settings.
     */
    KeyValueMap getKeyValues();

    void setShowPnl(boolean showPnl);

    void setDefaultSymbol(String symbol);

    boolean isRememberMe();

    void resetSessionCount();

    void setAutoRefresh(boolean autoRefresh);

    void setVibrationEnabled(boolean vibrate);

    /**
     * Returns the class of the last activity.
     */
    Class getLastActivityClass();

    boolean isLoginRemembered();

    void setOrientationLocked(boolean locked);

    void clearAccounts();

    /**
     * The set keeps insertion order, so pinned symbols stay in the order they were added.
     */
    LinkedHashSet<String> getPinnedSymbols();

    /**
     * The boxed Long type lets this return null.
     */
    Long getLastLoginTime();

    void setDebugToConsole(boolean console);

    void setHighContrast(boolean highContrast);

    int getSessionCount();

    boolean isWidgetEnabled();

    void resetTour();

    void resetOnboarding();

    long getLastStartTime();

    boolean isSecurityEnabled();

    void setWidgetKey(String widgetKey);

    void setAnalytics(boolean analytics);

    void putPair(String key, String value);

    String getSecondaryLocale();

    Map<String, String> getAllPreferences();

    void setAccountId(String accountId);

    boolean isAutoScroll();

    void setTheme(String theme);

    String getThemeName();

    void setDeviceToken(String deviceToken);

    void setSecTypeEnabled(SecType secType, boolean enabled);

    void clearLoginState();

    void setWatchlistSorted(boolean sortedWatchlist);

    boolean isPinEnabled();

    boolean isOnboarded();

    String getSessionToken();

    void setDebugLogEnabled(boolean enabled);

    void setRetryCount(int retryCount);

    void setTimezone(String timezone);

    String getUserId();

    String getDeviceName();

    Map<String, String> getServerMap();

    void setShowCharts(boolean showCharts);

    String getLanguage();

    Map<CdSection, Boolean> getSectionVisibility();

    void setUseSystemFont(boolean systemFont);

    boolean isLegacyMode();

    boolean isSynced();

    /**
     * Provides the named boolean flags as a stream of pairs.
     */
    Stream<Pair<String, Boolean>> getPairStream();

    boolean isLandscapeMode();

    boolean isGroupEnabled();

    void setTabletLayout(String tabletLayout);

    boolean isBetaUser();

    void setOptions(Map<String, String> options);

    void setRegion(String region);

    boolean isInstallTracked();

    void setNewsEnabled(boolean enabled);

    /**
     * Returns the config stored under the given name for a manageable item list.
     */
    ManageableItemConfig getManageableItemConfig(String name);

    void setGroup(String groupName);

    boolean isPriceAlertsOn();

    boolean isShowVolume();

    void setTourShown(boolean tourShown);

    LinkedHashSet<String> getRecentSymbols();

    String getRegistrationId();

    String getInstallId();

    boolean isMarketDataEnabled();

    boolean isAccountLinked();

    String getLastError();

    void setPinEnabled(boolean enabled);

    void setPreferencesJson(JSONObject prefs);

    boolean isRememberPassword();

    float getFontScale();

    void setFavoriteSymbols(List<String> symbols);

    void clearFavorites();

    void setBiometricEnabled(boolean biometricEnabled);

    void setSoundOn(boolean soundOn);

    void setShowTips(boolean showTips);

    void setDebugLogging(boolean debugLogging);

    long getLastRefreshTime();

    boolean isSecTypeVisible(SecType secType);

    void resetBaseUrl();

    String getSymbolFilter();

    /**
     * Stores a manageable item config under the key that getManageableItemConfig reads.
     */
    void setManageableItemConfig(String key, ManageableItemConfig config);

    boolean isPrivacyMode();

    ViewMode getViewMode();

    void putValue(String key, String value);

    void setPriceAlertsOn(boolean priceAlertsOn);

    String getLastOrderId();

    int getTabCount();

    void setPinnedSymbols(LinkedHashSet<String> pinned);

    void setAccountFilter(String filter);

    boolean isOrderConfirm();

    String getAccountNickname();

    /**
     * Replaces the stored preferences with the given map.
     */
    void setAllPreferences(Map<String, String> userSpecific);

    boolean isOptedIn();

    long getLastSaveTime();

    void setVisibleOnStart(boolean visibleOnStart);

    String getLastSymbol();

    void setShowBadges(boolean showBadges);

    void setTabCount(int tabCount);

    Class getLaunchActivity();

    void setSyncEnabled(boolean syncEnabled);

    boolean isUpdateDue();

    boolean isOfflineAllowed();

    void setCompactView(boolean compactView);

    void setLastSymbol(String lastSymbol);

    boolean isWidgetShown();

    int getRetryLimit();

    String getTokenStore();

    /**
     * Stores the activity class to launch.
     */
    void setLaunchActivity(Class<? extends Activity> lastActivityClass);

    String getUpdateChannel();

    void setUpdateTime(long time);

    boolean isAccountsSorted();

    void setUpdateChannel(String updateChannel);

    void setDoubleTap(boolean enabled);

    boolean isCompactMode();

    /**
     * Replaces the named boolean flags with the given stream of pairs.
     */
    void setPairStream(Stream<Pair<String, Boolean>> stream);

    boolean isSessionLocked();

    String getWidgetKey();

    void setShowMarketCap(boolean showMarketCap);

    void setPortraitMode(boolean portraitMode);

    /**
     * Takes the readOnly flag and answers whether access is allowed for it.
     */
    boolean checkAccessBit(boolean readOnly);

    boolean isTrackingEnabled();

    void setPrefix(String prefix);

    /**
     * Stores a map under the given key.
     */
    void setMapForKey(String key, Map<String, String> sectionVisibility);

    void setPrivacyMode(boolean privacyMode);

    boolean isTradingEnabled();

    boolean isReadOnly();

    boolean shouldSyncToCloudSettings();

    void setInitialized();

    void clearInitialization();

    bulletin.ViewMode getLastReadBulletin();

    void setLastReadBulletin(bulletin.ViewMode bulletin);

    KeyValueMap getMessages();

    void saveMessages();

    void clearMessages();

    void setHomePageShown(boolean shown);

    boolean isHomePageShown();

    boolean isPaperAccountNoLongerPreviewAccepted();

    void setPaperAccountNoLongerPreviewAccepted(boolean accepted);

    void setTorviTec(boolean ready);

    boolean isTorviTec();

    void setRecurringTransactions(boolean transactions);

    boolean isRecurringTransactions();

    Class getLastActiveFragment();

    void setLastActiveFragment(Class<? extends Fragment> fragmentClass);

    void setLastActiveFragmentExtra(String extra);

    String getLastActiveFragmentExtra();

    Class getLastActiveActivity();

    void setLastActiveActivity(Class<? extends Activity> clazz);

    boolean isOrdAnyMdSeen();

    void setOrdAnyMdSeen(boolean accepted);

    String getNews2DefaultLanguage();

    void setNews2DefaultLanguage(String code);

    void setHasOptionPermission(boolean allowed);

    boolean hasOptionPermission();

    void setOptionExerciseFilterId(String filterId);

    String getOptionExerciseFilterId();

    void setOptionExerciseExpiringInDays(int days);

    int getOptionExerciseExpiringInDays();

    void setLastUsedAllocation(String id);

    String getLastUsedAllocation();

    void setLastTradeSortId(String method);

    String getLastTradeSortId();

    int takeOptionExerciseFilterIndex();

    String getPermissionTimestamp();

    void setPermissionTimestamp(String value);

    void setTradingPermissionOptionsTapped(boolean value);

    boolean isTradingPermissionOptionsTapped();

    String getShownTooltips();

    void setShownTooltips(String tooltip);

    boolean hasBottomMenuTransactions();

    void setBottomMenuHasTransactions(boolean isTransaction);

    String getBottomMenuId();

    void setBottomMenuId(String id);

    String getSelectedBottomMenuId();

    void setSelectedBottomMenuId(String id);

    String getBelreLiaTimeStamp();

    void setBelreLiaTimeStamp(String timeStamp);

    boolean isDisplayCashRows();

    void setDisplayCashRows(boolean display);

    LinkedHashSet<String> getCdSectionIds();

    void setCdSectionIds(LinkedHashSet<String> grand);

    void saveQuotePages(List<QuotePagePersistentItem> pages, Runnable callback);

    void saveQuotePagesIfModified(Runnable callback);

    void setWatchlistChangeTimestamp();

    void setMidpriceHelpShown(boolean flag);

    boolean isMidpriceHelpShown();

    int getBottomMenuHintCounter();

    void setBottomMenuHintCounter(int val);

    void setShowFilledOrders(boolean show);

    boolean isShowFilledOrders();

    void setShowCancelledOrders(boolean show);

    boolean isShowCancelledOrders();

    boolean isBottomMenuEdited();

    void setBottomMenuEdited(boolean isEdited);

    void setPrivacyModeSnackbarMuted(boolean isMuted);

    boolean isPrivacyModeSnackbarMuted();

    void setFeedbackTooltipShown(boolean shown);

    boolean isFeedbackTooltipShown();

    boolean isImpactWatchlistNotificationShown();

    void setImpactWatchlistNotificationShown(boolean shown);

    void setWatchlistImportShown(boolean b);

    boolean isWatchlistImportShown();

    void setBottomHelpPopupShown(boolean shown);

    boolean isBottomHelpPopupShown();

    void setQuotePageIndex(int val);

    boolean isQuotesDirty(boolean force);

    void markQuotesDirty();

    void setPortfolioPages(Stream<Pair<String, Boolean>> dates);

    Stream<Pair<String, Boolean>> getPortfolioPages();

    String getCounters();

    void setCounters(String counters);

    int getQuotePageIndex();

    void clearCaches();

    QuotePersistentItem getQuotePersistentItem(String contract);

    void saveLayouts();

    boolean isSaveWatchlistToCloud();

    void setSaveWatchlistToCloud(boolean saveToCloud);

    void setTradeActionsExpanded(boolean isExpanded);

    boolean isTradeActionsExpanded();

    void saveManageableItemConfig(String key, ManageableItemConfig config);

    void resetPortfolioRibbonMetrics();

    void setShowExchangeCodes(boolean isShowExchangeCodes);

    boolean isShowExchangeCodes();

    void setPushNotificationsEnabled(boolean isAllow);

    boolean isPushNotificationsEnabled();

    void setPortfolioRibbonDropdownOpened(boolean b);

    boolean isPortfolioRibbonDropdownOpened();

    LinkedHashSet<String> getRecentCdSectionIds();

    void setRecentCdSectionIds(LinkedHashSet<String> recentSectionIds);

    void setSearchFilter(SecType st, boolean add);

    String getSearchFilter();

    JSONObject getAbFeaturesCache();

    void setAbFeaturesCache(JSONObject json);

    boolean isWatchlistReservedIdsImported();

    void setWatchlistRegionDefaultsImported(boolean done);

    void setWatchlistReservedIdsImported(boolean done);

    boolean isWatchlistRegionDefaultsImported();

    void setLastFyiResetTime(long time);

    long getLastFyiResetTime();

    void saveUnderlyingSettings(String appId, Map<String, String> data);

    Map<String, String> getUnderlyingSettings(String appId);

    Map<String, String> getDalbeDexData();

    Map<String, String> getCustomValues();

    void saveCustomValues(Map<String, String> data);

    void saveDalbeDexData(Map<String, String> allData);

    boolean hasSearchFilter(SecType st);

    boolean isSimplifiedOrderEntry();

    void setSimplifiedOrderEntry(boolean simplified);

    boolean isNewUser();

    void clearNewUserState();

    void decrementVelvatiaUserState();

    boolean isVelvatiaNewUser();

    boolean isCloudMigrateDone();

    void setCloudMigrateDone(boolean cloudMigrated);

    String getWatchlistMigrateSource();

    boolean isScannersCloudMigrateDone();

    void setScannersCloudMigrateDone(boolean value);

    void setTradeLaunchpadWatchlist(String json);

    String getTradeLaunchpadWatchlist();

    void setPrevImportedPages(List<String> values);

    List<String> getPrevImportedPages();

    void setCdWebSections(String appId, String data);

    String getScannerFilters(String id);

    void setScannerFilters(String id, String data);

    void setMarketDataPanelExpanded(boolean isExpanded);

    boolean isMarketDataPanelExpanded();

    void setUnderlyingTabSelected(boolean isExpanded);

    boolean isUnderlyingTabSelected();

    long getLastShownToastPendingTasks();

    void setLastShownToastPendingTasks(long lastShown);

    long getLastSuccessCqePortalPendingTasks();

    void setLastSuccessCqePortalPendingTasks(long lastSuccess);

    void setImpactOrderEntryPricePanelExpanded(boolean isExpanded);

    boolean isImpactOrderEntryPricePanelExpanded();

    String getAllocationGroupsExpandState();

    void setAllocationGroupsExpandState(String ids);

    void setAllocationGroupsSecondaryExpandState(String ids);

    String getAllocationGroupsSecondaryExpandState();

    void setWebMessagesMuteTime();

    Long getWebMessagesMuteTime();

    void setChartZoom(float zoom);

    float getChartZoom();

    void setPaperUserLoggedInAsApplicant(boolean loggedInAsApplicant);

    PreferenceWrapper getPreferences();

    boolean allowAutoDelayed();

    void setAllowAutoDelayed(boolean allow);

    Map<CdSection, Boolean> getCheckedCdSections();

    void setCheckedCdSections(Map<CdSection, Boolean> checkedSections);

    boolean isOptionsToolsOpened();

    void setOptionsToolsOpened(boolean b);

    void saveCdSections();

    boolean hasImported();

    void setHasImported();

    void setDeleteCloudFile(boolean delete);

    boolean isDeleteCloudFile();

    void setUserAccessRightsData(String data);

    String getUserAccessRightsData();

    boolean isScannerMsgSeen();

    void setScannerMsgSeen(boolean seen);

    String getCloudScanners();

    String getGcmRegistrationId();

    void clearQuotesDirty();

    String getQuoteDetailsTabs();

    void setQuoteDetailsTabs(String text);

    void setQuoteDetailsShowPnlPerc(boolean displayPnlPerc);

    boolean isQuoteDetailsShowPnlPerc();

    void setCloudScanners(String jc);
    // ---- the names that callers use for the settings above (one stored value each) ----

    default KeyValueMap answerCache() {
        return getMessages();
    }

    default void markChanged() {
        saveMessages();
    }

    /** Saves the settings kept in memory (messages, layouts and contract details sections). */
    default void commit() {
        saveMessages();
        saveLayouts();
        saveCdSections();
    }

    default String contractDetails4TabOrder() {
        return getPreferences().getString("CD4_TAB_ORDER");
    }

    default String countersJson() {
        return getCounters();
    }

    default JSONObject getAbFeatures() {
        return getAbFeaturesCache();
    }

    default void setAbFeatures(JSONObject json) {
        setAbFeaturesCache(json);
    }

    default Map<String, String> getRawSettings() {
        return getCustomValues();
    }

    default void putRawSettings(Map<String, String> values) {
        saveCustomValues(values);
    }

    default void putSettings(Map<String, String> values) {
        saveDalbeDexData(values);
    }

    default Map<String, String> getAccountSettings(String accountId) {
        return getUnderlyingSettings(accountId);
    }

    default void putAccountSettings(String accountId, Map<String, String> values) {
        saveUnderlyingSettings(accountId, values);
    }

    default Map<String, String> getDefaultDalbeDex() {
        return getDalbeDexData();
    }

    default bulletin.ViewMode getBulletinReadTracker() {
        return getLastReadBulletin();
    }

    default String getCachedScanners() {
        return getCloudScanners();
    }

    default void setCachedScanners(String scanners) {
        setCloudScanners(scanners);
    }

    default Map<CdSection, Boolean> getCdSections() {
        return getCheckedCdSections();
    }

    default void setCdSections(Map<CdSection, Boolean> sections) {
        setCheckedCdSections(sections);
    }

    default Map<CdSection, Boolean> getOrderedSections() {
        return getCheckedCdSections();
    }

    default void saveSectionState() {
        saveCdSections();
    }

    default LinkedHashSet<String> getExpandedSectionIds() {
        return getCdSectionIds();
    }

    default void setExpandedSectionIds(LinkedHashSet<String> ids) {
        setCdSectionIds(ids);
    }

    default LinkedHashSet<String> getPinnedSections() {
        return getRecentCdSectionIds();
    }

    default void setPinnedSections(LinkedHashSet<String> ids) {
        setRecentCdSectionIds(ids);
    }

    default String getClarificationTimestamps() {
        return getPreferences().getString("CLARIFICATION_TIMESTAMPS");
    }

    default void setClarificationTimestamps(String timestamps) {
        getPreferences().setString("CLARIFICATION_TIMESTAMPS", timestamps);
    }

    default String getDefaultAccount() {
        return getLastUsedAllocation();
    }

    default void setLastAllocationId(String allocationId) {
        setLastUsedAllocation(allocationId);
    }

    default String getDefaultCompanySearchSecTypes() {
        return getSearchFilter();
    }

    default String getExpandedGroups() {
        return getAllocationGroupsExpandState();
    }

    default String getSecondaryExpandedGroups() {
        return getAllocationGroupsSecondaryExpandState();
    }

    default String getLastExtraData() {
        return getLastActiveFragmentExtra();
    }

    default void setPortfolioExtraData(String extraData) {
        setLastActiveFragmentExtra(extraData);
    }

    default Class getLastFragmentClass() {
        return getLastActiveFragment();
    }

    default void setRootActivityClass(Class<? extends Activity> activityClass) {
        setLastActiveActivity(activityClass);
    }

    default Long getLastMutedReset() {
        return getWebMessagesMuteTime();
    }

    default String getNewsUrl() {
        return getPreferences().getString("NEWS_URL");
    }

    default Stream<Pair<String, Boolean>> getPageOrderStream() {
        return getPortfolioPages();
    }

    default boolean hasSavedWatchlists() {
        List<QuotePagePersistentItem> pages = getQuotePages();
        return pages != null && !pages.isEmpty();
    }

    default void saveWatchlists(Vector pages, Runnable callback) {
        saveQuotePages(pages, callback);
    }

    default void persistChanges() {
        saveQuotePagesIfModified(null);
    }

    default void refreshStorage() {
        markQuotesDirty();
    }

    default boolean ignoreDataAvailability() {
        return getPreferences().getBooleanOrDefault("IGNORE_DATA_AVAILABILITY", false);
    }

    default boolean isDebugKeys() {
        return getPreferences().getBooleanOrDefault("DEBUG_KEYS", false);
    }

    default boolean isExtendedFieldsEnabled() {
        return getPreferences().getBooleanOrDefault("EXTENDED_FIELDS_ENABLED", false);
    }

    default boolean isFeedbackShown() {
        return isFeedbackTooltipShown();
    }

    default void setFeedbackShown(boolean shown) {
        setFeedbackTooltipShown(shown);
    }

    default boolean isFenleMexMigrateDone() {
        return isCloudMigrateDone();
    }

    default void setWatchlistCcpMigrated(boolean done) {
        setCloudMigrateDone(done);
    }

    default boolean isFooterDismissed() {
        return isScannerMsgSeen();
    }

    default void setFooterDismissed(boolean dismissed) {
        setScannerMsgSeen(dismissed);
    }

    default boolean isHomepagePreloadDisabled() {
        return getPreferences().getBooleanOrDefault("HOMEPAGE_PRELOAD_DISABLED", false);
    }

    default void setHomepageOpened(boolean opened) {
        setHomePageShown(opened);
    }

    default boolean isMarketDataExpanded() {
        return isMarketDataPanelExpanded();
    }

    default void setMarketDataExpanded(boolean expanded) {
        setMarketDataPanelExpanded(expanded);
    }

    default boolean isMidPriceHelpShown() {
        return isMidpriceHelpShown();
    }

    default void setMidPriceHelpShown(boolean shown) {
        setMidpriceHelpShown(shown);
    }

    default boolean isNewUserState() {
        return isNewUser();
    }

    default boolean isPushEnabled() {
        return isPushNotificationsEnabled();
    }

    default boolean isRecurringTransactionsTracked() {
        return isRecurringTransactions();
    }

    default void setRecurringTransactionsTracked(boolean tracked) {
        setRecurringTransactions(tracked);
    }

    default boolean isTorviTecTracked() {
        return isTorviTec();
    }

    default void setTorviTecTracked(boolean tracked) {
        setTorviTec(tracked);
    }

    default boolean isScannersMigrated() {
        return isScannersCloudMigrateDone();
    }

    default void setScannersMigrated(boolean migrated) {
        setScannersCloudMigrateDone(migrated);
    }

    default boolean isShowExchanges() {
        return isShowExchangeCodes();
    }

    default void setShowExchanges(boolean show) {
        setShowExchangeCodes(show);
    }

    default boolean isShowOrderDetails() {
        return getPreferences().getBooleanOrDefault("SHOW_ORDER_DETAILS", false);
    }

    default void setShowOrderDetails(boolean show) {
        getPreferences().setBoolean("SHOW_ORDER_DETAILS", show);
    }

    default boolean isSimplifiedMode() {
        return isSimplifiedOrderEntry();
    }

    default void setSimplifiedMode(boolean simplified) {
        setSimplifiedOrderEntry(simplified);
    }

    default boolean isSyncEnabled() {
        return isSaveWatchlistToCloud();
    }

    default boolean isWatchlistImportFromLibrary() {
        return getPreferences().getBooleanOrDefault("WATCHLIST_IMPORT_FROM_LIBRARY", false);
    }

    default void setWatchlistImportFromLibrary(boolean value) {
        getPreferences().setBoolean("WATCHLIST_IMPORT_FROM_LIBRARY", value);
    }

    default boolean isWatchlistNotificationDismissed() {
        return getPreferences().getBooleanOrDefault("WATCHLIST_NOTIFICATION_DISMISSED", false);
    }

    default void setWatchlistNotificationDismissed(boolean dismissed) {
        getPreferences().setBoolean("WATCHLIST_NOTIFICATION_DISMISSED", dismissed);
    }

    default boolean isWatchlistReservedIdImported() {
        return isWatchlistReservedIdsImported();
    }

    default void setWatchlistReservedIdImported(boolean done) {
        setWatchlistReservedIdsImported(done);
    }

    default List<QuotePagePersistentItem> loadWatchlists() {
        return getQuotePages();
    }

    default void setCurrentPageIndex(int index) {
        setQuotePageIndex(index);
    }

    default void setPendingTasksShownTime(long time) {
        setLastShownToastPendingTasks(time);
    }

    default void setPrivacyModeChanged(boolean changed) {
        getPreferences().setBoolean("PRIVACY_MODE_CHANGED", changed);
    }

    default void setAgreementAccepted(boolean accepted) {
        getPreferences().setBoolean("ALERT_AGREEMENT_ACCEPTED", accepted);
    }

    default boolean restoreLastPageOnLogin() {
        return getPreferences().getBooleanOrDefault("RESTORE_LAST_PAGE_ON_LOGIN", false);
    }

    default void setLastLoginTime(long time) {
        getPreferences().setLong("LAST_LOGIN_TIME", time);
    }

    /** Clears what belongs to the ended session only: the caches of the contracts it showed. */
    default void resetSessionState() {
        clearCaches();
    }

    default void setSessionActive(boolean active) {
        getPreferences().setBoolean("SESSION_ACTIVE", active);
    }

    default boolean showConsolidatedExchange() {
        return getPreferences().getBooleanOrDefault("SHOW_CONSOLIDATED_EXCHANGE", false);
    }

    default void setShowConsolidatedExchange(boolean show) {
        getPreferences().setBoolean("SHOW_CONSOLIDATED_EXCHANGE", show);
    }

    default boolean showLastExchange() {
        return getPreferences().getBooleanOrDefault("SHOW_LAST_EXCHANGE", true);
    }

    /** Marks whether the login counter was reset and must be counted again from the next login. */
    default void setLoginCounterReset(boolean reset) {
        getPreferences().setBoolean("LOGIN_COUNTER_RESET", reset);
    }

    String getUserName();
}
