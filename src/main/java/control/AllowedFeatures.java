package control;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import AlvoVik.IPlatformAccessor;

/**
 * The features this session may use: the ones the server granted at login (and later switches),
 * and the ones that come with the application that this build is.
 */
public class AllowedFeatures {
	private static final boolean IMPACT_APP = AppType.currentApp() != AppType.ATWS;
	private static final boolean GLOBAL_TRADER_APP = AppType.currentApp() == AppType.GLOBAL_TRADER || AppType.currentApp() == AppType.HSBC;
	private static final boolean HSBC_APP = AppType.currentApp() == AppType.HSBC;
	/** This build is not the one made for the mainland China market. */
	private static final boolean CN_BUILD = false;

	// Read by Kotlin callers as properties; the same values as the methods of the same names.
	public static final boolean isImpact = IMPACT_APP;
	public static final boolean isGlobalTrader = GLOBAL_TRADER_APP;
	public static final boolean isHsbcGlobalTraderOnly = HSBC_APP;
	public static final boolean isGlobalTraderOnly = AppType.currentApp() == AppType.GLOBAL_TRADER;
	public static final boolean isHsbcGlobalTraderForImpact = HSBC_APP;

	public static final Feature READ_WRITE = new Feature( "READ_WRITE" );
	public static final Feature HOT_BACKUP = new Feature( "HOT_BACKUP" );
	public static final Feature DEBUG_BADGES = new Feature( "DEBUG_BADGES" );
	public static final Feature PRIVACY_MODE = new Feature( "PRIVACY_MODE" );
	public static final Feature EU_COST_REPORT_SIMULATION = new Feature( "EU_COST_REPORT_SIMULATION" );
	public static final Feature RATING_WIZARD_WEBAPP = new Feature( "RATING_WIZARD_WEBAPP" );
	public static final Feature DEBUG_WEBAPP_URL = new Feature( "DEBUG_WEBAPP_URL" );
	public static final Feature TWS_REFER_FRIEND_UI = new Feature( "TWS_REFER_FRIEND_UI" );
	public static final Feature SSO_FAQ = new Feature( "SSO_FAQ" );
	public static final Feature SHOW_FUNDS_ON_HOLD = new Feature( "SHOW_FUNDS_ON_HOLD" );
	public static final Feature PRICE_ALGO_ATTRIBUTE = new Feature( "PRICE_ALGO_ATTRIBUTE" );
	public static final Feature PHYSICAL_DELIVERY = new Feature( "PHYSICAL_DELIVERY" );
	public static final Feature OPTION_ANALYSIS_WEBAPP = new Feature( "OPTION_ANALYSIS_WEBAPP" );
	public static final Feature IMPACT_REFER_FRIEND_UI = new Feature( "IMPACT_REFER_FRIEND_UI" );
	public static final Feature FORCE_NIGHTLY_REUTERS_ENV = new Feature( "FORCE_NIGHTLY_REUTERS_ENV" );
	public static final Feature FAQ_MENU_WB = new Feature( "FAQ_MENU_WB" );
	public static final Feature EXIT_STRATEGY_TOOL = new Feature( "EXIT_STRATEGY_TOOL" );
	public static final Feature ENFORCE_OATS_ACCOUNTS = new Feature( "ENFORCE_OATS_ACCOUNTS" );
	public static final Feature DISCOVER_TOOL = new Feature( "DISCOVER_TOOL" );
	public static final Feature ASYNC_TOAST = new Feature( "ASYNC_TOAST" );
	public static final Feature ADVANCED_SCANNER = new Feature( "ADVANCED_SCANNER" );
	private static final Feature RESTRICTED_MODE = new Feature( "RESTRICTED_MODE" );
	private static final Feature RECURRING_INVESTMENTS = new Feature( "RECURRING_INVESTMENTS" );
	private static final Feature INTERACTIVE_ADVISORS = new Feature( "INTERACTIVE_ADVISORS" );
	private static final Feature CONTRACT_DETAILS_PAGING = new Feature( "CONTRACT_DETAILS_PAGING" );
	private static final Feature PROMO_PUSH = new Feature( "PROMO_PUSH" );
	private static final Feature PERFORMANCE_DETAILS = new Feature( "PERFORMANCE_DETAILS" );
	private static final Feature MONOLITH_WEBAPP = new Feature( "MONOLITH_WEBAPP" );
	private static final Feature GSTAT_MAINTENANCE = new Feature( "GSTAT_MAINTENANCE" );
	private static final Feature FEATURES_HELPER = new Feature( "FEATURES_HELPER" );
	private static final Feature DEMO = new Feature( "DEMO" );
	private static final Feature ZENITH_AUTH = new Feature( "ZENITH_AUTH" );
	private static final Feature OPTIONS = new Feature( "OPTIONS" );
	private static final Feature NON_DISMISSIBLE_FLOW = new Feature( "NON_DISMISSIBLE_FLOW" );
	private static final Feature NEWS3_WEBAPP = new Feature( "NEWS3_WEBAPP" );
	private static final Feature MARGIN_INFO = new Feature( "MARGIN_INFO" );
	private static final Feature JALTA_VIO_ONLY = new Feature( "JALTA_VIO_ONLY" );
	private static final Feature THIRD_PARTY_LOGIN = new Feature( "THIRD_PARTY_LOGIN" );
	private static final Feature SWAP = new Feature( "SWAP" );
	private static final Feature SINGLE_SIDE_OPTION_CHAIN = new Feature( "SINGLE_SIDE_OPTION_CHAIN" );
	private static final Feature RECOVERY_CHECK = new Feature( "RECOVERY_CHECK" );
	private static final Feature QD4_FUT_SPREADS = new Feature( "QD4_FUT_SPREADS" );
	private static final Feature OPTIONS_PROMO_WEBAPP = new Feature( "OPTIONS_PROMO_WEBAPP" );
	private static final Feature OE2_ACCOUNT_SELECTOR = new Feature( "OE2_ACCOUNT_SELECTOR" );
	private static final Feature OAUTH_DH = new Feature( "OAUTH_DH" );
	private static final Feature LENS = new Feature( "LENS" );
	private static final Feature IGNORE_FX_PORTFOLIO = new Feature( "IGNORE_FX_PORTFOLIO" );
	private static final Feature DIVIDEND_HISTORY = new Feature( "DIVIDEND_HISTORY" );
	private static final Feature ACCOUNT_MENU = new Feature( "ACCOUNT_MENU" );
	private static final Feature ACCOUNT_DAILY_PNL = new Feature( "ACCOUNT_DAILY_PNL" );
	private static final Feature CYNE_FEN = new Feature( "CYNE_FEN" );
	private static final Feature LORVA_VIA = new Feature( "LORVA_VIA" );
	private static final Feature LORVA_VIA_MIGRATION = new Feature( "LORVA_VIA_MIGRATION" );
	private static final Feature PARTITIONS = new Feature( "PARTITIONS" );
	private static final Feature COST_DATA = new Feature( "COST_DATA" );
	private static final Feature DELIVERY = new Feature( "DELIVERY" );
	private static final Feature MARGIN_DATA = new Feature( "MARGIN_DATA" );
	private static final Feature PNL_DETAILS = new Feature( "PNL_DETAILS" );
	private static final Feature EXTRA_ORDER = new Feature( "EXTRA_ORDER" );
	private static final Feature CLOUD = new Feature( "CLOUD" );
	private static final Feature IBOT_SHORTCUTS = new Feature( "IBOT_SHORTCUTS" );
	private static final Feature LITE_PRO_ICON = new Feature( "LITE_PRO_ICON" );
	private static final Feature LITE_USER = new Feature( "LITE_USER" );
	private static final Feature POSITION_AGGREGATION_CONTEXT = new Feature( "POSITION_AGGREGATION_CONTEXT" );
	private static final Feature READ_ONLY_SWITCH = new Feature( "READ_ONLY_SWITCH" );
	private static final Feature SHOW_POSITION_AGGREGATION_CONTEXT = new Feature( "SHOW_POSITION_AGGREGATION_CONTEXT" );
	private static final Feature TAX_OPTIMIZER_WEBAPP = new Feature( "TAX_OPTIMIZER_WEBAPP" );
	private static final Feature TOKEN_INFO = new Feature( "TOKEN_INFO" );
	private static final Feature WEB_ACCESS = new Feature( "WEB_ACCESS" );
	private static final Feature ORDER_PREVIEW = new Feature( "ORDER_PREVIEW" );
	private static final Feature SIMPLIFIED_MODE = new Feature( "SIMPLIFIED_MODE" );
	private static final Feature SUPPRESS_HIGHLIGHT = new Feature( "SUPPRESS_HIGHLIGHT" );

	private static final Feature ADS_ALLOWED = new Feature( "ADS_ALLOWED" );
	private static final Feature CLOSE_POSITION = new Feature( "CLOSE_POSITION" );
	private static final Feature LIQUIDATION_TRADES = new Feature( "LIQUIDATION_TRADES" );
	private static final Feature LORRE_VIK = new Feature( "LORRE_VIK" );
	private static final Feature TAX_OPTIMIZER = new Feature( "TAX_OPTIMIZER" );
	private static final Feature TWS_PUSH = new Feature( "TWS_PUSH" );
	private static final Feature WEB_OPTION_CHAINS = new Feature( "WEB_OPTION_CHAINS" );
	private static final Feature ACCOUNT_NAMES = new Feature( "ACCOUNT_NAMES" );
	private static final Feature CONVERSION = new Feature( "CONVERSION" );
	private static final Feature DALBE_DEX = new Feature( "DALBE_DEX" );
	private static final Feature FEEDBACK = new Feature( "FEEDBACK" );
	private static final Feature FUTURES = new Feature( "FUTURES" );
	private static final Feature NON_ASCII_INPUT = new Feature( "NON_ASCII_INPUT" );
	private static final Feature SAVE_WATCHLISTS = new Feature( "SAVE_WATCHLISTS" );
	private static final Feature TRADE = new Feature( "TRADE" );
	private static final Feature USE_SCANNERS = new Feature( "USE_SCANNERS" );
	private static final Feature CRYPTO_ALLOWED = new Feature( "CRYPTO_ALLOWED" );
	private static final Feature CRYPTO_PLUS_ALLOWED = new Feature( "CRYPTO_PLUS_ALLOWED" );
	private static final Feature EASY_ACCESS_SUPPORTED = new Feature( "EASY_ACCESS_SUPPORTED" );
	private static final Feature EXCHANGE_CODES_ALLOWED = new Feature( "EXCHANGE_CODES_ALLOWED" );
	private static final Feature FORECAST_TRADER_SUPPORTED = new Feature( "FORECAST_TRADER_SUPPORTED" );
	private static final Feature CONNECTION = new Feature( "CONNECTION" );
	private static final Feature POSITION_LIMIT = new Feature( "POSITION_LIMIT" );
	private static final Feature WEB_PORTFOLIO_ENABLED = new Feature( "WEB_PORTFOLIO_ENABLED" );
	private static final Feature ADDITIONAL_QUOTE = new Feature( "ADDITIONAL_QUOTE" );
	private static final Feature EXTENDED_FIELD_SUPPORT = new Feature( "EXTENDED_FIELD_SUPPORT" );
	private static final Feature EXTENDED_QUOTE = new Feature( "EXTENDED_QUOTE" );
	private static final Feature ALLOW_HALTED = new Feature( "ALLOW_HALTED" );
	private static final Feature APP_MODE = new Feature( "APP_MODE" );
	private static final Feature APPLICANT = new Feature( "APPLICANT" );
	private static final Feature APPLICATION_INCOMPLETE = new Feature( "APPLICATION_INCOMPLETE" );
	private static final Feature ATWS_OPTION_EXERCISE_ALLOWED = new Feature( "ATWS_OPTION_EXERCISE_ALLOWED" );
	private static final Feature BOND_TRADING = new Feature( "BOND_TRADING" );
	private static final Feature CACHED_ENABLED = new Feature( "CACHED_ENABLED" );
	private static final Feature CALENDAR = new Feature( "CALENDAR" );
	private static final Feature CASH = new Feature( "CASH" );
	private static final Feature CCP_SCANNERS = new Feature( "CCP_SCANNERS" );
	private static final Feature CCP_SCANNERS_ALLOWED = new Feature( "CCP_SCANNERS_ALLOWED" );
	private static final Feature CCP_WATCHLISTS_ALLOWED = new Feature( "CCP_WATCHLISTS_ALLOWED" );
	private static final Feature CHART_TRADER = new Feature( "CHART_TRADER" );
	private static final Feature CHECK_DEPOSIT_ALLOWED = new Feature( "CHECK_DEPOSIT_ALLOWED" );
	private static final Feature CLOSE_ALL_ENABLED = new Feature( "CLOSE_ALL_ENABLED" );
	private static final Feature CLOUD_ALLOWED = new Feature( "CLOUD_ALLOWED" );
	private static final Feature COMBO_SUPPORTED = new Feature( "COMBO_SUPPORTED" );
	private static final Feature COMMISSION_SHOWN = new Feature( "COMMISSION_SHOWN" );
	private static final Feature COMPANY_NAME_SEARCH = new Feature( "COMPANY_NAME_SEARCH" );
	private static final Feature CONFIGURE_ALLOWED = new Feature( "CONFIGURE_ALLOWED" );
	private static final Feature CONTRACT_DETAILS_FOUR = new Feature( "CONTRACT_DETAILS_FOUR" );
	private static final Feature CONTRACT_DETAILS_FOUR_ONLY = new Feature( "CONTRACT_DETAILS_FOUR_ONLY" );
	private static final Feature CONTRACT_PNL = new Feature( "CONTRACT_PNL" );
	private static final Feature CONVERSION_ENABLED = new Feature( "CONVERSION_ENABLED" );
	private static final Feature COOKIE_LOGGING_ENABLED = new Feature( "COOKIE_LOGGING_ENABLED" );
	private static final Feature CQE = new Feature( "CQE" );
	private static final Feature CRYPTO = new Feature( "CRYPTO" );
	private static final Feature CRYPTO_PLUS = new Feature( "CRYPTO_PLUS" );
	private static final Feature CRYPTO_SUPPORTED = new Feature( "CRYPTO_SUPPORTED" );
	private static final Feature DAILY_PNL_ENABLED = new Feature( "DAILY_PNL_ENABLED" );
	private static final Feature DALBE_DEX_ALLOWED = new Feature( "DALBE_DEX_ALLOWED" );
	private static final Feature DEBUG_PNL = new Feature( "DEBUG_PNL" );
	private static final Feature DELAYED_ALLOWED = new Feature( "DELAYED_ALLOWED" );
	private static final Feature EXTENDED_DATA_ENABLED = new Feature( "EXTENDED_DATA_ENABLED" );
	private static final Feature EXTENDED_MODE = new Feature( "EXTENDED_MODE" );
	private static final Feature EXTRA_INFO_ALLOWED = new Feature( "EXTRA_INFO_ALLOWED" );
	private static final Feature FA_USER = new Feature( "FA_USER" );
	private static final Feature FAB_SUPPORTED = new Feature( "FAB_SUPPORTED" );
	private static final Feature FAQ_LINK_ENABLED = new Feature( "FAQ_LINK_ENABLED" );
	private static final Feature FULL_DESCRIPTION = new Feature( "FULL_DESCRIPTION" );
	private static final Feature FUTURES_DISAMBIGUATION = new Feature( "FUTURES_DISAMBIGUATION" );
	private static final Feature FX_CONVERSION = new Feature( "FX_CONVERSION" );
	private static final Feature GFIS_ENABLED = new Feature( "GFIS_ENABLED" );
	private static final Feature HIGHLIGHT_DISABLED = new Feature( "HIGHLIGHT_DISABLED" );
	private static final Feature HOMEPAGE_CONFIG_SCREEN = new Feature( "HOMEPAGE_CONFIG_SCREEN" );
	private static final Feature IMPACT_DASHBOARD = new Feature( "IMPACT_DASHBOARD" );
	private static final Feature IMPACT_NOT_GLOBAL_TRADER_ALLOWED = new Feature( "IMPACT_NOT_GLOBAL_TRADER_ALLOWED" );
	private static final Feature LINKED_ENABLED = new Feature( "LINKED_ENABLED" );
	private static final Feature LITE_MODE = new Feature( "LITE_MODE" );
	private static final Feature LIVE = new Feature( "LIVE" );
	private static final Feature LIVE_ALLOWED = new Feature( "LIVE_ALLOWED" );
	private static final Feature LORRE_VIK_ALLOWED = new Feature( "LORRE_VIK_ALLOWED" );
	private static final Feature LORRE_VIK_ENABLED = new Feature( "LORRE_VIK_ENABLED" );
	private static final Feature MOBILE_TRADING_ASSISTANT = new Feature( "MOBILE_TRADING_ASSISTANT" );
	private static final Feature MULTI_ACCOUNT = new Feature( "MULTI_ACCOUNT" );
	private static final Feature MULTIPLE_EXTERNAL_HOLDERS = new Feature( "MULTIPLE_EXTERNAL_HOLDERS" );
	private static final Feature NIGHTLY = new Feature( "NIGHTLY" );
	private static final Feature OPTION_EXERCISE_ALLOWED = new Feature( "OPTION_EXERCISE_ALLOWED" );
	private static final Feature OPTION_EXERCISE_DISABLED = new Feature( "OPTION_EXERCISE_DISABLED" );
	private static final Feature OPTION_ROLL = new Feature( "OPTION_ROLL" );
	private static final Feature OPTION_TRADING_ENABLED = new Feature( "OPTION_TRADING_ENABLED" );
	private static final Feature OPTIONS_DISABLED = new Feature( "OPTIONS_DISABLED" );
	private static final Feature OPTIONS_WIZARD = new Feature( "OPTIONS_WIZARD" );
	private static final Feature ORDERS_ALLOWED = new Feature( "ORDERS_ALLOWED" );
	private static final Feature PAPER_ACCOUNT = new Feature( "PAPER_ACCOUNT" );
	private static final Feature PARTITION_PORTFOLIO = new Feature( "PARTITION_PORTFOLIO" );
	private static final Feature PENDING_SUPPORTED = new Feature( "PENDING_SUPPORTED" );
	private static final Feature PORTFOLIO_ALLOWED = new Feature( "PORTFOLIO_ALLOWED" );
	private static final Feature PORTFOLIO_ENABLED = new Feature( "PORTFOLIO_ENABLED" );
	private static final Feature POSITION_CLOSE_ALLOWED = new Feature( "POSITION_CLOSE_ALLOWED" );
	private static final Feature POSITIONS_ENABLED = new Feature( "POSITIONS_ENABLED" );
	private static final Feature POST_TRADE_WEB_APP = new Feature( "POST_TRADE_WEB_APP" );
	private static final Feature PUSH_ALLOWED = new Feature( "PUSH_ALLOWED" );
	private static final Feature QUOTE_INFO_PERMISSIONS = new Feature( "QUOTE_INFO_PERMISSIONS" );
	private static final Feature REDIRECTED = new Feature( "REDIRECTED" );
	private static final Feature RESEARCH = new Feature( "RESEARCH" );
	private static final Feature RESTORING = new Feature( "RESTORING" );
	private static final Feature RESTRICTED_TRADING = new Feature( "RESTRICTED_TRADING" );
	private static final Feature REUTERS = new Feature( "REUTERS" );
	private static final Feature SESSION_ID_ENABLE_USER_ALLOWED = new Feature( "SESSION_ID_ENABLE_USER_ALLOWED" );
	private static final Feature SEVEN_DAYS_TRADES = new Feature( "SEVEN_DAYS_TRADES" );
	private static final Feature SHARING_SUPPORTED = new Feature( "SHARING_SUPPORTED" );
	private static final Feature SHORT_NAME_ENABLED = new Feature( "SHORT_NAME_ENABLED" );
	private static final Feature SHOW_POSITION_VALUES_BASE_CURRENCY = new Feature( "SHOW_POSITION_VALUES_BASE_CURRENCY" );
	private static final Feature SHOW_WEB_NEWS = new Feature( "SHOW_WEB_NEWS" );
	private static final Feature SNAPSHOT_ENABLED = new Feature( "SNAPSHOT_ENABLED" );
	private static final Feature SOCIAL_MEDIA_SHARING = new Feature( "SOCIAL_MEDIA_SHARING" );
	private static final Feature SOLVA_LIX_ENABLED = new Feature( "SOLVA_LIX_ENABLED" );
	private static final Feature SOLVA_LIX_WEB_APP = new Feature( "SOLVA_LIX_WEB_APP" );
	private static final Feature STOCK_SCANNERS = new Feature( "STOCK_SCANNERS" );
	private static final Feature STRATEGY_ENABLED = new Feature( "STRATEGY_ENABLED" );
	private static final Feature STUDY_CONFIG = new Feature( "STUDY_CONFIG" );
	private static final Feature TAB_DETAILS_ENABLED = new Feature( "TAB_DETAILS_ENABLED" );
	private static final Feature TEMPLATE_SUPPORTED = new Feature( "TEMPLATE_SUPPORTED" );
	private static final Feature THEME_INVERSION = new Feature( "THEME_INVERSION" );
	private static final Feature TRADING_SETTINGS = new Feature( "TRADING_SETTINGS" );
	private static final Feature TRADING_PERMISSIONS = new Feature( "TRADING_PERMISSIONS" );
	private static final Feature USER_APPLICATION_STATUS_CHECKED = new Feature( "USER_APPLICATION_STATUS_CHECKED" );
	private static final Feature VELVATIA = new Feature( "VELVATIA" );
	private static final Feature WATCHLIST_LIBRARY_ENABLED = new Feature( "WATCHLIST_LIBRARY_ENABLED" );
	private static final Feature WEB_APP_COMBO_ENABLED = new Feature( "WEB_APP_COMBO_ENABLED" );
	private static final Feature MTA_ALLOWED = new Feature( "MTA_ALLOWED" );
	private static final Feature OPEN_FYI_ON_LOGIN = new Feature( "OPEN_FYI_ON_LOGIN" );
	private static final Feature POSITION_DETAILS_ENABLED = new Feature( "POSITION_DETAILS_ENABLED" );
	private static final Feature PRICE_CAP_PRESETS_ENABLED = new Feature( "PRICE_CAP_PRESETS_ENABLED" );
	private static final Feature PUSH_STATUS_TO_WEB_APP = new Feature( "PUSH_STATUS_TO_WEB_APP" );
	private static final Feature RECONNECT_SECURITY_ENABLED = new Feature( "RECONNECT_SECURITY_ENABLED" );
	private static final Feature ROW_SELECTION_ENABLED = new Feature( "ROW_SELECTION_ENABLED" );
	private static final Feature ALL_ACCOUNT_ALIAS = new Feature( "ALL_ACCOUNT_ALIAS" );
	private static final Feature DIVIDENDS = new Feature( "DIVIDENDS" );
	private static final Feature MARGIN_IMPACT = new Feature( "MARGIN_IMPACT" );
	private static final Feature POSITION_PERCENT = new Feature( "POSITION_PERCENT" );
	private static final Feature EXTENDED_DESCRIPTION = new Feature( "EXTENDED_DESCRIPTION" );
	private static final Feature SUPPORTS_ALLOCATIONS = new Feature( "SUPPORTS_ALLOCATIONS" );
	private static final Feature SUPPORTS_RESTRICTED_FLAG = new Feature( "SUPPORTS_RESTRICTED_FLAG" );
	private static final Feature SUPPORTS_HOLDING_MAP = new Feature( "SUPPORTS_HOLDING_MAP" );
	private static final Feature HIDE_DISPLAY_KEY = new Feature( "HIDE_DISPLAY_KEY" );
	private static final Feature TECHNICAL_INDICATORS_ALLOWED = new Feature( "TECHNICAL_INDICATORS_ALLOWED" );
	private static final Feature TRANSACTIONS_ALLOWED = new Feature( "TRANSACTIONS_ALLOWED" );
	private static final Feature CODE_SEPARATOR = new Feature( "CODE_SEPARATOR" );
	private static final Feature COLUMN_ID_FOR_SERVER_SORT = new Feature( "COLUMN_ID_FOR_SERVER_SORT" );
	private static final Feature SCANNERS_WEB_APP = new Feature( "SCANNERS_WEB_APP" );
	private static final Feature SUBSCRIPTION_FOR_OPTIONS = new Feature( "SUBSCRIPTION_FOR_OPTIONS" );
	private static final Feature ACCOUNT_IDS = new Feature( "ACCOUNT_IDS" );
	private static final Feature EXTENDED_PREVIEW = new Feature( "EXTENDED_PREVIEW" );
	private static final Feature RS_SEPARATOR = new Feature( "RS_SEPARATOR" );
	private static final Feature WATCHLIST_SYNC_ENABLED = new Feature( "WATCHLIST_SYNC_ENABLED" );
	private static final Feature WRAPS_EU_COST_REPORT = new Feature( "WRAPS_EU_COST_REPORT" );
	private static final Feature DEBIT_CARD = new Feature( "DEBIT_CARD" );
	private static final Feature DIRECT_DEBIT = new Feature( "DIRECT_DEBIT" );
	private static final Feature DEPOSIT_CHECK = new Feature( "DEPOSIT_CHECK" );
	private static final Feature LORVA_VIA_ACCESS = new Feature( "LORVA_VIA_ACCESS" );

	private static final Feature TORTA_REX_EXPLORE = new Feature( "TORTA_REX_EXPLORE" );
	private static final Feature SOLVA_LIX_EXPLORE = new Feature( "SOLVA_LIX_EXPLORE" );
	private static final Feature CQE_WITHOUT_ZENTA_TOR = new Feature( "CQE_WITHOUT_ZENTA_TOR" );
	private static final Feature SELECTION_RESTRICTED = new Feature( "SELECTION_RESTRICTED" );
	private static final Feature MARKET_DATA_REQUEST = new Feature( "MARKET_DATA_REQUEST" );
	private static final Feature STRATEGY_GROUPING = new Feature( "STRATEGY_GROUPING" );
	private static final Feature SID_ACTIVATION = new Feature( "SID_ACTIVATION" );
	private static final Feature OPTIONS_PAGE = new Feature( "OPTIONS_PAGE" );
	private static final Feature IN_PLACE_REDIRECT = new Feature( "IN_PLACE_REDIRECT" );
	private static final Feature OPEN_PLUS_PENDING = new Feature( "OPEN_PLUS_PENDING" );
	private static final Feature APPLICATION_IN_PROGRESS = new Feature( "APPLICATION_IN_PROGRESS" );
	private static final Feature KEY_PROFILE_WEB_SECTION = new Feature( "KEY_PROFILE_WEB_SECTION" );
	private static final Feature HOT_NEWS = new Feature( "HOT_NEWS" );
	private static final Feature REUTERS2_SECTIONS = new Feature( "REUTERS2_SECTIONS" );
	private static final Feature TELEMETRY = new Feature( "TELEMETRY" );
	private static final Feature ASK_IBOT_ENABLED = new Feature( "ASK_IBOT_ENABLED" );
	private static final Feature COMMISSION_PREVIEW_ENABLED = new Feature( "COMMISSION_PREVIEW_ENABLED" );
	private static final Feature EXCHANGE_CODES_ENABLED = new Feature( "EXCHANGE_CODES_ENABLED" );
	private static final Feature MID_PRICE_WEB_APP_ENABLED = new Feature( "MID_PRICE_WEB_APP_ENABLED" );
	private static final Feature POST_ORDER_STATUS_ENABLED = new Feature( "POST_ORDER_STATUS_ENABLED" );
	private static final Feature POST_TRADE_LINKS_ENABLED = new Feature( "POST_TRADE_LINKS_ENABLED" );
	private static final Feature PRESETS_ENABLED = new Feature( "PRESETS_ENABLED" );
	private static final Feature PRICE_CHART_ENABLED = new Feature( "PRICE_CHART_ENABLED" );
	private static final Feature TYPE_AHEAD = new Feature( "TYPE_AHEAD" );

	private final List<ResultHandler> m_listeners = new CopyOnWriteArrayList<>();
	private final Set<Feature> m_features = new HashSet<>();
	private boolean m_initialized;
	private long m_raltaRaSuppressTime;
	/** No message of the code carries it yet; false until one does. */
	private boolean m_enabled;
	/** No message of the code carries it yet; false until one does. */
	private boolean m_applicationHelperSupported;
	/** No message of the code carries it yet; false until one does. */
	private boolean m_allowed;

	/** A feature the server can grant to the session. */
	public static class Feature {
		private static final java.util.Map<String, Feature> s_byName = new java.util.HashMap<>();
		private final String m_name;

		Feature( String name ) {
			m_name = name;
			s_byName.put( name, this );
		}

		/** True when the current session holds the feature. */
		public boolean isEnabled() {
			return current().contains( this );
		}

		/** As isEnabled(), but the given default while no features were received yet. */
		public boolean isEnabled( boolean defaultValue ) {
			AllowedFeatures features = current();
			return features.isInitialized() ? features.contains( this ) : defaultValue;
		}

		public boolean isAllowed() {
			return isEnabled();
		}

		public boolean isAllowed( boolean defaultValue ) {
			return isEnabled( defaultValue );
		}

		public boolean allowed() {
			return isEnabled();
		}

		/** A feature that the session holds turns the given state on; else the state stays. */
		public boolean applyOverride( boolean state ) {
			return isEnabled() || state;
		}

		@Override
		public String toString() {
			return m_name;
		}
	}

	static AllowedFeatures current() {
		return Control.getInstance().getAllowedFeatures();
	}

	private static boolean has( Feature feature ) {
		return current().contains( feature );
	}

	public boolean contains( Feature feature ) {
		synchronized( m_features ) {
			return m_features.contains( feature );
		}
	}

	/** Grants the feature to the session. */
	public void update( Feature feature ) {
		synchronized( m_features ) {
			m_features.add( feature );
			m_initialized = true;
		}
	}

	public void addFeature( Feature feature ) {
		update( feature );
	}

	/**
	 * Grants the features that the login names (LoginResult.getAllowedFeatures, tag 7007: the
	 * features' names split by ',', a placeholder until the server's is known) and tells the
	 * listeners. A name that is no feature here is skipped.
	 */
	public void update( String names ) {
		if( names == null ) {
			return;
		}
		synchronized( m_features ) {
			for( String name : names.split( "," ) ) {
				Feature feature = Feature.s_byName.get( name.trim() );
				if( feature != null ) {
					m_features.add( feature );
				}
			}
			m_initialized = true;
		}
		notifyListeners();
	}

	/** Forgets the session's features, as on logout. */
	public void clear() {
		synchronized( m_features ) {
			m_features.clear();
			m_initialized = false;
		}
		m_raltaRaSuppressTime = 0;
	}

	public boolean isInitialized() {
		return m_initialized;
	}

	/** A session is read-only until the server grants it read-write. */
	public boolean isReadOnly() {
		return !contains( READ_WRITE );
	}

	public void setRaltaRaSuppressTime( long time ) {
		m_raltaRaSuppressTime = time;
	}

	public long getRaltaRaSuppressTime() {
		return m_raltaRaSuppressTime;
	}

	public boolean allowPartitions() {
		return contains( PARTITIONS );
	}

	public boolean allowsCostData() {
		return contains( COST_DATA );
	}

	public boolean allowsDelivery() {
		return contains( DELIVERY );
	}

	public boolean allowsMarginData() {
		return contains( MARGIN_DATA );
	}

	public boolean allowsPnlDetails() {
		return contains( PNL_DETAILS );
	}

	public boolean extraOrderSupported() {
		return contains( EXTRA_ORDER );
	}

	public boolean isCloudEnabled() {
		return contains( CLOUD );
	}

	public boolean isIbotShortcuts() {
		return contains( IBOT_SHORTCUTS );
	}

	public boolean isLiteProIconAllowed() {
		return contains( LITE_PRO_ICON );
	}

	public boolean isLiteUser() {
		return contains( LITE_USER );
	}

	public boolean isPhysicalDelivery() {
		return contains( PHYSICAL_DELIVERY );
	}

	public boolean isPositionAggregationContext() {
		return contains( POSITION_AGGREGATION_CONTEXT );
	}

	public boolean isReadOnlySwitchAllowed() {
		return contains( READ_ONLY_SWITCH );
	}

	public boolean isShowPositionAggregationContext() {
		return contains( SHOW_POSITION_AGGREGATION_CONTEXT );
	}

	public boolean isTaxOptimizerWebApp() {
		return contains( TAX_OPTIMIZER_WEBAPP );
	}

	public boolean isTokenInfoEnabled() {
		return contains( TOKEN_INFO );
	}

	public boolean isWebAccessEnabled() {
		return contains( WEB_ACCESS );
	}

	public boolean orderPreviewSupported() {
		return contains( ORDER_PREVIEW );
	}

	public boolean simplifiedModeSupported() {
		return contains( SIMPLIFIED_MODE );
	}

	public boolean suppressHighlight() {
		return contains( SUPPRESS_HIGHLIGHT );
	}

	public static boolean isImpact() {
		return isImpact;
	}

	public static boolean isGlobalTrader() {
		return isGlobalTrader;
	}

	public static boolean isHsbcGlobalTraderOnly() {
		return isHsbcGlobalTraderOnly;
	}

	public static boolean isGlobalTraderOnly() {
		return isGlobalTraderOnly;
	}

	public static boolean isHsbcGlobalTraderForImpact() {
		return isHsbcGlobalTraderForImpact;
	}

	public static boolean isHsbcGlobalTraderForPartition() {
		return HSBC_APP;
	}

	public static boolean isHsbc() {
		return HSBC_APP;
	}

	public static boolean isHsbcPersistent() {
		return HSBC_APP;
	}

	public static boolean isThemeChangeDisabled() {
		return HSBC_APP;
	}

	public static boolean isExternalBrowserRestricted() {
		return HSBC_APP;
	}

	public static boolean isExcludingHsbcGlobalTrader() {
		return !HSBC_APP;
	}

	public static boolean isGlobalTraderForCrypto() {
		return GLOBAL_TRADER_APP;
	}

	public static boolean isGlobalReferral() {
		return GLOBAL_TRADER_APP && !HSBC_APP;
	}

	public static boolean isCnBuild() {
		return CN_BUILD;
	}

	public static boolean allowWelcome() {
		return !CN_BUILD && !Control.isCustomBrand();
	}

	public static boolean isNotWhiteLabelOrCesRating() {
		return !Control.isCustomBrand();
	}

	public static boolean isNotWhiteLabelAccess() {
		return !Control.isCustomBrand();
	}

	public static boolean isTwoFactorSectionHidden() {
		return Control.isCustomBrand();
	}

	public static boolean isAlternativeBranding() {
		return Control.isCustomBrand();
	}

	public static boolean isBrandingAllowed() {
		return Control.isCustomBrand();
	}

	public static boolean isPartnerBrandedOnly() {
		return isPartnerEdition() && !IMPACT_APP;
	}

	public static boolean isPartnerBrandedImpact() {
		return isPartnerEdition() && IMPACT_APP;
	}

	public static boolean isPartnerEdition() {
		return Control.isCustomBrand() && !Control.isNonPartnerBuild();
	}

	public static boolean isPartnerRestricted() {
		return isPartnerEdition() && isRestrictedMode();
	}

	public static boolean isPartnerGlobalTraderOnly() {
		return isPartnerEdition() && isGlobalTraderOnly();
	}

	public static boolean useCompactCashRow() {
		return IMPACT_APP;
	}

	public static boolean isSimplifiedLogin() {
		return IMPACT_APP;
	}

	public static boolean isSimplifiedStyle() {
		return IMPACT_APP;
	}

	public static boolean isSimplifiedTradingUi() {
		return IMPACT_APP;
	}

	public static boolean useSecondaryLabel() {
		return IMPACT_APP;
	}

	public static boolean useLargeChangeText() {
		return IMPACT_APP;
	}

	public static boolean keepOrderScreenOnCancel() {
		return IMPACT_APP;
	}

	public static boolean isImpactSettingMigration() {
		return IMPACT_APP;
	}

	public static boolean useLinkIconSpans() {
		return !IMPACT_APP;
	}

	public static boolean useClassicLorvaViaIcon() {
		return !IMPACT_APP;
	}

	public static boolean useCancelOrderConfirmDialog() {
		return !IMPACT_APP;
	}

	public static boolean isImpactCyneFen() {
		return IMPACT_APP && has( CYNE_FEN );
	}

	public static boolean isLorvaViaEnabled() {
		return has( LORVA_VIA );
	}

	public static boolean showLorvaViaMigration() {
		return has( LORVA_VIA_MIGRATION );
	}

	public static boolean isRestrictedMode() {
		return has( RESTRICTED_MODE );
	}

	public static boolean isRecurringInvestments() {
		return has( RECURRING_INVESTMENTS );
	}

	public static boolean isInteractiveAdvisors() {
		return has( INTERACTIVE_ADVISORS );
	}

	public static boolean isContractDetailsPaging() {
		return has( CONTRACT_DETAILS_PAGING );
	}

	public static boolean isPromoPush() {
		return has( PROMO_PUSH );
	}

	public static boolean isPerformanceDetails() {
		return has( PERFORMANCE_DETAILS );
	}

	public static boolean isMonolithWebapp() {
		return has( MONOLITH_WEBAPP );
	}

	public static boolean isGstatMaintenance() {
		return has( GSTAT_MAINTENANCE );
	}

	public static boolean isFeaturesHelperFlag() {
		return has( FEATURES_HELPER );
	}

	public static boolean isDemo() {
		return has( DEMO );
	}

	/** The partner's build logs in only through the partner's DH login, read before any session. */
	public static boolean isZenithAuthEnabled() {
		return HSBC_APP || has( ZENITH_AUTH );
	}

	public static boolean isOptionsAllowed() {
		return has( OPTIONS );
	}

	public static boolean isNonDismissibleFlow() {
		return has( NON_DISMISSIBLE_FLOW );
	}

	public static boolean isNews3Webapp() {
		return has( NEWS3_WEBAPP );
	}

	public static boolean isMarginInfo() {
		return has( MARGIN_INFO );
	}

	public static boolean showJaltaVioOnly() {
		return has( JALTA_VIO_ONLY );
	}

	public static boolean isThirdPartyLoginMode() {
		return has( THIRD_PARTY_LOGIN );
	}

	public static boolean isSwapAllowed() {
		return has( SWAP );
	}

	public static boolean isSingleSideOptionChainAllowed() {
		return has( SINGLE_SIDE_OPTION_CHAIN );
	}

	public static boolean isRecoveryCheckEnabled() {
		return has( RECOVERY_CHECK );
	}

	public static boolean isQd4FutSpreads() {
		return has( QD4_FUT_SPREADS );
	}

	public static boolean isOptionsPromoWebapp() {
		return has( OPTIONS_PROMO_WEBAPP );
	}

	public static boolean isOe2AccountSelector() {
		return has( OE2_ACCOUNT_SELECTOR );
	}

	/** As isZenithAuthEnabled: the partner's build's login subscription is made before any session. */
	public static boolean isOauthDhEnabled() {
		return HSBC_APP || has( OAUTH_DH );
	}

	public static boolean isLensEnabled() {
		return has( LENS );
	}

	public static boolean isIgnoreFxPortfolio() {
		return has( IGNORE_FX_PORTFOLIO );
	}

	public static boolean isDividendHistory() {
		return has( DIVIDEND_HISTORY );
	}

	public static boolean isAccountMenu() {
		return has( ACCOUNT_MENU );
	}

	public static boolean isAccountDailyPnl() {
		return has( ACCOUNT_DAILY_PNL );
	}

	public boolean isLoginComplete() {
		return isLoggedIn() && !isWaitingForLogin();
	}

	public boolean isReady() {
		return isLoggedIn() && isDispatcherReady();
	}

	public boolean isBlocked() {
		return Control.getInstance().isBlocked();
	}

	public boolean isWaitingForLogin() {
		return Control.getInstance().isWaitingForLogin();
	}

	public boolean isDispatcherReady() {
		return Control.getInstance().isDispatcherReady();
	}

	public boolean isLoggedIn() {
		return Control.getInstance().isLoggedIn();
	}

	public boolean isConnected() {
		return Control.getInstance().isConnected();
	}

	public boolean adsAllowed() {
		return contains( ADS_ALLOWED );
	}

	public boolean allowClosePosition() {
		return contains( CLOSE_POSITION );
	}

	public boolean allowLiquidationTrades() {
		return contains( LIQUIDATION_TRADES );
	}

	public boolean allowLorreVik() {
		return contains( LORRE_VIK );
	}

	public boolean allowTaxOptimizer() {
		return contains( TAX_OPTIMIZER );
	}

	public boolean allowTwsPush() {
		return contains( TWS_PUSH );
	}

	public boolean allowWebOptionChains() {
		return contains( WEB_OPTION_CHAINS );
	}

	public boolean allowsAccountNames() {
		return contains( ACCOUNT_NAMES );
	}

	public boolean allowsConversion() {
		return contains( CONVERSION );
	}

	public boolean allowsDalbeDex() {
		return contains( DALBE_DEX );
	}

	public boolean allowsFeedback() {
		return contains( FEEDBACK );
	}

	public boolean allowsFutures() {
		return contains( FUTURES );
	}

	public boolean allowsNonAsciiInput() {
		return contains( NON_ASCII_INPUT );
	}

	public boolean canSaveWatchlists() {
		return contains( SAVE_WATCHLISTS );
	}

	public boolean canTrade() {
		return contains( TRADE );
	}

	public boolean canUseScanners() {
		return contains( USE_SCANNERS );
	}

	public boolean cryptoAllowed() {
		return contains( CRYPTO_ALLOWED );
	}

	public boolean cryptoPlusAllowed() {
		return contains( CRYPTO_PLUS_ALLOWED );
	}

	public boolean easyAccessSupported() {
		return contains( EASY_ACCESS_SUPPORTED );
	}

	public boolean exchangeCodesAllowed() {
		return contains( EXCHANGE_CODES_ALLOWED );
	}

	public boolean forecastTraderSupported() {
		return contains( FORECAST_TRADER_SUPPORTED );
	}

	public boolean isApplicationHelperSupported() {
		return m_applicationHelperSupported;
	}

	public boolean getConnection() {
		return contains( CONNECTION );
	}

	public boolean getPositionLimit() {
		return contains( POSITION_LIMIT );
	}

	public Boolean getWebPortfolioEnabled() {
		return m_initialized ? Boolean.valueOf( contains( WEB_PORTFOLIO_ENABLED ) ) : null;
	}

	public boolean hasAdditionalQuote() {
		return contains( ADDITIONAL_QUOTE );
	}

	public boolean hasExtendedFieldSupport() {
		return contains( EXTENDED_FIELD_SUPPORT );
	}

	public boolean hasExtendedQuote() {
		return contains( EXTENDED_QUOTE );
	}

	public boolean isAllowHalted() {
		return contains( ALLOW_HALTED );
	}

	public boolean isAppMode() {
		return contains( APP_MODE );
	}

	public boolean isApplicant() {
		return contains( APPLICANT );
	}

	public boolean isApplicationIncomplete() {
		return contains( APPLICATION_INCOMPLETE );
	}

	public boolean isAtwsOptionExerciseAllowed() {
		return contains( ATWS_OPTION_EXERCISE_ALLOWED );
	}

	public boolean isBondTrading() {
		return contains( BOND_TRADING );
	}

	public boolean isCachedEnabled() {
		return contains( CACHED_ENABLED );
	}

	public boolean isCalendar() {
		return contains( CALENDAR );
	}

	public boolean isCash() {
		return contains( CASH );
	}

	public boolean isCcpScanners() {
		return contains( CCP_SCANNERS );
	}

	public boolean isCcpScannersAllowed() {
		return contains( CCP_SCANNERS_ALLOWED );
	}

	public boolean isCcpWatchlistsAllowed() {
		return contains( CCP_WATCHLISTS_ALLOWED );
	}

	public boolean isChartTrader() {
		return contains( CHART_TRADER );
	}

	public boolean isCheckDepositAllowed() {
		return contains( CHECK_DEPOSIT_ALLOWED );
	}

	public boolean isCloseAllEnabled() {
		return contains( CLOSE_ALL_ENABLED );
	}

	public boolean isCloudAllowed() {
		return contains( CLOUD_ALLOWED );
	}

	public boolean isComboSupported() {
		return contains( COMBO_SUPPORTED );
	}

	public boolean isCommissionShown() {
		return contains( COMMISSION_SHOWN );
	}

	public boolean isCompanyNameSearch() {
		return contains( COMPANY_NAME_SEARCH );
	}

	public boolean isConfigureAllowed() {
		return contains( CONFIGURE_ALLOWED );
	}

	public boolean isContractDetailsFour() {
		return contains( CONTRACT_DETAILS_FOUR );
	}

	public boolean isContractDetailsFourOnly() {
		return contains( CONTRACT_DETAILS_FOUR_ONLY );
	}

	public boolean isContractPnl() {
		return contains( CONTRACT_PNL );
	}

	public boolean isConversionEnabled() {
		return contains( CONVERSION_ENABLED );
	}

	public boolean isCookieLoggingEnabled() {
		return contains( COOKIE_LOGGING_ENABLED );
	}

	public boolean isCqe() {
		return contains( CQE );
	}

	public boolean isCrypto() {
		return contains( CRYPTO );
	}

	public boolean isCryptoPlus() {
		return contains( CRYPTO_PLUS );
	}

	public boolean isCryptoSupported() {
		return contains( CRYPTO_SUPPORTED );
	}

	public boolean isDailyPnlEnabled() {
		return contains( DAILY_PNL_ENABLED );
	}

	public boolean isDalbeDexAllowed() {
		return contains( DALBE_DEX_ALLOWED );
	}

	public boolean isDebugPnl() {
		return contains( DEBUG_PNL );
	}

	public boolean isDelayedAllowed() {
		return contains( DELAYED_ALLOWED );
	}

	public boolean isExchangeCodesAllowed() {
		return contains( EXCHANGE_CODES_ALLOWED );
	}

	public boolean isExtendedDataEnabled() {
		return contains( EXTENDED_DATA_ENABLED );
	}

	public boolean isExtendedMode() {
		return contains( EXTENDED_MODE );
	}

	public boolean isExtraInfoAllowed() {
		return contains( EXTRA_INFO_ALLOWED );
	}

	public boolean isFaUser() {
		return contains( FA_USER );
	}

	public boolean isFabSupported() {
		return contains( FAB_SUPPORTED );
	}

	public boolean isFaqLinkEnabled() {
		return contains( FAQ_LINK_ENABLED );
	}

	public boolean isFullDescription() {
		return contains( FULL_DESCRIPTION );
	}

	public boolean isFuturesDisambiguation() {
		return contains( FUTURES_DISAMBIGUATION );
	}

	public boolean isFxConversion() {
		return contains( FX_CONVERSION );
	}

	public boolean isGfisEnabled() {
		return contains( GFIS_ENABLED );
	}

	public boolean isHighlightDisabled() {
		return contains( HIGHLIGHT_DISABLED );
	}

	public boolean isHomepageConfigScreen() {
		return contains( HOMEPAGE_CONFIG_SCREEN );
	}

	public boolean isHotBackup() {
		return contains( HOT_BACKUP );
	}

	public boolean isImpactDashboard() {
		return contains( IMPACT_DASHBOARD );
	}

	public boolean isImpactNotGlobalTraderAllowed() {
		return contains( IMPACT_NOT_GLOBAL_TRADER_ALLOWED );
	}

	public boolean isLinkedEnabled() {
		return contains( LINKED_ENABLED );
	}

	public boolean isLiteMode() {
		return contains( LITE_MODE );
	}

	public boolean isLive() {
		return contains( LIVE );
	}

	public boolean isLiveAllowed() {
		return contains( LIVE_ALLOWED );
	}

	public boolean isLorreVikAllowed() {
		return contains( LORRE_VIK_ALLOWED );
	}

	public boolean isLorreVikEnabled() {
		return contains( LORRE_VIK_ENABLED );
	}

	public boolean isMobileTradingAssistant() {
		return contains( MOBILE_TRADING_ASSISTANT );
	}

	public boolean isMultiAccount() {
		return contains( MULTI_ACCOUNT );
	}

	public boolean isMultipleExternalHolders() {
		return contains( MULTIPLE_EXTERNAL_HOLDERS );
	}

	public boolean isNightly() {
		return contains( NIGHTLY );
	}

	public boolean isOptionExerciseAllowed() {
		return contains( OPTION_EXERCISE_ALLOWED );
	}

	/** Whether the session has the portfolio type that contract details' record sections need; no message carries it yet. */
	private boolean m_portfolioType;

	public boolean getPortfolioType() {
		return m_portfolioType;
	}

	/** Whether the server allows type-ahead contract search: the login's TYPE_AHEAD feature (a placeholder name). */
	public boolean isTypeAhead() {
		return contains( TYPE_AHEAD );
	}

	public boolean isEnabled() {
		return m_enabled;
	}

	/** The options wizard is available (RecordChecks picks it over the option chain): the login's OPTIONS_WIZARD. */
	public boolean isAvailable() {
		return contains( OPTIONS_WIZARD );
	}

	public boolean isAllowed() {
		return m_allowed;
	}

	public boolean isOptionExerciseDisabled() {
		return contains( OPTION_EXERCISE_DISABLED );
	}

	public boolean isOptionExerciseNotDisabled() {
		return !isOptionExerciseDisabled();
	}

	public boolean isOptionRoll() {
		return contains( OPTION_ROLL );
	}

	public boolean isOptionTradingEnabled() {
		return contains( OPTION_TRADING_ENABLED );
	}

	public boolean isOptionsDisabled() {
		return contains( OPTIONS_DISABLED );
	}

	public boolean isOptionsWizard() {
		return contains( OPTIONS_WIZARD );
	}

	public boolean isOrdersAllowed() {
		return contains( ORDERS_ALLOWED );
	}

	public boolean isPaperAccount() {
		return contains( PAPER_ACCOUNT );
	}

	public boolean isPartitionPortfolio() {
		return contains( PARTITION_PORTFOLIO );
	}

	public boolean isPendingSupported() {
		return contains( PENDING_SUPPORTED );
	}

	public boolean isPortfolioAllowed() {
		return contains( PORTFOLIO_ALLOWED );
	}

	public boolean isPortfolioEnabled() {
		return contains( PORTFOLIO_ENABLED );
	}

	public boolean isPositionCloseAllowed() {
		return contains( POSITION_CLOSE_ALLOWED );
	}

	public boolean isPositionsEnabled() {
		return contains( POSITIONS_ENABLED );
	}

	public boolean isPostTradeWebApp() {
		return contains( POST_TRADE_WEB_APP );
	}

	public boolean isPushAllowed() {
		return contains( PUSH_ALLOWED );
	}

	public boolean isQuoteInfoPermissions() {
		return contains( QUOTE_INFO_PERMISSIONS );
	}

	public boolean isTradingPermissions() {
		return contains( TRADING_PERMISSIONS );
	}

	public boolean isRedirected() {
		return contains( REDIRECTED );
	}

	public boolean isResearch() {
		return contains( RESEARCH );
	}

	public boolean isRestoring() {
		return contains( RESTORING );
	}

	public boolean isRestrictedTrading() {
		return contains( RESTRICTED_TRADING );
	}

	public boolean isReuters() {
		return contains( REUTERS );
	}

	public boolean isSessionIdEnableUserAllowed() {
		return contains( SESSION_ID_ENABLE_USER_ALLOWED );
	}

	public boolean isSevenDaysTrades() {
		return contains( SEVEN_DAYS_TRADES );
	}

	public boolean isSharingSupported() {
		return contains( SHARING_SUPPORTED );
	}

	public boolean isShortNameEnabled() {
		return contains( SHORT_NAME_ENABLED );
	}

	public boolean isShowPositionValuesBaseCurrency() {
		return contains( SHOW_POSITION_VALUES_BASE_CURRENCY );
	}

	public boolean isShowWebNews() {
		return contains( SHOW_WEB_NEWS );
	}

	public boolean isSnapshotEnabled() {
		return contains( SNAPSHOT_ENABLED );
	}

	public boolean isSocialMediaSharing() {
		return contains( SOCIAL_MEDIA_SHARING );
	}

	public boolean isSolvaLixEnabled() {
		return contains( SOLVA_LIX_ENABLED );
	}

	public boolean isSolvaLixWebApp() {
		return contains( SOLVA_LIX_WEB_APP );
	}

	public boolean isStockScanners() {
		return contains( STOCK_SCANNERS );
	}

	public boolean isStrategyEnabled() {
		return contains( STRATEGY_ENABLED );
	}

	public boolean isStudyConfig() {
		return contains( STUDY_CONFIG );
	}

	public boolean isTabDetailsEnabled() {
		return contains( TAB_DETAILS_ENABLED );
	}

	public boolean isTemplateSupported() {
		return contains( TEMPLATE_SUPPORTED );
	}

	public boolean isThemeInversion() {
		return contains( THEME_INVERSION );
	}

	public boolean isTradingSettings() {
		return contains( TRADING_SETTINGS );
	}

	public boolean isUserApplicationStatusChecked() {
		return contains( USER_APPLICATION_STATUS_CHECKED );
	}

	public boolean isVelvatia() {
		return contains( VELVATIA );
	}

	public boolean isWatchlistLibraryEnabled() {
		return contains( WATCHLIST_LIBRARY_ENABLED );
	}

	public boolean isWebAppComboEnabled() {
		return contains( WEB_APP_COMBO_ENABLED );
	}

	public boolean mtaAllowed() {
		return contains( MTA_ALLOWED );
	}

	public boolean openFyiOnLogin() {
		return contains( OPEN_FYI_ON_LOGIN );
	}

	public boolean positionDetailsEnabled() {
		return contains( POSITION_DETAILS_ENABLED );
	}

	public boolean priceCapPresetsEnabled() {
		return contains( PRICE_CAP_PRESETS_ENABLED );
	}

	public boolean pushStatusToWebApp() {
		return contains( PUSH_STATUS_TO_WEB_APP );
	}

	public boolean reconnectSecurityEnabled() {
		return contains( RECONNECT_SECURITY_ENABLED );
	}

	public boolean rowSelectionEnabled() {
		return contains( ROW_SELECTION_ENABLED );
	}

	public boolean showAllAccountAlias() {
		return contains( ALL_ACCOUNT_ALIAS );
	}

	public boolean showDividends() {
		return contains( DIVIDENDS );
	}

	public boolean showMarginImpact() {
		return contains( MARGIN_IMPACT );
	}

	public boolean showPositionPercent() {
		return contains( POSITION_PERCENT );
	}

	public boolean showsExtendedDescription() {
		return contains( EXTENDED_DESCRIPTION );
	}

	public boolean supportsAllocations() {
		return contains( SUPPORTS_ALLOCATIONS );
	}

	public boolean supportsRestrictedFlag() {
		return contains( SUPPORTS_RESTRICTED_FLAG );
	}

	public boolean supportsHoldingMap() {
		return contains( SUPPORTS_HOLDING_MAP );
	}

	public boolean hideDisplayKey() {
		return contains( HIDE_DISPLAY_KEY );
	}

	public boolean technicalIndicatorsAllowed() {
		return contains( TECHNICAL_INDICATORS_ALLOWED );
	}

	public boolean transactionsAllowed() {
		return contains( TRANSACTIONS_ALLOWED );
	}

	public boolean useCodeSeparator() {
		return contains( CODE_SEPARATOR );
	}

	public boolean useColumnIdForServerSort() {
		return contains( COLUMN_ID_FOR_SERVER_SORT );
	}

	public boolean useScannersWebApp() {
		return contains( SCANNERS_WEB_APP );
	}

	public boolean useSubscriptionForOptions() {
		return contains( SUBSCRIPTION_FOR_OPTIONS );
	}

	public boolean usesAccountIds() {
		return contains( ACCOUNT_IDS );
	}

	public boolean usesExtendedPreview() {
		return contains( EXTENDED_PREVIEW );
	}

	public boolean usesRsSeparator() {
		return contains( RS_SEPARATOR );
	}

	public boolean watchlistSyncEnabled() {
		return contains( WATCHLIST_SYNC_ENABLED );
	}

	public boolean wrapsEuCostReport() {
		return contains( WRAPS_EU_COST_REPORT );
	}

	/** The debit card feature is granted and the device's key store supports it. */
	public boolean isDebitCardAllowed( boolean log, IPlatformAccessor accessor ) {
		return isDeviceFeature( DEBIT_CARD, log, accessor );
	}

	public boolean isDebitCardEnabled( boolean log, IPlatformAccessor accessor ) {
		return isDebitCardAllowed( log, accessor ) && accessor.isActivated();
	}

	public boolean isDirectDebitAllowed( boolean log, IPlatformAccessor accessor ) {
		return isDeviceFeature( DIRECT_DEBIT, log, accessor );
	}

	public boolean isDirectDebitEnabled( boolean log, IPlatformAccessor accessor ) {
		return isDirectDebitAllowed( log, accessor ) && accessor.isActivated();
	}

	public boolean isDepositCheckAllowed( boolean log, IPlatformAccessor accessor ) {
		return isDeviceFeature( DEPOSIT_CHECK, log, accessor );
	}

	public boolean isDepositCheckEnabled( boolean log, IPlatformAccessor accessor ) {
		return isDepositCheckAllowed( log, accessor ) && accessor.isActivated();
	}

	public boolean isLorvaViaAccessAllowed( IPlatformAccessor accessor ) {
		return isDeviceFeature( LORVA_VIA_ACCESS, false, accessor );
	}

	private boolean isDeviceFeature( Feature feature, boolean log, IPlatformAccessor accessor ) {
		boolean granted = contains( feature );
		boolean supported = accessor != null && accessor.isSupported();
		if( log && accessor != null ) {
			accessor.log2( "AllowedFeatures", 0, feature + ": granted=" + granted + ", supported=" + supported );
		}
		return granted && supported;
	}

	public boolean isAskIbotEnabled() {
		return contains( ASK_IBOT_ENABLED );
	}

	public boolean isCommissionPreviewEnabled() {
		return contains( COMMISSION_PREVIEW_ENABLED );
	}

	public boolean isExchangeCodesEnabled() {
		return contains( EXCHANGE_CODES_ENABLED );
	}

	public boolean isMidPriceWebAppEnabled() {
		return contains( MID_PRICE_WEB_APP_ENABLED );
	}

	public boolean isPostOrderStatusEnabled() {
		return contains( POST_ORDER_STATUS_ENABLED );
	}

	public boolean isPostTradeLinksEnabled() {
		return contains( POST_TRADE_LINKS_ENABLED );
	}

	public boolean isPresetsEnabled() {
		return contains( PRESETS_ENABLED );
	}

	public boolean isPriceChartEnabled() {
		return contains( PRICE_CHART_ENABLED );
	}

	public boolean isKeyProfileWebSection() {
		return contains( KEY_PROFILE_WEB_SECTION );
	}

	public boolean isHotNews() {
		return contains( HOT_NEWS );
	}

	public boolean isReuters2Sections() {
		return contains( REUTERS2_SECTIONS );
	}

	public boolean isTortaRexExplore() {
		return contains( TORTA_REX_EXPLORE );
	}

	public boolean isSolvaLixExplore() {
		return contains( SOLVA_LIX_EXPLORE );
	}

	public boolean isCqeWithoutZentaTor() {
		return contains( CQE_WITHOUT_ZENTA_TOR );
	}

	/** The session is logged in and not blocked. */
	public boolean isActive() {
		return isLoggedIn() && !isBlocked();
	}

	public boolean isSelectionRestricted() {
		return contains( SELECTION_RESTRICTED );
	}

	public boolean getMarketDataRequest() {
		return contains( MARKET_DATA_REQUEST );
	}

	public boolean isStrategyGroupingSupported() {
		return contains( STRATEGY_GROUPING );
	}

	private static final Feature ENABLE_USER_FROM_MENU = new Feature( "ENABLE_USER_FROM_MENU" );

	/** Enabling the user (IB Key) through a session id: granted and supported by the device. */
	public boolean isEnableUserAllowed( IPlatformAccessor accessor ) {
		return isDeviceFeature( SESSION_ID_ENABLE_USER_ALLOWED, false, accessor );
	}

	/** As isEnableUserAllowed, for the enabling started from the navigation menu. */
	public boolean isEnableUserFromMenuAllowed( IPlatformAccessor accessor ) {
		return isDeviceFeature( ENABLE_USER_FROM_MENU, false, accessor );
	}

	/** Activation through the SID flow: granted, supported by the device, and not for advisor accounts. */
	public boolean isSidActivationAllowed( IPlatformAccessor accessor, boolean advisorAccount ) {
		return !advisorAccount && isDeviceFeature( SID_ACTIVATION, false, accessor );
	}

	public boolean isOptionsPageAllowed() {
		return contains( OPTIONS_PAGE );
	}

	/** The settings screen is reachable only while the session is ready. */
	public boolean isSettingsAvailable() {
		return isReady();
	}

	public boolean allowsInPlaceRedirect() {
		return contains( IN_PLACE_REDIRECT );
	}

	public boolean isOpenPlusPending() {
		return contains( OPEN_PLUS_PENDING );
	}

	public boolean isApplicationInProgress() {
		return contains( APPLICATION_IN_PROGRESS );
	}

	public boolean isTelemetryAllowed() {
		return contains( TELEMETRY );
	}

	/**
	 * Takes the key server's allowed features (AlvoVikClient.updateAllowedFeatures): of the key
	 * features, the ones checked together with the device, those the server names are granted and
	 * the others withdrawn. The listeners are told when that changed any of them.
	 */
	public void updateLorvaViaFeatures( java.util.Collection<String> names ) {
		Feature[] keyFeatures = { DEBIT_CARD, DIRECT_DEBIT, DEPOSIT_CHECK, LORVA_VIA_ACCESS,
				SESSION_ID_ENABLE_USER_ALLOWED, ENABLE_USER_FROM_MENU, SID_ACTIVATION };
		boolean changed = false;
		synchronized( m_features ) {
			for( Feature feature : keyFeatures ) {
				if( names.contains( feature.toString() ) ) {
					changed |= m_features.add( feature );
				} else {
					changed |= m_features.remove( feature );
				}
			}
		}
		if( changed ) {
			notifyListeners();
		}
	}

	public void addListener( ResultHandler listener ) {
		m_listeners.add( listener );
	}

	public void removeListener( ResultHandler listener ) {
		m_listeners.remove( listener );
	}

	/** Tells the listeners that the features were (re)received. */
	public void notifyListeners() {
		for( ResultHandler listener : m_listeners ) {
			listener.handle( this, m_initialized );
		}
	}

	@Override
	public String toString() {
		synchronized( m_features ) {
			return "AllowedFeatures" + m_features;
		}
	}
}
