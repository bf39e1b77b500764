package atws.activity.melneno.restapiwebapp.lens;

import android.content.Context;

import atws.shared.web.WebRequests;

import org.json.JSONObject;

import utils.Callback;
import utils.CommonUtils2;

/**
 * Holds the user's lens state for the session; the web apps get it as their "userState" parameter.
 * Cleared on logout.
 */
public class LensStatesManager {
    private static final LensStatesManager s_instance = new LensStatesManager();

    /**
     * The key of the user state's code name in the lens settings reply (the web apps' parameter
     * name); placeholder until the server's is known.
     */
    public static final String USER_STATE_KEY = "userState";

    private volatile UserState m_userState;
    /** The state of the last settings reply, until applyStates makes it the session's. */
    private volatile UserState m_pendingState;
    /** Bumped by clearStates so that replies to earlier requests are dropped; guarded by this. */
    private int m_generation;

    public static LensStatesManager getInstance() {
        return s_instance;
    }

    /** Null until a state is known. */
    public UserState getUserState() {
        return m_userState;
    }

    public void clearStates() {
        synchronized (this) {
            m_generation++;
            m_userState = null;
            m_pendingState = null;
        }
    }

    /**
     * Asks the web API for the account's lens settings; the user state of the reply waits for
     * applyStates. A failed request keeps the states as they are.
     */
    public void requestSettings(Context context, String accountNumber) {
        final int generation;
        synchronized (this) {
            generation = m_generation;
        }
        WebRequests.fetchLensSettings(context, accountNumber, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                UserState state = new UserState(result.optString(USER_STATE_KEY, null));
                synchronized (LensStatesManager.this) {
                    if (generation == m_generation) {
                        m_pendingState = state;
                    }
                }
            }

            @Override
            public void onError(String error) {
                CommonUtils2.logErrorMessage("LensStatesManager: lens settings request failed: " + error);
            }
        });
    }

    /** Makes the state of the last settings reply the session's; without a reply nothing changes. */
    public void applyStates() {
        UserState pending = m_pendingState;
        if (pending != null) {
            m_userState = pending;
            m_pendingState = null;
        }
    }

    /** The user's lens state, by the code name the web apps take. */
    public static class UserState {
        private final String m_codeName;

        public UserState(String codeName) {
            m_codeName = codeName;
        }

        public String codeName() {
            return m_codeName;
        }

        /** A state that is present and has a code name. */
        public static boolean defined(UserState state) {
            return state != null && CommonUtils2.isNotEmpty(state.codeName());
        }
    }
}
