/*
 * Abstract base for a one-time pass code step of authentication. It passes the token methods and
 * session name to AuthProcessor, keeps the token options, and leaves begin, the completion check,
 * cancel and finish to subclasses.
 */
package com.connection.auth2;

import auth.AuthToken;
import java.util.List;

public abstract class OneTimePassCodeProcessor extends AuthProcessor {
    public final AuthenticationMessageSWTK.SwtkTokenInfo options;

    public OneTimePassCodeProcessor(List<AuthToken> methods, AuthenticationMessageSWTK.SwtkTokenInfo options, String sessionName) {
        super(methods, sessionName);
        this.options = options;
    }

    @Override
    public String getProcessorName() {
        return "OneTimePassCodeProcessor";
    }

    public abstract void begin();

    public abstract boolean isComplete();

    public abstract void cancel();

    public abstract void finish();

    public AuthenticationMessageSWTK.SwtkTokenInfo getAuthOptions() {
        return options;
    }

}
