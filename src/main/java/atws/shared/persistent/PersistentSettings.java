package atws.shared.persistent;

import android.content.Context;
import android.os.Build;

import atws.shared.activity.login.LoginState;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.columnchooser.ColorRuleRegistry;
import atws.shared.orders.PortfolioOrdersSortType;

import host.AppState;

import com.connection.connect.BaseConnectLogic;

import app.text.StatusResult;
import orders.Order;
import utils.ConfigStore;
import common.StringHelper;
import control.AllowedFeatures;
import control.Control;
import app.navigation.SessionController;
import uportfolio.PortfolioSortHelper;
import utils.AppConfig;
import utils.CommonUtils2;
import utils.StringUtils;
import atws.shared.app.MiscUrlChecker;
import atws.shared.ui.ScrollablePricePanel;
import java.util.List;
import java.util.Map;

import contract.item.QuotePersistentItem;

public class PersistentSettings extends PreferenceWrapper implements AppState {
    public static PersistentSettings instance;

    public PersistentSettings(Context context) {
        super(context);
    }

    public static void initInstance(Context context) {
        if (instance == null) {
            instance = new PersistentSettings(context);
        }
    }

    public void applyStartupMigrations() {
        migrateLegacyUserKeys();
        cleanupInvalidRedirectHosts();
        applyMissingDefaults();
    }

    public void clearDomainCameraPermissions() {
        setString("DOMAIN_CAMERA_PERMISSIONS", "");
    }

    public boolean isDomainCameraPermitted(String domain) {
        return matchesAnyPermission(getString("DOMAIN_CAMERA_PERMISSIONS"), domain);
    }

    public void addDomainCameraPermission(String domain) {
        if (!StringHelper.isNotEmpty(domain)) {
            return;
        }
        String permissions = getString("DOMAIN_CAMERA_PERMISSIONS");
        if (CommonUtils2.isEmptyText(permissions)) {
            setString("DOMAIN_CAMERA_PERMISSIONS", domain);
        } else if (!matchesAnyPermission(permissions, domain)) {
            setString("DOMAIN_CAMERA_PERMISSIONS", permissions + "\u0001" + domain);
        }
    }

    public long getGcmToPush() {
        return getLong("GCM_TO_RALTARA");
    }

    public void setGcmToPush(long ts) {
        setLong("GCM_TO_RALTARA", ts);
    }

    public void setCachedSsoParams(String cachedSsoParams) {
        setString("CACHED_SSO_PARAMS", cachedSsoParams);
    }

    public String getCachedSsoParams() {
        return getString("CACHED_SSO_PARAMS");
    }

    public boolean isRememberMeIntroDisplayed() {
        return getBooleanOrDefault("REMEMBER_ME_INTRO_DISPLAYED", false);
    }

    public void setRememberMeIntroDisplayed(boolean value) {
        setBoolean("REMEMBER_ME_INTRO_DISPLAYED", value);
    }

    public boolean isPaidWasLogged() {
        return getBoolean("PAID_WAS_LOGGED");
    }

    public void setPaidWasLogged(boolean paidWasLogged) {
        setBoolean("PAID_WAS_LOGGED", paidWasLogged);
    }

    public int getContractDetailsShownCounter() {
        return getInt("CONTRACT_DETAILS_SHOWN_COUNTER");
    }

    public void setContractDetailsShownCounter(int value) {
        setInt("CONTRACT_DETAILS_SHOWN_COUNTER", value);
    }

    public boolean isShowPortfolioPullDownBanner() {
        return getBooleanOrDefault("showPortfolioPullDownBanner", true);
    }

    public void setShowPortfolioPullDownBanner(boolean value) {
        setBoolean("showPortfolioPullDownBanner", value);
    }

    public Boolean getSimGcmAvailability() {
        return readBooleanOrNull("SIM_GCM_AVAILABILITY");
    }

    public void setSimGcmAvailability(Boolean value) {
        setBooleanSetting("SIM_GCM_AVAILABILITY", value);
    }

    public Boolean getSimGcmRegistrationException() {
        return readBooleanOrNull("SIM_GCM_REGISTRATION_EXCEPTION");
    }

    public void setSimGcmRegistrationException(Boolean value) {
        setBooleanSetting("SIM_GCM_REGISTRATION_EXCEPTION", value);
    }

    public boolean isCrashOnInit() {
        return getBoolean("CRASH_ON_INIT");
    }

    public void setCrashOnInit(boolean value) {
        setBoolean("CRASH_ON_INIT", value);
    }

    public int getAlraFenFont() {
        return getInt("BOOK_TRADER_FONT");
    }

    public void setAlraFenFont(int font) {
        setInt("BOOK_TRADER_FONT", font);
    }

    public String getAlraFenOrderParams() {
        return getString("BOOK_TRADER_ORDER_PARAMS");
    }

    public void setAlraFenOrderParams(String value) {
        setString("BOOK_TRADER_ORDER_PARAMS", value);
    }

    /** No key of the code stores it yet; it stays false until one does. */
    public boolean orderParams;

    public boolean getOrderParams() {
        return orderParams;
    }

    public void setShowFullScreenTvChartTooltip(boolean value) {
        setBoolean("SHOW_FULL_SCREEN_TV_CHART_TOOLTIP", value);
    }

    public boolean isShowFullScreenTvChartTooltip() {
        return getBooleanOrDefault("SHOW_FULL_SCREEN_TV_CHART_TOOLTIP", true);
    }

    public boolean isLanguageEnabled() {
        return getBooleanOrDefault("LANGUAGE_ENABLED", true);
    }

    public void setLanguageEnabled(boolean value) {
        setBoolean("LANGUAGE_ENABLED", value);
    }

    public boolean isLanguageChanged() {
        return getBooleanOrDefault("LANGUAGE_CHANGED", false);
    }

    public void setLanguageChanged(boolean value) {
        setBoolean("LANGUAGE_CHANGED", value);
    }

    public String getLanguage() {
        return getString("LANGUAGE");
    }

    public void setLanguage(String value) {
        setString("LANGUAGE", value);
    }

    public boolean isShowMenuBack() {
        return Boolean.parseBoolean(getStringOrDefault("SHOW_MENU_BACK", Boolean.toString(false)));
    }

    public void setShowMenuBack(boolean value) {
        setString("SHOW_MENU_BACK", Boolean.toString(value));
    }

    public boolean isLargerCharts() {
        return getBooleanOrDefault("LARGER_CHARTS", false);
    }

    public void setLargerCharts(boolean value) {
        setBoolean("LARGER_CHARTS", value);
    }

    public boolean isBeepFortrade() {
        return getBooleanOrDefault("BEEP_FORTRADE", true);
    }

    public void setBeepFortrade(boolean beep) {
        setBoolean("BEEP_FORTRADE", beep);
    }

    public boolean isBasicDisplayMode() {
        return getBooleanOrDefault("BASIC_DISPLAY_MODE", false);
    }

    public void setBasicDisplayMode(boolean value) {
        setBoolean("BASIC_DISPLAY_MODE", value);
    }

    public boolean isPostOrderStatusScreen() {
        return getBooleanOrDefault("POST_ORDER_STATUS_SCREEN", true);
    }

    public void setPostOrderStatusScreen(boolean value) {
        setBoolean("POST_ORDER_STATUS_SCREEN", value);
    }

    public boolean isShowJaltaVio() {
        return getBooleanOrDefault("SHOW_LIVE_ORDERS", true);
    }

    public void setShowJaltaVio(boolean value) {
        setBoolean("SHOW_LIVE_ORDERS", value);
    }

    public boolean isShowAllOrders() {
        return getBooleanOrDefault("SHOW_ALL_ORDERS", false);
    }

    public void setShowAllOrders(boolean value) {
        setBoolean("SHOW_ALL_ORDERS", value);
    }

    public boolean isPostTradeShowMoreDetails() {
        return getBooleanOrDefault("POST_TRADE_SHOW_MORE_DETAILS", true);
    }

    public void setPostTradeShowMoreDetails(boolean value) {
        setBoolean("POST_TRADE_SHOW_MORE_DETAILS", value);
    }

    public boolean isDisplayNameHidden() {
        return getBooleanOrDefault("DISPLAY_NAME_HIDDEN", false);
    }

    public void setDisplayNameHidden(boolean value) {
        setBoolean("DISPLAY_NAME_HIDDEN", value);
    }

    public boolean isSimplifiedUi() {
        return getBooleanOrDefault("SIMPLIFIED_UI", false);
    }

    public void setSimplifiedUi(boolean value) {
        setBoolean("SIMPLIFIED_UI", value);
    }

    public boolean isAskIbotShown() {
        return getBooleanOrDefault("ASK_IBOT_SHOWN", true);
    }

    public void setAskIbotShown(boolean value) {
        setBoolean("ASK_IBOT_SHOWN", value);
    }

    public boolean isPriceChartInOe() {
        return getBooleanOrDefault("PRICE_CHART_IN_OE", true);
    }

    public void setPriceChartInOe(boolean value) {
        setBoolean("PRICE_CHART_IN_OE", value);
    }

    public boolean isPrivacyMode() {
        return getBooleanOrDefault("PRIVACY_MODE", false) && AllowedFeatures.PRIVACY_MODE.isAllowed(true);
    }

    public void setPrivacyMode(boolean value) {
        AppSettings appSettings = UserPersistentStorage.getInstance();
        if (appSettings != null) {
            appSettings.setPrivacyModeChanged(true);
        }
        setBoolean("PRIVACY_MODE", value);
    }

    public boolean isShowPositionValueInBaseCurrency() {
        return getBooleanOrDefault("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", false);
    }

    public void setShowPositionValueInBaseCurrency(boolean value) {
        setBoolean("SHOW_POSITION_VALUE_IN_BASE_CURRENCY", value);
    }

    public String getServerSettingOrNull(String key) {
        return isNearestServerDisabled() ? null : getString(key);
    }

    public String getBuildId() {
        return getString("BUILD_ID");
    }

    public void setBuildId(String value) {
        setString("BUILD_ID", value);
    }

    public void setBuildDate(String value) {
        setString("BUILD_DATE", value);
    }

    public void setBuildBranch(String value) {
        setString("BUILD_BRANCH", value);
    }

    public String getOsVersion() {
        return getString("OS_VERSION");
    }

    public void setOsVersion(String value) {
        setString("OS_VERSION", value);
    }

    public String getOsApiVersion() {
        return getString("OS_API_VERSION");
    }

    public void setOsApiVersion(String value) {
        setString("OS_API_VERSION", value);
    }

    public String getDeviceVer() {
        return getString("DEVICE_VER");
    }

    public String getDeviceManufacture() {
        return getString("DEVICE_MANUFACTURE");
    }

    public String getWebViewVersion() {
        return getStringOrDefault("WEB_VIEW_VERSION", "Not found");
    }

    public void setWebViewVersion(String value) {
        setString("WEB_VIEW_VERSION", value);
    }

    public String getVersion() {
        return getString("VERSION");
    }

    public void setVersion(String value) {
        setString("VERSION", value);
    }

    public long getUpgradeReminderTime() {
        return getLong("UPGRADE_REMINDER_TIME");
    }

    public void setUpgradeReminderTime(long time) {
        setLong("UPGRADE_REMINDER_TIME", time);
    }

    public String getUid() {
        return getString("UID");
    }

    public void setUid(String uid) {
        setString("UID", uid);
    }

    public String getAdid() {
        if (AppConfig.getInstance().isDebugMode()) {
            String simulatedAdid = getSimulatedAdid();
            if (StringHelper.isNotEmpty(simulatedAdid)) {
                return simulatedAdid;
            }
        }
        return getString("ADID");
    }

    public void setAdid(String adid) {
        setString("ADID", adid);
    }

    public String getEmail() {
        return getString("EMAIL");
    }

    public void setEmail(String email) {
        setString("EMAIL", email);
    }

    public String getFarm() {
        return getString("FARM");
    }

    public void setFarm(String farm) {
        setString("FARM", farm);
    }

    public String getCqeCache() {
        return getString("CQE_CACHE");
    }

    public void setCqeCache(String value) {
        setString("CQE_CACHE", value);
    }

    @Override
    public boolean isPublicNetwork() {
        return getBooleanOrDefault("PUBLIC_NETWORK", true);
    }

    public void setPublicNetwork(boolean publicNetwork) {
        setBoolean("PUBLIC_NETWORK", publicNetwork);
    }

    public String getTheme() {
        return getStringOrDefault("THEME", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !AllowedFeatures.isGlobalTraderOnly() ?
                "2" : "0");
    }

    public void setTheme(String value) {
        setString("THEME", value);
        ColorRuleRegistry.INSTANCE.reload();
    }

    public boolean isIncreasedContrast() {
        return getBooleanOrDefault("INCREASED_CONTRAST", false);
    }

    public void setIncreasedContrast(boolean value) {
        setBoolean("INCREASED_CONTRAST", value);
        ColorRuleRegistry.INSTANCE.reload();
    }

    public boolean hasInverseTicksColors() {
        return getTicksColorSchema() == TicksColorSchema.INVERSE;
    }

    public long getPushSuppressTime() {
        return getLongOrDefault("IB_PUSH_SUPPRESS_TIME", 0L);
    }

    public void setPushSuppressTime(long time) {
        setLong("IB_PUSH_SUPPRESS_TIME", time);
    }

    public long getLastLogUpdateDate() {
        return getLong("LAST_LOG_UPDATE_DATE");
    }

    public void setLastLogUpdateDate(long value) {
        setLong("LAST_LOG_UPDATE_DATE", value);
    }

    public String getLogUploadUrl() {
        return getString("LOG_UPLOAD_URL");
    }

    public void setLogUploadUrl(String url) {
        setString("LOG_UPLOAD_URL", url);
    }

    public void setLogUploadKey(String key) {
        if (StringHelper.isNotEmpty(key)) {
            setString("LOG_UPLOAD_KEY", key);
        }
    }

    public String getLogUploadKey() {
        return getString("LOG_UPLOAD_KEY");
    }

    public int getPortfolioScreenMaxHeight() {
        return getIntOrDefault("PORTFOLIO_SCREEN_MAX_HEIGHT", -1);
    }

    public void setPortfolioScreenMaxHeight(int value) {
        setInt("PORTFOLIO_SCREEN_MAX_HEIGHT", value);
    }

    public boolean isPaperTrading() {
        return getBooleanOrDefault("PAPER_TRADING", false);
    }

    public void setPaperTrading(boolean paperTrading) {
        setBoolean("PAPER_TRADING", paperTrading);
    }

    public int getPaperTradingLogonState() {
        return getIntOrDefault("PAPER_TRADING_LOGON_STATE", 0);
    }

    public void setPaperTradingLogonState(int value) {
        setInt("PAPER_TRADING_LOGON_STATE", value);
    }

    public String getChartType() {
        return getString("CHART_TYPE");
    }

    public void setChartType(String value) {
        setString("CHART_TYPE", value);
    }

    public String getChartBarSize() {
        return getString("CHART_BAR_SIZE");
    }

    public void setChartBarSize(String value) {
        putOrRemove("CHART_BAR_SIZE", value);
    }

    public String getChartUserStudiesConfig() {
        return getString("CHART_USER_STUDIES_CONFIG");
    }

    public void setChartUserStudiesConfig(String value) {
        setString("CHART_USER_STUDIES_CONFIG", value);
    }

    public String getChartStudyConfig() {
        return getString("CHART_STUDY_CONFIG");
    }

    public void setChartStudyConfig(String value) {
        setString("CHART_STUDY_CONFIG", value);
    }

    public String getChartStudyGroupConfig() {
        return getString("CHART_STUDY_GROUP_CONFIG");
    }

    public void setChartStudyGroupConfig(String value) {
        setString("CHART_STUDY_GROUP_CONFIG", value);
    }

    public String getDefaultFullChartPeriod() {
        return getStringOrDefault("DEFAULT_FULL_CHART_PERIOD", "2h");
    }

    public void setDefaultFullChartPeriod(String value) {
        putOrRemove("DEFAULT_FULL_CHART_PERIOD", value);
    }

    public String getDefaultChartPeriod() {
        return getChartPeriod("2h");
    }

    public void setChartPeriod(String value) {
        putOrRemove("CHART_PERIOD", value);
    }

    public String getChartPeriod(String defaultValue) {
        return getStringOrDefault("CHART_PERIOD", defaultValue);
    }

    public void setFirstChartStudyPreselected(boolean value) {
        setBoolean("FIRST_CHART_STUDY_PRESELECTED", value);
    }

    public boolean isFirstChartStudyPreselected() {
        return getBoolean("FIRST_CHART_STUDY_PRESELECTED");
    }

    public void setRedirectHost(SessionController sessionController, String host) {
        putOrRemove(getRedirectHostKey(sessionController), host);
    }

    public String getBaseUrl(String name) {
        return getString("BASE_URL_" + name);
    }

    public void setBaseUrl(String name, String value) {
        setString("BASE_URL_" + name, value);
    }

    public int getQuotesPageIndex() {
        return getInt("QUOTES_PAGE_INDEX");
    }

    public void setQuotesPageIndex(int value) {
        setInt("QUOTES_PAGE_INDEX", value);
    }

    public boolean isFxPortfolio() {
        return getBooleanOrDefault("FX_PORTFOLIO", true);
    }

    public void setFxPortfolio(boolean b) {
        setBoolean("FX_PORTFOLIO", b);
    }

    public PortfolioOrdersSortType getPortfolioOrdersSortType() {
        return PortfolioOrdersSortType.getByCodeName(
                getStringOrDefault("PORTFOLIO_ORDERS_SORT_TYPE", PortfolioOrdersSortType.MOST_RECENT.codeName()));
    }

    public void setPortfolioOrdersSortType(PortfolioOrdersSortType portfolioOrdersSortType) {
        setString("PORTFOLIO_ORDERS_SORT_TYPE", portfolioOrdersSortType.codeName());
    }

    public String getAccountTabName() {
        return this.getStringOrDefault("ACCOUNT_TAB_NAME", null);
    }

    public void setAccountTabName(String selectedTab) {
        setString("ACCOUNT_TAB_NAME", selectedTab);
    }

    public String getOrdersTradesTabName() {
        return this.getStringOrDefault("ORDERS_TRADES_TAB_NAME", null);
    }

    public void setOrdersTradesTabName(String selectedTab) {
        setString("ORDERS_TRADES_TAB_NAME", selectedTab);
    }

    public String getPortfolioSelectedTabName() {
        return getString("PORTFOLIO_SELECTED_TAB_NAME");
    }

    public void setPortfolioSelectedTabName(String selectedTab) {
        setString("PORTFOLIO_SELECTED_TAB_NAME", selectedTab);
    }

    public boolean isShowCompanyName() {
        return AllowedFeatures.isImpact()
                || getBooleanOrDefault("SHOW_COMPANY_NAME", false);
    }

    public void setAuthKeyCheckDefaultAccount(String defaultAccount) {
        setString("IB_KEY_CHECK_DEFAULT_ACCOUNT", defaultAccount);
    }

    public String getAuthKeyCheckDefaultAccount() {
        return (getString("IB_KEY_CHECK_DEFAULT_ACCOUNT"));
    }

    public void setAuthKeyRecoveryDialogDeclined(boolean declined) {
        setBoolean("IB_KEY_RECOVERY_DIALOG_DECLINED", declined);
    }

    public boolean isAuthKeyRecoveryDialogDeclined() {
        return getBoolean("IB_KEY_RECOVERY_DIALOG_DECLINED");
    }

    public boolean isTvChartAdChecked() {
        return getBooleanOrDefault("TV_CHART_AD_CHECKED", false);
    }

    public void setTvChartAdChecked(boolean value) {
        setBoolean("TV_CHART_AD_CHECKED", value);
    }

    public boolean isShowTvChartTooltip() {
        return getBooleanOrDefault("SHOW_TV_CHART_TOOLTIP", true);
    }

    public void setShowTvChartTooltip(boolean value) {
        setBoolean("SHOW_TV_CHART_TOOLTIP", value);
    }

    public boolean isShowTvChartBanner() {
        return getBooleanOrDefault("SHOW_TV_CHART_BANNER", false);
    }

    public void setShowTvChartBanner(boolean value) {
        setBoolean("SHOW_TV_CHART_BANNER", value);
    }

    public boolean isTradingViewChart() {
        return getBooleanOrDefault("TRADING_VIEW_CHART", true);
    }

    public void setTradingViewChart(boolean value) {
        setBoolean("TRADING_VIEW_CHART", value);
    }

    public boolean isSdsaLandingAuthPreferred() {
        return getBooleanOrDefault("SDSA_LANDING_AUTH_PREFERRED", true);
    }

    public void setSdsaLandingAuthPreferred(boolean value) {
        setBoolean("SDSA_LANDING_AUTH_PREFERRED", value);
    }

    public boolean isReadOnlyAccessAdShown() {
        return getBooleanOrDefault("READ_ONLY_ACCESS_AD_SHOWN", false);
    }

    public void setReadOnlyAccessAdShown(boolean value) {
        setBoolean("READ_ONLY_ACCESS_AD_SHOWN", value);
    }

    public boolean isWatermarkHidden() {
        return getBoolean("WATERMARK_HIDDEN");
    }

    public void setWatermarkHidden(boolean value) {
        setBoolean("WATERMARK_HIDDEN", value);
    }

    public boolean isResetQuotes() {
        return getBooleanOrDefault("RESET_QUOTES", true);
    }

    public void setResetQuotes(boolean value) {
        setBoolean("RESET_QUOTES", value);
    }

    public boolean isResetScanners() {
        return getBoolean("RESET_SCANNERS");
    }

    public void setResetScanners(boolean value) {
        setBoolean("RESET_SCANNERS", value);
    }

    public boolean isPortfolioShowZeroPositions() {
        return getBooleanOrDefault("PORTFOLIO_SHOW_ZERO_POSITIONS", false);
    }

    public void setPortfolioShowZeroPositions(boolean value) {
        setBoolean("PORTFOLIO_SHOW_ZERO_POSITIONS", value);
    }

    public boolean isTradeButtonSellBuy() {
        return getBoolean("TRADE_BUTTON_SELL_BUY");
    }

    public void setTradeButtonSellBuy(boolean value) {
        setBoolean("TRADE_BUTTON_SELL_BUY", value);
    }

    public long getLastLoginTime() {
        return getLong("LAST_LOGIN_TIME");
    }

    public void setLastLoginTime(long value) {
        setLong("LAST_LOGIN_TIME", value);
    }

    public long getLastPingTime() {
        return getLong("LAST_PING_TIME");
    }

    public void setLastPingTime(long ts) {
        setLong("LAST_PING_TIME", ts);
    }

    public boolean isDsaAdsLastPaidSecondFactor() {
        return getBooleanOrDefault("DSA_ADS_LAST_PAID_SECOND_FACTOR", false);
    }

    public void setDsaAdsLastPaidSecondFactor(boolean value) {
        setBoolean("DSA_ADS_LAST_PAID_SECOND_FACTOR", value);
    }

    public boolean isDsaAdsShowAllowed() {
        return getBoolean("DSA_ADS_SHOW_ALLOWED");
    }

    public void setDsaAdsShowAllowed(boolean value) {
        setBoolean("DSA_ADS_SHOW_ALLOWED", value);
    }

    public int getDsaAdsShownCounter() {
        return getIntOrDefault("DSA_ADS_SHOWN_COUNTER", 0);
    }

    public void setDsaAdsShownCounter(int value) {
        setInt("DSA_ADS_SHOWN_COUNTER", value);
    }

    public long getDsaAdsShownDate() {
        return getLong("DSA_ADS_SHOWN_DATE");
    }

    public void setDsaAdsShownDate(long value) {
        setLong("DSA_ADS_SHOWN_DATE", value);
    }

    public boolean isPushTestCipher() {
        return getBooleanOrDefault("IB_PUSH_TEST_CIPHER", false);
    }

    public void set3rdPartyLogin(boolean value) {
        setBoolean("3RD_PARTY_LOGIN", value);
    }

    public boolean is3rdPartyLogin() {
        return getBooleanOrDefault("3RD_PARTY_LOGIN", true);
    }

    public boolean isSaveUsername() {
        return getBooleanOrDefault("SAVE_USERNAME", AllowedFeatures.isGlobalTraderForCrypto());
    }

    public void setSaveUsername(boolean b) {
        setBoolean("SAVE_USERNAME", b);
    }

    public boolean isPushDebugInNotificationBar() {
        return getBooleanOrDefault("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", AppConfig.getInstance().isDevMode());
    }

    public void setPushDebugInNotificationBar(boolean value) {
        setBoolean("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", value);
    }

    public void setPushExtendedLog(boolean value) {
        setBoolean("IB_PUSH_EXTENDED_LOG", value);
    }

    public boolean isPushExtendedLog() {
        return getBooleanOrDefault("IB_PUSH_EXTENDED_LOG", AppConfig.getInstance().isDebugMode());
    }

    public boolean isNearestServerDisabled() {
        return !getBooleanOrDefault("USE_NEAREST_SERVER", true);
    }

    public void setUseNSSecureConnect(boolean b) {
        setBoolean("USE_NS_SECURE_CONNECT", b);
    }

    public boolean isUseNSSecureConnect() {
        return getBooleanOrDefault("USE_NS_SECURE_CONNECT", !AppConfig.getInstance().isDevMode());
    }

    public boolean shouldUseSsl(String forHost) {
        boolean generallyAllowed = matchesCurrentHost(forHost);
        boolean useSsl = getBooleanOrDefault("USE_SSL", !generallyAllowed);
        boolean forceSsl = useSsl && !generallyAllowed;
        boolean forceDisable = !useSsl && (generallyAllowed || (AppConfig.getInstance().isDevMode() && isForceShowSsl()));
        // the stored choice only counts when it is forced one way or the other
        return !forceSsl && !forceDisable ? true : useSsl;
    }

    public boolean isUseSsl() {
        return getBooleanOrDefault("USE_SSL", true);
    }

    public void setUseSsl(boolean value) {
        setBoolean("USE_SSL", value);
    }

    public boolean isForceShowSsl() {
        return AppConfig.getInstance().isDevMode() && getBooleanOrDefault("FORCE_SHOW_SSL", false);
    }

    public void setDisableSslCheck(boolean value) {
        setBoolean("DISABLE_SSL_CHECK", value);
    }

    public boolean isDisableSslCheck() {
        return getBoolean("DISABLE_SSL_CHECK");
    }

    public void setNonSslConnectionAcceptedByUser(boolean value) {
        setBoolean("NON_SSL_CONNECTION_ACCEPTED_BY_USER", value);
    }

    public boolean isNonSslConnectionAcceptedByUser() {
        return getBooleanOrDefault("NON_SSL_CONNECTION_ACCEPTED_BY_USER", false);
    }

    public void setAutoReconnect(boolean autoReconnect) {
        setBoolean("AUTO_RECONNECT", autoReconnect);
    }

    public boolean isAutoReconnect() {
        return getBooleanOrDefault("AUTO_RECONNECT", true);
    }

    public boolean isServeOptIn() {
        return getBooleanOrDefault("SERVE_OPT_IN", true);
    }

    public void setServeOptIn(boolean value) {
        setBoolean("SERVE_OPT_IN", value);
    }

    public boolean isServeRevertToast() {
        return getBooleanOrDefault("SERVE_REVERT_TOAST", true);
    }

    public void setServeRevertToast(boolean show) {
        setBoolean("SERVE_REVERT_TOAST", show);
    }

    public boolean isDevBuild() {
        return getBooleanOrDefault("DEV_BUILD", false);
    }

    public void setDevBuild(boolean devBuild) {
        setBoolean("DEV_BUILD", devBuild);
    }

    public boolean isDebugKeys() {
        return getBoolean("DEBUG_KEYS");
    }

    public boolean isEnablePush() {
        return getBooleanOrDefault("ENABLE_IB_PUSH", false);
    }

    public void setEnablePush(boolean enable) {
        setBoolean("ENABLE_IB_PUSH", enable);
    }

    public String getPushMsgsIds() {
        return getString("IB_PUSH_MSGS_IDS");
    }

    public void setPushMsgsIds(String value) {
        setString("IB_PUSH_MSGS_IDS", value);
    }

    public String getPushServiceFarm() {
        return getString("IB_PUSH_SERVICE_FARM");
    }

    public boolean isLiteProIconAllowed() {
        return getBooleanOrDefault("LITE_PRO_ICON_ALLOWED", false);
    }

    public boolean isLiteUser() {
        return getBooleanOrDefault("LITE_USER", false);
    }

    public void updateLiteFlags() {
        AllowedFeatures allowedFeatures = Control.getInstance().getAllowedFeatures();
        if (allowedFeatures != null && allowedFeatures.isInitialized()) {
            if (allowedFeatures.isLiteProIconAllowed()) {
                setBoolean("LITE_PRO_ICON_ALLOWED", true);
            }
            setBoolean("LITE_USER", allowedFeatures.isLiteUser());
        }
    }

    public boolean isUpgradeToShortTokenHashes() {
        return getBooleanOrDefault("UPGRADE_TO_SHORT_TOKEN_HASHES", false);
    }

    public void setUpgradeToShortTokenHashes(boolean value) {
        setBoolean("UPGRADE_TO_SHORT_TOKEN_HASHES", value);
    }

    public String getUname() {
        return StringUtils.decryptWithMac(getString("UNAME"));
    }

    public void setUname(String uname) {
        setString("UNAME", StringUtils.encryptWithMac(uname));
    }

    public String getRoUname() {
        return StringUtils.decryptWithMac(getString("RO_UNAME"));
    }

    public void setRoUname(String roUname) {
        setString("RO_UNAME", StringUtils.encryptWithMac(roUname));
    }

    public boolean isAllowHotbackup() {
        return getBooleanOrDefault("ALLOW_HOTBACKUP", true);
    }

    public void setAllowHotbackup(boolean allowHotbackup) {
        setBoolean("ALLOW_HOTBACKUP", allowHotbackup);
    }

    public boolean isSystemFonts() {
        return getBooleanOrDefault("SYSTEM_FONTS", false);
    }

    public void setSystemFonts(boolean value) {
        setBoolean("SYSTEM_FONTS", value);
    }

    public boolean isSyncColumnsLayout() {
        return getBooleanOrDefault("SYNC_COLUMNS_LAYOUT", true);
    }

    public void setSyncColumnsLayout(boolean value) {
        setBoolean("SYNC_COLUMNS_LAYOUT", value);
    }

    public boolean isPortfolioSortingAscending() {
        return getBooleanOrDefault("PORFOLIO_SORTING_ASCENDING", false);
    }

    public boolean isPortfolioSortingAbs() {
        return getBooleanOrDefault("PORTFOLIO_SORTING_ABS", false);
    }

    public void setPortfolioSorting(PortfolioSortHelper helper, boolean ascending, boolean abs) {
        setString("PORFOLIO_SORTING", helper.getKey());
        setBoolean("PORFOLIO_SORTING_ASCENDING", ascending);
        setBoolean("PORTFOLIO_SORTING_ABS", abs);
    }

    public PortfolioSortHelper getPortfolioSorting() {
        return PortfolioSortHelper.fromKey(getString("PORFOLIO_SORTING"));
    }

    /**
     * The saved sort's direction flag: the portfolio's table saves its descending flag there
     * (PortfolioAdapter.onColumnSorted hands desc to setPortfolioSorting).
     */
    public boolean isPortfolioSortDescending() {
        return getBooleanOrDefault("PORFOLIO_SORTING_ASCENDING", false);
    }

    /** The saved sort's by-absolute-value flag (the third flag setPortfolioSorting saves). */
    public boolean isPortfolioSortByUser() {
        return isPortfolioSortingAbs();
    }

    /** The saved portfolio sort, or the symbol order when none is saved. */
    public PortfolioSortHelper getPortfolioSort() {
        return PortfolioSortHelper.fromSetting(getPortfolioSorting());
    }

    public long getMiscUrlsUpdateTime() {
        return getLongOrDefault("MISC_URLS_UPDATE_TIME", 0L);
    }

    public void setMiscUrlsUpdateTime(long updateTime) {
        setLong("MISC_URLS_UPDATE_TIME", updateTime);
    }

    public boolean isMiscUrlsRestSync() {
        return getBooleanOrDefault("MISC_URLS_REST_SYNC", false);
    }

    public void setMiscUrlsRestSync(boolean restSync) {
        setBoolean("MISC_URLS_REST_SYNC", restSync);
    }

    public String getRestTelemetryUrl() {
        return getString("REST_TELEMETRY_URL");
    }

    public void setRestTelemetryUrl(String url) {
        setString("REST_TELEMETRY_URL", url);
    }

    public boolean isChartIndicators() {
        return getBooleanOrDefault("CHART_INDICATORS", true);
    }

    public void setChartIndicators(boolean value) {
        setBoolean("CHART_INDICATORS", value);
    }

    public boolean isChartStudies() {
        return getBoolean("CHART_STUDIES");
    }

    public void setChartStudies(boolean value) {
        setBoolean("CHART_STUDIES", value);
    }

    public boolean isChartOrth() {
        return getBoolean("CHART_ORTH");
    }

    public void setChartOrth(boolean value) {
        setBoolean("CHART_ORTH", value);
    }

    public boolean isChartAnnotations() {
        return getBoolean("CHART_ANNOTATIONS");
    }

    public void setChartAnnotations(boolean value) {
        setBoolean("CHART_ANNOTATIONS", value);
    }

    public boolean isStoreDemoPwd() {
        return getBooleanOrDefault("STORE_DEMO_PWD", false);
    }

    public void setStoreDemoPwd(boolean value) {
        setBoolean("STORE_DEMO_PWD", value);
    }

    public boolean isAllowNightly() {
        return getBoolean("ALLOW_NIGHTLY");
    }

    public void setAllowNightly(boolean value) {
        setBoolean("ALLOW_NIGHTLY", value);
    }

    public boolean isAllowFxPreciseOrders() {
        return !AllowedFeatures.isCnBuild() && getBooleanOrDefault("ALLOW_FX_PRECISE_ORDERS", false);
    }

    public void setAllowFxPreciseOrders(boolean value) {
        setBoolean("ALLOW_FX_PRECISE_ORDERS", value);
    }

    public boolean isShowFxPrecision() {
        return !AllowedFeatures.isCnBuild() && getBooleanOrDefault("SHOW_FX_PRECISION", false);
    }

    public void setShowFxPrecision(boolean value) {
        setBoolean("SHOW_FX_PRECISION", value);
    }

    public TicksColorSchema getTicksColorSchema() {
        TicksColorSchema ticksColorSchema = TicksColorSchema.byCodeName(getString("TICK_COLORS_SCHEMA"));
        return ticksColorSchema != null ? ticksColorSchema : TicksColorSchema.REGULAR;
    }

    public void setTicksColorSchema(TicksColorSchema value) {
        setString("TICK_COLORS_SCHEMA", value.codeName());
        ColorRuleRegistry.INSTANCE.reload();
    }

    public String getAbFeatures() {
        return getString("AB_FEATURES");
    }

    public void setAbFeatures(String value) {
        setString("AB_FEATURES", value);
    }

    public boolean isSimulateCcpPwdLogin() {
        return getBooleanOrDefault("SIMULATE_CCP_PWD_LOGIN", false);
    }

    public void setSimulateCcpPwdLogin(boolean value) {
        setBoolean("SIMULATE_CCP_PWD_LOGIN", value);
    }

    public boolean isLegacyContractDetailsInvoked() {
        return getBooleanOrDefault("LEGACY_CONTRACT_DETAILS_INVOKED", false);
    }

    public void setLegacyContractDetailsInvoked(boolean value) {
        setBoolean("LEGACY_CONTRACT_DETAILS_INVOKED", value);
    }

    public boolean isShowLegacyContractDetails() {
        return getBooleanOrDefault("SHOW_LEGACY_CONTRACT_DETAILS", false);
    }

    public void setShowLegacyContractDetails(boolean value) {
        setBoolean("SHOW_LEGACY_CONTRACT_DETAILS", value);
    }

    public boolean isLegacyMenuFeedbackShown() {
        return getBooleanOrDefault("LEGACY_MENU_FEEDBACK_SHOWN", false);
    }

    public void setLegacyMenuFeedbackShown(boolean value) {
        setBoolean("LEGACY_MENU_FEEDBACK_SHOWN", value);
    }

    public void setAskBotInOe(boolean b) {
        setBoolean("ASK_IBOT_IN_OE", b);
    }

    public boolean isAskBotInOe() {
        return getBooleanOrDefault("ASK_IBOT_IN_OE", true);
    }

    public boolean isPdfDeltaNeutral() {
        return getBooleanOrDefault("PDF_DELTA_NEUTRAL", true);
    }

    public boolean isPdfIncludeStockLeg() {
        return getBooleanOrDefault("PDF_INCLUDE_STOCK_LEG", false);
    }

    public String getPdfMaxLegs() {
        return getStringOrDefault("PDF_MAX_LEGS", "2");
    }

    public boolean isPdfIntroShown() {
        return getBooleanOrDefault("PDF_INTRO_SHOWN", true);
    }

    public void setPdfIntroShown(boolean value) {
        setBoolean("PDF_INTRO_SHOWN", value);
    }

    public boolean isComboPositionsEnabled() {
        return getBooleanOrDefault("COMBO_POSITIONS_ENABLED", true);
    }

    public void setComboPositionsEnabled(Boolean b) {
        setBoolean("COMBO_POSITIONS_ENABLED", b);
    }

    public void setLastUpgradeState(String lastLoadedUpgradeState) {
        setString("LAST_UPGRADE_STATE", lastLoadedUpgradeState);
    }

    public String getLastUpgradeState() {
        return getString("LAST_UPGRADE_STATE");
    }

    public String getFyiSystemNotifyIds() {
        return this.getStringOrDefault("FYI_SYSTEM_NOTIFY_IDS", "");
    }

    public void setFyiSystemNotifyIds(String value) {
        setString("FYI_SYSTEM_NOTIFY_IDS", value);
    }

    public boolean isFutureRoll() {
        return this.getBooleanOrDefault("FUTURE_ROLL", true);
    }

    public void setFutureRoll(boolean value) {
        this.setBoolean("FUTURE_ROLL", value);
    }

    public void setMtaNotChecked(String mtaNotChecked) {
        setString("MTA_NOT_CHECKED", mtaNotChecked);
    }

    public String getMtaNotChecked() {
        return getString("MTA_NOT_CHECKED");
    }

    public void setMtaShown(boolean value) {
        setBoolean("MTA_SHOWN", value);
    }

    public void setPushIdToTelemetryReported(boolean timestampReported) {
        setBoolean("PUSH_ID_TO_TELEMETRY_REPORTED", timestampReported);
    }

    public boolean isPushIdToTelemetryReported() {
        return getBoolean("PUSH_ID_TO_TELEMETRY_REPORTED");
    }

    public boolean isShowLegacyOptionChains() {
        return getBooleanOrDefault("SHOW_LEGACY_OPTION_CHAINS", false);
    }

    public void setShowLegacyOptionChains(Boolean b) {
        setBoolean("SHOW_LEGACY_OPTION_CHAINS", b);
    }

    public boolean isLegacyOptionChainsFirstTime() {
        return getBooleanOrDefault("LEGACY_OPTION_CHAINS_FIRST_TIME", true);
    }

    public void setLegacyOptionChainsFirstTime(Boolean b) {
        setBoolean("LEGACY_OPTION_CHAINS_FIRST_TIME", b);
    }

    public boolean isDefaultToOptionsChain() {
        return getBoolean("DEFAULT_TO_OPTIONS_CHAIN");
    }

    public void setHideWeeklies(boolean value) {
        setBoolean("HIDE_WEEKLIES", value);
    }

    public boolean isHideWeeklies() {
        return getBoolean("HIDE_WEEKLIES");
    }

    public boolean isServiceAgreementAccepted() {
        return getBoolean("SERVICE_AGREEMENT_ACCEPTED");
    }

    public void setServiceAgreementAccepted(boolean value) {
        setBoolean("SERVICE_AGREEMENT_ACCEPTED", value);
    }

    public void setAnalyticsEventsReported(String event, boolean value) {
        setBoolean("ANALYTICS_EVENTS_REPORTED_" + event, value);
    }

    public boolean isAnalyticsEventsReported(String event) {
        return getBooleanOrDefault("ANALYTICS_EVENTS_REPORTED_" + event, false);
    }

    public void enableUserSpecificWatchlists() {
        setBoolean("USER_SPECIFIC_WATCHLISTS", true);
    }

    public String getImpactOptionsColumnMode() {
        return getString("IMPACT_OPTIONS_COLUMN_MODE");
    }

    public void setImpactOptionsColumnMode(String columnMode) {
        setString("IMPACT_OPTIONS_COLUMN_MODE", columnMode);
    }

    public long getRenriRioAbFeatureCheckTime() {
        return getLong("IMPACT_WELCOME_AB_FEATURE_CHECK_TIME");
    }

    public void setRenriRioAbFeatureCheckTime(long timeInMillis) {
        setLong("IMPACT_WELCOME_AB_FEATURE_CHECK_TIME", timeInMillis);
    }

    public boolean isRtlFeatureIntroSeen() {
        return getBooleanOrDefault("RTL_FEATURE_INTRO_SEEN", false);
    }

    public void setRtlFeatureIntroSeen(boolean rtlFeatureIntroSeen) {
        setBoolean("RTL_FEATURE_INTRO_SEEN", rtlFeatureIntroSeen);
    }

    public boolean isRtaoWelcomeScreen() {
        return getBooleanOrDefault("RTAO_WELCOME_SCREEN", false);
    }

    public void setRtaoWelcomeScreen(boolean value) {
        setBoolean("RTAO_WELCOME_SCREEN", value);
    }

    public String getSwitchingColumnConfig() {
        return getString("SWITCHING_COLUMN_CONFIG");
    }

    public void setSwitchingColumnConfig(String value) {
        setString("SWITCHING_COLUMN_CONFIG", value);
    }

    public boolean isMtaCreated() {
        return getBoolean("MTA_CREATED");
    }

    public void setMtaCreated(boolean mtaCreated) {
        setBoolean("MTA_CREATED", mtaCreated);
    }

    public boolean isAqaMode() {
        return getBoolean("AQA_MODE");
    }

    public void setAqaMode(boolean aqaMode) {
        setBoolean("AQA_MODE", aqaMode);
    }

    public void setGenerateKeysFatalErrorSimulation(String errorPattern) {
        setString("GENERATE_KEYS_FATAL_ERROR_SIMULATION", errorPattern);
    }

    public String getGenerateKeysFatalErrorSimulation() {
        return getString("GENERATE_KEYS_FATAL_ERROR_SIMULATION");
    }

    @Override
    public boolean isUuidChanged() {
        return getBoolean("UUID_CHANGED");
    }

    @Override
    public void setUuidChanged(boolean uuidChanged) {
        setBoolean("UUID_CHANGED", uuidChanged);
    }

    @Override
    public int getAuthKeySleep() {
        return getInt("IB_KEY_SLEEP");
    }

    public void setAuthKeySleep(int authKeySleep) {
        setInt("IB_KEY_SLEEP", authKeySleep);
    }

    public boolean isAuthKeyUuidRecoveryDeclined() {
        return getBoolean("IB_KEY_UUID_RECOVERY_DECLINED");
    }

    @Override
    public void setAuthKeyUuidRecoveryDeclined(boolean declined) {
        setBoolean("IB_KEY_UUID_RECOVERY_DECLINED", declined);
    }

    public boolean isDhAuthFailSimulation() {
        return getBooleanOrDefault("DH_AUTH_FAIL_SIMULATION", false);
    }

    public void setDhAuthFailSimulation(boolean dhAuthFailSimulation) {
        setBoolean("DH_AUTH_FAIL_SIMULATION", dhAuthFailSimulation);
    }

    public boolean isAuthKeySimulateChangeUuid() {
        return getBoolean("IB_KEY_SIMULATE_CHANGE_UUID");
    }

    public void setAuthKeySimulateChangeUuid(boolean authKeySimulateChangeUuid) {
        setBoolean("IB_KEY_SIMULATE_CHANGE_UUID", authKeySimulateChangeUuid);
    }

    public boolean isAuthKeySimulateEligibleUuid() {
        return getBoolean("IB_KEY_SIMULATE_ELIGIBLE_UUID");
    }

    public void setAuthKeySimulateEligibleUuid(boolean authKeySimulateEligibleUuid) {
        setBoolean("IB_KEY_SIMULATE_ELIGIBLE_UUID", authKeySimulateEligibleUuid);
    }

    public boolean isAuthKeySimulateLegacyAuthKeyPresent() {
        return getBoolean("IB_KEY_SIMULATE_LEGACY_LORVAVIA_PRESENT");
    }

    public void setAuthKeySimulateLegacyAuthKeyPresent(boolean authKeySimulateLegacyAuthKeyPresent) {
        setBoolean("IB_KEY_SIMULATE_LEGACY_LORVAVIA_PRESENT", authKeySimulateLegacyAuthKeyPresent);
    }

    @Override
    public boolean isAuthKeySimulateSlowRecoveryCheck() {
        return getBoolean("IB_KEY_SIMULATE_SLOW_RECOVERY_CHECK");
    }

    public void setAuthKeySimulateSlowRecoveryCheck(boolean value) {
        setBoolean("IB_KEY_SIMULATE_SLOW_RECOVERY_CHECK", value);
    }

    @Override
    public boolean isExtendedLog() {
        return getBoolean("EXTENDED_LOG");
    }

    public static boolean matchesCurrentHost(String hostAndPort) {
        return SharedPersistentStorage.getInstance().isCachedDialogAccepted(hostAndPort);
    }

    public static String getRedirectHostKey(SessionController sessionController) {
        return sessionController.isLoggedIn() ? "REDIRECT_HOST_FOR_FREE" :
                sessionController.isAuthenticated() ? "REDIRECT_HOST_FOR_DEMO" :
                        "REDIRECT_HOST_FOR_PAID";
    }

    public boolean isAuthKeyPinNumersOnly() {
        return getBooleanOrDefault("IB_KEY_PIN_NUMERS_ONLY", true);
    }

    public void setAuthKeyPinNumersOnly(boolean value) {
        setBoolean("IB_KEY_PIN_NUMERS_ONLY", value);
    }

    public boolean isNoAndroidKeyStoreSimulation() {
        return getBooleanOrDefault("NO_ANDROID_KEY_STORE_SIMULATION", false);
    }

    public void setNoAndroidKeyStoreSimulation(boolean value) {
        setBoolean("NO_ANDROID_KEY_STORE_SIMULATION", value);
    }

    public boolean isEnableReadOnlyLogin() {
        return getBooleanOrDefault("ENABLE_READ_ONLY_LOGIN", false);
    }

    public void setEnableReadOnlyLogin(boolean enableReadOnlyLogin) {
        setBoolean("ENABLE_READ_ONLY_LOGIN", enableReadOnlyLogin);
    }

    public boolean isRegisterFreeTrialAccountDialogShown() {
        return getBoolean("REGISTER_FREE_TRIAL_ACCOUNT_DIALOG_SHOWN");
    }

    public void setRegisterFreeTrialAccountDialogShown(boolean value) {
        setBoolean("REGISTER_FREE_TRIAL_ACCOUNT_DIALOG_SHOWN", value);
    }

    public boolean isRecurringInvestmentsOrderAds() {
        return getBooleanOrDefault("RECURRING_INVESTMENTS_ORDER_ADS", true);
    }

    public void setRecurringInvestmentsOrderAds(boolean value) {
        setBoolean("RECURRING_INVESTMENTS_ORDER_ADS", value);
    }

    public boolean isRecurringInvestmentsPostTradeAds() {
        return getBooleanOrDefault("RECURRING_INVESTMENTS_POST_TRADE_ADS", true);
    }

    public void setRecurringInvestmentsPostTradeAds(boolean value) {
        setBoolean("RECURRING_INVESTMENTS_POST_TRADE_ADS", value);
    }

    @Override
    public void resetAuthKeyState() {
        setAuthKeyRecoveryDialogDeclined(false);
        setAuthKeySimulateChangeUuid(false);
        setAuthKeySimulateEligibleUuid(false);
        setUuidChanged(false);
        setAuthKeyUuidRecoveryDeclined(false);
        setAuthKeySleep(0);
    }

    @Deprecated
    public void setTimeZone(String timeZone) {
        setString("TIME_ZONE", timeZone);
    }

    @Deprecated
    public String getTimeZone() {
        return getStringOrDefault("TIME_ZONE", "ROLLING_TIME_ZONE");
    }

    public void setMac(String mac) {
        setString("MAC", mac);
    }

    public String getMac() {
        return getString("MAC");
    }

    public void setAuthKeyQaMode(boolean authKeyQaMode) {
        setBoolean("IB_KEY_QA_MODE", authKeyQaMode);
    }

    @Override
    public boolean isAuthKeyQaMode() {
        return getBoolean("IB_KEY_QA_MODE");
    }

    @Override
    public String getAuthKeyUrl() {
        return getString("IB_KEY_URL");
    }

    public String get2ndFactor() {
        return getString("2ndFactor");
    }

    public void set2ndFactor(String secondFactor) {
        setString("2ndFactor", secondFactor);
    }

    public String getLastLoginHost() {
        return getString("LAST_LOGIN_HOST");
    }

    public void setLastLoginHost(String value) {
        setString("LAST_LOGIN_HOST", value);
    }

    public void setPartitionInfoSeen(boolean value) {
        setBoolean("PARTITION_INFO_SEEN", value);
    }

    public boolean isPartitionInfoSeen() {
        return getBooleanOrDefault("PARTITION_INFO_SEEN", false);
    }

    public void setAuthKeyInNavmenu(boolean b) {
        setBoolean("IB_KEY_IN_NAVMENU", b);
    }

    public boolean isAuthKeyInNavmenu() {
        return getBooleanOrDefault("IB_KEY_IN_NAVMENU", true);
    }

    public void setLastLoginIsDemo(boolean lastLoginIsDemo) {
        setBoolean("LAST_LOGIN_IS_DEMO", lastLoginIsDemo);
    }

    public boolean isLastLoginIsDemo() {
        return getBooleanOrDefault("LAST_LOGIN_IS_DEMO", false);
    }

    public void setSuppressRatingWizard(boolean value) {
        setBoolean("SUPPRESS_RATING_WIZARD", value);
    }

    public boolean isSuppressRatingWizard() {
        return getBooleanOrDefault("SUPPRESS_RATING_WIZARD", false);
    }

    public long getRatingWizardShowTime() {
        return getLongOrDefault("RATING_WIZARD_SHOW_TIME", 0L);
    }

    public void setRatingWizardShowTime(long time) {
        setLong("RATING_WIZARD_SHOW_TIME", time);
    }

    public boolean isNavMenuHint() {
        return getBooleanOrDefault("NAV_MENU_HINT", false);
    }

    public void setNavMenuHint(boolean b) {
        setBoolean("NAV_MENU_HINT", b);
    }

    public boolean isNavMenuDeprecationBannerDismissed() {
        return getBooleanOrDefault("NAV_MENU_DEPRECATION_BANNER_DISMISSED", false);
    }

    public void setNavMenuDeprecationBannerDismissed(boolean value) {
        setBoolean("NAV_MENU_DEPRECATION_BANNER_DISMISSED", value);
    }

    public boolean isShowLegacyMenu() {
        return !AllowedFeatures.isAccountMenu() || getBooleanOrDefault("SHOW_LEGACY_MENU", false);
    }

    public boolean isImpactBuildSimulation() {
        return getBooleanOrDefault("IMPACT_BUILD_SIMULATION", false);
    }

    public void setImpactBuildSimulation(boolean b) {
        setBoolean("IMPACT_BUILD_SIMULATION", b);
    }

    public String getServerBuildAndRev() {
        return getString("SERVER_BUILD_AND_REV");
    }

    public void setServerBuildAndRev(String serverBuildAndRev) {
        setString("SERVER_BUILD_AND_REV", serverBuildAndRev);
    }

    public void setConverterChartPeriod(String converterChartPeriod) {
        putOrRemove("CONVERTER_CHART_PERIOD", converterChartPeriod);
    }

    public String getConverterChartPeriod() {
        return getString("CONVERTER_CHART_PERIOD");
    }

    public String getPartnerEnvironment() {
        return getStringOrDefault("HSBC_ENVIRONMENT", "hsbc-prod");
    }

    public void setPartnerEnvironment(String partnerEnvironment) {
        setString("HSBC_ENVIRONMENT", partnerEnvironment);
    }

    public boolean isPartnerBuildSimulation() {
        return getBooleanOrDefault("HSBC_BUILD_SIMULATION", false);
    }

    public void setPartnerBuildSimulation(boolean partnerBuildSimulation) {
        setBoolean("HSBC_BUILD_SIMULATION", partnerBuildSimulation);
    }

    public boolean isGlobalTraderSimulation() {
        return getBooleanOrDefault("GLOBAL_TRADER_SIMULATION", false);
    }

    public void setGlobalTraderSimulation(boolean value) {
        setBoolean("GLOBAL_TRADER_SIMULATION", value);
    }

    public String getSimulateSsoBaseUrl() {
        return getString("SIMULATE_SSO_BASE_URL");
    }

    public void setSimulateSsoBaseUrl(String simulateSsoBaseUrl) {
        setString("SIMULATE_SSO_BASE_URL", simulateSsoBaseUrl);
    }

    public String getSimulatedAdid() {
        return getString("SIMULATED_ADID");
    }

    public void setSimulatedAdid(String simulatedAdid) {
        setString("SIMULATED_ADID", simulatedAdid);
    }

    public void setChartPeriodChanger(String changer) {
        putOrRemove("CHART_PERIOD_CHANGER", changer);
    }

    public String getChartPeriodChanger() {
        return getString("CHART_PERIOD_CHANGER");
    }

    public boolean isSimulateVulnerableDevice() {
        return getBooleanOrDefault("SIMULATE_VULNERABLE_DEVICE", false);
    }

    public void setSimulateVulnerableDevice(boolean value) {
        setBoolean("SIMULATE_VULNERABLE_DEVICE", value);
    }

    public String getTaxlotNossoCustomUrl() {
        return getString("TAXLOT_NOSSO_CUSTOM_URL");
    }

    public void setTaxlotNossoCustomUrl(String taxlotNossoCustomUrl) {
        setString("TAXLOT_NOSSO_CUSTOM_URL", taxlotNossoCustomUrl);
    }

    public String getReuters2NossoCustomUrl() {
        return getString("REUTERS2_NOSSO_CUSTOM_URL");
    }

    public void setReuters2NossoCustomUrl(String reuters2NossoCustomUrl) {
        setString("REUTERS2_NOSSO_CUSTOM_URL", reuters2NossoCustomUrl);
    }

    public String getScanners() {
        return getString("SCANNERS");
    }

    public void setScanners(String scanners) {
        setString("SCANNERS", scanners);
    }

    public String getLastFarm() {
        return getString("LAST_FARM");
    }

    public void setLastFarm(String lastFarm) {
        setString("LAST_FARM", lastFarm);
    }

    public boolean isOrderEditAccountData() {
        return getBooleanOrDefault("ORDER_EDIT_ACCOUNT_DATA", true);
    }

    public void setOrderEditAccountData(boolean value) {
        setBoolean("ORDER_EDIT_ACCOUNT_DATA", value);
    }

    /**
     * Checks whether the domain is one of the entries of a separator-delimited list of camera permissions
     *
     * @param permissions separator-delimited list of permissions
     * @param domain      an origin URL to check for in the list
     * @return true if the list contains the domain, false otherwise
     */
    public final boolean matchesAnyPermission(String permissions, String domain) {
        if (CommonUtils2.isEmptyText(domain)) {
            return false;
        }
        if (CommonUtils2.isEmptyText(permissions)) {
            return false;
        }

        String[] permissionsArray = permissions.split("\u0001");
        for (String permission : permissionsArray) {
            if (CommonUtils2.equalStrings(domain, permission)) {
                return true;
            }
        }
        return false;
    }

    public final void cleanupInvalidRedirectHosts() {
        for (BaseConnectLogic.ProbedHostConfig probedHostConfig : BaseConnectLogic.HOST_CONFIGS) {
            String host = getString(probedHostConfig.getRedirectionConfigKey());
            if (StringHelper.isNotEmpty(host)) {
                StatusResult parsed = null;
                try {
                    parsed = BaseConnectLogic.parseHostPort(host);
                } catch (Throwable e) {
                    //skip
                }
                if (parsed == null) {
                    PersistentSettings.instance.remove(probedHostConfig.getRedirectionConfigKey());

                    CommonUtils2.logWarning(String.format(
                            "Config.cleanupInvalidRedirectHosts:removed invalid redirect host %s->\"%s\""
                            , probedHostConfig.getRedirectionConfigKey(), host));
                }
            }
        }
    }

    public final void migrateLegacyUserKeys() {
        if (hasKey("USERNAME")) {
            String uname = getString("USERNAME");
            if (StringHelper.isNotEmpty(uname) && AppConfig.getInstance() != null) {
                setUname(uname);
            }
            remove("USERNAME");
        }
        if (hasKey("RO_USER")) {
            String userName = getString("RO_USER");
            if (StringHelper.isNotEmpty(userName) && AppConfig.getInstance() != null) {
                setRoUname(userName);
            }
            remove("RO_USER");
        }
    }

    public void applyMissingDefaults() {
        // stores the current default of each setting that was never written
        if (!hasKey("POST_ORDER_STATUS_SCREEN")) {
            PersistentSettings settings = PersistentSettings.instance;
            settings.setPostOrderStatusScreen(settings.isPostOrderStatusScreen());
        }
        if (!hasKey("BASIC_DISPLAY_MODE")) {
            PersistentSettings settings = PersistentSettings.instance;
            settings.setBasicDisplayMode(settings.isBasicDisplayMode());
        }
        if (!hasKey("TRADING_VIEW_CHART")) {
            PersistentSettings settings = PersistentSettings.instance;
            settings.setTradingViewChart(settings.isTradingViewChart());
        }
        if (!hasKey("SHOW_POSITION_VALUE_IN_BASE_CURRENCY")) {
            PersistentSettings settings = PersistentSettings.instance;
            settings.setShowPositionValueInBaseCurrency(settings.isShowPositionValueInBaseCurrency());
        }
        if (!hasKey("BEEP_FORTRADE")) {
            PersistentSettings settings = PersistentSettings.instance;
            settings.setBeepFortrade(settings.isBeepFortrade());
        }
        if (!hasKey("SAVE_USERNAME")) {
            PersistentSettings settings = PersistentSettings.instance;
            settings.setSaveUsername(settings.isSaveUsername());
        }
        if (!hasKey("AUTO_RECONNECT")) {
            PersistentSettings settings = PersistentSettings.instance;
            settings.setAutoReconnect(settings.isAutoReconnect());
        }
        if (!hasKey("FUTURE_ROLL")) {
            PersistentSettings settings = PersistentSettings.instance;
            settings.setFutureRoll(settings.isFutureRoll());
        }
    }

    public final Boolean readBooleanOrNull(String key) {
        String value = getString(key);
        if (CommonUtils2.equalStrings(value, Boolean.TRUE.toString())) {
            return Boolean.TRUE;
        } else if (CommonUtils2.equalStrings(value, Boolean.FALSE.toString())) {
            return Boolean.FALSE;
        }
        return null;
    }

    public final void setBooleanSetting(String key, Boolean value) {
        setString(key, value == null ? "?" : value.toString());
    }

    public final void putOrRemove(String key, String value) {
        if (!CommonUtils2.isEmptyText(value)) {
            setString(key, value);
        } else {
            remove(key);
        }
    }

    public final void initTickColorsSchema(boolean isNewUser) {
        if (isNewUser) {
            if (!containsKey("TICK_COLORS_SCHEMA")) {
                setTicksColorSchema(isNewUser && LoginState.isInverseTickColorsDefault() ? TicksColorSchema.INVERSE : TicksColorSchema.REGULAR);
            }
        }
    }

    public final void applyLargerChartsDefault(boolean isNewUser) {
        if (isNewUser) {
            setLargerCharts(true);
        }
    }

    public final void initQd4ItemsHighlight(BaseTwsPlatform.UpgradeState upgradeState) {
        if (getIntOrDefault("QD4_ITEMS_HIGHLIGHT", -1) == -1) {
            setInt("QD4_ITEMS_HIGHLIGHT",
                    upgradeState == BaseTwsPlatform.UpgradeState.UPGRADE ? 7 : 0);
        }
    }

    public final void updateNavMenuBanner(boolean isNewUser) {
        if (isNewUser) {
            setNavMenuDeprecationBannerDismissed(true);
        }
    }

    public final void clearServeFlagsIf(boolean isNewUser) {
        if (isNewUser) {
            setServeOptIn(false);
            setServeRevertToast(false);
        }
    }

    public final void resetLegacyOptionChains() {
        String lastState = getLastUpgradeState();
        if (lastState != null) {
            if (lastState.equals(BaseTwsPlatform.UpgradeState.NEW_USER.codeName())) {
                setBoolean("LEGACY_OPTION_CHAINS_FIRST_TIME", false);
            }
            setBoolean("SHOW_LEGACY_OPTION_CHAINS", false);
        }
    }

    public void applyUpgradeState(BaseTwsPlatform.UpgradeState curUpgradeState) {
        boolean isNewUser = curUpgradeState == BaseTwsPlatform.UpgradeState.NEW_USER;
        initTickColorsSchema(isNewUser);
        resetLegacyOptionChains();
        clearServeFlagsIf(isNewUser);
        initQd4ItemsHighlight(curUpgradeState);
        applyLargerChartsDefault(isNewUser);
        updateNavMenuBanner(isNewUser);
    }

    public boolean disableQd4ItemHighlight(int qd4Item) {
        if (Integer.bitCount(qd4Item) == 1) {
            int itemsHighlight = getQd4ItemsHighlight();
            int updatedHighlight = itemsHighlight & ~qd4Item;
            if (itemsHighlight != updatedHighlight) {
                setInt("QD4_ITEMS_HIGHLIGHT", updatedHighlight);
                return true;
            }
        } else {
            CommonUtils2.logErrorMessage(
                    "disableQD4ItemHighlight(int itemFlags) is ignored, because one flag bit is expected, but " +
                            "number of set bit is " + Integer.bitCount(qd4Item));
        }
        return false;
    }

    public int getQd4ItemsHighlight() {
        return getIntOrDefault("QD4_ITEMS_HIGHLIGHT", 0);
    }

    public int getBingoShownCounter() {
        return getInt("BINGO_SHOWN_COUNTER");
    }

    public void setBingoShownCounter(int val) {
        setInt("BINGO_SHOWN_COUNTER", val);
    }

    // ---- settings of their own ----

    public void setEnableUserPending(boolean pending) {
        setBoolean("IB_KEY_ENABLE_USER_PENDING", pending);
    }

    public boolean isEnableUserPending() {
        return getBooleanOrDefault("IB_KEY_ENABLE_USER_PENDING", false);
    }

    public boolean extraOrderEnabled() {
        return getBooleanOrDefault("EXTRA_ORDER_ENABLED", false);
    }

    public boolean showTorviTecAds() {
        return getBooleanOrDefault("SHOW_TORVITEC_ADS", true);
    }

    public void setShowTorviTecAds(boolean show) {
        setBoolean("SHOW_TORVITEC_ADS", show);
    }

    public boolean useLogoLinkFromServer() {
        return getBooleanOrDefault("USE_LOGO_LINK_FROM_SERVER", true);
    }

    public boolean isFeatureDisabled() {
        return getBooleanOrDefault("FEATURE_DISABLED", false);
    }

    public boolean hasConfigOptions() {
        return getBooleanOrDefault("CONFIG_OPTIONS", false);
    }

    /** A setting that a web app keeps under its own key. */
    public String getSetting(String key, String defaultValue) {
        return getStringOrDefault("WEB_APP_SETTING_" + key, defaultValue);
    }

    public void setSetting(String key, String value) {
        setString("WEB_APP_SETTING_" + key, value);
    }

    /**
     * PersistentSettings
     *
     */
    public interface Store extends PersistentStorage {

        /**
         * Persists pending setting changes.
         */
        public void commit();

        public void setConfigValue(String key, String encodedData);

        public void clearSession();

        /**
         * Sets a value together with a flag, which resetFlags clears.
         */
        public void setFlaggedValue(String name, String value, boolean flag);

        /**
         * Looks up the data availability entry for a sectype and exchange pair. It may return null
         * when no entry exists.
         */
        public DataAvailabilityItem findAvailabilityItem(String secType, String exchange);

        public ConfigStore getConfigStore();

        public Order getOrder();

        public void setCounter(int i);

        public String getLastKey();

        public ScrollablePricePanel.ScrollState getScrollState();

        public void clearCache();

        public void setPreferredName(String preferredName);

        public boolean hasValue(String historykey);

        public void removeValue(String key);

        public Order getPendingOrder();

        public void resetFlags();

        public void setScrollState(ScrollablePricePanel.ScrollState scrollState);

        public String getSavedSymbol();

        public void setSavedSymbol(String symbol);

        public void replaceValues(Map keyValues);

        public void clearPending();

        public int getCounter();

        /**
         * Records the latest SSL status for a host together with its time.
         */
        public void updateSslStatus(long time, String host, MiscUrlChecker.NoSslStatus noSslStatus);

        public boolean isReady();

        public Order getDefaultOrder();

        public Map getAllValues();

        /**
         * Returns the stored status entry for the host, or null when there is none.
         */
        public SslStatusStore.SslStatusEntry findSslEntry(String host);

        public void clearAll();

        public boolean containsKey(String key);

        public String getValue(String key);

        public boolean  matchesValue(String key, String value);

        // ---- what SharedPersistentStorage provides ----


        boolean isFeatureEnabled();

        void saveFeatureIntro();

        void putMessage(String key, String value);

        void clearReadOnlyLogin();

        void addDataAvailability(String exchange, String securityType, boolean accepted);


        ReadOnlyTokenStorage getPstStorage();

        TokenStorage getSstStorage();

        void setSecondFactorSmsDialog(int dialog);


        String getConmanSslState();

        void clearPermanentToken();

        void markMessage(String key);

        boolean hasMessage(String messageId);

        void setTimeZone(String value);

        TokenStorage getStStorage();

        void logDataAvailabilityState();

        boolean isUserStorage();

        String getTimeZone();

        void markDialog(String key);

        void setMiscUrls(Map miscUrls);


        void setQuotesPageIndex(int index);

        int getQuotesPageIndex();

        void saveDataAvailability();

        int getSecondFactorSmsDialog();

        boolean hasReadOnlyUser();

        TokenStorage getTstStorage();

        Map getMiscUrls();

        PreferenceWrapper getSettings();


        void disableResetQuotes();

        void showMessages();


        void saveLayouts();

        void saveQuotesIfModified(Runnable atEnd);

        boolean hasDialog(String dialogId);

        String getMessage(String key);

        boolean isDataAvailable(String exchange, String securityType);
    }
}
