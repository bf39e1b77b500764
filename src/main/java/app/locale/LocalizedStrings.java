/*
 * Central string lookup: each key is a constant whose value is the literal passed to registerKey,
 * which also appends it to keyRegistry. translateKey resolves a key first through the
 * PlatformStrings set by setPlatformStrings and then through the built-in DefaultTranslations map,
 * ending in nullToEmpty; translateFormatted asks only the platform strings and may return null.
 * Brand tokens live in the map shared with BrandSubstitutions and are replaced on request by
 * applyBrandSubstitutions or substituteKeys. Field order matters: keyRegistry must exist before
 * the first registerKey call, and every key must be assigned before the defaults map is pulled in.
 */
package app.locale;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.ids.StringIds;

import app.resources.AndroidResources;

import app.keyvalue.KeyValueMap;

import utils.CommonUtils2;

import utils.StringList;

public class LocalizedStrings {
	/**
	 * Null until setPlatformStrings is called; while null, translateKey falls back to
	 * defaultTranslations alone, translateFormatted returns null, and checkResourceKeys does
	 * nothing.
	 */
	public static PlatformStrings platformStrings;

	/**
	 * Must be declared above every registerKey call: static initializers run in textual order, and
	 * registerKey on a still-null registry would throw a NullPointerException. checkResourceKeys
	 * walks this list.
	 */
	public static final StringList keyRegistry = new StringList();

	/**
	 * Each constant equals the literal it registers; that literal, not the field name, is what
	 * platform strings and defaults are looked up by, so changing a literal changes which text is
	 * found.
	 */
	public static final String balances = registerKey("BALANCES");
	public static final String clickToCreateScanner = registerKey("CLICK_TO_CREATE_SCANNER");
	public static final String funds = registerKey("FUNDS");
	public static final String eventContracts = registerKey("EVENT_CONTRACTS");
	/**
	 * No DefaultTranslations entry exists for this key, so before platform strings are set
	 * translate(bonds) logs a miss.
	 */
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
	 * Literals are not normalized: "PnL" here and "UNRL_PNL" below are separate keys.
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
	/**
	 * BrandSubstitutions translates this key while loading, to fill its %TWS_ACCOUNT entry.
	 */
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
	/**
	 * The trailing underscore is part of the key, so "BUY_" and "BUY" are separate entries with
	 * separate defaults ("buy" and "Buy").
	 */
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
	/**
	 * No DefaultTranslations entries exist for this group of order-field keys, so they translate
	 * only once platform strings are set; before that each lookup logs a miss.
	 */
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
	/**
	 * In this block of order keys, none is the one with a default ("None").
	 */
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
	/**
	 * delta through rho all have defaults.
	 */
	public static final String delta = registerKey("DELTA");
	public static final String gamma = registerKey("GAMMA");
	public static final String vega = registerKey("VEGA");
	public static final String theta = registerKey("THETA");
	public static final String rho = registerKey("RHO");
	/**
	 * registerKey keeps the literal's case; "OK" is registered separately further down, under Z0.
	 */
	public static final String ok = registerKey("Ok");
	public static final String yes = registerKey("Yes");
	public static final String no = registerKey("No");
	public static final String accept = registerKey("Accept");
	public static final String decline = registerKey("Decline");
	public static final String confirm = registerKey("Confirm");
	public static final String cancel = registerKey("Cancel");
	/**
	 * Spaces are kept in the key, as with "Demo System" below.
	 */
	public static final String acceptAndContinue  = registerKey("Accept and Continue");
	public static final String equalQuantity = registerKey("EQUAL_QUANTITY");
	public static final String availableEquity = registerKey("AVAILABLE_EQUITY");
	public static final String allocationPctChange = registerKey("ALLOCATION_PCT_CHANGE");
	public static final String netLiq = registerKey("NET_LIQ");
	public static final String allAccounts = registerKey("ALL_ACCOUNTS");
	/**
	 * This and simulatedTrading use the English phrase itself as the key, and DefaultTranslations
	 * maps each to the same text.
	 */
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

	public static final String outsideRegularHours = registerKey("OUTSIDE_REGULAR_HOURS");
	public static final String unknownLabel = registerKey("UNKNOWN_LABEL");
	/**
	 * From here the upper-case field names match their literals exactly.
	 */
	public static final String REALTIME_LABEL = registerKey("REALTIME_LABEL");
	public static final String DELAYED_LABEL = registerKey("DELAYED_LABEL");
	public static final String NON_PRO_LABEL = registerKey("NON_PRO_LABEL");
	public static final String FROZEN_LABEL = registerKey("FROZEN_LABEL");
	public static final String DELAYED_FROZEN_LABEL = registerKey("DELAYED_FROZEN_LABEL");
	public static final String SNAPSHOT_LABEL = registerKey("SNAPSHOT_LABEL");
	public static final String INDICATIVE_LABEL = registerKey("INDICATIVE_LABEL");
	public static final String VIRTUAL_LABEL = registerKey("VIRTUAL_LABEL");
	public static final String PRIMARY_LABEL = registerKey("PRIMARY_LABEL");
	public static final String PRIMARY_PENDING_LABEL = registerKey("PRIMARY_PENDING_LABEL");
	public static final String BOTH_LABEL = registerKey("BOTH_LABEL");
	public static final String DELAYED_ONLY_LABEL = registerKey("DELAYED_ONLY_LABEL");
	public static final String ORDER_TYPE_LIMIT = registerKey("ORDER_TYPE_LIMIT");
	public static final String ORDER_TYPE_MARKET = registerKey("ORDER_TYPE_MARKET");
	public static final String ORDER_TYPE_RELATIVE = registerKey("ORDER_TYPE_RELATIVE");
	public static final String ORDER_TYPE_STOP = registerKey("ORDER_TYPE_STOP");
	public static final String ORDER_TYPE_STOP_LIMIT = registerKey("ORDER_TYPE_STOP_LIMIT");
	public static final String ORDER_TYPE_TRAILING_STOP = registerKey("ORDER_TYPE_TRAILING_STOP");
	public static final String ORDER_TYPE_TRAILING_STOP_LIMIT = registerKey("ORDER_TYPE_TRAILING_STOP_LIMIT");
	public static final String ORDER_TYPE_MIDPRICE = registerKey("ORDER_TYPE_MIDPRICE");
	public static final String ORDER_TYPE_MARKET_ON_CLOSE = registerKey("ORDER_TYPE_MARKET_ON_CLOSE");
	public static final String ORDER_TYPE_LIMIT_ON_CLOSE = registerKey("ORDER_TYPE_LIMIT_ON_CLOSE");
	public static final String ORDER_TYPE_MARKET_PROTECT = registerKey("ORDER_TYPE_MARKET_PROTECT");
	public static final String ORDER_TYPE_STOP_PROTECT = registerKey("ORDER_TYPE_STOP_PROTECT");
	public static final String ORDER_TYPE_MARKET_IF_TOUCHED = registerKey("ORDER_TYPE_MARKET_IF_TOUCHED");
	public static final String ORDER_TYPE_LIMIT_IF_TOUCHED = registerKey("ORDER_TYPE_LIMIT_IF_TOUCHED");
	/**
	 * From here most constants register an "LS_"-prefixed literal built from the field name, e.g.
	 * R registers "LS_R"; a few, such as r0, Z0, M2, N2, O2, S2, R1 and S1, register other
	 * literals, so the field name cannot be used to infer the key.
	 */
	public static final String R = registerKey("LS_R");
	public static final String A = registerKey("LS_A");
	public static final String B = registerKey("LS_B");
	public static final String C = registerKey("LS_C");
	public static final String D = registerKey("LS_D");
	public static final String F = registerKey("LS_F");
	public static final String G = registerKey("LS_G");
	public static final String H = registerKey("LS_H");
	public static final String I = registerKey("LS_I");
	public static final String J = registerKey("LS_J");
	public static final String K = registerKey("LS_K");
	public static final String L = registerKey("LS_L");
	public static final String M = registerKey("LS_M");
	public static final String N = registerKey("LS_N");
	public static final String O = registerKey("LS_O");
	public static final String P = registerKey("LS_P");
	public static final String S = registerKey("LS_S");
	public static final String T = registerKey("LS_T");
	public static final String U = registerKey("LS_U");
	public static final String V = registerKey("LS_V");
	public static final String W = registerKey("LS_W");
	public static final String X = registerKey("LS_X");
	public static final String Y = registerKey("LS_Y");
	public static final String Z = registerKey("LS_Z");
	public static final String a0 = registerKey("LS_a0");
	public static final String c0 = registerKey("LS_c0");
	public static final String b0 = registerKey("LS_b0");
	public static final String d0 = registerKey("LS_d0");
	public static final String e0 = registerKey("LS_e0");
	public static final String f0 = registerKey("LS_f0");
	public static final String g0 = registerKey("LS_g0");
	public static final String h0 = registerKey("LS_h0");
	public static final String i0 = registerKey("LS_i0");
	public static final String j0 = registerKey("LS_j0");
	public static final String k0 = registerKey("LS_k0");
	public static final String l0 = registerKey("LS_l0");
	public static final String m0 = registerKey("LS_m0");
	public static final String n0 = registerKey("LS_n0");
	public static final String o0 = registerKey("LS_o0");
	public static final String p0 = registerKey("LS_p0");
	public static final String q0 = registerKey("LS_q0");
	public static final String r0 = registerKey("MAX_WATCHLISTS_REACHED");
	public static final String s0 = registerKey("LS_s0");
	public static final String t0 = registerKey("LS_t0");
	public static final String u0 = registerKey("LS_u0");
	public static final String w0 = registerKey("LS_w0");
	public static final String x0 = registerKey("LS_x0");
	public static final String y0 = registerKey("LS_y0");
	public static final String z0 = registerKey("LS_z0");
	public static final String A0 = registerKey("LS_A0");
	public static final String B0 = registerKey("LS_B0");
	public static final String C0 = registerKey("LS_C0");
	public static final String v0 = registerKey("LS_v0");
	public static final String D0 = registerKey("LS_D0");
	public static final String E0 = registerKey("LS_E0");
	public static final String F0 = registerKey("LS_F0");
	public static final String G0 = registerKey("LS_G0");
	public static final String H0 = registerKey("LS_H0");
	public static final String I0 = registerKey("LS_I0");
	public static final String J0 = registerKey("LS_J0");
	public static final String K0 = registerKey("LS_K0");
	public static final String L0 = registerKey("LS_L0");
	public static final String M0 = registerKey("LS_M0");
	public static final String N0 = registerKey("LS_N0");
	public static final String P0 = registerKey("LS_P0");
	public static final String O0 = registerKey("LS_O0");
	public static final String Q0 = registerKey("LS_Q0");
	public static final String R0 = registerKey("LS_R0");
	public static final String S0 = registerKey("LS_S0");
	public static final String T0 = registerKey("LS_T0");
	public static final String U0 = registerKey("LS_U0");
	public static final String V0 = registerKey("LS_V0");
	public static final String W0 = registerKey("LS_W0");
	public static final String X0 = registerKey("LS_X0");
	public static final String Y0 = registerKey("LS_Y0");
	public static final String Z0 = registerKey("OK");
	public static final String a1 = registerKey("LS_a1");
	public static final String b1 = registerKey("LS_b1");
	public static final String c1 = registerKey("LS_c1");
	public static final String d1 = registerKey("LS_d1");
	public static final String e1 = registerKey("LS_e1");
	public static final String f1 = registerKey("LS_f1");
	public static final String g1 = registerKey("LS_g1");
	public static final String h1 = registerKey("LS_h1");
	public static final String i1 = registerKey("LS_i1");
	public static final String j1 = registerKey("LS_j1");
	public static final String k1 = registerKey("LS_k1");
	public static final String l1 = registerKey("LS_l1");
	public static final String m1 = registerKey("LS_m1");
	public static final String o1 = registerKey("LS_o1");
	public static final String p1 = registerKey("LS_p1");
	public static final String n = registerKey("LS_n");
	public static final String q1 = registerKey("LS_q1");
	public static final String r1 = registerKey("LS_r1");
	public static final String A1 = registerKey("LS_A1");
	public static final String B1 = registerKey("LS_B1");
	public static final String F2 = registerKey("LS_F2");
	public static final String C1 = registerKey("LS_C1");
	public static final String D1 = registerKey("LS_D1");
	public static final String E1 = registerKey("LS_E1");
	public static final String F1 = registerKey("LS_F1");
	public static final String G1 = registerKey("LS_G1");
	public static final String H1 = registerKey("LS_H1");
	public static final String s1 = registerKey("LS_s1");
	public static final String t1 = registerKey("LS_t1");
	public static final String u1 = registerKey("LS_u1");
	public static final String v1 = registerKey("LS_v1");
	public static final String x1 = registerKey("LS_x1");
	public static final String w1 = registerKey("LS_w1");
	public static final String y1 = registerKey("LS_y1");
	public static final String z1 = registerKey("LS_z1");
	public static final String n1 = registerKey("LS_n1");
	public static final String J1 = registerKey("LS_J1");
	public static final String g = registerKey("LS_g");
	public static final String K1 = registerKey("LS_K1");
	public static final String L1 = registerKey("LS_L1");
	public static final String M1 = registerKey("LS_M1");
	public static final String N1 = registerKey("LS_N1");
	public static final String O1 = registerKey("LS_O1");
	public static final String P1 = registerKey("LS_P1");
	public static final String d2 = registerKey("LS_d2");
	public static final String e2 = registerKey("LS_e2");
	public static final String f2 = registerKey("LS_f2");
	public static final String g2 = registerKey("LS_g2");
	public static final String h2 = registerKey("LS_h2");
	public static final String i2 = registerKey("LS_i2");
	public static final String j2 = registerKey("LS_j2");
	public static final String k2 = registerKey("LS_k2");
	public static final String l2 = registerKey("LS_l2");
	public static final String m2 = registerKey("LS_m2");
	public static final String n2 = registerKey("LS_n2");
	public static final String o2 = registerKey("LS_o2");
	public static final String p2 = registerKey("LS_p2");
	public static final String q2 = registerKey("LS_q2");
	public static final String r2 = registerKey("LS_r2");
	public static final String s2 = registerKey("LS_s2");
	public static final String t2 = registerKey("LS_t2");
	public static final String u2 = registerKey("LS_u2");
	public static final String v2 = registerKey("LS_v2");
	public static final String w2 = registerKey("LS_w2");
	public static final String x2 = registerKey("LS_x2");
	public static final String y2 = registerKey("LS_y2");
	public static final String z2 = registerKey("LS_z2");
	public static final String A2 = registerKey("LS_A2");
	public static final String B2 = registerKey("LS_B2");
	public static final String C2 = registerKey("LS_C2");
	public static final String H2 = registerKey("LS_H2");
	public static final String I2 = registerKey("LS_I2");
	public static final String J2 = registerKey("LS_J2");
	public static final String K2 = registerKey("LS_K2");
	public static final String L2 = registerKey("LS_L2");
	public static final String D2 = registerKey("LS_D2");
	public static final String E2 = registerKey("LS_E2");
	public static final String M2 = registerKey("WATCHLIST_MERGE_TRUNCATED_MESSAGE");
	public static final String N2 = registerKey("ATTRIBUTE_VALUE_TEXT");
	public static final String O2 = registerKey("SECONDARY_TEXT");
	public static final String P2 = registerKey("LS_P2");
	public static final String Q2 = registerKey("LS_Q2");
	public static final String R2 = registerKey("LS_R2");
	/**
	 * S2 registers "CANCEL", a separate literal from the "Cancel" registered for cancel.
	 */
	public static final String S2 = registerKey("CANCEL");
	public static final String T2 = registerKey("LS_T2");
	public static final String U2 = registerKey("LS_U2");
	public static final String V2 = registerKey("LS_V2");
	public static final String W2 = registerKey("LS_W2");
	public static final String X2 = registerKey("LS_X2");
	public static final String Y2 = registerKey("LS_Y2");
	public static final String Z2 = registerKey("LS_Z2");
	public static final String a3 = registerKey("LS_a3");
	public static final String Q1 = registerKey("LS_Q1");
	public static final String R1 = registerKey("MISSING_TIF_SUFFIX");
	public static final String S1 = registerKey("TIF_PRIMARY_ATTRIBUTE");
	public static final String T1 = registerKey("LS_T1");
	public static final String U1 = registerKey("LS_U1");
	public static final String V1 = registerKey("LS_V1");
	public static final String X1 = registerKey("LS_X1");
	public static final String Y1 = registerKey("LS_Y1");
	public static final String b2 = registerKey("LS_b2");
	public static final String c2 = registerKey("LS_c2");
	public static final String b3 = registerKey("LS_b3");
	public static final String c3 = registerKey("LS_c3");
	public static final String d3 = registerKey("LS_d3");
	public static final String e3 = registerKey("LS_e3");
	public static final String f3 = registerKey("LS_f3");
	public static final String g3 = registerKey("LS_g3");
	public static final String h3 = registerKey("LS_h3");
	public static final String i3 = registerKey("LS_i3");
	public static final String l3 = registerKey("LS_l3");
	public static final String k3 = registerKey("LS_k3");
	public static final String j3 = registerKey("LS_j3");
	public static final String m3 = registerKey("LS_m3");
	public static final String n3 = registerKey("LS_n3");
	public static final String o3 = registerKey("LS_o3");
	public static final String p3 = registerKey("LS_p3");
	public static final String q3 = registerKey("LS_q3");
	public static final String r3 = registerKey("LS_r3");
	public static final String s3 = registerKey("LS_s3");
	/**
	 * Last key constant; any new key must be declared above the defaultTranslations field that
	 * follows, or it will still be null if the DefaultTranslations initializer reads it during
	 * that field's initialization.
	 */
	public static final String t3 = registerKey("LS_t3");


	/**
	 * Triggers DefaultTranslations' class initialization if it has not run, and that initializer
	 * reads the key constants above, which is why all keys precede this field. Not final because
	 * setPlatformStrings sets it to null, after which translateKey has no fallback.
	 */
	public static KeyValueMap defaultTranslations = DefaultTranslations.getDefaultTranslations();
	/**
	 * Same HashMap object as BrandSubstitutions.substitutions, not a copy, so entries put there
	 * later, by setCompanyName or setPlatformStrings, are seen here. If loading BrandSubstitutions
	 * starts here, its initializer calls translate; defaultTranslations is already assigned by
	 * then, so that call can use the defaults.
	 */
	public static final HashMap<String, String> brandSubstitutions = BrandSubstitutions.getSubstitutions();

	/**
	 * Appends the key to keyRegistry and returns it unchanged, so a constant is declared and
	 * registered in one expression. It does no duplicate check of its own.
	 */
	public static String registerKey(String key) {
		keyRegistry.addString(key);
		return key;
	}


	/**
	 * Turns line breaks into HTML breaks; markup already in the text is kept as it is.
	 */
	public static String toHtml(String text) {
		// Only "\n" is replaced: "a\nb" gives "a<br/>b", while in "a\r\nb" the "\r" stays in front
		// of the break.
		return text != null ? text.replace("\n", "<br/>") : null;
	}


	/**
	 * Copies the template into a builder and, for each map entry, hands the builder with that
	 * entry's key and value to replaceAllOccurrences. Entries are visited in HashMap order, which
	 * is unspecified, so a value that itself contains another key would be replaced or not
	 * depending on that order. A null template makes the StringBuilder constructor throw
	 * NullPointerException.
	 */
	public static String applyBrandSubstitutions(String template) {
		final StringBuilder sb = new StringBuilder(template);
		// Reads the shared map at call time, so setCompanyName changes take effect on the next
		// call.
		Set<Map.Entry<String, String>> set = brandSubstitutions.entrySet();
		for (Map.Entry<String, String> entry : set) {
			CommonUtils2.replaceAllOccurrences(sb, entry.getKey(), entry.getValue());
		}
		return sb.toString();
	}


	/**
	 * Unlike applyBrandSubstitutions, only the keys passed are replaced, each by
	 * getBrandSubstitution(key); a key with no map entry gets nullToEmpty(null). With no keys the
	 * template comes back as an equal new string. A null template throws as in
	 * applyBrandSubstitutions.
	 */
	public static String substituteKeys(String template, String... keys) {
		final StringBuilder sb = new StringBuilder(template);
		for (String key : keys) {
			CommonUtils2.replaceAllOccurrences(sb, key, getBrandSubstitution(key));
		}
		return sb.toString();
	}


	/**
	 * Non-editing lookup: platform strings are read with get, not getStrict.
	 */
	public static String translate(final String key) {
		return translateKey(key, false);
	}


	/**
	 * The platform strings are tried first. defaultTranslations is consulted only when they give
	 * no value. forEditing selects getStrict over get. A key found in neither source is logged and
	 * yields nullToEmpty(null).
	 */
	public static String translateKey(final String key, boolean forEditing) {
		// Starts null so a skipped or failed lookup falls through to the final nullToEmpty.
		String value = null;
		// The whole lookup is gated on this check. When it does not pass, value stays null and the
		// method returns nullToEmpty(null) without logging.
		if (CommonUtils2.isNotEmpty(key)) {
			if (platformStrings != null) {
				// A miss here is logged even when the defaults below then supply the text.
				value = forEditing ? platformStrings.getStrict(key) : platformStrings.get(key);
				if (value == null) {
					CommonUtils2.logErrorMessage("no platform string translation for key='" + key + "'");
				}
			}
			// After setPlatformStrings this is null, so platform misses get no fallback and only
			// the first log message is written.
			if (value == null && defaultTranslations != null) {
				// The cast relies on every stored value being a String, as in DefaultTranslations.
				// Example before setPlatformStrings: key "BALANCES" finds "Balances".
				value = (String) defaultTranslations.get(key);
				if (value == null) {
					CommonUtils2.logErrorMessage("no string translation for key='" + key + "'");
				}
			}
		}
		return CommonUtils2.nullToEmpty(value);
	}


	/**
	 * Asks only the platform strings: the key is not checked for emptiness, the defaults are never
	 * consulted and nullToEmpty is not applied, so the result is null when platformStrings is
	 * unset (without logging) or when the lookup finds nothing. strict selects formatTranslation
	 * over formatTranslationOrNull.
	 */
	public static String translateFormatted(final String key, final boolean strict, final Object... args) {
		String value = null;
		if (platformStrings != null) {
			// Key and args are passed on unchanged; all formatting is done by the PlatformStrings
			// implementation.
			value = strict ? platformStrings.formatTranslation(key, args) : platformStrings.formatTranslationOrNull(key, args);
			if (value == null) {
				// Logged whichever method was chosen, so a strict lookup that returns null is
				// logged too.
				CommonUtils2.logErrorMessage("no platform string translation for key='" + key + "'");
			}
		}
		return value;
	}


	/**
	 * Non-strict: a missing key gives null plus a log message rather than whatever
	 * formatTranslation does for it.
	 */
	public static String translateWithArgs(final String key, final Object... args) {
		return translateFormatted(key, false, args);
	}


	/**
	 * Looks up a brand placeholder's value and passes it through nullToEmpty.
	 */
	public static String getBrandSubstitution(final String key) {
		// Reads the shared map at call time, so values changed by setCompanyName are returned.
		// With the class-load entries, "${keyApp}" gives "Northwind Authenticator" and an unknown
		// token gives nullToEmpty(null).
		return CommonUtils2.nullToEmpty(brandSubstitutions.get(key));
	}


	/**
	 * Call order matters: after this, translateKey stops falling back to DefaultTranslations,
	 * since no method of this class sets that field again. Passing null therefore leaves
	 * translateKey with no source at all, so it returns nullToEmpty(null) without logging. It also
	 * stores a "${support_contacts}" entry, a key spelled differently from the
	 * "${supportContacts}" set when BrandSubstitutions loads, so both tokens exist afterwards.
	 */
	public static void setPlatformStrings(final PlatformStrings platformStrings) {
		LocalizedStrings.platformStrings = platformStrings;
		LocalizedStrings.defaultTranslations = null;
		// putSubstitution first triggers BrandSubstitutions' initializer if it has not run; that
		// initializer calls translate, which now goes to the new platform strings because both
		// fields above are already set.
		BrandSubstitutions.putSubstitution("${support_contacts}", " " + AndroidResources.getString(StringIds.supportContacts));
	}


	/**
	 * Every "%s" is replaced literally: ("Attempt %s:", "2") gives "Attempt 2:", and a template
	 * with two %s gets the text twice. A null replacement or a template that isEmptyText accepts
	 * yields ""; other specifiers such as %d are left alone.
	 */
	public static String replacePlaceholder(String template, String replacement) {
		return CommonUtils2.isEmptyText(template) || replacement == null ? "" : template.replace("%s", replacement);
	}


	/**
	 * Checks each registered key against the non-strict get and logs one message per miss; it does
	 * nothing when platformStrings is null and never consults the defaults.
	 */
	public static void checkResourceKeys() {
		if (LocalizedStrings.platformStrings != null) {
			Enumeration keys = keyRegistry.elements();
			while (keys.hasMoreElements()) {
				// The raw Enumeration needs this cast; it holds because registerKey, the only
				// place in this class that fills keyRegistry, adds Strings.
				final String key = (String) keys.nextElement();
				if (LocalizedStrings.platformStrings.get(key) == null) {
					CommonUtils2.logErrorMessage("no resource for key '" + key + "' found in platform lang");
				}
			}
		}
	}
}
