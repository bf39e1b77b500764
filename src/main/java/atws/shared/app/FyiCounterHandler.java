package atws.shared.app;

import android.app.Activity;

import atws.shared.fyi.FyiDialogController;
import atws.shared.fyi.FyiUnreadCounterMgr;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;

import auth.AuthHost;

import control.Control;

import app.message.FixMessage;

import app.navigation.AppPlatformHolder;

import app.requests.NotificationHeader;

import app.text.tags.FixTags;

import utils.CommonUtils2;
import utils.Defaults;

public class FyiCounterHandler {

    /**
     * -1 means no counter has been received since the last reset.
     */
    public int fyiCounter = -1;
    public boolean fyiPending;
    public boolean reconnecting;
    public boolean fyiEnabled;

    /**
     * Guards the three flags; fyiCounter is written outside it.
     */
    public final Object lock = new Object();

    public static void notifyFyiCounter() {
        if (AppPlatformHolder.isInitialized()) {
            FyiDialogController fyiController = AppPlatformHolder.getFyiManager();
            if (fyiController != null) {
                fyiController.showFyi(AppPlatformHolder.getCurrentActivity());
            }
        }
    }

    public void resetFyiState() {
        // Reset outside the lock, unlike the flags.
        fyiCounter = -1;
        FyiUnreadCounterMgr.INSTANCE.setCounter(-1);
        synchronized (lock) {
            fyiPending = false;
            reconnecting = false;
            fyiEnabled = false;
        }
    }

    public int getFyiCounter() {
        return fyiCounter;
    }

    public boolean checkFyi(Activity activity) {
        return checkFyiAndShow(activity, false);
    }

    /**
     * @return true if the FYI controller was called for the activity
     */
    public boolean checkFyiAndShow(Activity activity, boolean setPending) {
        boolean loginActivity = activity instanceof AuthHost;
        FyiDialogController fyiController = AppPlatformHolder.isInitialized() ? AppPlatformHolder.getFyiManager() : null;
        boolean showFyi = false;
        synchronized (lock) {
            if (setPending) {
                fyiPending = true;
            }
            if (fyiPending) {
                // While reconnecting or when FYI is enabled, or on a login or secondary activity,
                // the pending state is cleared instead of shown.
                boolean thisIsActivityWeNeed = reconnecting || fyiEnabled || isFyiActivity(activity);
                if (thisIsActivityWeNeed) {
                    fyiPending = reconnecting = fyiEnabled = false;
                }
            }

            if (fyiPending && fyiController != null) {
                // Login activities never trigger the FYI display; the flag stays pending for the
                // next activity.
                if (activity != null && !loginActivity) {
                    showFyi = true;
                    fyiPending = false;
                }
            }
        }

        // The controller is only called while the app is in the background or not visible, and
        // that call dismisses the FYI.
        if (fyiController != null && showFyi && (!Defaults.defaultState.isForeground() || !Defaults.defaultState.isVisible())) {
            fyiController.dismissFyi(activity);
            return true;
        }
        return false;
    }

    public void onCounterUpdate(NotificationHeader header) {
        fyiCounter = header.getSequence();
        FyiUnreadCounterMgr.INSTANCE.setCounter(fyiCounter);
        notifyFyiCounter();
        // Pending FYIs are deferred while the SMS-to-key prompt should be shown.
        if (header.isActive() && !BaseClient.getInstance().shouldShowSmsToLorvaVia()) {
            checkFyiAndShow(AppPlatformHolder.getCurrentActivity(), true);
        }
    }

    /**
     * Computes whether the current FYI session is reconnecting.
     * 
     * @return true if the time since the last login is within the FYI session timeout or the timeout is not positive, false otherwise
     */
    public boolean computeReconnecting() {
        Control control = Control.getInstance();

        long lastLoginTime = 0;
        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings != null) {
            lastLoginTime = settings.getLastLoginTime() != null ? settings.getLastLoginTime() : 0;
        } else {
            CommonUtils2.logWarning("%% InNutshellFyiCounterHandler no UserPersistentStorage");
        }
        long now = System.currentTimeMillis();
        long diff = now - lastLoginTime;
        // An interval of 0 falls back to 3600 seconds; a negative interval always counts as
        // reconnecting.
        int fyiSessionTimeout = control.getIntervalSeconds() == 0 ? 3600 : control.getIntervalSeconds();
        // The long cast keeps the milliseconds product from overflowing int. For example, 3600 s
        // gives 3,600,000 ms, so a login 30 minutes ago counts as reconnecting.
        boolean fyiReconnecting = fyiSessionTimeout <= 0 || (diff <= (long) fyiSessionTimeout * 1000);
        CommonUtils2.logMessage("lastLoginTime=" + lastLoginTime + "; now=" + now + "; diff=" + diff + "; fyiSessionTimeout=" + fyiSessionTimeout + "sec;  reconnecting=" + fyiReconnecting);
        // The login time is refreshed only when the session has lapsed, so reconnects within the
        // window keep the original time.
        if (!fyiReconnecting && settings != null) {
            settings.setLastLoginTime(now);
        }
        return fyiReconnecting;
    }

    public boolean sendFyiRequest(boolean reconnecting) {
        synchronized (lock) {
            this.reconnecting = reconnecting;
            // The confirmed token is consumed here, so it affects only this request.
            fyiEnabled = Control.getInstance().getAllowedFeatures().openFyiOnLogin() && !AutoLogoutMgr.consumeTokenConfirmed();
        }
        // The value sent and returned comes from the login time, not from the argument stored
        // above.
        boolean isReconnecting = computeReconnecting();
        FyiCounterRequest request = FyiCounterRequest.createRequest(isReconnecting);
        Control.getInstance().sendMessage(request, null);
        return isReconnecting;
    }

    public boolean isFyiActivity(Activity act) {
        boolean isFyiActivity = false;
        if (act != null && AppPlatformHolder.isInitialized()) {
            Class<?>[] runningActivityClasses =  {
                    AppPlatformHolder.getActivityRouter().getLoginActivityClass(),
                    AppPlatformHolder.getActivityRouter().getSecondaryActivityClass()};
            for (Class<?> runningActivityClass : runningActivityClasses) {
                // Classes are compared by name.
                if (runningActivityClass.getName().equals(act.getClass().getName())) {
                    return true;
                }
            }
        }

        return isFyiActivity;
    }

    public static class FyiCounterRequest extends FixMessage {
        public FyiCounterRequest() {
            super("u");
        }

        public static FyiCounterRequest createRequest(boolean reconnecting) {
            FyiCounterRequest request = new FyiCounterRequest();
            request.addNewId();
            // The flag is encoded as a single byte, 1 when reconnecting and 0 otherwise.
            request.addField(FixTags.BYTE_TAG.create(new byte[]{(byte) (reconnecting ? 1 : 0)}));
            return request;
        }

        @Override public void writeBody2(StringBuffer body) {
            FixTags.STRING_TAG.write(body, "F");
        }
    }
}
