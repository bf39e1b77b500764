// A plain stand-in for the broker's server (not the real one): the user whose login grants the
// features of the trading app's Trade page tiles, and the links of the tiles' web pages.
package server;

import app.text.tags.FixTags;

import java.util.List;

/**
 * The Trade page (TwsTradeLaunchpadFragment) shows a tile per tool whose feature the login grants
 * (ToolboxToolType.allowed): the stand-in's user {@link #USER} holds them (LoginJob.USER_FEATURES),
 * with WEB_ACCESS, so that the tiles that open a web page get it through the stand-in's single
 * sign-on (SsoJob). The other users' Trade page keeps its two tiles.
 * <p>
 * The links ("B") of the tiles' web apps, as TypedRestWebAppUrlLogic asks for a web app that no
 * descriptor names: the event calendar's ("calendar") and the tax optimizer's ("taxopt"), a single
 * sign-on page (20282 "W", Link.isWebProperty) under the stand-in's own address, in the fields
 * LinksRequestCommand reads (20474 result, 20283 the key, 20285 the URL). For {@link #USER}, the
 * Trade page's own links ("trade", TradeLaunchpadController): its IPO subscriptions link (20284
 * title "IpoSubscription", LinksDescriptor.IPO_SUBSCRIPTION), which shows the IPO tile.
 */
public final class TradeToolsJob {
    public static final String USER = "tools";
    /** Stock and advanced scanners, event calendar, recurring investments, event trader, tax optimizer, crypto plus, trading assistant, trading presets, the bot. */
    public static final String FEATURES = ",WEB_ACCESS,STOCK_SCANNERS,CCP_SCANNERS,ADVANCED_SCANNER,CALENDAR,RECURRING_INVESTMENTS,"
            + "USER_APPLICATION_STATUS_CHECKED,FORECAST_TRADER_SUPPORTED,TAX_OPTIMIZER_WEBAPP,CRYPTO,CRYPTO_PLUS,MOBILE_TRADING_ASSISTANT,TRADING_SETTINGS,VELVATIA";
    private static final List<String> WEB_APPS = List.of("calendar", "taxopt");

    private TradeToolsJob() {
    }

    /** A tile's link; false for other keys (LoginJob answers them). */
    static boolean onLinks(Session session, Fix request) {
        List<String> keys = request.getAll(FixTags.LINK_SUBTYPE.getId());
        boolean trade = keys.equals(List.of("trade")) && USER.equalsIgnoreCase(session.getUser());
        if (keys.size() != 1 || !trade && !WEB_APPS.contains(keys.get(0))) {
            return false;
        }
        String page = trade ? "IpoSubscription" : keys.get(0);
        Fix reply = Fix.replyTo(request).put(FixTags.RESULT_CODE.getId(), 1).put(FixTags.LINK_SUBTYPE.getId(), keys.get(0))
                .put(FixTags.LINK_URL.getId(), "http://" + session.getServer().getAddress().getHostAddress() + ":"
                        + session.getServer().getPort() + "/" + page + "/");
        session.send((trade ? reply.put(FixTags.LINK_TITLE.getId(), page) : reply).put(FixTags.LINK_PROPERTIES.getId(), "W"));
        return true;
    }
}
