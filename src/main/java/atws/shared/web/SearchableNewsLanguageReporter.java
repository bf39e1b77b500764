/*
 * Sends the user's current language as a JSON body to a news search path, and on failure can
 * schedule repeating retries ten minutes (600000 ms) apart. sendLanguageReport builds a
 * ServiceRequest whose results go to LanguageRequestCallback, then hands it to
 * RestWebAppSsoParamsMgr rather than sending it itself. On success the language is saved to user
 * settings and the retry timer is cancelled. On error with retry enabled, a repeating TimerThread
 * runs RetryRunnable, which re-sends with retry disabled and stops the timer after three attempts.
 * The single static timer reference is shared by every path that starts or cancels retries.
 */
package atws.shared.web;

import atws.shared.activity.login.LoginState;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;

import app.navigation.AppPlatformHolder;
import app.sso.DelegatingCallback;
import app.sso.ServiceRequest;
import app.ssorequest.HttpRequestExecutorProvider;
import app.text.Logger;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.Callback;
import utils.TimerThread;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchableNewsLanguageReporter {

    public static final Logger sf_log = new utils.Logger("SearchableNewsRemoteAPI");

    /**
     * Holds the repeating retry timer that is currently scheduled, or null when no retry is
     * pending.
     */
    public static final AtomicReference<TimerThread> sf_retryTimer = new AtomicReference<>();

    public static Logger getLog() {
        return sf_log;
    }

    public static void reportLanguages(String cookie, boolean retryOnFailure) {
        sendLanguageReport(cookie, retryOnFailure);
    }

    public static void finishReporting() {
        cancelRetryTimer();
    }

    public static AtomicReference<TimerThread> getRetryTimerRef() {
        return sf_retryTimer;
    }

    public static void cancelRetryTimer() {
        // Swapping in null before cancelling means that when two callers race, only the one that
        // received the timer cancels it.
        TimerThread retryTimer = getRetryTimerRef().getAndSet(null);
        if (retryTimer != null) {
            retryTimer.cancel();
        }
    }

    public static void resetAndReport(String cookie) {
        // Pending retries are dropped first, so the fresh report with retry enabled starts at most
        // one new timer.
        cancelRetryTimer();
        sendLanguageReport(cookie, true);
    }

    public static void sendLanguageReport(String cookie, boolean retryOnFailure) {
        try {
            Hashtable<String, String> headers = new Hashtable<>();
            headers.put("Content-Type", "application/json");
            JSONObject requestJSON = new JSONObject();
            JSONArray languageArray = new JSONArray();
            languageArray.put(LoginState.getLanguage());
            requestJSON.put("dtws_lang", languageArray);
            // The URL is the cookie argument followed directly by the fixed path, with no
            // separator added.
            ServiceRequest r = new ServiceRequest(
                    "SearchableNewsLanguageReportRequest",
                    cookie + "tws.proxy/news2/mysearches/default",
                    headers,
                    requestJSON.toString(),
                    new DelegatingCallback<>(new LanguageRequestCallback(cookie, retryOnFailure)),
                    HttpRequestExecutorProvider.RequestType.NEWS2_LANGUAGES) {
                @Override
                public String getRequestPath() {
                    return "SearchableNewsRemoteAPI";
                }
            };
            RestWebAppSsoParamsMgr.requestSsoParams(AppPlatformHolder.getApplicationHolder().getApplication(),
                    RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, r);
        } catch (JSONException e) {
            // Only a failure to build the JSON body is caught here; the report is then not sent
            // and no retry is scheduled.
            getLog().err(".reportLanguages: Can't build request body", e);
        }
    }

    /**
     * Counts its own runs: with a limit of 3 and a ten-minute period, retries fire at 10, 20 and
     * 30 minutes, and the tick at 40 minutes stops the timer.
     */
    public static class RetryRunnable implements Runnable {

        public final Runnable m_task;
        public final int m_maxRetries;
        public int m_retryCount = 0;

        public RetryRunnable(Runnable task, int maxRetries) {
            m_task = task;
            m_maxRetries = maxRetries;
        }

        @Override
        public void run() {
            if (m_retryCount < m_maxRetries) {
                m_retryCount++;
                getLog().log(".TaskWithCounter.run: Retry number: " +  m_retryCount);
                m_task.run();
            } else {
                // Cancels whichever timer the shared reference holds at that moment, which ends
                // the repeating schedule.
                finishReporting();
            }
        }

    }

    public static class LanguageRequestCallback implements Callback<String> {

        public final String m_cookie;
        public final boolean m_retryOnFailure;

        public LanguageRequestCallback(String cookie, boolean retryOnFailure) {
            m_cookie = cookie;
            m_retryOnFailure = retryOnFailure;
        }

        private void retryReport() {
            // Retries pass false, so a failed retry only logs and leaves the existing repeating
            // timer running instead of starting another.
            reportLanguages(m_cookie, false);
        }

        @Override
        public void onSuccess(String response) {
            // When no user storage instance is available, saving the language is skipped but
            // reporting still finishes.
            AppSettings userPersistentStorage = UserPersistentStorage.getInstance();
            if (userPersistentStorage != null) {
                userPersistentStorage.setNews2DefaultLanguage(LoginState.getLanguage());
            }
            getLog().log(".LanguageRequestCallback.done: Language report for searchable news completed");
            if (getLog().extLogEnabled()) {
                getLog().log(".LanguageRequestCallback.done: Response: " + response);
            }
            // Cancelling here also stops the schedule when a retry succeeds, so no later attempts
            // run.
            finishReporting();
        }

        @Override
        public void onError(String reason) {
            getLog().err(".LanguageRequestCallback.fail: Language report for searchable news failed: " + reason);
            if (m_retryOnFailure) {
                getLog().log(".LanguageRequestCallback.fail: retry to report languages in 10 minutes...");
                // The new timer is swapped in before the old one is cancelled, so the shared
                // reference always holds the newest timer.
                TimerThread previousTimer = getRetryTimerRef().getAndSet(TimerThread.startRepeating("SearchableNewsRetryTimer", 600000L, 600000L,
                        new RetryRunnable(this::retryReport, 3)
                ));
                if (previousTimer != null) {
                    previousTimer.cancel();
                }
            }
        }

    }

}
