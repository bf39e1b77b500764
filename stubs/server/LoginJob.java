// A plain stand-in for the broker's server (not the real one): the login and the heartbeats.
package server;

import app.text.tags.FixTags;

import com.connection.fix.FixUtils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The login ("A") and the heartbeats ("u"), as the app's code sends and reads them.
 * <p>
 * The app sends two "A"s: Control.login's LoginMessage, with the user name (7001, left out when
 * empty) and the client id (7999, always there), and LoginListener.sendLogin's
 * LoginRequestBuilder message, with the token masks only. The login message is answered, once;
 * the other is only logged. The answer
 * carries no request id (20463), so FixDispatcher.dispatchLogin hands it to LoginCommand, nor
 * any field that dispatchLogin takes for something else (20297, 20296, 20057, 20216, 20560,
 * 20201, and 7700, which it reads as an error); nor 7140 UPGRADE_TYPE (an absent one means go
 * on) or 7356 AUTH_SESSION_TOKEN_NAME (a present one starts the stored-token check). An empty
 * user name is refused with 20167 ERROR_TEXT, which LoginCommand turns into the login's error.
 * The accounts follow in an unsolicited "ag" (AccountOnDemandGroup's type), which dispatchMessage
 * hands to LoginListener.onAllocationMessage; the login reply carries them as well.
 */
public final class LoginJob {
    /** Seconds, as LoginResult reads them: the heartbeat interval and timeout, the session timeout. */
    public static final int HEARTBEAT_INTERVAL = 30;
    public static final int HEARTBEAT_TIMEOUT = 60;
    public static final int SESSION_TIMEOUT = 24 * 60 * 60;
    /** The features that the stand-in's users hold, by the names of control.AllowedFeatures (7007, split by ','). */
    public static final String FEATURES = "READ_WRITE,LIVE,TRADE,ORDER_PREVIEW,ATWS_OPTION_EXERCISE_ALLOWED,OPTIONS_WIZARD,USE_SCANNERS,DALBE_DEX,DALBE_DEX_ALLOWED,STUDY_CONFIG,CHART_TRADER,PRICE_CHART_ENABLED,FX_CONVERSION,SESSION_ID_ENABLE_USER_ALLOWED,CCP_SCANNERS_ALLOWED,PUSH_ALLOWED,DELIVERY,PHYSICAL_DELIVERY,TYPE_AHEAD,OPTIONS,POSITION_CLOSE_ALLOWED";

    /** A user's own features beside FEATURES, by user name (one line per user). */
    public static final java.util.Map<String, String> USER_FEATURES = new java.util.HashMap<>();
    static {
        USER_FEATURES.put("cloud", ",CCP_WATCHLISTS_ALLOWED");
        USER_FEATURES.put(PartitionsJob.USER, ",PARTITION_PORTFOLIO");
        USER_FEATURES.put(CashRowsJob.USER, ",CONVERSION,COMBO_SUPPORTED");
        USER_FEATURES.put("options", ",FEATURES_HELPER,DIVIDEND_HISTORY");
        USER_FEATURES.put(SsoJob.USER, ",WEB_ACCESS");
        USER_FEATURES.put("posttrade", ",POST_ORDER_STATUS_ENABLED");
        USER_FEATURES.put(ReferralJob.USER, ",WEB_ACCESS");
        USER_FEATURES.put(TradeToolsJob.USER, TradeToolsJob.FEATURES);
        USER_FEATURES.put(OptionsJob.WIZARD_USER, ",IMPACT_NOT_GLOBAL_TRADER_ALLOWED");
    }

    private LoginJob() {
    }

    public static void register(BrokerServer server) {
        server.register("A", LoginJob::onLogin);
        server.register("u", LoginJob::onHeartbeat);
        server.register("JP", LoginJob::onDownload);
        server.register("B", LoginJob::onLinks);
    }

    static void onLogin(Session session, Fix request) {
        if ("D".equalsIgnoreCase(request.get(FixTags.SUB_TYPE_TAG.getId()))) {
            log(session, "logout of " + session.getUser());
            session.setLoggedIn(false);
            session.close();
            return;
        }
        String user = request.get(FixTags.USERNAME.getId());
        if (user == null && !request.has(FixTags.CLIENT_ID.getId())) {
            log(session, session.isLoggedIn() ? "login request after the login: answered already"
                    : "login request without a user name: the login message with one gets the answer");
            return;
        }
        user = user == null ? "" : user.trim();
        if (user.isEmpty()) {
            session.send(new Fix("A").put(FixTags.ERROR_TEXT.getId(), "Please enter your username."));
            return;
        }

        if (SecondFactorJob.asks(session, request, user)) {
            return;
        }
        State state = session.getServer().getState();
        List<Account> accounts = state.getAccounts();
        String primary = accounts.get(0).getId();
        session.setUser(user);
        session.setAccount(primary);
        session.setLoggedIn(true);

        String serverName = request.get(FixTags.SERVER_NAME.getId());
        Fix reply = new Fix("A")
                .put(FixTags.USERNAME.getId(), user)
                .put(FixTags.CLIENT_ID.getId(), request.get(FixTags.CLIENT_ID.getId()))
                .put(FixTags.FULL_NAME.getId(), user)
                .put(FixTags.ACCOUNT_CODE.getId(), primary)
                .put(FixTags.PRIMARY_ACCOUNT.getId(), primary)
                .put(FixTags.HEARTBEAT_INTERVAL.getId(), HEARTBEAT_INTERVAL)
                .put(FixTags.HEARTBEAT_TIMEOUT.getId(), HEARTBEAT_TIMEOUT)
                .put(FixTags.SESSION_TIMEOUT.getId(), SESSION_TIMEOUT)
                .put(FixTags.SERVER_ID.getId(), "stand-in-" + session.getId())
                .put(FixTags.SERVER_NAME.getId(), serverName != null ? serverName : "stand-in")
                .put(FixTags.SERVER_BUILD_AND_REV.getId(), BrokerServer.BUILD)
                .put(FixTags.READ_ONLY_ACCESS_STATE.getId(), 0)
                .put(FixTags.ALLOWED_FEATURES.getId(), FEATURES + USER_FEATURES.getOrDefault(user, ""))
                .put(FixTags.PREDEFINED_CONTRACTS.getId(), WatchlistsJob.predefined(state))
                .put(FixTags.CAPABILITIES.getId(), ChartJob.CAPABILITIES);
        session.send(SsoJob.withSession(session, user, ReferralJob.withMaster(user, withAccounts(reply, accounts, primary), accounts, primary)));
        session.send(ReferralJob.withMaster(user, withAccounts(new Fix("ag"), accounts, primary), accounts, primary));
    }

    /**
     * The accounts as AllocationDataHolder reads a flat allocation: 20002 ACCOUNTS split by ';',
     * 20008 ACCOUNT_CODES split by RS, 7606 ALLOCATION_PROPERTIES (AccountPagesJob), 20419 PRIMARY_ACCOUNT.
     */
    static Fix withAccounts(Fix message, List<Account> accounts, String primary) {
        List<String> ids = accounts.stream().map(Account::getId).collect(Collectors.toList());
        return message.put(FixTags.ACCOUNTS.getId(), String.join(";", ids))
                .put(FixTags.ACCOUNT_CODES.getId(), String.join(FixUtils.RS_STRING, ids))
                .put(FixTags.ALLOCATION_PROPERTIES.getId(), AccountPagesJob.properties(accounts))
                .put(FixTags.PRIMARY_ACCOUNT.getId(), primary);
    }

    /**
     * The app's ping (PingThread, HeartbeatMessage.createHeartbeat: "u" whose kind "H" follows
     * under a second tag 35, FixTags.MSG_TYPE, with an id) is answered by a "u" with that id in
     * 20463 and the server's time, which FixDispatcher hands to the ping's callback. The app's
     * answers to the server's heartbeats (kinds "h", "O", "D", "L") need nothing back.
     */
    static void onHeartbeat(Session session, Fix request) {
        List<String> kinds = request.getAll(FixTags.MSG_TYPE.getId());
        String kind = request.has(FixTags.SUB_TYPE_TAG.getId()) ? request.get(FixTags.SUB_TYPE_TAG.getId())
                : kinds.isEmpty() ? null : kinds.get(0);
        if ("H".equals(kind) && request.has(Fix.ID)) {
            session.send(Fix.replyTo(request).put(FixTags.SERVER_TIME_TAG.getId(), System.currentTimeMillis()));
        }
    }

    /**
     * The download of the web apps' descriptor files that the login waits for (JsInjectionPayload
     * "JP" with a DownloadPayload "DL" in 20236 HEADER_VALUE, ProgressDialogState): the stand-in
     * has no newer files, so each file the app names comes back with its version and no body,
     * which the app keeps as unchanged.
     */
    static void onDownload(Session session, Fix request) throws org.json.JSONException {
        if (!request.has(FixTags.HEADER_VALUE.getId())) {
            return;
        }
        org.json.JSONObject asked = new org.json.JSONObject(request.get(FixTags.HEADER_VALUE.getId()));
        if (!"DL".equals(asked.optString("T"))) {
            return;
        }
        org.json.JSONArray files = new org.json.JSONArray();
        org.json.JSONArray names = asked.getJSONObject("P").optJSONArray("FL");
        for (int i = 0; names != null && i < names.length(); i++) {
            org.json.JSONObject file = names.getJSONObject(i);
            org.json.JSONObject entry = new org.json.JSONObject().put("FN", file.getString("FN")).put("FV", file.optString("FV", "0"));
            // the stand-in's own descriptor files, for an app that holds another version
            String body = SectionsJob.descriptor(file.getString("FN"), LensJob.descriptor(session, OptionsJob.descriptor(PortfolioJob.descriptor(QuotesJob.descriptor(file.getString("FN"))))));
            if (body != null && !QuotesJob.DESCRIPTOR_VERSION.equals(file.optString("FV"))) {
                entry.put("FV", QuotesJob.DESCRIPTOR_VERSION).put("JD", body);
            }
            files.put(entry);
        }
        org.json.JSONObject answer = new org.json.JSONObject().put("T", "DL").put("P", new org.json.JSONObject().put("FL", files));
        session.send(Fix.replyTo(request).put(FixTags.JSON_PAYLOAD.getId(), answer.toString()));
    }

    /**
     * The links by key ("B", ServerRequestCommand, with the keys in 20283 LINK_SUBTYPE
     * fields): the stand-in keeps no links but the option wizard's and exercise's (OptionsJob.onLinks), the feedback service's (FeedbackJob), the REST API's (ReferralJob.onLinks) and the account's pages' (AccountPagesJob); others it answers with the error text that
     * LinksRequestCommand hands its listener (the login goes on without the mobile tour's link).
     */
    static void onLinks(Session session, Fix request) {
        if (OptionsJob.onLinks(session, request) || FeedbackJob.onLinks(session, request) || ReferralJob.onLinks(session, request)
                || AccountPagesJob.onLinks(session, request) || TradeToolsJob.onLinks(session, request)) {
            return;
        }
        session.send(Fix.replyTo(request).put(FixTags.ERROR_TEXT.getId(), "No links for " + String.join(",", request.getAll(FixTags.LINK_SUBTYPE.getId()))));
    }

    private static void log(Session session, String text) {
        BrokerServer.log("#" + session.getId() + " " + text);
    }
}
