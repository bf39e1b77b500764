package atws.activity.lorvavia.challenge;

/**
 * Each mode states whether it performs login and whether the challenge comes from the server;
 * constant order matters because fragments store ordinals.
 */
public enum LorvaViaChallengeMode {

    // Challenge provided by the server in the form of an embedded PIN.
    PIN(/*doLogin*/ true, /*challengeDeliveredFromServer*/ true),

    // Seamless authentication with an embedded PIN.
    PIN_SEAMLESS(/*doLogin*/ true, /*challengeDeliveredFromServer*/ true),

    // Challenge provided manually by the user (via challenge text field).
    PIN_AND_CHALLENGE(/*doLogin*/ false, /*challengeDeliveredFromServer*/ false),

    // Contact-us PIN mode: no login, challenge not delivered from the server.
    CONTACT_US_PIN(/*doLogin*/ false, /*challengeDeliveredFromServer*/ false),
    ;

    private final boolean m_doLogin;
    private final boolean m_challengeDeliveredFromServer;

    LorvaViaChallengeMode(boolean doLogin, boolean challengeDeliveredFromServer) {
        m_doLogin = doLogin;
        m_challengeDeliveredFromServer = challengeDeliveredFromServer;
    }

    public boolean challengeDeliveredFromServer() {
        return m_challengeDeliveredFromServer;
    }

    public boolean doLogin() {
        return m_doLogin;
    }
}
