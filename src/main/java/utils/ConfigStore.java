package utils;

import android.app.ActivityManager;

import control.Control;

/**
 * The application state read from the connection control: ready once logged in, active while
 * connected, standalone while there is no server session, and in paper mode for a paper account;
 * foreground and visible follow the importance the system gives this process.
 */
public class ConfigStore implements ApplicationState {

    @Override
    public boolean isReady() {
        return Control.getInstance().isLoggedIn();
    }

    @Override
    public boolean isActive() {
        Control control = Control.getInstance();
        return control.isConnected() && !control.isDisconnecting();
    }

    @Override
    public boolean isStandalone() {
        return !Control.getInstance().isConnected();
    }

    @Override
    public boolean isPaperMode() {
        return Control.getInstance().getAllowedFeatures().isPaperAccount();
    }

    @Override
    public boolean isForeground() {
        return importance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    @Override
    public boolean isVisible() {
        return importance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    private static int importance() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance;
    }
}
