package com.connection.auth2;

import auth.AuthToken;
import java.util.List;

public abstract class BingoProcessor extends AuthProcessor {

    public BingoProcessor(List<AuthToken> _methods, String _bingo) {
        super(_methods, _bingo);
    }

    public abstract byte[] getBingoData();

    @Override
    public String getProcessorName() {
        return "BaseBingoProcessor";
    }
}
