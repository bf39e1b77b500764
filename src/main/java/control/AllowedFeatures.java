package control;

import java.util.HashSet;
import java.util.Set;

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

	private final Set<Feature> m_features = new HashSet<>();
	private boolean m_initialized;
	private long m_raltaRaSuppressTime;

	/** A feature the server can grant to the session. */
	public static class Feature {
		private final String m_name;

		Feature( String name ) {
			m_name = name;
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

	public static boolean isPartnerBranding() {
		return isPartnerEdition();
	}

	public static boolean isPartnerBranded() {
		return isPartnerEdition();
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

	public static boolean isPartnerMode() {
		return isPartnerEdition();
	}

	public static boolean isPartnerRestricted() {
		return isPartnerEdition() && isRestrictedMode();
	}

	public static boolean isPartnerLoginOnly() {
		return isPartnerEdition();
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

	public static boolean isRestricted() {
		return isRestrictedMode();
	}

	public static boolean isRestrictedAccess() {
		return isRestrictedMode();
	}

	public static boolean isRestrictedEdition() {
		return isRestrictedMode();
	}

	public static boolean isRestrictedForSocial() {
		return isRestrictedMode();
	}

	public static boolean isLimitedFeatureMode() {
		return isRestrictedMode();
	}

	public static boolean isLimitedTradingMode() {
		return isRestrictedMode();
	}

	public static boolean isLimitedMode() {
		return isRestrictedMode();
	}

	public static boolean allowRecurringInvestments() {
		return isRecurringInvestments();
	}

	public static boolean isPerformanceDetailsEnabled() {
		return isPerformanceDetails();
	}

	public static boolean useZenithTokens() {
		return isZenithAuthEnabled();
	}

	public static boolean isSwapFeatureAllowed() {
		return isSwapAllowed();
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

	public static boolean isZenithAuthEnabled() {
		return has( ZENITH_AUTH );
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

	public static boolean isOauthDhEnabled() {
		return has( OAUTH_DH );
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
}
