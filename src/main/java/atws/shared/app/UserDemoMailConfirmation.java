/*
 * Tracks the state of a demo e-mail confirmation for one set of credentials, matched by username
 * without regard to letter case. The volatile state field starts as UNKNOWN and lets a state set
 * on one thread be seen at once on others.
 */
package atws.shared.app;

import login.UserCredentialsForDemoEmail;

import utils.CommonUtils2;

public class UserDemoMailConfirmation {
    public enum State {
        NEW,
        EXISTING,
        REQUESTED,
        UNKNOWN;
    }

    public final UserCredentialsForDemoEmail credentials;
    public volatile State state = State.UNKNOWN;

    public UserDemoMailConfirmation(UserCredentialsForDemoEmail credentials) {
        this.credentials = credentials;
    }

    /**
     * Two confirmations match when their credential usernames are equal, ignoring case.
     */
    public boolean matchesConfirmation(UserDemoMailConfirmation c) {
        return matchesEmail(c.credentials.getUsername());
    }

    public boolean matchesEmail(String email) {
        return CommonUtils2.equalsIgnoreCaseNullable(email, credentials.getUsername());
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
