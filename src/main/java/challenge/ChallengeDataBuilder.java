package challenge;

/**
 * Collects what the IB Key challenge screen is started with: a challenge string (or none), the
 * seamless-auth URL and its notification time, the verifier, and the login and contact-us flags.
 */
public class ChallengeDataBuilder {
    public final String m_challenge;
    public String m_seamlessAuthUrl;
    public long m_notificationTime;
    public String m_verifier;
    public boolean m_readOnlyLoginAllowed;
    public boolean m_multipleSecondFactor;
    public boolean m_contactUsPin;

    public ChallengeDataBuilder(String challenge) {
        m_challenge = challenge;
    }

    public ChallengeDataBuilder seamlessAuthUrl(String seamlessAuthUrl) {
        m_seamlessAuthUrl = seamlessAuthUrl;
        return this;
    }

    public ChallengeDataBuilder notificationTime(long notificationTime) {
        m_notificationTime = notificationTime;
        return this;
    }

    public ChallengeDataBuilder verifier(String verifier) {
        m_verifier = verifier;
        return this;
    }

    public ChallengeDataBuilder readOnlyLoginAllowed(boolean readOnlyLoginAllowed) {
        m_readOnlyLoginAllowed = readOnlyLoginAllowed;
        return this;
    }

    public ChallengeDataBuilder multipleSecondFactor(boolean multipleSecondFactor) {
        m_multipleSecondFactor = multipleSecondFactor;
        return this;
    }

    public ChallengeDataBuilder contactUsPin(boolean contactUsPin) {
        m_contactUsPin = contactUsPin;
        return this;
    }
}
