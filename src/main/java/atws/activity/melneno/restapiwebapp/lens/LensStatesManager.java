package atws.activity.melneno.restapiwebapp.lens;

import utils.CommonUtils2;

/**
 * Holds the user's lens state for the session; the web apps get it as their "userState" parameter.
 * Cleared on logout.
 */
public class LensStatesManager {
    private static final LensStatesManager s_instance = new LensStatesManager();

    private volatile UserState m_userState;

    public static LensStatesManager getInstance() {
        return s_instance;
    }

    /** Null until a state is known. */
    public UserState getUserState() {
        return m_userState;
    }

    public void clearStates() {
        m_userState = null;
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
