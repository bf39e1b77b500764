/*
 * Polls GStat for maintenance bulletins on a repeating timer and turns the cached result into a
 * one-line summary for a single listener. startMonitoring registers the listener, replays the
 * cached summary and schedules fetchAndStamp, which stamps lastFetchTime and has sendQuery build
 * the query for GStatRequester. The request callbacks post their updates through BaseTwsPlatform,
 * store the array or null, and notify the listener. Fetch time, messages and userId survive
 * stopMonitoring, so a later start resumes the three-minute cadence rather than fetching at once.
 */
package atws.shared.activity.login;

import android.os.Bundle;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.PersistentSettings;
import atws.shared.util.ThemeUtils;

import control.AllowedFeatures;

import app.ids.StringIds;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import login.LoginCredentials;

import app.navigation.AppPlatformHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.resources.AndroidResources;

import utils.StringUtils;

import utils.AppConfig;
import utils.CommonUtils2;
import utils.TimerThread;

public class MaintenanceManager {

    /**
     * Interval between GStat maintenance queries.
     */
    public static final long refreshInterval = java.util.concurrent.TimeUnit.MINUTES.toMillis(3);
    public static final MaintenanceManager instance = new MaintenanceManager();

    public MaintenanceListener listener;
    /**
     * startMonitoring cancels any previous timer before creating another, so one repeating timer
     * is kept.
     */
    public TimerThread timer;
    /**
     * Zero after reset, which makes the next startMonitoring fetch immediately.
     */
    public long lastFetchTime;
    /**
     * Null means no bulletins; an empty response array is stored as null.
     */
    public JSONArray messages;
    /**
     * Cleared by the onError and onReady callbacks, so after a failed or empty fetch later queries
     * omit the user until setUserId is called again.
     */
    public volatile String userId;

    public static MaintenanceManager getInstance() {
        return instance;
    }

    public static JSONArray storeMessages(MaintenanceManager self, JSONArray messages) {
        self.messages = messages;
        return messages;
    }

    public static void notifyMessageUpdate(MaintenanceManager self){
        self.notifyListener();
    }

    private void fetchAndStamp(LoginReadyCallback callback) {
        // The stamp is taken before sending, so the delay computed by startMonitoring counts from
        // the request start whatever its outcome.
        this.lastFetchTime = System.currentTimeMillis();
        sendQuery(callback);
    }

    /**
     * Forgets the last fetch time and the retrieved messages.
     */
    public void reset() {
        lastFetchTime = 0L;
        messages = null;
    }

    public void resetOnFreshStart(Bundle data) {
        if (!AllowedFeatures.isGstatMaintenance())
            return;
        // A null bundle clears the cache, so the next startMonitoring fetches immediately instead
        // of waiting up to three minutes.
        if (data == null)
            getInstance().reset();
    }

    public JSONArray getMessages() {
        return messages;
    }

    public final String formatMessage(JSONArray messages) {
        // More than one bulletin gives the counted text, for example with 2 for the two-entry stub
        // array; one bulletin, or an empty array, gives the single-message text.
        if (messages.length() > 1)
            return AndroidResources.getFormattedString(StringIds.maintenance_messages_count, messages.length());
        else
            return AndroidResources.getString(StringIds.maintenance_message);
    }

    public final void notifyListener() {
        if (listener != null) {
            // Null is passed when no messages are cached.
            String message = messages != null ? formatMessage(messages) : null;
            listener.onMessage(message);
        }
    }

    /**
     * Starts monitoring for GStat maintenance messages and passes
     * a summary of the retrieved messages to listener.onMessage(string),
     * or null if there are none.
     */
    public void startMonitoring(MaintenanceListener listener) {
        if (!AllowedFeatures.isGstatMaintenance())
            return;

        this.listener = listener;
        // Replays the cached summary at once so the listener has the current state before any
        // fetch completes.
        notifyListener();

        if (timer != null) {
            timer.cancel();
        }

        // With the 180000 ms interval, a last fetch 60000 ms ago gives a 120000 ms first delay;
        // after reset lastFetchTime is 0, the elapsed time exceeds the interval and the delay is
        // 0.
        long timeSinceLastFetch = System.currentTimeMillis() - lastFetchTime;
        long nextFetchDelay = refreshInterval < timeSinceLastFetch ? 0L :
                refreshInterval - timeSinceLastFetch;

        final LoginReadyCallback callback = new LoginReadyCallback() {

            @Override
            public void onError(String error) {
                // A failure clears both messages and userId, then notifies the listener with null.
                BaseTwsPlatform.post(() -> {
                    storeMessages(MaintenanceManager.this, null);
                    MaintenanceManager.getInstance().setUserId(null);
                    notifyMessageUpdate(MaintenanceManager.this);
                });
            }

            @Override
            public void onSuccess(String response) {
                BaseTwsPlatform.post(() -> {
                    try {
                        JSONArray responseArray = new JSONArray(response);
                        // An empty array is stored as null so the listener receives null rather
                        // than a summary.
                        storeMessages(MaintenanceManager.this, responseArray.length() == 0 ? null : responseArray);
                        notifyMessageUpdate(MaintenanceManager.this);
                    } catch (JSONException e) {
                        // On unparsable JSON the previous messages are kept and the listener gets
                        // the cached summary again.
                        CommonUtils2.logErrorWithCause("GStat maintenance message cannot be parsed. Message: " + response, e);
                        notifyMessageUpdate(MaintenanceManager.this);
                    }
                });
            }

            @Override
            public void onReady() {
                // A no-content response is handled like a failure: messages and userId are both
                // cleared.
                BaseTwsPlatform.post(() -> {
                    storeMessages(MaintenanceManager.this, null);
                    MaintenanceManager.getInstance().setUserId(null);
                    notifyMessageUpdate(MaintenanceManager.this);
                });
            }
        };

        // Each tick refetches with the same callback, first after nextFetchDelay and then every
        // refreshInterval.
        timer = TimerThread.startRepeating("Gstat Maintenance Query Timer", nextFetchDelay,
                refreshInterval, () -> fetchAndStamp(callback));
    }

    /**
     * Sends a GStat maintenance message query on the request executor.
     */
    public void sendQuery(LoginReadyCallback callback) {
        // Builds the JSON body from platform, language, the encoded user when set, last login
        // host, paper or live account, time zone, theme and request type.
        JSONObject obj = new JSONObject();
        try {
            obj.put("p", AppConfig.getInstance().getPlatform());
            obj.put("lang", LoginState.getLanguage());
            obj.put("format", "json");
            // Read once into a local so the check and the put use the same value even if the field
            // changes meanwhile.
            String userId = this.userId;
            if (StringUtils.isNotEmpty(userId)) {
                obj.put("user", LoginCredentials.encodeUserName(userId));
            }
            obj.put("peer", PersistentSettings.instance.getLastLoginHost());
            obj.put("ut", PersistentSettings.instance.isPaperTrading() ? "paper" : "live");
            obj.put("tz", TimeZone.getDefault().getID());
            if (StringUtils.isNotEmpty("")) {
                obj.put("wb", "");
            }
            obj.put("theme", ThemeUtils.isDarkMode(AppPlatformHolder.getApplicationHolder().getApplication()) ? "dark" : "light");
            obj.put("t", "Maintenance");
        } catch (JSONException e) {
            // A JSON error is only logged; the body is still sent with whatever fields were added
            // before it.
            CommonUtils2.logErrorMessage(e.getMessage());
        }
        GStatRequester.getInstance().requestMaintenance(obj.toString(), callback);
    }

    /**
     * Stops the timer and forgets the listener.
     */
    public void stopMonitoring() {
        // The timer reference and cached messages are kept; only the listener is dropped, so
        // notifyListener does nothing until monitoring restarts.
        if (timer != null) {
            timer.cancel();
        }
        this.listener = null;
    }

    /**
     * Sets the user id to be included in subsequent requests
     * to GStat
     */
    public void setUserId(String id) {
        this.userId = id;
    }

    public interface MaintenanceListener {
        /**
         * Called with a summary of the current maintenance messages.
         *
         * @param message The message string summarizing the maintenance messages of this refresh.
         *                If there are no maintenance messages it will be null.
         */
        public void onMessage(String message);
    }
}
