// A plain stand-in for the broker's server (not the real one): the user whose login grants the
// features of the trading app's Trade page tiles.
package server;

/**
 * The Trade page (TwsTradeLaunchpadFragment) shows a tile per tool whose feature the login grants
 * (ToolboxToolType.allowed): the stand-in's user {@link #USER} holds them (LoginJob.USER_FEATURES),
 * with WEB_ACCESS, so that the tiles that open a web page get it through the stand-in's single
 * sign-on (SsoJob). The other users' Trade page keeps its two tiles.
 */
public final class TradeToolsJob {
    public static final String USER = "tools";
    /** Stock and advanced scanners, event calendar, recurring investments, event trader, tax optimizer, crypto plus, trading assistant, trading presets. */
    public static final String FEATURES = ",WEB_ACCESS,STOCK_SCANNERS,CCP_SCANNERS,ADVANCED_SCANNER,CALENDAR,RECURRING_INVESTMENTS,"
            + "USER_APPLICATION_STATUS_CHECKED,FORECAST_TRADER_SUPPORTED,TAX_OPTIMIZER_WEBAPP,CRYPTO,CRYPTO_PLUS,MOBILE_TRADING_ASSISTANT,TRADING_SETTINGS";

    private TradeToolsJob() {
    }
}
