/*
 * Holds built-in English text for a subset of the keys declared in LocalizedStrings, in one
 * KeyValueMap built when the class loads. LocalizedStrings takes this map into its own
 * defaultTranslations field and consults it when no platform strings are set or they lack a key;
 * setPlatformStrings drops that reference. Keys registered in LocalizedStrings but absent here,
 * such as BONDS, have no fallback text. Some values carry %s slots for replacePlaceholder, \n
 * breaks that toHtml turns into <br/>, or ${...} tokens matching BrandSubstitutions keys.
 */
package app.locale;

import app.keyvalue.KeyValueMap;

public class DefaultTranslations {
	/**
	 * Final but not a compile-time constant, so it reads as null until the first statement of the
	 * static block assigns it.
	 */
	public static final KeyValueMap defaultTranslations;


	static {
		// Must come before the first put: reading LocalizedStrings.balances may start
		// LocalizedStrings' own initialization, which calls getDefaultTranslations while this
		// block is still running and so receives whatever this field holds at that moment.
		// Assigning first hands it this same map object, which the following puts then fill.
		defaultTranslations = new KeyValueMap();
		// Each key is the value of a LocalizedStrings field, i.e. the literal passed to
		// registerKey; balances is "BALANCES", and translateKey looks up that literal.
		defaultTranslations.put(LocalizedStrings.balances, "Balances");
		// The angle brackets are literal characters; toHtml does not escape them.
		defaultTranslations.put(LocalizedStrings.clickToCreateScanner, "< Click to create a Scanner >");
		defaultTranslations.put(LocalizedStrings.funds, "Funds");
		defaultTranslations.put(LocalizedStrings.loading, "Loading");
		defaultTranslations.put(LocalizedStrings.eventContracts, "Event Contracts");
		defaultTranslations.put(LocalizedStrings.loadingDotted, "Loading...");
		defaultTranslations.put(LocalizedStrings.margins, "Margins");
		defaultTranslations.put(LocalizedStrings.mktValue, "Mkt. Value");
		defaultTranslations.put(LocalizedStrings.scannerName, "Scanner name");
		defaultTranslations.put(LocalizedStrings.unknown, "Unknown");
		defaultTranslations.put(LocalizedStrings.noData, "No data");
		defaultTranslations.put(LocalizedStrings.anyWatermark, "<Any>");
		defaultTranslations.put(LocalizedStrings.price, "Price");
		defaultTranslations.put(LocalizedStrings.priceAlert, "Price Alert");
		defaultTranslations.put(LocalizedStrings.trade, "Trade");
		defaultTranslations.put(LocalizedStrings.tradeAlert, "Trade Alert");
		// These ORDER_TYPE_ keys are distinct from the shorter LIMIT, MARKET and similar keys in
		// LocalizedStrings, which get no default here.
		defaultTranslations.put(LocalizedStrings.ORDER_TYPE_LIMIT, "Order type limit");
		defaultTranslations.put(LocalizedStrings.ORDER_TYPE_MARKET, "Order type market");
		defaultTranslations.put(LocalizedStrings.ORDER_TYPE_RELATIVE, "Order type relative");
		defaultTranslations.put(LocalizedStrings.ORDER_TYPE_STOP, "Order type stop");
		defaultTranslations.put(LocalizedStrings.ORDER_TYPE_STOP_LIMIT, "Order type stop limit");
		defaultTranslations.put(LocalizedStrings.ORDER_TYPE_TRAILING_STOP, "Order type trailing stop");
		defaultTranslations.put(LocalizedStrings.ORDER_TYPE_TRAILING_STOP_LIMIT, "Order type trailing stop limit");
		defaultTranslations.put(LocalizedStrings.ORDER_TYPE_MIDPRICE, "Order type midprice");
		defaultTranslations.put(LocalizedStrings.ORDER_TYPE_MARKET_ON_CLOSE, "Order type market on close");
		defaultTranslations.put(LocalizedStrings.ORDER_TYPE_LIMIT_ON_CLOSE, "Order type limit on close");
		defaultTranslations.put(LocalizedStrings.ORDER_TYPE_MARKET_PROTECT, "Order type market protect");
		defaultTranslations.put(LocalizedStrings.ORDER_TYPE_STOP_PROTECT, "Order type stop protect");
		defaultTranslations.put(LocalizedStrings.ORDER_TYPE_MARKET_IF_TOUCHED, "Order type market if touched");
		defaultTranslations.put(LocalizedStrings.ORDER_TYPE_LIMIT_IF_TOUCHED, "Order type limit if touched");
		defaultTranslations.put(LocalizedStrings.none, "None");
		defaultTranslations.put(LocalizedStrings.marginCushion, "Margin Cushion");
		defaultTranslations.put(LocalizedStrings.margin, "Margin");
		defaultTranslations.put(LocalizedStrings.unknownCondition, "Unknown Condition");
		defaultTranslations.put(LocalizedStrings.timeCondition, "Time Condition");
		defaultTranslations.put(LocalizedStrings.volumeCondition, "Volume Condition");
		defaultTranslations.put(LocalizedStrings.tradingAccount, "trading account");
		// When BrandSubstitutions loads it translates this key for its %TWS_ACCOUNT entry, so that
		// token gets "TWS account" unless platform strings were already set by then.
		defaultTranslations.put(LocalizedStrings.twsAccount, "TWS account");
		defaultTranslations.put(LocalizedStrings.instrument, "Instrument");
		// As with the brackets above, toHtml leaves the & unescaped.
		defaultTranslations.put(LocalizedStrings.pnl, "P&L");
		defaultTranslations.put(LocalizedStrings.assetClass, "Asset Class");
		defaultTranslations.put(LocalizedStrings.dataProcessingError, "Failed to process data");
		defaultTranslations.put(LocalizedStrings.sortBy, "Sort by");
		defaultTranslations.put(LocalizedStrings.searchForSymbol, "Search for Symbol");
		defaultTranslations.put(LocalizedStrings.halted, "halted");
		defaultTranslations.put(LocalizedStrings.cost, "Cost");
		defaultTranslations.put(LocalizedStrings.marketValueShort, "MV");
		defaultTranslations.put(LocalizedStrings.unrlPnl, "unrl P&L");
		// replacePlaceholder(text, "server") turns this into "Connecting to server...".
		defaultTranslations.put(LocalizedStrings.connecting, "Connecting to %s...");
		defaultTranslations.put(LocalizedStrings.server, "server");
		defaultTranslations.put(LocalizedStrings.attempt, "Attempt %s:");
		defaultTranslations.put(LocalizedStrings.connectingSeconds, "(%s\u00a0seconds)");
		defaultTranslations.put(LocalizedStrings.nextReconnectIn, "Connection error, will retry in %s\u00a0seconds...");
		defaultTranslations.put(LocalizedStrings.initialReconnect, "Connecting\u2026");
		defaultTranslations.put(LocalizedStrings.combo, "Combo");
		defaultTranslations.put(LocalizedStrings.optionChainComboBuilder, "Option Chain & Combo Builder");
		defaultTranslations.put(LocalizedStrings.structuredProduct, "Structured Product");
		defaultTranslations.put(LocalizedStrings.comboLegs, "Combo Legs");
		defaultTranslations.put(LocalizedStrings.stk, "Stk");
		defaultTranslations.put(LocalizedStrings.buy, "Buy");
		defaultTranslations.put(LocalizedStrings.sell, "Sell");
		defaultTranslations.put(LocalizedStrings.tooManyContracts, "Too many contracts. Select another watchlist.");
		defaultTranslations.put(LocalizedStrings.maximumPagesExceeded, "Maximum number of pages has been exceeded.");
		defaultTranslations.put(LocalizedStrings.bar, "Bar");
		defaultTranslations.put(LocalizedStrings.line, "Line");
		defaultTranslations.put(LocalizedStrings.candle, "Candle");
		defaultTranslations.put(LocalizedStrings.expressLoginTitleActive, "Activate \"Read-Only Access\"");
		defaultTranslations.put(LocalizedStrings.expressLoginTitleNotActive, "Account Authorization Required");
		// ${mobileTws} is a BrandSubstitutions key; translateKey returns it unreplaced, so it
		// stays literal unless the caller runs applyBrandSubstitutions or substituteKeys on the
		// result.
		defaultTranslations.put(LocalizedStrings.expressLoginBodyActive, "With Read-Only Access, ${mobileTws} will not require username/password to view real-time market and position data.\n\nPrior to any trading activity, you will be prompted to complete the full login.\n");
		// Each \n pair gives a blank line; toHtml makes every \n a <br/>, so a pair becomes two
		// breaks.
		defaultTranslations.put(LocalizedStrings.expressLoginBodyNotActive, "Before activating Read-Only Access on this device, your account must be authorized for the feature.\n\nPlease log in to the Account Management website Trade Configuration page to authorize this account for Read-Only Access.\n");
		defaultTranslations.put(LocalizedStrings.expressLoginBodyNotActiveAd, "Want ${mobileTws} Read-Only Access?\n\nWith Read-Only Access, you skip the username/password step for viewing quotes & positions. Prior to trading, you are prompted for full authentication.\n\nAuthorize your account for Read-Only Access on the Account Management website.");
		defaultTranslations.put(LocalizedStrings.noThanks, "No Thanks");
		defaultTranslations.put(LocalizedStrings.launchAccountManagement, "Launch Account Management");
		defaultTranslations.put(LocalizedStrings.activate, "Activate");
		defaultTranslations.put(LocalizedStrings.tradingLogin, "Trading Login");
		defaultTranslations.put(LocalizedStrings.expressLoginActive, "Read-Only Access active");
		defaultTranslations.put(LocalizedStrings.activatingExpressLogin, "Activating Read-Only Access");
		defaultTranslations.put(LocalizedStrings.expressLoginFailed, "Read-Only Access failed");
		defaultTranslations.put(LocalizedStrings.connectionLost, "Connection lost. Please relogin.");
		defaultTranslations.put(LocalizedStrings.disconnectedByConcurrent, "Another session with the same user name has disconnected your session.");
		defaultTranslations.put(LocalizedStrings.invalidQuantity, "Invalid Quantity.");
		defaultTranslations.put(LocalizedStrings.or, "OR");
		defaultTranslations.put(LocalizedStrings.and, "AND");
		defaultTranslations.put(LocalizedStrings.any, "ANY");
		defaultTranslations.put(LocalizedStrings.defaultValue, "Default");
		defaultTranslations.put(LocalizedStrings.doubleBidAsk, "Double Bid/Ask");
		defaultTranslations.put(LocalizedStrings.last, "Last");
		defaultTranslations.put(LocalizedStrings.doubleLast, "Double Last");
		defaultTranslations.put(LocalizedStrings.bidAsk, "Bid/Ask");
		defaultTranslations.put(LocalizedStrings.lastOrBidAsk, "Last or Bid/Ask");
		defaultTranslations.put(LocalizedStrings.midPoint, "Mid-point");
		defaultTranslations.put(LocalizedStrings.incorrectSecurityCode, "Incorrect security code");
		defaultTranslations.put(LocalizedStrings.secureCodeCardExpired, "secure code card has expired");
		defaultTranslations.put(LocalizedStrings.connectionErrorMsg, "Unable to communicate with server. Please verify that you have internet access and try again.");
		defaultTranslations.put(LocalizedStrings.noCoverageMsg, "Unable to communicate with server. Out of coverage.");
		defaultTranslations.put(LocalizedStrings.call, "Call");
		defaultTranslations.put(LocalizedStrings.put, "Put");
		defaultTranslations.put(LocalizedStrings.realtime, "REALTIME");
		defaultTranslations.put(LocalizedStrings.delayed, "DELAYED");
		defaultTranslations.put(LocalizedStrings.fauxData, "FAUX DATA");
		defaultTranslations.put(LocalizedStrings.frozen, "FROZEN");
		defaultTranslations.put(LocalizedStrings.failedByTimeout, "Failed by timeout");
		defaultTranslations.put(LocalizedStrings.buyPrefix, "buy");
		defaultTranslations.put(LocalizedStrings.sellPrefix, "sell");
		// replacePlaceholder fills every %s, so "3" gives "Cancel 3 order(s) at price".
		defaultTranslations.put(LocalizedStrings.cancelOrderAtPrice, "Cancel %s order(s) at price");
		defaultTranslations.put(LocalizedStrings.invalidUsrOrPwd, "Invalid username or password.\nPlease check the \"Caps Lock\" key; usernames must be lower case, and passwords are case sensitive.\nPlease note that login is possible beginning the day after account approval.");
		defaultTranslations.put(LocalizedStrings.authError, "Authentication error");
		defaultTranslations.put(LocalizedStrings.nseUserRequiresSsl, "NSE user requires SSL connection. Please check 'Use SSL' in customer login");
		defaultTranslations.put(LocalizedStrings.unrealizedPl, "Unrealized P&L");
		defaultTranslations.put(LocalizedStrings.stock, "Stock");
		defaultTranslations.put(LocalizedStrings.crypto, "Crypto");
		defaultTranslations.put(LocalizedStrings.futures, "Futures");
		defaultTranslations.put(LocalizedStrings.options, "Options");
		defaultTranslations.put(LocalizedStrings.index, "Index");
		defaultTranslations.put(LocalizedStrings.futuresOptions, "Futures Options");
		defaultTranslations.put(LocalizedStrings.warrant, "Warrant");
		defaultTranslations.put(LocalizedStrings.forex, "Forex");
		defaultTranslations.put(LocalizedStrings.delta, "Delta");
		defaultTranslations.put(LocalizedStrings.gamma, "Gamma");
		defaultTranslations.put(LocalizedStrings.vega, "Vega");
		defaultTranslations.put(LocalizedStrings.theta, "Theta");
		defaultTranslations.put(LocalizedStrings.rho, "Rho");
		defaultTranslations.put(LocalizedStrings.demoSystem, "Demo System");
		// A new default needs both a registerKey field in LocalizedStrings, declared above its
		// defaultTranslations field, and a put here.
		defaultTranslations.put(LocalizedStrings.simulatedTrading, "Simulated Trading");
	}


	/**
	 * Returns the map itself, not a copy, so a put by any holder changes what every other holder
	 * sees; LocalizedStrings keeps this reference until setPlatformStrings clears its own field.
	 */
	public static KeyValueMap getDefaultTranslations() {
		return defaultTranslations;
	}
}
