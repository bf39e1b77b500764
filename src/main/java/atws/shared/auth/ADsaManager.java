/*
 * Decides when IB Key (DSA) ads may be shown, finds and launches an external app for the ibtwsdsa
 * URI scheme, and turns the app's base64 JSON reply into a device-change action or a passcode
 * submission. All ad state lives in TwsPersistentSettings: onPaidUserAuthStarted records whether
 * ads are allowed and whether the last paid login used a second factor, and the canShow methods
 * read that state and bump the shown counter. startSdsa starts the shared disconnectTracker,
 * verifyDisconnectedInBackground reads it, and onLogout or clearDisconnectedInBackground stops it.
 */
package atws.shared.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Base64;

import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.util.BaseUIUtil;

import com.connection.auth2.AuthenticationHandler2;
import com.connection.auth2.PlatinumProcessor;

import control.Control;

import app.disconnect.BackgroundDisconnectChecker;

import lorvavia.model.LorvaViaModel;
import lorvavia.model.ModelCache;

import app.ids.StringIds;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.navigation.AppPlatformHolder;

import app.resources.AndroidResources;


import utils.CommonUtils2;
import utils.Logger;

public class ADsaManager {
    public static final Logger logger = new Logger("ADsaManager: ");

    /**
     * URI scheme used both to probe for an installed DSA app and to launch it.
     */
    private static final String SDSA_APP_SCHEME = "ibtwsdsa";
    /**
     * Shared by startSdsa (start), verifyDisconnectedInBackground (check and stop) and onLogout
     * (stop), so one tracking run spans the whole DSA round trip.
     */
    public static final BackgroundDisconnectChecker disconnectTracker = new BackgroundDisconnectChecker();

    /**
     * Result of processDsaChallenge; MERGED and STANDALONE report challengeVerified() true, and
     * the two failure values report false through the no-argument constructor.
     */
    public enum DsaChallengeProcessor {
        MERGED_NOT_ACTIVATED,

        MERGED_CHALLENGE_MISSMATCH,

        MERGED(true), STANDALONE(true);

        private final boolean m_verified;

        DsaChallengeProcessor(boolean verified) {
            m_verified = verified;
        }

        DsaChallengeProcessor() {
            this(false);
        }

        public boolean challengeVerified() {
            return m_verified;
        }
    }

    public interface DsaAuthListener {
        void onAuthCodeSubmit(String code);

        void onChangeDevice();
    }

    /**
     * Read by onPaidUserAuthStarted to allow ads even when the auth config does not ask for them;
     * onLogout clears it.
     */
    public static boolean dsaAdsForced;

    /**
     * Ads are allowed only when the persisted allow flag is set, the counter is at most 5, and
     * more than 72,000,000 ms (20 hours) have passed since the last showing. With useAsShown, a
     * positive answer also stamps the current time and increments the counter, so a check made at
     * 10:00 blocks further checks until after 06:00 the next day.
     */
    public static boolean canShowDsaAds(boolean useAsShown) {
        if (BaseUIUtil.isAmazonBuild()) {
            return false;
        }
        long curTime = System.currentTimeMillis();
        boolean allowAds = false;
        TwsPersistentSettings pSettings = TwsPersistentSettings.instance;
        if (pSettings.isDsaAdsShowAllowed() &&
                pSettings.getDsaAdsShownCounter() <= 5 &&
                (curTime - pSettings.getDsaAdsShownDate() > 72000000L)) {
            allowAds = true;
        }
        if (allowAds && useAsShown) {
            pSettings.setDsaAdsShownDate(curTime);
            pSettings.setDsaAdsShownCounter(pSettings.getDsaAdsShownCounter() + 1);
        }
        return allowAds;
    }

    /**
     * First checks without recording anything, and records a showing only when the last paid login
     * also did not use a second factor, so a refused login check leaves the counter and date
     * untouched.
     */
    public static boolean canShowDsaAdsOnLogin() {
        boolean canShow = canShowDsaAds(false) && !TwsPersistentSettings.instance.isDsaAdsLastPaidSecondFactor();
        if (canShow) {
            canShowDsaAds(true);
        }
        logDsaAdsState("canShowDsaAdsOnLogin");
        return canShow;
    }

    public static boolean canShowDsaAdsOnSecondFactorAuth() {
        boolean canShow = canShowDsaAds(true);
        logDsaAdsState("canShowDsaAdsOnSecondFactorAuth");
        return canShow;
    }

    public static String base64Decode(String encodedStr) {
        String s;
        try {
            // URL_SAFE matches the base64 flavour of the URI payload. The result is read as UTF-8,
            // and null is returned if the input is not valid base64 or that charset is unsupported.
            s = new String(Base64.decode(encodedStr, Base64.URL_SAFE), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            logger.err("Failed to decode: " + encodedStr);
            s = null;
        }
        return s;
    }

    /**
     * The input bytes use the platform default charset; without NO_WRAP, Android's Base64 output
     * ends with a newline and wraps long input.
     */
    public static String base64Encode(String str) {
        String enc;
        try {
            enc = new String(Base64.encode(str.getBytes(), Base64.URL_SAFE), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.err("Failed to decode: " + str);
            enc = null;
        }
        return enc;
    }

    /**
     * Returns null when no installed activity resolves the ibtwsdsa URI, so callers use null to
     * mean that no DSA app is available.
     */
    public static Intent findDsaIntent(String params) {
        boolean extADsaEnabled = Control.isCustomBrand();
        Intent intent = buildDsaIntent(SDSA_APP_SCHEME, params);
        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);

        logger.debug(String.format("queryIntentActivities(whiteLabeled= %s, intent='%s')=%s",
                String.valueOf(extADsaEnabled), intent, activities));
        if (activities.isEmpty()) {
            intent = buildDsaIntent(SDSA_APP_SCHEME, params);
            activities = getPackageManager().queryIntentActivities(intent, 0);
            logger.debug(" queryIntentActivities(whiteLabeled=false)=" + activities);
            if (!activities.isEmpty()) {
                logger.log("handyDSA is not available - will be used available IB Key(sDSA)");
            }
        }

        if (activities.isEmpty()) {
            intent = null;
        }
        return intent;
    }

    public static PackageManager getPackageManager() {
        return AppPlatformHolder.getApplicationHolder().getApplication().getPackageManager();
    }

    public static Intent buildDsaIntent(String scheme, String params) {
        Uri data = Uri.parse(scheme + "://TWS/" + params);
        Intent intent = new Intent(Intent.ACTION_VIEW, data);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * True only when the processor's platinum version equals 2.
     */
    public static boolean isDsaTokenSubType(PlatinumProcessor processor) {
        int tokenSubType = processor.getPlatinumVersion();
        logger.log(" tokenSubType=" + tokenSubType, true);
        return tokenSubType == 2;
    }

    /**
     * When reporting is enabled, the model verifies the challenge and nonce together with the
     * cached key-active flag. Otherwise the outcome depends only on whether some app handles the
     * DSA scheme, probed with empty params.
     */
    public static DsaChallengeProcessor processDsaChallenge(String challenge, String nonce) {
        final DsaChallengeProcessor processor;
        if (LorvaViaModel.isReportingEnabled()) {
            if (LorvaViaModel.instance().verifyChallenge(ModelCache.isKeyActive(), challenge, nonce)) {
                processor = DsaChallengeProcessor.MERGED;
            } else {
                processor = DsaChallengeProcessor.MERGED_CHALLENGE_MISSMATCH;
            }
        } else {
            boolean dsaAvailable = ADsaManager.findDsaIntent("") != null;
            if (dsaAvailable) {
                processor = DsaChallengeProcessor.STANDALONE;
            } else {
                logger.log("SdsaIntent is not available", true);
                processor = DsaChallengeProcessor.MERGED_NOT_ACTIVATED;
            }
        }
        return processor;
    }

    /**
     * diffFromNow is whole hours since the last showing (for example, 90 minutes gives 1), or -1
     * once the counter is above 5 and the time no longer matters.
     */
    public static void logDsaAdsState(String prefix) {
        TwsPersistentSettings pSettings = TwsPersistentSettings.instance;
        long diffFromNow = pSettings.getDsaAdsShownCounter() <= 5 ?
                (System.currentTimeMillis() - pSettings.getDsaAdsShownDate()) / DateUtils.HOUR_IN_MILLIS : -1;
        logger.log(prefix + " allowDsaAds:" + pSettings.isDsaAdsShowAllowed() +
                " lastLoginSecFactor:" + pSettings.isDsaAdsLastPaidSecondFactor() +
                " counter:" + pSettings.getDsaAdsShownCounter() +
                " diffFromNow:" + diffFromNow + "h Amazon:" + BaseUIUtil.isAmazonBuild(), true);
    }

    /**
     * 6 is one above the limit of 5 in canShowDsaAds, so ads stay blocked until something lowers
     * the counter.
     */
    public static void suppressDsaAds() {
        TwsPersistentSettings.instance.setDsaAdsShownCounter(6);
    }

    /**
     * A non-blank passcode wins even if change-device was also clicked; with neither, the session
     * goes back to the login screen.
     */
    public static void handlePasscode(boolean changeDeviceClicked, String passcode, ADsaManager.DsaAuthListener listener) {
        if (CommonUtils2.isNotBlank(passcode)) {
            submitAuthCode(passcode, listener);
        } else if (changeDeviceClicked) {
            listener.onChangeDevice();
        } else {
            logger.log("Passcode from Native DSA is null or empty AND changeDeviceClicked is false, so exiting to login screen", true);
            AppPlatformHolder.getSessionController().sessionNavigator().exitToLogin();
        }
    }

    /**
     * hideDsaAds overrides both the forced flag and the config's request and also pushes the
     * counter past its limit. The second-factor flag is set when a second-factor type is present,
     * cleared when the second factor is disabled, and otherwise left as it was.
     */
    public static void onPaidUserAuthStarted(final AuthenticationHandler2.AuthConfig authConfig) {
        TwsPersistentSettings pSettings = TwsPersistentSettings.instance;

        boolean showAds = dsaAdsForced || authConfig.showDsaAds();
        if (authConfig.hideDsaAds()) {
            ADsaManager.suppressDsaAds();
            showAds = false;
        }
        pSettings.setDsaAdsShowAllowed(showAds);

        if (authConfig.secondFactorType() != 0) {
            pSettings.setDsaAdsLastPaidSecondFactor(true);
        } else if (authConfig.isSecondFactorDisabled()) {
            pSettings.setDsaAdsLastPaidSecondFactor(false);
        }

        logDsaAdsState("onPaidUserAuthStarted " + authConfig);
    }

    /**
     * The session's platinum auth result is reset before the listener receives the token, so the
     * submission starts from a reset result.
     */
    public static void submitAuthCode(String token, ADsaManager.DsaAuthListener listener) {
        Control.getInstance().authSession().platinumAuth2Result().reset();
        listener.onAuthCodeSubmit(token);
    }

    /**
     * The reply arrives in the URI path, so the leading slash is stripped before base64 decoding,
     * and a decode failure ends processing silently.
     */
    public static void processSdsaResponse(Uri packetData, AuthLogic.AuthLogicHost authLogicHost) {
        logger.log("processSdsaResponse() data=" + packetData);
        final String encodedData = packetData.getPath();
        final String dataStr = encodedData.startsWith("/") ? encodedData.substring(1) : encodedData;
        final String decodedStr = base64Decode(dataStr);
        logger.log(" decodedStr=" + decodedStr);
        if (decodedStr == null) {
            return;
        }
        boolean handled = false;
        // A JSON parse failure leaves this map empty or partly filled, and processing falls
        // through to the passcode pattern below.
        Map<String, String> parameters = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(decodedStr);
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String key = it.next();
                String val = jsonObject.getString(key);
                parameters.put(key, val);
            }
        } catch (JSONException e) {
            logger.err(String.format("ADsaManager.processSdsaResponse failed to parse %s", decodedStr), e);
        }
        // Only the value "pressed" (any case) for key chgdev counts as a device change; any other
        // non-blank value is logged and the passcode match is still tried.
        final String userAction = parameters.get("chgdev");
        if (CommonUtils2.isNotBlank(userAction)) {
            if (CommonUtils2.equalsIgnoreCaseNullable(userAction, "pressed")) {
                authLogicHost.onChangeDevice();
                handled = true;
                logger.log(String.format("ADsaManager.processSdsaResponse: handled '%s'.", userAction));
                if (parameters.size() > 1) {
                    logger.err(String.format("ADsaManager.processSdsaResponse: recieved more than one response keys '%s'.", decodedStr));
                }
            } else {
                logger.err(String.format(
                        "ADsaManager.processSdsaResponse: unexpected response '%s' ( whole resp '%s')",
                        userAction, decodedStr));
            }
        }

        if (!handled) {
            // A response of the form {"key":"digits"} carries the passcode
            final Pattern pattern = Pattern.compile("\\{\\\"\\w+\\\"\\:\\\"(\\d+)\\\"\\}");
            final Matcher matcher = pattern.matcher(decodedStr);
            if (matcher.matches()) {
                final String code = matcher.group(1);
                ADsaManager.submitAuthCode(code, authLogicHost);
            } else {
                logger.err("can not parse response: " + dataStr);
            }
        }
    }

    /**
     * With several handlers the user picks one from a chooser; with none, or when lookup or start
     * throws, false is returned instead of an exception.
     */
    public static boolean startIntentSafely(Activity activity, Intent intent) {
        boolean isStarted = true;
        try {
            List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(intent, 0);
            if (activities.size() > 1) {
                activity.startActivity(Intent.createChooser(intent, "Select"));
            } else if (activities.size() == 1) {
                activity.startActivity(intent);
            } else {
                isStarted = false;
            }
        } catch (Exception e) {
            isStarted = false;
            logger.err("startActivity error: " + e, e);
        }
        return isStarted;
    }

    /**
     * The disconnect tracker starts only after the DSA activity actually started, so a failed
     * launch leaves no tracking running.
     */
    public static boolean startSdsa(Activity activity, String issuerId) {
        logger.log("ADsaManager.startSdsa() " + issuerId, true);
        Intent intent = ADsaManager.findDsaIntent(issuerId);
        boolean started = false;
        if (intent != null) {
            started = startIntentSafely(activity, intent);
            logger.log(" Sdsa started=" + started, true);
            if (started) {
                disconnectTracker.start(activity);
            }

        } else {
            logger.warning("IB Key(DSA) not available");
        }
        return started;
    }

    public static void clearDisconnectedInBackground() {
        disconnectTracker.stop();
    }

    /**
     * The user logged out from the IB Key (DSA) flow: the background-disconnect tracking that
     * startSdsa began stops, and DSA ads are no longer forced.
     */
    public static void onLogout() {
        logger.log("ADsaManager.onLogout()", true);
        clearDisconnectedInBackground();
        dsaAdsForced = false;
    }

    public static String verifyDisconnectedInBackground() {
        if (disconnectTracker.isDisconnected()) {
            String ret = null;
            logger.log("ADsaManager.verifyDisconnectedInBackground() with wasDisconnectedInBackground" +
                    " - show BACKGROUND_DATA_DISABLED_MSG", true);
            disconnectTracker.stop();
            String openLink = "<a href=" + "'" + "datausage://x" + "'>";
            String closeBrackets = "</a>";
            // API 23 preview builds count as above 23, so they also get the data saver link text
            // instead of the data usage text.
            boolean aboveApi23 = Build.VERSION.SDK_INT > 23 ||
                    (Build.VERSION.SDK_INT == 23 && Build.VERSION.PREVIEW_SDK_INT > 0);
            int textResId = aboveApi23 ? StringIds.DATA_SAVER_LINK_TEXT : StringIds.DATA_USAGE_LINK_TEXT;
            String linkText = AndroidResources.getString(textResId);
            String formatted = AndroidResources.getFormattedString(
                    StringIds.BACKGROUND_DATA_DISABLED_MSG,
                    openLink,
                    closeBrackets,
                    linkText);
            ret = "<html>" + formatted.replace("\n", "<br/>") + "</html>";
            return ret;
        }
        return null;
    }

    /**
     * Unlike verifyDisconnectedInBackground, this only reads the tracker and leaves it running.
     */
    public static boolean wasDisconnectedInBackground() {
        return disconnectTracker.isDisconnected();
    }
}
