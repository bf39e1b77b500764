package com.connection.auth2;

import auth.AuthToken;
import java.util.List;

/**
 * An authentication step in which the user is prompted for a value (a code, a passcode) that
 * becomes the response.
 */
public abstract class PromptProcessor extends AuthProcessor {

    public PromptProcessor(List<AuthToken> methods, String _native) {
        super(methods, _native);
    }
}
