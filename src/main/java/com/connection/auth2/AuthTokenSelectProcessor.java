package com.connection.auth2;

import auth.AuthToken;
import java.util.List;

abstract public class AuthTokenSelectProcessor extends AuthProcessor {

  public AuthTokenSelectProcessor(List<AuthToken> methods, String _name) {
    super(methods, _name);
  }

  @Override
  public boolean isTokenSelection() {
    return true;
  }

  abstract public void selectToken(AuthToken token);

  @Override
  public String getProcessorName() {
    return "BaseAuthTokenSelectProcessor";
  }
}
