package app.locale;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.ids.StringIds;

import app.resources.AndroidResources;

import app.keyvalue.KeyValueMap;

import text.CommonUtils2;

import utils.LogUtils;
import utils.StringList;

/**
 * Holds every UI string key and resolves keys to display text, first from the platform strings and
 * then from the built-in defaults. The key names are the lookup strings themselves.
 */
public class LocalizedStrings {
	/**
	 * Stays null until setPlatformStrings is called. While it is null, lookups fall back to
	 * defaultTranslations only.
	 */
	public static PlatformStrings platformStrings;

	/**
	 * Collects every key passed to registerKey, in declaration order, so checkResourceKeys can
	 * report keys the platform strings lack.
	 */
	public static final StringList keyRegistry = new StringList();

	/**
	 * Each key is registered as a side effect of static initialization. Every key must be declared
	 * above defaultTranslations (line 258). DefaultTranslations reads these fields while that line
	 * runs, and a key declared later would still be null at that point.
	 */
	public static final String balances = registerKey("BALANCES");
	public static final String clickToCreateScanner = registerKey("CLICK_TO_CREATE_SCANNER");
	public static final String funds = registerKey("FUNDS");
	public static final String eventContracts = registerKey("EVENT_CONTRACTS");
	public static final String bonds = registerKey("BONDS");
	public static final String crypto = registerKey("CRYPTO");
	public static final String loading = registerKey("LOADING");
	public static final String loadingDotted = registerKey("LOADING_DOTTED");
	public static final String margins = registerKey("MARGINS");
	public static final String mktValue = registerKey("MKT_VALUE");
	public static final String scannerName = registerKey("SCANNER_NAME");
	public static final String unknown = registerKey("UNKNOWN");
	public static final String unknownError = registerKey("UNKNOWN_ERROR");
	public static final String noData = registerKey("NO_DATA");
	public static final String anyWatermark = registerKey("ANY_WATERMARK");
	public static final String price = registerKey("PRICE");
	public static final String priceAlert = registerKey("PRICE_ALERT");
	public static final String trade = registerKey("TRADE");
	public static final String tradeAlert = registerKey("TRADE_ALERT");
	public static final String marginCushion = registerKey("MARGIN_CUSHION");
	public static final String margin = registerKey("MARGIN");
	public static final String unknownCondition = registerKey("UNKNOWN_CONDITION");
	public static final String timeCondition = registerKey("TIME_CONDITION");
	public static final String volumeCondition = registerKey("VOLUME_CONDITION");
	public static final String percentChange = registerKey("PERCENT_CHANGE");
	public static final String instrument = registerKey("INSTRUMENT");
	/**
	 * The key string is case-sensitive and must match the platform resource exactly, so mixed-case
	 * keys such as this one are kept as written.
	 */
	public static final String pnl = registerKey("PnL");
	public static final String assetClass = registerKey("ASSET_CLASS");
	public static final String dataProcessingError = registerKey("DATA_PROCESSING_ERROR");
	public static final String sortBy = registerKey("SORT_BY");
	public static final String searchForSymbol = registerKey("SEARCH_FOR_SYMBOL");
	public static final String halted = registerKey("HALTED");
	public static final String cost = registerKey("COST");
	public static final String marketValueShort = registerKey("MV");
	public static final String unrlPnl = registerKey("UNRL_PNL");
	public static final String connecting = registerKey("CONNECTING");
	public static final String server = registerKey("SERVER");
	public static final String attempt = registerKey("ATTEMPT");
	public static final String connectingSeconds = registerKey("CONNECTING_SECONDS");
	public static final String nextReconnectIn = registerKey("NEXT_RECONNECT_IN");
	public static final String initialReconnect = registerKey("INITIAL_RECONNECT");
	public static final String tradingAccount = registerKey("TRADING_ACCOUNT");
	public static final String twsAccount = registerKey("TWS_ACCOUNT");
	public static final String combo = registerKey("Combo");
	public static final String optionChainComboBuilder = registerKey("Option_Chain_Combo_Builder");
	public static final String optionChainStrategy = registerKey("Option_Chain_Strategy");
	public static final String futuresOptionChainSpreads = registerKey("Futures_Option_Chain_Spreads");
	public static final String structuredProduct = registerKey("Structured_Product");
	public static final String comboLegs = registerKey("COMBO_LEGS");
	public static final String stk = registerKey("STK");
	public static final String buy = registerKey("BUY");
	public static final String sell = registerKey("SELL");
	public static final String bought = registerKey("BOUGHT");
	public static final String bot = registerKey("BOT");
	public static final String sold = registerKey("SOLD");
	public static final String sld = registerKey("SLD");
	public static final String exercise = registerKey("EXERCISE");
	public static final String exercised = registerKey("EXERCISED");
	public static final String invest = registerKey("INVEST");
	public static final String divest = registerKey("DIVEST");
	public static final String rebalanceShort = registerKey("REBALANCE_SHORT");
	public static final String intentToDeliver = registerKey("INTENT_TO_DELIVER");
	public static final String intentToReceive = registerKey("INTENT_TO_RECEIVE");
	public static final String requestToDeliver = registerKey("REQUEST_TO_DELIVER");
	public static final String exchangePosition = registerKey("EXCHANGE_POSITION");
	public static final String exchanged = registerKey("EXCHANGED");
	public static final String selectAccount = registerKey("SELECT_ACCOUNT");
	public static final String tooManyContracts = registerKey("TOO_MANY_CONTRACTS");
	public static final String maximumPagesExceeded = registerKey("MAXIMUM_NUMBER_OF_PAGES_EXCEEDED");
	public static final String bar = registerKey("BAR");
	public static final String line = registerKey("LINE");
	public static final String candle = registerKey("CANDLE");
	public static final String activate = registerKey("ACTIVATE");
	public static final String expressLoginTitleActive = registerKey("EXPRESS_LOGIN_TITLE_ACTIVE");
	public static final String expressLoginTitleNotActive = registerKey("EXPRESS_LOGIN_TITLE_NOT_ACTIVE");
	public static final String expressLoginBodyActive = registerKey("EXPRESS_LOGIN_BODY_ACTIVE");
	public static final String expressLoginBodyNotActive = registerKey("EXPRESS_LOGIN_BODY_NOT_ACTIVE");
	public static final String expressLoginBodyNotActiveAd = registerKey("EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD");
	public static final String noThanks = registerKey("NO_THANKS");
	public static final String launchAccountManagement = registerKey("LAUNCH_ACCOUNT_MANAGEMENT");
	public static final String tradingLogin = registerKey("TRADING_LOGIN");
	public static final String expressLoginActive = registerKey("EXPRESS_LOGIN_ACTIVE");
	public static final String activatingExpressLogin = registerKey("ACTIVATING_EXPRESS_LOGIN");
	public static final String expressLoginFailed = registerKey("EXPRESS_LOGIN_FAILED");
	public static final String tstLoginFailed = registerKey("TST_LOGIN_FAILED");
	public static final String loginFailed = registerKey("LOGIN_FAILED");
	public static final String connectionLost = registerKey("CONNECTION_LOST");
	public static final String unableToEstablishSecureConnect = registerKey("UNABLE_TO_ESTABLISH_SECURE_CONNECT");
	public static final String certificateNotYetValid = registerKey("CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF");
	public static final String certificateExpired = registerKey("CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF");
	public static final String invalidQuantity = registerKey("INVALID_QUANTITY");
	public static final String and = registerKey("AND");
	public static final String or = registerKey("OR");
	public static final String any = registerKey("ANY");
	public static final String defaultValue = registerKey("DEFAULT");
	public static final String doubleBidAsk = registerKey("DOUBLE_BID_ASK");
	public static final String last = registerKey("LAST");
	public static final String doubleLast = registerKey("DOUBLE_LAST");
	public static final String bidAsk = registerKey("BID_ASK");
	public static final String lastOrBidAsk = registerKey("LAST_OR_BID_ASK");
	public static final String midPoint = registerKey("MID_POINT");
	public static final String incorrectSecurityCode = registerKey("INCORRECT_SECURITY_CODE");
	public static final String secureCodeCardExpired = registerKey("SECURE_CODE_CARD_HAS_EXPIRED");

	public static final String connectionErrorMsg = registerKey("CONNECTION_ERROR_MSG");
	public static final String noCoverageMsg = registerKey("NO_COVERAGE_MSG");
	public static final String call = registerKey("CALL");
	public static final String put = registerKey("PUT");
	public static final String realtime = registerKey("REALTIME");
	public static final String delayed = registerKey("DELAYED");
	public static final String fauxData = registerKey("FAUX_DATA");
	public static final String frozen = registerKey("FROZEN");
	public static final String failedByTimeout = registerKey("FAILED_BY_TIMEOUT");
	public static final String buyPrefix = registerKey("BUY_");
	public static final String sellPrefix = registerKey("SELL_");
	public static final String cancelOrderAtPrice = registerKey("CANCEL_ORDER_AT_PRICE");
	public static final String invalidUsrOrPwd = registerKey("INVALID_USR_OR_PWD");
	public static final String invalidUsrOrPwdResetPwd = registerKey("INVALID_USR_OR_PWD_RESET_PWD");
	public static final String authError = registerKey("AUTH_ERROR");
	public static final String disconnectedByConcurrent = registerKey("DISCONNECTED_BY_CONCURRENT");
	public static final String nseUserRequiresSsl = registerKey("NSE_USER_REQUIRES_SSL");
	public static final String unrealizedPl = registerKey("UNRLEALIZED_P_L");
	public static final String prodPaperInvalidChoice = registerKey("PROD_PAPER_INVALID_CHOICE");
	public static final String noPaperMapping = registerKey("NO_PAPER_MAPPING");
	public static final String multiplePaperError = registerKey("MULTIPLE_PAPER_ERROR");
	public static final String paperTradingNotAllowed = registerKey("PAPER_TRADING_NOT_ALLOWED");
	public static final String prodInvalidForPreview = registerKey("PROD_INVALID_FOR_PREVIEW");
	public static final String unconfirmedEmail = registerKey("UNCONFIRMED_EMAIL");
	public static final String futuresSpread = registerKey("FUTURES_SPREAD");
	public static final String futuresOptionChain = registerKey("FUTURES_OPTION_CHAIN");
	public static final String snapshot = registerKey("SNAPSHOT");
	public static final String details = registerKey("DETAILS");
	public static final String alraFen = registerKey("BOOK_TRADER");
	public static final String lorreVikTool = registerKey("EXIT_STRATEGY_TOOL");
	public static final String lapse = registerKey("LAPSE");
	public static final String assigned = registerKey("ASSIGNED");
	public static final String expired = registerKey("EXPIRED");
	public static final String autoexercise = registerKey("AUTOEXERCISE");
	public static final String daysTillExpiration = registerKey("DAYS_TILL_EXPIRATION");
	public static final String stock = registerKey("STOCK");
	public static final String futures = registerKey("FUTURES");
	public static final String options = registerKey("OPTIONS");
	public static final String index = registerKey("INDEX");
	public static final String futuresOptions = registerKey("FUTURES_OPTIONS");
	public static final String warrant = registerKey("WARRANT");
	public static final String forex = registerKey("FOREX");
	public static final String orderType = registerKey("ORDER_TYPE");
	public static final String tif = registerKey("TIF");
	public static final String outsideRth = registerKey("OUTSIDE_RTH");
	public static final String limitPrice = registerKey("LIMIT_PRICE");
	public static final String stopPrice = registerKey("STOP_PRICE");
	public static final String trailingAmount = registerKey("TRAILING_AMOUNT");
	public static final String trailingUnit = registerKey("TRAILING_UNIT");
	public static final String relativeOffsetAmount = registerKey("RELATIVE_OFFSET_AMOUNT");
	public static final String touchTriggerPrice = registerKey("TOUCH_TRIGGER_PRICE");
	public static final String profitTaker = registerKey("PROFIT_TAKER");
	public static final String stopLoss = registerKey("STOP_LOSS");
	public static final String size = registerKey("SIZE");
	public static final String displaySize = registerKey("DISPLAY_SIZE");
	public static final String invalid = registerKey("INVALID");
	public static final String none = registerKey("NONE");
	public static final String day = registerKey("DAY");
	public static final String gtc = registerKey("GTC");
	public static final String gtd = registerKey("GTD");
	public static final String opg = registerKey("OPG");
	public static final String ioc = registerKey("IOC");
	public static final String dtc = registerKey("DTC");
	public static final String gtx = registerKey("GTX");
	public static final String fok = registerKey("FOK");
	public static final String auc = registerKey("AUC");
	public static final String pax = registerKey("PAX");
	public static final String trailing = registerKey("TRAILING");
	public static final String stopLimit = registerKey("STOP_LIMIT");
	public static final String stop = registerKey("STOP");
	public static final String relative = registerKey("RELATIVE");
	public static final String market = registerKey("MARKET");
	public static final String limit = registerKey("LIMIT");
	public static final String marketOnClose = registerKey("MARKET_ON_CLOSE");
	public static final String limitOnClose = registerKey("LIMIT_ON_CLOSE");
	public static final String marketIfTouched = registerKey("MARKET_IF_TOUCHED");
	public static final String limitIfTouched = registerKey("LIMIT_IF_TOUCHED");
	public static final String marketProtect = registerKey("MARKET_PROTECT");
	public static final String stopProtection = registerKey("STOP_PROTECTION");
	public static final String trailLimit = registerKey("TRAIL_LIMIT");
	public static final String trail = registerKey("TRAIL");
	public static final String streaming = registerKey("STREAMING");
	public static final String midprice = registerKey("MIDPRICE");
	public static final String incomplete = registerKey("INCOMPLETE");
	public static final String noVdr = registerKey("NO_VDR");
	public static final String delta = registerKey("DELTA");
	public static final String gamma = registerKey("GAMMA");
	public static final String vega = registerKey("VEGA");
	public static final String theta = registerKey("THETA");
	public static final String rho = registerKey("RHO");
	public static final String ok = registerKey("Ok");
	public static final String yes = registerKey("Yes");
	public static final String no = registerKey("No");
	public static final String accept = registerKey("Accept");
	public static final String decline = registerKey("Decline");
	public static final String confirm = registerKey("Confirm");
	public static final String cancel = registerKey("Cancel");
	/**
	 * Some keys contain spaces. They are still plain map keys, so the exact text must match the
	 * resource and the default-map entry.
	 */
	public static final String acceptAndContinue  = registerKey("Accept and Continue");
	public static final String equalQuantity = registerKey("EQUAL_QUANTITY");
	public static final String availableEquity = registerKey("AVAILABLE_EQUITY");
	public static final String allocationPctChange = registerKey("ALLOCATION_PCT_CHANGE");
	public static final String netLiq = registerKey("NET_LIQ");
	public static final String allAccounts = registerKey("ALL_ACCOUNTS");
	public static final String demoSystem = registerKey("Demo System");
	public static final String simulatedTrading = registerKey("Simulated Trading");
	public static final String ibTokenProtocolName3 = registerKey("IB_TOKEN_PROTOCOL_NAME_3");
	public static final String ibTokenProtocolName4 = registerKey("IB_TOKEN_PROTOCOL_NAME_4");
	public static final String ibTokenProtocolName41 = registerKey("IB_TOKEN_PROTOCOL_NAME_4_1");
	public static final String ibTokenProtocolName42 = registerKey("IB_TOKEN_PROTOCOL_NAME_4_2");
	public static final String ibTokenProtocolName5 = registerKey("IB_TOKEN_PROTOCOL_NAME_5");
	public static final String ibTokenProtocolName51 = registerKey("IB_TOKEN_PROTOCOL_NAME_5_1");
	public static final String ibTokenProtocolName52a = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2a");
	public static final String ibTokenProtocolName52i = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2i");
	public static final String ibTokenProtocolName6 = registerKey("IB_TOKEN_PROTOCOL_NAME_6");
	public static final String ibTokenProtocolName52iWhiteLabel = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2i_WHITE_LABEL");
	public static final String ibTokenProtocolName52aWhiteLabel = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2a_WHITE_LABEL");

	public static final String performanceDetails = registerKey("PERFORMANCE_DETAILS");
	public static final String account = registerKey("ACCOUNT");
	public static final String model = registerKey("MODEL");
	public static final String group = registerKey("GROUP");
	public static final String profile= registerKey("PROFILE");

	public static final String marketOpen = registerKey("MARKET_OPEN");
	public static final String marketClosed = registerKey("MARKET_CLOSED");

	public static final String recurringInvestments = registerKey("RECURRING_INVESTMENTS");


	/**
	 * This line's position matters. It runs after all keys above are assigned, which triggers
	 * DefaultTranslations' static block. It also runs before brandSubstitutions, whose class init
	 * calls translate() and so needs this map to exist.
	 */
	public static KeyValueMap defaultTranslations = DefaultTranslations.getDefaultTranslations();
	/**
	 * BrandSubstitutions' static block translates twsAccount through translate(), which reads
	 * defaultTranslations. That field is set on the line above, so the two lines must stay in this
	 * order.
	 */
	public static final HashMap<String, String> brandSubstitutions = BrandSubstitutions.getSubstitutions();

	/**
	 * Adds the key to keyRegistry and returns it unchanged, so a field can be declared and
	 * registered in one expression. Registering the same text twice adds it twice.
	 */
	public static String registerKey(String key) {
		keyRegistry.addString(key);
		return key;
	}


	/**
	 * Replaces each brand placeholder in the template with its value. HashMap iteration order is
	 * unspecified. If one substitution's value contains another placeholder, the result depends on
	 * that order.
	 */
	public static String applyBrandSubstitutions(String template) {
		final StringBuilder sb = new StringBuilder(template);
		Set<Map.Entry<String, String>> set = brandSubstitutions.entrySet();
		for (Map.Entry<String, String> entry : set) {
			CommonUtils2.replaceAllOccurrences(sb, entry.getKey(), entry.getValue());
		}
		return sb.toString();
	}


	/**
	 * Each key is both the text searched for in the template and the lookup into
	 * brandSubstitutions. Keys with no substitution get whatever getBrandSubstitution returns for
	 * a missing entry.
	 */
	public static String substituteKeys(String template, String... keys) {
		final StringBuilder sb = new StringBuilder(template);
		for (String key : keys) {
			CommonUtils2.replaceAllOccurrences(sb, key, getBrandSubstitution(key));
		}
		return sb.toString();
	}


	/**
	 * Plain lookup, the same as translateKey with forEditing false.
	 */
	public static String translate(final String key) {
		return translateKey(key, false);
	}


	/**
	 * The platform strings are tried first. defaultTranslations is consulted only when they give
	 * no value. forEditing selects getStrict over get. A key found in neither source is logged and
	 * yields escapeOrNull(null).
	 */
	public static String translateKey(final String key, boolean forEditing) {
		String value = null;
		// The whole lookup is gated on this check. When it does not pass, value stays null and the
		// method returns escapeOrNull(null) without logging.
		if (CommonUtils2.isBlank(key)) {
			if (platformStrings != null) {
				value = forEditing ? platformStrings.getStrict(key) : platformStrings.get(key);
				if (value == null) {
					LogUtils.logErrorMessage("no platform string translation for key='" + key + "'");
				}
			}
			// After setPlatformStrings runs, defaultTranslations is null. From then on this
			// fallback is skipped, and a missing platform string is final.
			if (value == null && defaultTranslations != null) {
				value = (String) defaultTranslations.get(key);
				if (value == null) {
					LogUtils.logErrorMessage("no string translation for key='" + key + "'");
				}
			}
		}
		return CommonUtils2.escapeOrNull(value);
	}


	/**
	 * Formats through the platform strings only; there is no default-map fallback. Returns null
	 * when platformStrings is unset. strict picks formatTranslation, otherwise
	 * formatTranslationOrNull, and a null result is logged either way.
	 */
	public static String translateFormatted(final String key, final boolean strict, final Object... args) {
		String value = null;
		if (platformStrings != null) {
			value = strict ? platformStrings.formatTranslation(key, args) : platformStrings.formatTranslationOrNull(key, args);
			if (value == null) {
				LogUtils.logErrorMessage("no platform string translation for key='" + key + "'");
			}
		}
		return value;
	}


	/**
	 * Non-strict form of translateFormatted. The caller must handle a null result.
	 */
	public static String translateWithArgs(final String key, final Object... args) {
		return translateFormatted(key, false, args);
	}


	/**
	 * Looks up a brand placeholder's value and passes it through escapeOrNull.
	 */
	public static String getBrandSubstitution(final String key) {
		return CommonUtils2.escapeOrNull(brandSubstitutions.get(key));
	}


	/**
	 * Installs the platform source and drops the built-in defaults, so later lookups never read
	 * defaultTranslations. It also refreshes the support-contacts substitution from Android
	 * resources.
	 */
	public static void setPlatformStrings(final PlatformStrings platformStrings) {
		LocalizedStrings.platformStrings = platformStrings;
		LocalizedStrings.defaultTranslations = null;
		BrandSubstitutions.putSubstitution("${support_contacts}", " " + AndroidResources.getString(StringIds.supportContacts));
	}


	/**
	 * Replaces every "%s", not just the first. For example, "Attempt %s:" with "3" gives "Attempt
	 * 3:". An empty template or a null replacement yields "" rather than null.
	 */
	public static String replacePlaceholder(String template, String replacement) {
		return CommonUtils2.isEmptyText(template) || replacement == null ? "" : template.replace("%s", replacement);
	}


	/**
	 * Logs each registered key that platformStrings.get cannot resolve. Does nothing before
	 * setPlatformStrings. Duplicated keys are reported once per registration.
	 */
	public static void checkResourceKeys() {
		if (LocalizedStrings.platformStrings != null) {
			Enumeration keys = keyRegistry.elements();
			while (keys.hasMoreElements()) {
				final String key = (String) keys.nextElement();
				if (LocalizedStrings.platformStrings.get(key) == null) {
					LogUtils.logErrorMessage("no resource for key '" + key + "' found in platform lang");
				}
			}
		}
	}
}
