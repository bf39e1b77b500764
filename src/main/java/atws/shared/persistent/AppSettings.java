/*
 * Declares the settings contract the app reads and writes through: typed getters and setters for
 * flags, strings, numbers, times, symbol collections and keyed maps, plus reset, clear and save
 * calls. It extends PersistentStorage, so an implementation must also provide the quote-page,
 * flush, reload and version operations declared there. Only getCdSections and setCdSections have
 * bodies. They are defaults that forward to the section-visibility pair, so an implementation
 * supplies only getSectionVisibility and setSectionVisibility, and both names always read and
 * write the same value.
 */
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
     * Takes one Boolean per CdSection; setCdSections forwards its argument here unchanged, so
     * whatever this stores is what getCdSections later returns through getSectionVisibility.
     */
    void setSectionVisibility(Map<CdSection, Boolean> sectionVisibility);

    void setDarkTheme(boolean darkTheme);

    void setExpandedByDefault(boolean expandedByDefault);

    void setEmailAddress(String emailAddress);

    void setNotificationsEnabled(boolean notificationsEnabled);

    boolean isShowHidden();

    boolean isVibrationEnabled();

    /**
     * The LinkedHashSet type keeps each symbol once while preserving the order symbols were added
     * in, which a plain Set would not guarantee; getRecentSymbols returns the same type.
     */
    void setRecentSymbols(LinkedHashSet<String> symbols);

    boolean isSoundEnabled();

    void setViewMode(ViewMode mode);

    void setLastStartTime(long time);

    /**
     * Pairs with setPreferencesJson, which takes an org.json JSONObject of the same kind.
     */
    JSONObject getPreferencesJson();

    void setLocale(String locale);

    void setLastRefreshTime(long time);

    /**
     * The parameter is bounded to androidx Fragment subclasses, so passing an Activity or any
     * other class fails at compile time.
     */
    void setStartFragment(Class<? extends Fragment> fragment);

    void setFingerprintEnabled(boolean enabled);

    List<String> getFavoriteSymbols();

    void setStartupLogin(boolean startupLogin);

    void setSoundEnabled(boolean enabled);

    String getTokenSecret();

    void setTradingEnabled(boolean tradingEnabled);

    void saveAll();

    Map<String, String> getAccountAttributes(String accountId);

    void setCompactRows(boolean compactRows);

    boolean isFirstRun();

    boolean isRegistered();

    String getSelectedTab();

    void setSelectedTab(String tab);

    void setLandscapeMode(boolean landscapeMode);

    String getSettingOrNull(String key);

    void clearRegistration();

    void setFontScale(float fontScale);

    void clearDebugLog();

    KeyValueMap getKeyValues();

    void setShowPnl(boolean showPnl);

    void setDefaultSymbol(String symbol);

    boolean isRememberMe();

    void resetSessionCount();

    void setAutoRefresh(boolean autoRefresh);

    void setVibrationEnabled(boolean vibrate);

    /**
     * Returns a raw Class without the Activity bound that setLaunchActivity and
     * setLastActiveActivity put on their parameters, so callers must check or cast the result
     * themselves.
     */
    Class getLastActivityClass();

    boolean isLoginRemembered();

    void setOrientationLocked(boolean locked);

    void clearAccounts();

    /**
     * Ordered and duplicate-free by its LinkedHashSet type, matching the parameter type of
     * setPinnedSymbols.
     */
    LinkedHashSet<String> getPinnedSymbols();

    /**
     * Returns a boxed Long while setLastLoginTime takes a primitive long; the boxed type admits
     * null, so unboxing the result directly can throw NullPointerException.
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

    /**
     * Takes a plain string key and string value; putValue has the same shape.
     */
    void putPair(String key, String value);

    String getSecondaryLocale();

    /**
     * Returns every preference as string pairs; setAllPreferences takes a map of the same shape.
     */
    Map<String, String> getAllPreferences();

    void setAccountId(String accountId);

    String getAccountId();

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

    /**
     * The only source of getCdSections' result, since that default returns this call's value
     * directly.
     */
    Map<CdSection, Boolean> getSectionVisibility();

    /** The contract details' sections, each with whether it is shown: the stored section visibility. */
    default Map<CdSection, Boolean> getCdSections() {
        return getSectionVisibility();
    }

    /** Stores the contract details' sections, each with whether it is shown, as the section visibility. */
    default void setCdSections(Map<CdSection, Boolean> sections) {
        setSectionVisibility(sections);
    }

    void setUseSystemFont(boolean systemFont);

    boolean isLegacyMode();

    boolean isSynced();

    /**
     * A Stream can be consumed only once, so a caller that needs the pairs twice must collect them
     * first.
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
     * Looks up a ManageableItemConfig by a string name; setManageableItemConfig stores one under a
     * string key.
     */
    ManageableItemConfig getManageableItemConfig(String name);

    void setGroup(String groupName);

    boolean isPriceAlertsOn();

    boolean isShowVolume();

    void setTourShown(boolean tourShown);

    /**
     * Insertion-ordered and duplicate-free, the same type setRecentSymbols accepts.
     */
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
     * The parameter is named userSpecific but has the same string-to-string shape that
     * getAllPreferences returns.
     */
    void setAllPreferences(Map<String, String> userSpecific);

    boolean isOptedIn();

    long getLastSaveTime();

    void setVisibleOnStart(boolean visibleOnStart);

    String getLastSymbol();

    void setShowBadges(boolean showBadges);

    void setTabCount(int tabCount);

    /**
     * Raw Class return, while setLaunchActivity accepts only Activity subclasses.
     */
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
     * Bounded to Activity subclasses; the parameter is named lastActivityClass.
     */
    void setLaunchActivity(Class<? extends Activity> lastActivityClass);

    String getUpdateChannel();

    void setUpdateTime(long time);

    boolean isAccountsSorted();

    void setUpdateChannel(String updateChannel);

    void setDoubleTap(boolean enabled);

    boolean isCompactMode();

    /**
     * Takes a Stream of pairs; a Stream given here can be traversed only once by whoever consumes
     * it.
     */
    void setPairStream(Stream<Pair<String, Boolean>> stream);

    boolean isSessionLocked();

    String getWidgetKey();

    void setShowMarketCap(boolean showMarketCap);

    void setPortraitMode(boolean portraitMode);

    boolean checkAccessBit(boolean readOnly);

    boolean isTrackingEnabled();

    void setPrefix(String prefix);

    void setMapForKey(String key, Map<String, String> sectionVisibility);

    void setPrivacyMode(boolean privacyMode);

    boolean isTradingEnabled();

    boolean isReadOnly();

    boolean shouldSyncToCloudSettings();

    void setInitialized();

    void clearInitialization();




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

    /**
     * Raw Class return, unlike setStartFragment's Fragment-bounded parameter, so the result must
     * be checked before it is used as a fragment class.
     */
    Class getLastActiveFragment();


    void setLastActiveFragmentExtra(String extra);

    String getLastActiveFragmentExtra();


    /**
     * Bounded to Activity subclasses, like setLaunchActivity.
     */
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

    /**
     * Ordered, duplicate-free section ids, the same LinkedHashSet type setCdSectionIds accepts.
     */
    LinkedHashSet<String> getCdSectionIds();

    void setCdSectionIds(LinkedHashSet<String> grand);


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

    void setFeedbackPrompted(boolean prompted);

    boolean isFeedbackPrompted();

    void setUpnlMode(boolean upnlMode);

    boolean isUpnlMode();

    String getSelectedWatchlistPage();

    void setSelectedWatchlistPage(String pageName);

    void setPageSwitchingEnabled(boolean enabled);

    boolean isPageSwitchingEnabled();

    boolean isImpactWatchlistNotificationShown();

    void setImpactWatchlistNotificationShown(boolean shown);

    void setWatchlistImportShown(boolean b);

    boolean isWatchlistImportShown();

    void setBottomHelpPopupShown(boolean shown);

    boolean isBottomHelpPopupShown();

    void setQuotePageIndex(int val);

    boolean isQuotesDirty(boolean force);

    void markQuotesDirty();



    String getCounters();

    void setCounters(String counters);

    int getQuotePageIndex();

    void clearCaches();


    void saveLayouts();

    boolean isSaveWatchlistToCloud();


    void setTradeActionsExpanded(boolean isExpanded);

    boolean isTradeActionsExpanded();


    void resetPortfolioRibbonMetrics();

    void setShowExchangeCodes(boolean isShowExchangeCodes);

    boolean isShowExchangeCodes();

    void setPushNotificationsEnabled(boolean isAllow);

    boolean isPushNotificationsEnabled();

    void setPortfolioRibbonDropdownOpened(boolean b);

    boolean isPortfolioRibbonDropdownOpened();







    boolean isWatchlistReservedIdsImported();

    void setWatchlistRegionDefaultsImported(boolean done);

    void setWatchlistReservedIdsImported(boolean done);

    boolean isWatchlistRegionDefaultsImported();

    void setLastFyiResetTime(long time);

    long getLastFyiResetTime();



    Map<String, String> getDalbeDexData();

    Map<String, String> getCustomValues();

    void saveCustomValues(Map<String, String> data);

    void saveDalbeDexData(Map<String, String> allData);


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

    /**
     * Takes an ordered List, so duplicates and order are kept as given.
     */
    void setPrevImportedPages(List<String> values);

    List<String> getPrevImportedPages();

    /**
     * Both this and saveContractDetails4Sections take an app id together with an opaque data
     * string.
     */
    void setCdWebSections(String appId, String data);

    void saveContractDetails4Sections(String appId, String data);

    /**
     * Filters are read and written per string id as one opaque string each.
     */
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

    void setPricePanelExpanded(boolean isExpanded);

    boolean isPricePanelExpanded();

    void setSuoTransactionsLeaf(boolean isLeaf);

    boolean isSuoTransactionsLeaf();

    String getRawUarData();

    void setRawUarData(String rawUarData);

    String getAllocationGroupsExpandState();

    void setAllocationGroupsExpandState(String ids);

    void setAllocationGroupsSecondaryExpandState(String ids);

    String getAllocationGroupsSecondaryExpandState();

    /**
     * Takes no time argument, so the stored value is not chosen by the caller.
     */
    void setWebMessagesMuteTime();

    /**
     * Boxed Long return, so a caller unboxing it must allow for null.
     */
    Long getWebMessagesMuteTime();

    void setChartZoom(float zoom);

    float getChartZoom();

    void setPaperUserLoggedInAsApplicant(boolean loggedInAsApplicant);

    /**
     * Returns the PreferenceWrapper type that DalbeDexStore's restore and save methods read from
     * and write to, so the result can be handed to them.
     */
    PreferenceWrapper getPreferences();

    boolean allowAutoDelayed();

    void setAllowAutoDelayed(boolean allow);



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

    String contractDetails4TabOrder();

    void saveContractDetails4Tabs(String tabOrder);

    String getClarificationTimestamps();

    void setClarificationTimestamps(String timestamps);

    String getNewsUrl();

    boolean ignoreDataAvailability();

    boolean isDebugKeys();

    boolean isExtendedFieldsEnabled();

    boolean isHomepagePreloadDisabled();

    boolean isShowOrderDetails();

    void setShowOrderDetails(boolean show);

    boolean isWatchlistImportFromLibrary();

    void setWatchlistImportFromLibrary(boolean value);

    boolean isWatchlistNotificationDismissed();

    void setWatchlistNotificationDismissed(boolean dismissed);

    void setPrivacyModeChanged(boolean changed);

    boolean isAgreementAccepted();

    void setAgreementAccepted(boolean accepted);

    boolean restoreLastPageOnLogin();

    /**
     * Takes a primitive long, while getLastLoginTime returns a boxed Long.
     */
    void setLastLoginTime(long time);

    void setSessionActive(boolean active);

    boolean showConsolidatedExchange();

    void setShowConsolidatedExchange(boolean show);

    boolean showLastExchange();

    void setLoginCounterReset(boolean reset);

    String getUserName();
}
