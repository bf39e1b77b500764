/*
 * Tracks one connection as a small state machine and turns connection events into calls on the
 * SessionController. Each handler computes the next state under stateLock and stores it with the
 * name of the changing thread. After leaving the lock it calls enter on the new state, which
 * performs the controller side effect. DISCONNECTED goes to CONNECTED, and CONNECTED goes to
 * SECURE_CONNECTED. Either connected state or LOGGED_OUT goes to LOGGED_IN, either connected state
 * or LOGGED_IN goes to LOGGED_OUT, and any defined state goes to DISCONNECTED. Any other event
 * keeps the state and is logged as invalid.
 */
package atws.shared.app;

import atws.shared.auth.ADsaManager;

import app.navigation.SessionController;
import app.text.AuthError;
import base.ValueList;
import common.BaseUtils;

import com.connection.connect.Connection;
import com.connection.connect.ConnectionListener;
import com.connection.connect.DisconnectReason;
import com.connection.connect.MessageDispatcher;

import control.Control;
import control.ErrorReason;

import utils.CommonUtils2;

public class ConnectionStatusTracker implements ConnectionListener {
    public final SessionController listener;
    /**
     * Guards currentState and lastChangeThread inside the event handlers; enter callbacks run
     * after it is released, so controller work never runs while it is held.
     */
    public final Object stateLock = new Object();

    public ConnectionState currentState = DISCONNECTED_STATE;
    /**
     * Name of the thread that last wrote currentState, printed beside the current thread in
     * invalid-transition logs.
     */
    public String lastChangeThread = "";

    // Empty data used to notify transition between ConnectionState
    public static final Object EMPTY_DATA = null;

    /**
     * Each state is a shared singleton compared by identity; enter receives event-specific data,
     * which is null for most events.
     */
    public interface ConnectionState {
        String getName();

        // Notify about transition to this state
        void enter(SessionController listener, Object transitionData);
    }

    public static final ConnectionState CONNECTED_STATE = new ConnectionState() {
        @Override
        public void enter(SessionController listener, Object transitionData) {
            // Only Boolean.TRUE starts reconnect handling in Control; FALSE or any other value
            // resets the session controller's connection instead.
            if (BaseUtils.equalObjects(transitionData, Boolean.TRUE)) {
                // transition data is the reconnect flag passed by onConnecting
                Control.getInstance().onReconnectStarted();
            } else {
                listener.resetConnection();
            }
        }

        @Override
        public String getName() {
            return "CONNECTED";
        }
    };

    public static final ConnectionState SECURE_CONNECTED_STATE = new ConnectionState() {
        @Override
        public void enter(SessionController listener, Object transitionData) {
            listener.resetConnection();
        }

        @Override
        public String getName() {
            return "SECURE_CONNECTED";
        }
    };

    public static final ConnectionState DISCONNECTED_STATE = new ConnectionState() {
        @Override
        public void enter(SessionController listener, Object transitionData) {
            // The data is the DisconnectReason from onDisconnected, cast without a check, and it
            // is null when a background disconnect was already reported as a failed login.
            listener.addListener((DisconnectReason) transitionData);
        }

        @Override
        public String getName() {
            return "DISCONNECTED";
        }
    };

    public static final ConnectionState LOGGED_IN_STATE = new ConnectionState() {
        @Override
        public void enter(SessionController listener, Object transitionData) {
            listener.onSessionStarted();
        }

        @Override
        public String getName() {
            return "LOGGEDIN";
        }
    };

    public static final ConnectionState LOGGED_OUT_STATE = new ConnectionState() {
        @Override
        public void enter(SessionController listener, Object transitionData) {
            listener.disconnect();
        }

        @Override
        public String getName() {
            return "LOGGEDOUT";
        }
    };

    public ConnectionStatusTracker(SessionController listener) {
        this.listener = listener;
    }

    @Override
    public void log(String str) {

    }

    @Override
    public void onRetry() {
        listener.clearSession();
    }

    @Override
    public void onRedirect(String host) {
        Control.getInstance().onRedirect(host);
    }

    @Override
    public boolean isReady() {
        // Ready whenever the platform's auto-logout manager is active.
        return BaseTwsPlatform.currentPlatform().getAutoLogoutMgr().isActive();
    }

    @Override
    public void onDisconnected(DisconnectReason disconnectReason, Connection connection) {
        ConnectionState oldState;
        ConnectionState newState;
        synchronized (stateLock) {
            oldState = this.currentState;
            // Every state defined in this class qualifies, so the result is normally DISCONNECTED
            // even when already disconnected; the else branch covers another ConnectionState put
            // in the public field.
            if (isConnectedState(oldState)
                || oldState == LOGGED_IN_STATE || oldState == LOGGED_OUT_STATE || oldState == DISCONNECTED_STATE) {
                newState = DISCONNECTED_STATE;
            } else {
                newState = oldState;
                CommonUtils2.logErrorMessage("Invalid state on onDisconnected: "
                    + currentState.getName() + ". last="
                    + lastChangeThread + " curr=" + Thread.currentThread().getName());
            }
            this.currentState = newState;
            lastChangeThread = Thread.currentThread().getName();
        }
        // Reached only when the state stayed the same and is not DISCONNECTED, which is the
        // invalid-state case; the reason is then marked not reportable.
        if (oldState == newState && oldState != ConnectionStatusTracker.DISCONNECTED_STATE) {
            if (disconnectReason != null) {
                disconnectReason.setReportable(false);
            }
        }
        CommonUtils2.logMessageWithFlag("ConnectionStatusListener.onDisconnected() oldState="
            + oldState.getName()
            + "; newState="
            + newState.getName(), true);
        // After a disconnect in the background, a pending login is failed with CONNECTION_LOST on
        // the active dispatcher and the reason is dropped, so DISCONNECTED_STATE receives null.
        // Without a dispatcher the reason is kept.
        boolean wasDisconnected = ADsaManager.wasDisconnectedInBackground();
        CommonUtils2.logMessageWithFlag(" wasDisconnected InBackground=" + wasDisconnected, true);
        if (wasDisconnected) {
            MessageDispatcher activeDispatcher = connection.getActiveDispatcher();
            if (activeDispatcher != null) {
                CommonUtils2.logMessageWithFlag("  dispatcher failLogin ErrorReason.CONNECTION_LOST", true);
                activeDispatcher.failLogin(ErrorReason.CONNECTION_LOST);
                disconnectReason = null;
            }
        }
        // Unlike the other handlers, this notifies even when the state stays the same, so a
        // repeated disconnect enters DISCONNECTED again with the new reason.
        notifyTransition(oldState, newState, disconnectReason);
    }

    @Override
    public void onSecureConnect() {
        ConnectionState oldState;
        ConnectionState newState;
        synchronized (stateLock) {
            oldState = this.currentState;

            // Only a plain CONNECTED connection can become secure; from any other state,
            // SECURE_CONNECTED included, the call is logged and does not notify.
            if (oldState == ConnectionStatusTracker.CONNECTED_STATE) {
                newState = ConnectionStatusTracker.SECURE_CONNECTED_STATE;
            } else {
                newState = oldState;
                CommonUtils2
                    .logErrorMessage("Invalid state on onConnected: " + currentState.getName() + ". last="
                        + lastChangeThread + " curr=" + Thread.currentThread().getName());
            }
            this.currentState = newState;
            lastChangeThread = Thread.currentThread().getName();
        }
        if (oldState != newState) {
            notifyTransition(oldState, newState, ConnectionStatusTracker.EMPTY_DATA);
        }
    }

    @Override
    public void onConnected(long socketElapsedTime, boolean isReconnect) {
        ConnectionState oldState;
        ConnectionState newState;
        synchronized (stateLock) {
            oldState = this.currentState;
            // Connecting is accepted only from DISCONNECTED, so a second onConnected with no
            // disconnect in between is logged and does not notify.
            if (oldState == ConnectionStatusTracker.DISCONNECTED_STATE) {
                newState = ConnectionStatusTracker.CONNECTED_STATE;
            } else {
                newState = oldState;
                CommonUtils2
                    .logErrorMessage("Invalid state on onConnected: " + currentState.getName() + ". last="
                        + lastChangeThread + " curr=" + Thread.currentThread().getName());

            }
            this.currentState = newState;
            lastChangeThread = Thread.currentThread().getName();
        }
        if (oldState != newState) {
            // The reconnect flag is autoboxed and becomes the data that CONNECTED_STATE compares
            // with Boolean.TRUE.
            notifyTransition(oldState, newState, isReconnect);
        }
    }

    @Override
    public void onError(String msg) {
        CommonUtils2.logErrorMessage("ConnectionStatusTracker.onError: " + msg);
    }

    @Override
    public void onIdle() {
        CommonUtils2.logMessageWithFlag("ConnectionStatusTracker.onIdle state=" + currentState.getName(), true);
    }

    @Override
    public void onUnsupportedVersions(ValueList versions) {
        CommonUtils2.logErrorMessage("ConnectionStatusTracker.onUnsupportedVersions: " + versions);
    }

    @Override
    public void onAuthError(AuthError error) {
        Control.getInstance().onAuthError(error);
    }

    public final boolean isConnectedState(ConnectionState state) {
        return state == CONNECTED_STATE || state == SECURE_CONNECTED_STATE;
    }

    public void onLoggedIn() {
        ConnectionState oldState;
        ConnectionState newState;
        synchronized (stateLock) {
            oldState = this.currentState;
            // Besides the two connected states, LOGGED_OUT is accepted, so logging in again after
            // a logout needs no new onConnected; a repeat while LOGGED_IN is logged as invalid.
            if (isConnectedState(oldState) || oldState == LOGGED_OUT_STATE) {
                newState = LOGGED_IN_STATE;
            } else {
                newState = oldState;
                CommonUtils2.logErrorMessage("Invalid state on onLoggedIn: " + currentState.getName() + ". last="
                    + lastChangeThread + " curr=" + Thread.currentThread().getName());
            }
            this.currentState = newState;
            lastChangeThread = Thread.currentThread().getName();
        }
        if (oldState != newState) {
            notifyTransition(oldState, newState, ConnectionStatusTracker.EMPTY_DATA);
        }
    }

    public void onLoggedOut() {
        ConnectionState oldState;
        ConnectionState newState;
        synchronized (stateLock) {
            oldState = this.currentState;

            // Logging out is allowed straight from a connected state as well as from LOGGED_IN;
            // entering LOGGED_OUT asks the controller to disconnect.
            if (isConnectedState(oldState) || oldState == LOGGED_IN_STATE) {
                newState = LOGGED_OUT_STATE;
            } else {
                newState = oldState;

                CommonUtils2.logErrorMessage("Invalid state on onLoggedOut: " + currentState.getName() + ". last="
                    + lastChangeThread + " curr=" + Thread.currentThread().getName());
            }
            this.currentState = newState;
            lastChangeThread = Thread.currentThread().getName();
        }
        if (oldState != newState) {
            notifyTransition(oldState, newState, ConnectionStatusTracker.EMPTY_DATA);
        }
    }

    /**
     * Runs on the caller's thread without stateLock: it logs the move when extended logging is on,
     * then lets the new state act.
     */
    public final void notifyTransition(ConnectionState oldState, ConnectionState newState, Object transitionData) {
        if (CommonUtils2.isExtLogEnabled()) {
            CommonUtils2.logMessage(oldState.getName() + "->" + newState.getName());
        }
        newState.enter(listener, transitionData);
    }
}
