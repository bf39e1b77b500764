/*
 * Collects login telemetry as a list of timed check points and sends it as JSON, either through
 * the app's telemetry dispatcher or by an HTTP POST. A login begins with startLoginAsync, which
 * clears the list and records the server, end point, port and attempt. Later send and add calls
 * append named points, but only while an end point is set. A fail, cancel or finish call appends a
 * last point and sends the whole list, and sendTelemetry then clears it. ScreenFlags holds a
 * screen name that is reported only after all three of its flags are set. Most updates are handed
 * to runAsync from the base class.
 */
package control;

import static common.BaseUtils.equalObjects;
import static common.BaseUtils.notNull;
import static common.BaseUtils.isEmpty;
import static common.BaseUtils.isNotEmpty;
import static utils.CommonUtils2.equalsIgnoreCaseNullable;
import static utils.CommonUtils2.isZeroOrMaxLong;
import static utils.StringUtils.tokenize;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import atws.shared.app.BaseClient;
import com.connection.auth2.AlertController;
import app.session.UserSession;
import login.LoginCredentials;
import app.text.AuthError;
import app.text.BitFlags;
import utils.AppConfig;
import utils.AppSession;
import utils.CommonUtils2;
import utils.DateFormats;
import utils.Logger;
import utils.RootDetectionResult;
import http.HttpConnection;
import utils.StringUtils;

/**
 * Manager class to upload telemetry data on login events
 * {@link #getInstance()}
 */
public abstract class LoginTelemetryManager extends TelemetryBase {

    /**
     * Default and fallback upload address. startLogin uses it when no telemetry URL is given, and
     * uploadToRestImpl retries with it when the configured address fails.
     */
    private static final String TELEMETRY_UPLOAD_UPLOAD_URL_2 = "https://api.broker.example/tws.proxy/telemetry/noAuthAdd";

    public final Logger logger;
    /**
     * A copy-on-write list, so buildTelemetryJson can iterate it while another call adds points
     * without a concurrent-modification error. sendTelemetry clears it after each send.
     */
    public final List<CheckPoint> checkPoints = new CopyOnWriteArrayList<>();
    /**
     * Holds the screen to report after login and the three flags that gate that report.
     * clearPostLoginData resets it.
     */
    public final ScreenFlags screenFlags = new ScreenFlags();

    // //////////////////
    // common telemetry
    // /////////////////

    /**
     * number of attempt as a key to server
     */
    public int attempt;
    /**
     * login start time, reported as time_stamp
     */
    public long timeStamp;
    /**
     * user session as a key to server
     */
    public String userSession;
    /**
     * Holds the encoded user name of the session's login user, set in startLogin. sendTelemetry
     * decodes it to fill the user field of HTTP uploads.
     */
    public String userType;
    /**
     * server name as a key to server
     */
    public String serverName;
    /**
     * endpoint as a key to server
     */
    public String endPoint;
    /**
     * port as a key to server
     */
    public int port;
    /**
     * login start moment in milliseconds
     */
    public long startTime;

    /**
     * Created once when the class loads and used for every formatted time in the check points and
     * the report, so all of them are in the EST5EDT zone.
     */
    public static final SimpleDateFormat DATE_FORMAT = createDateFormat();

    public static SimpleDateFormat createDateFormat() {
        final SimpleDateFormat dateFormat = DateFormats.createDateTimeFormat();
        dateFormat.setTimeZone(TimeZone.getTimeZone("EST5EDT"));
        return dateFormat;
    }

    /**
     * The instance is whatever AppSession.getConfig returns; this class does not create one.
     */
    public static LoginTelemetryManager getInstance() {
        return AppSession.getConfig();
    }

    public String endpointUrl;
    public boolean powerSave;
    public boolean newUser;
    public boolean isBiometry;
    public boolean isScreenReaderOn;
    public boolean isNumericPin;
    public long loginTapTime;
    /**
     * Server time in seconds. setLoginTimes derives it from the session timestamp in milliseconds,
     * and buildUploadJson sends it as sstm.
     */
    public long serverTime;
    /**
     * set on the first login after app start; finishLogin then reports whether it opened on portfolio
     */
    public boolean startupTracking;
    public boolean portfolioStartup;

    /**
     * Builds the device field: the app's telemetry service name, a colon, then the device name and
     * device version with no separator between them, each passed through notNull first.
     */
    public static String buildAppInfo() {
        final AppConfig appConfig = AppConfig.getInstance();
        final String appInfo = AppType.currentApp().nameForExternalService(AppServiceType.TELEMETRY) + ":" + notNull(appConfig.getDeviceName()) + notNull(appConfig.getDeviceVersion());
        return appInfo;
    }

    /**
     * The prefix goes to the Logger that writes every log and error line of this manager.
     */
    public LoginTelemetryManager( final String logPrefix ) {
        logger = new Logger(logPrefix);
    }

    public static SimpleDateFormat getDateFormat() {
        return DATE_FORMAT;
    }

    public abstract void registerAlarmReceiver();
    public abstract void onSessionEnd();
    public abstract String getPreLoginSid();
    public abstract void createPayload();
    public abstract boolean isTestEnvironment();
    public abstract String getLanguage();
    public abstract void setPreLoginSid(final String a);
    public abstract String getAdvertisingId();

    /**
     * Called on the nested check_point object, so the version appears there and not at the top
     * level of the report.
     */
    public static void addVersion( final JSONObject msg ) throws JSONException {
        final AppConfig appConfig = AppConfig.getInstance();
        msg.put("version", appConfig.getVersionName());
    }

    /**
     * reset receives the negation of the argument. With resetReportFlag true the allow flag is
     * cleared too; with false it is kept, while the screen and the other flags are cleared either
     * way.
     */
    public void clearPostLoginData(final boolean resetReportFlag) {
        CommonUtils2.logMessage("LoginTelemetryManager clearPostLoginData()");
        screenFlags.reset(!resetReportFlag);
    }

    public abstract void uploadPayload( boolean bypassScreenshotChecks );

    /**
     * Uploads without bypassing screenshot checks; the abstract implementation decides what that
     * flag does.
     */
    public void uploadTelemetry(final JSONObject payload, final String susername) {
        uploadTelemetryImpl(payload, susername, false);
    }

    public abstract void uploadTelemetryImpl(final JSONObject payload, final String userName, final boolean bypassScreenshotChecks);

    public abstract void sendToServerTelemetry();

    public abstract void sendToServerRegistration();

    /**
     * Builds the report first. It is then sent through the dispatcher when isActive is true, or
     * else by HTTP under the decoded user name. If building throws, the error is logged and
     * nothing is sent. The shared list is cleared after the attempt, including when building
     * failed.
     */
    public void sendTelemetry(final LoginTelemetryDataHolder pTelemetryData) {
        JSONObject telemetryMsg;
        try {
            telemetryMsg = buildTelemetryJson(pTelemetryData);
        } catch (Throwable th) {
            logger.err("Failed", th);
            telemetryMsg = null;
        }
        if( telemetryMsg != null ) {
            if (isActive()) {
                final String action = pTelemetryData.getType().action();
                getSettings().getTelemetryManager().dispatchEvent(action, null, telemetryMsg);
            } else {
                try {
                    // userType holds the encoded name, so it is decoded here. The decoded name
                    // becomes the user field, and uploadToRestImpl encodes it again where it
                    // appears in logs.
                    final String messageUserName = LoginCredentials.decodeUserName(userType);
                    final JSONObject uploadMsg = buildUploadJson(pTelemetryData, messageUserName);
                    uploadJson(uploadMsg, messageUserName);
                } catch (JSONException e) {
                    logger.err("Failed to upload telemetry", e);
                }
            }
        }
        clearCheckPoints();
    }

    // Check points are collected only while an end point is known
    public final CheckPoint addCheckPoint(final String point) {
        // Returns null when no end point is set or the point cannot be built. Callers that attach
        // data must therefore check for null, as addSecondFactorStart does.
        CheckPoint checkPoint = null;
        if (!isEmpty(endPoint)) {
            try {
                checkPoint = new CheckPoint(point);
                checkPoints.add(checkPoint);
            } catch (Exception e) {
                logger.err("Failed", e);
            }
            logger.log("addCheckPoint:" + point);
        }
        return checkPoint;
    }

    private void doAddCheckPoint(final String point) {
        addCheckPoint(point);
    }

    /**
     * The top level carries the action, start time, signal, server, session, power save and time
     * stamp. Everything about this login goes in the nested check_point object. For example, an
     * SSO report leaves out port and attempt.
     */
    public final JSONObject buildTelemetryJson(final LoginTelemetryDataHolder dh) throws JSONException {

        final JSONObject msg = new JSONObject();

        msg.put("a", dh.getType().action());
        // t is the start time in raw milliseconds, while time_stamp below is the formatted time
        // stamp; startTiming sets both fields to the same moment.
        msg.put("t", String.valueOf(startTime));

        msg.put("signal", AppConfig.getInstance().getSignal());

        if (isNotEmpty(serverName)) {
            msg.put("server_name", serverName);
        }

        if (!isEmpty(userSession)) {
            msg.put("user_session", userSession);
        }
        msg.put("power_save", String.valueOf(powerSave));
        msg.put("time_stamp", getDateFormat().format(timeStamp));

        final JSONObject checkPointJson = new JSONObject();
        msg.put("check_point", checkPointJson);

        // end_point is put even when it is null; org.json drops a key whose value is null.
        checkPointJson.put("end_point", endPoint);
        if (dh.getType() != LoginTelemetryDataHolder.TelemetryType.SSO)
        {
            checkPointJson.put("port", port);
            checkPointJson.put("attempt", attempt);
        }

        checkPointJson.put("pre_login_sid", getPreLoginSid());

        final JSONObject ext_id_json = new JSONObject();
        ext_id_json.put("adid", getAdvertisingId());
        checkPointJson.put("ext_id", ext_id_json);

        checkPointJson.put("success", Boolean.toString(dh.isSuccess()));

        if (isNotEmpty(dh.getReason())) {
            checkPointJson.put("reason", dh.getReason());
        }

        if (isNotEmpty(dh.getScreen())) {
            checkPointJson.put("screen", dh.getScreen());
        }

        if (isNotEmpty(dh.getSso())) {
            checkPointJson.put("sso", dh.getSso());
        }

        if (isNotEmpty(dh.getProviderName())) {
            checkPointJson.put("provider_name", dh.getProviderName());
        }
        addVersion(checkPointJson);

        // Only login reports carry these fields. If no tap time was marked, the current time is
        // used and stored, so a second login report built later shows the same tap time.
        if (equalObjects(dh.getType(), LoginTelemetryDataHolder.TelemetryType.LOGIN)) {
            checkPointJson.put("new_user", newUser);
            long currentLoginTapTime = loginTapTime > 0 ? loginTapTime : System.currentTimeMillis();
            loginTapTime = currentLoginTapTime;
            checkPointJson.put("login_tap_tr", DATE_FORMAT.format(currentLoginTapTime));
            checkPointJson.put("is_biometry", isBiometry);
            checkPointJson.put("is_screen_reader_on", isScreenReaderOn);
        }

        // The points come from the holder, not from the shared list. addCheckPointAndUpload passes
        // a one-point list here.
        if (!CommonUtils2.isEmptyCollection(dh.getCheckPoints())) {
            final JSONArray checkPointArray = new JSONArray();
            checkPointJson.put("list", checkPointArray);
            for (final CheckPoint cp : dh.getCheckPoints()) {
                checkPointArray.put(cp.getData());
            }
        }

        // Root detection details, only for reports without a screen
        final RootDetectionResult rootDetectionResult = AppConfig.getInstance().getRootDetectionResult();
        // The vulnerability object is added whenever the device counts as rooted, even when none
        // of the detail fields below are set, in which case it stays empty.
        if ( isEmpty(dh.getScreen()) && rootDetectionResult != null && rootDetectionResult.isRooted() ) {
            final JSONObject vulnerabilityJson = new JSONObject();
            checkPointJson.put("vulnerability", vulnerabilityJson);
            if (rootDetectionResult.isCrashlyticsRooted()) {
                vulnerabilityJson.put("crashlytics_rooted", true);
            }
            final String buildProps = rootDetectionResult.getDetectedBuildProps();
            if (isNotEmpty(buildProps)) vulnerabilityJson.put("build_prop", buildProps);
            final String rootedApk = rootDetectionResult.getDetectedRootedPackages();
            if (isNotEmpty(rootedApk)) vulnerabilityJson.put("rooted_apk", rootedApk);
            final String suBinaries = rootDetectionResult.getDetectedSuBinaries();
            if (isNotEmpty(suBinaries)) vulnerabilityJson.put("su_binaries", suBinaries);
        }

        return msg;
    }

    /**
     * A null session counts as Long.MAX_VALUE, the same as a zero timestamp. In that case
     * serverTime keeps its old value and userSession becomes null. Otherwise userSession is the
     * formatted timestamp and serverTime is the timestamp divided by 1000, so 1700000000123 ms
     * gives 1700000000. The resulting userSession is also handed to the secondary account.
     */
    public final void setLoginTimes(final UserSession uSession) {
        final long time = uSession != null ? uSession.getTimestamp() : Long.MAX_VALUE;
        if (!isZeroOrMaxLong(time)) {
            userSession = DateFormats.formatDateTime(time);
            serverTime = time / 1000;
        }
        userSession = !isZeroOrMaxLong(time) ? DateFormats.formatDateTime(time) : null;
        AppSession.getSecondaryAccount().setUserSession(userSession);
    }

    /**
     * Sent as a SCREEN report with success true. The screen is null for the analytics events and
     * holds a screen name when called from reportScreenIfAny.
     */
    private void addCheckPointAndUpload(final String a, final String screen) {
        try {
            // This single point is sent in its own list, so it does not touch or clear the points
            // of the login in progress; the shared points are kept and put back after sendTelemetry.
            final CopyOnWriteArrayList<CheckPoint> list = new CopyOnWriteArrayList<>();
            list.add(new CheckPoint(a));
            final CopyOnWriteArrayList<CheckPoint> saved = new CopyOnWriteArrayList<>(checkPoints);
            sendTelemetry(new LoginTelemetryDataHolder().type(LoginTelemetryDataHolder.TelemetryType.SCREEN).success(true).screen(screen).checkPoints(list));
            checkPoints.addAll(saved);
        } catch (Exception e) {
            logger.err("Failed addCheckPointAndUploadSingle", e);
        }
        logger.log("addCheckPointAndUploadSingle:" + a);
    }

    /**
     * Adds the point and stores the factor type under type. A failure while adding the data is
     * ignored.
     */
    private void addSecondFactorStart(final String threefactorType) {
        final CheckPoint checkPoint = addCheckPoint("second_factor_start");
        if (checkPoint != null) {
            try {
                final JSONObject data = checkPoint.getData();
                data.put("type", threefactorType);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The order of steps matters. The list is cleared first, and the end point is set before the
     * socket_start point, because addCheckPoint adds nothing without an end point. newUser takes
     * whatever AppSession.isAllowed returns for the previous user.
     */
    private void startLogin(final UserSession uSession, final String telemetryUrl, final boolean m_powerSave, final String endPoint,
                                                   final int pActublePort, final int attemptNo) {
        clearCheckPoints();

        final LoginCredentials prevLoginUser = uSession != null ? uSession.getLoginUser() : null;
        setUserType(prevLoginUser != null ? LoginCredentials.encodeUserName(prevLoginUser.getUsername()) : null);

        serverName = uSession != null ? uSession.getFarm() : null;

        // An empty or null URL falls back to the default address.
        endpointUrl = isNotEmpty(telemetryUrl) ? telemetryUrl : TELEMETRY_UPLOAD_UPLOAD_URL_2;

        powerSave = m_powerSave;

        setLoginTimes(uSession);

        setEndPoint(endPoint);
        port = pActublePort;
        attempt = attemptNo;

        setServerName(uSession != null ? uSession.getFarm() : null);

        startTiming(); // anchor for the timing data
        newUser = AppSession.isAllowed(prevLoginUser);
        addCheckPoint( "socket_start" );
    }

    private void updateAuthConfig(final String configStr) {
        final CheckPoint checkPoint = addCheckPoint("auth_config");
        if (checkPoint != null) {
            // The config is split on ';'. Field 4 is parsed as the token, with 0 kept if parsing
            // fails, and field 3 is the second factor list. A string with fewer than four fields
            // has no second factor list.
            final List<String> configList = tokenize(configStr, ";");
            // For example, "a;b;c;f1;42" gives token 42 and list f1. "a;b;c;f1" logs a parse
            // error, keeps token 0 and still reports f1.
            long token = 0;
            try {
                token = Long.parseLong(configList.get(4));
            } catch (Exception e) {
                logger.err("Failed to parse:" + configStr, e);
            }
            final String secondFactorVal = configList.size() > 3 ? configList.get(3) : null;
            try {
                final JSONObject data = checkPoint.getData();
                data.put("token", token);
                if (isNotEmpty(secondFactorVal)) {
                    data.put("second_factor_list", secondFactorVal);
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * An attempt of -1 and a null end point mean no login is in progress. With no end point, later
     * addCheckPoint calls add nothing until startLogin runs again.
     */
    private void resetLoginState() {
        attempt = -1;
        setEndPoint(null);
        startTime = 0;
    }

    /**
     * resume is always sent as the string true here, while both tokens are sent as numbers.
     */
    private void addLoginMessageResp( final long m_serverToken2, final long m_clientToken) {
        final CheckPoint checkPoint = addCheckPoint("login_message_resp");
        if (checkPoint != null) {
            try {
                final JSONObject data = checkPoint.getData();
                data.put("resume", String.valueOf(true));
                data.put("cur_token", m_serverToken2);
                data.put("resp_token", m_clientToken);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The point's name is the given path, which addLoginStartAsync passes as login_start or
     * login_start_concurrent.
     */
    private void addLoginStart(final String pCSPath, final long m_loginCompletionToken, final boolean m_allowAutoRelogin2) {
        final CheckPoint checkPoint = addCheckPoint(pCSPath);
        if (checkPoint != null) {
            try {
                final JSONObject data = checkPoint.getData();
                data.put("tokens", m_loginCompletionToken);
                data.put("resume", String.valueOf(m_allowAutoRelogin2));
            } catch (Exception e) {
                logger.err("Failed", e);
            }
        }
    }

    public final void clearCheckPoints() {
        checkPoints.clear();
    }

    /**
     * Sends only while a login is in progress, meaning the list has points and an end point is
     * set. The report id is then added as the last point and the whole shared list is sent, with
     * success from pAllow and reason from pDetail.
     */
    private void uploadScreenAndFlags( final String pReportId,
                                                                 final boolean pAllow, final String pDetail ) {
        if (!checkPoints.isEmpty() && isNotEmpty(endPoint)) {
            addCheckPoint(pReportId);
            sendTelemetry(new LoginTelemetryDataHolder().success(pAllow).reason(pDetail).checkPoints(checkPoints));
        }
    }

    public void setBiometry(final boolean biometry) {
        isBiometry = biometry;
    }

    public void setScreenReaderOn(final boolean screenReaderOn) {
        isScreenReaderOn = screenReaderOn;
    }

    public void setNumericPin(final boolean numericPin) {
        isNumericPin = numericPin;
    }

    public void markPreLoginTime() {
        loginTapTime = System.currentTimeMillis();
    }

    /**
     * One timed event: a JSON object with the name under a and the formatted creation time under
     * tr. Callers may add more fields through getData.
     */
    public static class CheckPoint {
        public final JSONObject data = new JSONObject();

        public CheckPoint( final String a ) throws JSONException {
            data.put("a", a);
            data.put("tr", getDateFormat().format(System.currentTimeMillis()));
        }

        public JSONObject getData() {
            return data;
        }

        @Override public String toString() {
            return notNull(data.toString());
        }
    }

    /**
     * Gates the post-login screen report. The bits are allow (1), login sent (2) and login
     * finished (4), and allFlags 7 is their sum. Reads and writes that span several steps hold the
     * base class lock.
     */
    public static class ScreenFlags extends BitFlags {

        static final long bitAllowLoginAnyServer = 1;
        static final long bitLoginSent = 2;
        static final long bitLoginFinished = 4;
        static final long allFlags = 7;

        public String screen;

        public void setScreen(final String screen) {
            synchronized (getLock()) {
                this.screen = screen;
            }
        }

        public void reset(final boolean keepAllowAuto) {
            synchronized (getLock()) {
                screen = null;
                clear();
                if (keepAllowAuto) {
                    add(bitAllowLoginAnyServer);
                }
            }
        }

        /**
         * Returns the screen only when all three bits are set and a screen is stored. In that case
         * it clears the screen and every bit, allow included, so that screen is reported once.
         * Otherwise it returns null and changes nothing, so a screen set later can still be
         * reported.
         */
        public String takeScreenForReport() {
            String reportStr;
            String flagsStr;
            synchronized (getLock()) {
                reportStr = hasAll(allFlags) ? screen : null;
                flagsStr = toString();
                if (reportStr != null) {
                    reset(false);
                }
            }
            CommonUtils2.logMessage("ScreenFlags.getScreenForReportAndClear() " + flagsStr );
            return reportStr;
        }

        @Override
        public String toString() {
            return "ScrTelemetryFlags{" +
                    "screen='" +                 screen + '\'' +
                    ", allow='" +                hasAll(bitAllowLoginAnyServer) + '\'' +
                    ", login_sent='" +           hasAll(bitLoginSent) + '\'' +
                    ", login_finished='" +       hasAll(bitLoginFinished) + '\'' +
                '}';
        }
    }

    public void addLoginMessageRespAsync(final long m_serverToken2, final long m_clientToken) {
        runAsync( () -> addLoginMessageResp(m_serverToken2, m_clientToken));
    }

    public void addLoginStartAsync(final boolean isConcurrent, final long m_loginCompletionToken, final boolean resume) {
        final String cspath = isConcurrent ?  "login_start_concurrent":  "login_start";
        runAsync( () -> addLoginStart(cspath, m_loginCompletionToken, resume));
    }

    public void sendGetLinksEnd() {
        addCheckPointAsync( "get_links_end" );
    }

    public void sendGetLinksStart() {
        addCheckPointAsync("get_links_start");
    }

    public void resetLoginStateAsync() {
        runAsync( () -> resetLoginState());
    }

    /**
     * The arguments arrive in a different order from startLogin's parameters, and the lambda
     * rearranges them.
     */
    public void startLoginAsync(final String cspath, final int m_port, final int m_attempt, final UserSession uSession,
                                                        final String url, final boolean powerSave) {
        runAsync( () -> startLogin(uSession, url, powerSave, cspath, m_port, m_attempt));
    }

    public void sendXstEnd() {
        addCheckPointAsync( "xst_end" );
    }

    public void sendXstStart() {
        addCheckPointAsync( "xst_start" );
    }

    public void sendXyzEnd() {
        addCheckPointAsync( "xyz_end" );
    }

    public void sendXyzStart() {
        addCheckPointAsync( "xyz_start" );
    }

    /**
     * Adds a fail point, then adds user_cancel and sends the list with the reason interrupted by
     * user.
     */
    public void sendUserCancel() {
        addCheckPointAsync( "fail" );
        addScreenCheckPointAsync("user_cancel", false, "interrupted by user");
    }

    public void sendLoginMessageResp() {
        addCheckPointAsync("login_message_resp");
    }

    public void sendSocketEnd() {
        addCheckPointAsync("socket_end");
    }

    public void sendDownloadWlbIconEnd() {
        addCheckPointAsync( "download_wlb_icon_end" );
    }

    public void sendSecondFactorStart(final String threefactorType ) {
        runAsync( () -> addSecondFactorStart(threefactorType));
    }

    public void sendHomePagePreloadEnd() {
        addCheckPointAsync( "home_page_preload_end" );
    }

    public void sendHomePagePreloadStart() {
        addCheckPointAsync( "home_page_preload_start" );
    }

    public void sendDownloadWlbIconStart() {
        addCheckPointAsync( "download_wlb_icon_start" );
    }

    public void setUserSession(final String pUserSession) {
        userSession = pUserSession;
    }

    public void sendColumnsDescriptorEnd() {
        addCheckPointAsync( "columns_descriptor_end" );
    }

    public void sendColumnsDescriptorStart() {
        addCheckPointAsync("columns_descriptor_start");
    }

    // The app's own analytics events (atws.shared.app.Analytics.Event) go out at once, each as a
    // single point under the event's id.

    public void reportWelcomeScreenOpen() {
        addCheckPointAndUploadAsync("welcome_screen_open", null);
    }

    public void reportLoginTapped() {
        addCheckPointAndUploadAsync("login_tapped", null);
    }

    public void reportSignUpTapped() {
        addCheckPointAndUploadAsync("sign_up_tapped", null);
    }

    public void reportCarouselInteraction() {
        addCheckPointAndUploadAsync("carouser_interaction", null);
    }

    public void reportFirebaseNewToken() {
        addCheckPointAndUploadAsync("firebase_new_token", null);
    }

    /**
     * The event id itself becomes the point's name.
     */
    public void reportPromotionNotificationTapped(final String eventId) {
        addCheckPointAndUploadAsync(eventId, null);
    }

    public void sendNsFixStart() {
        addCheckPointAsync("ns_fix_start");
    }

    public void sendSecondFactorCancel() {
        addScreenCheckPointAsync("second_factor_cancel", false, "interrupted by user");
    }

    public void sendSecondFactorAsync(final String currentAuthConfig) {
        runAsync( ()-> updateAuthConfig(currentAuthConfig));
    }

    public void sendSecondFactorEnd() {
        addCheckPointAsync("second_factor_end");
    }

    /**
     * These three wrappers hand the work to runAsync from the base class, so the caller may return
     * before the point is added or sent.
     */
    public final void addCheckPointAndUploadAsync(final String a, final String screen) {
        runAsync(() -> addCheckPointAndUpload(a, screen));
    }

    public final void addCheckPointAsync(final String a) {
        runAsync(() -> doAddCheckPoint(a));
    }

    public final void addScreenCheckPointAsync(final String a, final boolean allow, final String e) {
        runAsync(() -> uploadScreenAndFlags(a, allow, e));
    }

    /**
     * Sets or clears bit 1 only; the screen report also needs bits 2 and 4.
     */
    public void setAllowFlag(final boolean flag) {
        if (flag) {
            screenFlags.add(ScreenFlags.bitAllowLoginAnyServer);
        } else {
            screenFlags.removeIfPresent(ScreenFlags.bitAllowLoginAnyServer);
        }
    }

    public void setServerName(final String pName) {
        serverName = pName;
    }

    public void uploadJson(final JSONObject msg, final String actionToLog) {
        uploadToRestImpl( msg, actionToLog, false);
    }

    /**
     * Posts the bytes and returns true only for HTTP 200. Any other response code, or any
     * exception, is logged and gives false. Try-with-resources closes the stream and the
     * connection.
     */
    public static boolean uploadToRest(final byte[] postData, final Map<String, String> headers, final String theUrl, final Logger logger,
            final boolean bypassScreenshotChecks) {
        int respCode = 0;
        try (HttpConnection con = HttpConnection.open(theUrl, "POST", headers);
             OutputStream output = con.getOutputStream()) {
            output.write(postData);
            output.flush();
            respCode = con.getResponseCode();
            final String respMsg = con.getResponseMessage();
            if (bypassScreenshotChecks || AppConfig.getInstance().isLogEnabled()) {
                logger.log(String.format("uploadToRestImpl:API=%s respCode=%s, respMsg=%s", theUrl, respCode, respMsg), true);
            }
            if (respCode != 200) {
                logger.err(String.format("uploadToRestImpl:FAILED , API=%s respCode=%s, respMsg=%s", theUrl, respCode, respMsg));
            }
        } catch (Throwable th) {
            logger.err(String.format("uploadToRestImpl:FAILED , API=%s , errorMsg=%s", theUrl, th.getMessage()), th);
        }
        return respCode == 200;
    }

    // Actual upload to server
    public void uploadToRestImpl(final JSONObject msg, final String actionToLog, final boolean bypassScreenshotChecks) {
        // The payload is UTF-8, and Content-Length is its byte count rather than the string
        // length, so multi-byte characters are counted correctly.
        final byte[] payload = msg.toString().getBytes(StandardCharsets.UTF_8);

        final Hashtable<String, String> headers = new Hashtable<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", "Mozilla/5.0");
        headers.put("Content-Length", Integer.toString(payload.length));

        final String url = endpointUrl;
        String sendMsg = msg.toString();
        // When debug is off, every occurrence of actionToLog (the user name passed by
        // sendTelemetry) in the logged text is replaced with its encoded form. The bytes that are
        // sent are not changed.
        if (bypassScreenshotChecks || AppConfig.getInstance().isLogEnabled()) {
            if (!AlertController.isDebugEnabled() && isNotEmpty(actionToLog)) {
                 sendMsg = msg.toString().replace(actionToLog, LoginCredentials.encodeUserName(actionToLog));
            }
            logger.log(String.format("uploadToRestImpl:sendMsg=%s", sendMsg), true);
        }

        // Falls back to the no-auth URL when the configured one is missing or fails
        if (isEmpty(url) || (!uploadToRest(payload, headers, url, logger, bypassScreenshotChecks) && !equalsIgnoreCaseNullable(url, TELEMETRY_UPLOAD_UPLOAD_URL_2))) {
            // Reached when the URL is empty, or when the upload to it failed and it is not the
            // default address. A failure at the default address is therefore not retried.
            uploadToRest(payload, headers, TELEMETRY_UPLOAD_UPLOAD_URL_2, logger, bypassScreenshotChecks);
        }
    }

    /**
     * A null result is reported with the reason internal error.
     */
    public void sendAuthFail(final AuthError pAuthResult) {
        sendFail( pAuthResult != null ? pAuthResult.getDetail() : "internal error" );
    }

    /**
     * Sends the list with a finish point and success true, then sets bit 4, which may release the
     * screen report.
     */
    public void finishLogin() {
        addScreenCheckPointAsync("finish", true, null);
        markLoginFinished();
    }

    public void sendFirstLoginStartup() {
        startupTracking = true;
    }

    public boolean isStartupTracking() {
        return startupTracking;
    }

    public void setPortfolioStartup(final boolean portfolioStartup) {
        this.portfolioStartup = portfolioStartup;
    }

    public void markLoginFinished() {
        screenFlags.add(ScreenFlags.bitLoginFinished);
        logger.log("loginFinished!");
        reportScreenIfAny();
    }

    /**
     * Called after each step that sets the screen or one of the flags, so the report goes out on
     * whichever of them comes last.
     */
    public final void reportScreenIfAny() {
        final String screen = screenFlags.takeScreenForReport();
        if (screen != null) {
            addCheckPointAndUploadAsync("response", screen);
        }
    }

    public void markLoginSent() {
        screenFlags.add(ScreenFlags.bitLoginSent);
        CommonUtils2.logMessage("LoginTelemetryManager loginSent!");
        reportScreenIfAny();
    }

    /**
     * Setting loginTapTime to 0 makes the next login report use the time at which it is built.
     */
    public void resetPostLoginFlags() {
        isBiometry = false;
        loginTapTime = 0;
    }

    public void startTiming() {
        startTime = timeStamp = System.currentTimeMillis();
    }

    public void setEndPoint(final String pEndPoint) {
        endPoint = pEndPoint;
    }

    public void setUserType(final String pUserType) {
        userType = pUserType;
    }

    public boolean isAllowed() {
        return screenFlags.hasAll(ScreenFlags.bitAllowLoginAnyServer);
    }

    public void sendRedirectFail() {
        addCheckPointAsync( "fail" );
        addScreenCheckPointAsync("conman_redirect", false, "redirect");
    }

    /**
     * A null or empty reason is sent as internal error.
     */
    public void sendFail(final String reason) {
        addScreenCheckPointAsync( "fail", false, !isNotEmpty(reason) ? "internal error" : reason );
    }

    public void setScreen(final String screen) {
        screenFlags.setScreen(screen);
        reportScreenIfAny();
    }

    /**
     * user is noname when the name is empty. sstm is serverTime when that is set, and otherwise
     * the current time in seconds.
     */
    public final JSONObject buildUploadJson(final LoginTelemetryDataHolder dh, final String userName) throws JSONException {
        final JSONObject msg = new JSONObject();
        msg.put("user", isEmpty(userName) ? "noname" : userName);
        msg.put("sstm", !isZeroOrMaxLong(serverTime) ? serverTime : System.currentTimeMillis() / 1000);

        final JSONObject info = new JSONObject();

        final UserSession uSession = BaseClient.getInstance().getAuthState();
        final LoginCredentials user = uSession != null ? uSession.getLoginUser() : null;
        // prod is 1 when the session's user is not a test user. When there is no user, it is 1
        // when the environment is not a test one.
        info.put("prod", (user != null ? !user.isTestUser() : !isTestEnvironment()) ? 1 : 0);
        info.put("lang", getLanguage());
        info.put("device", buildAppInfo());

        msg.put("info", info);
        msg.put("data", buildTelemetryJson(dh));

        return msg;
    }
}
