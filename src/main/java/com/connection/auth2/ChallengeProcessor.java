package com.connection.auth2;

import auth.AuthToken;
import java.util.List;

/**
 * An authentication step in which the user answers a challenge that the server sent.
 */
public abstract class ChallengeProcessor extends AuthProcessor {

    public ChallengeProcessor(List<AuthToken> methods, String _native) {
        super(methods, _native);
    }
}
