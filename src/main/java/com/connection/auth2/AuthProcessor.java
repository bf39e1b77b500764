package com.connection.auth2;

import java.math.BigInteger;
import app.text.Logger;
import auth.AuthToken;
import java.util.ArrayList;
import java.util.List;

abstract public class AuthProcessor {

  public final List<AuthToken> methods;
  public final String name;

  public AuthProcessor(List<AuthToken> methods, String _name) {
    this.methods = new ArrayList<AuthToken>(methods);
    name = _name;
  }

  public BigInteger pollPendingMessage(AuthenticationProtocol auth, AuthenticationProtocol.AuthenticationCallback connection, Logger logger) {
    BigInteger serverTokenX = auth.initPermanentSecret();
    if (serverTokenX != null) {
      AuthenticationMessageSession _sessionMessage = new AuthenticationMessageSession(6, logger);
      connection.sendMessage(_sessionMessage);
    }
    return serverTokenX;
  }

  abstract public BigInteger buildResponse();

  abstract public void handleData(String data);

  public String getName() {
    return name;
  }

  public List<AuthToken> getMethods() {
    return methods;
  }

  public boolean isTokenSelection() {
    return false;
  }

  public String getProcessorName() {
    return "BaseAuthProcessor";
  }
}
