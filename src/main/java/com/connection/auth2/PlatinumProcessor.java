package com.connection.auth2;

import auth.AuthToken;
import java.util.List;

public abstract class PlatinumProcessor extends AuthProcessor {


    public PlatinumProcessor(List<AuthToken> methods, String _native) {
        super(methods, _native);
    }

    public abstract int getPlatinumVersion();

    public abstract String getPlatinumId();

    public abstract String getPlatinumToken();

    @Override
    public String getProcessorName() {
        return "BasePlatinumProcessor";
    }
}
