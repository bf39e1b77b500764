/*
 * Holds the settings for one push connection (host, device, token, logon id, app id and a
 * connect-suppression time) and renders them as one log line. The setters each return this so they
 * can be chained.
 */
package com.raltara.service;

import com.connection.auth2.LoadedTokenData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static app.text.CommonUtils2.isNotEmpty;

public class ConnectParams {

  public String host;
  public String device;
  public LoadedTokenData token;
  public String logonId;
  public String appId;
  /**
   * Shared formatter used only by toString to print the suppression time as month/day-hour:minute.
   */
  public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd-HH:mm", Locale.ENGLISH);
  /**
   * Epoch milliseconds; zero means no suppression and leaves that part out of toString.
   */
  public long suppressUntil;

  public ConnectParams setDevice(String userId) {
    this.device = userId;
    return this;
  }

  public String getDevice() {
    return this.device;
  }

  public ConnectParams setAppId(String appId) {
    this.appId = appId;
    return this;
  }

  public String getAppId() {
    return this.appId;
  }

  public ConnectParams setToken(LoadedTokenData token) {
    this.token = token;
    return this;
  }

  /**
   * Needs a token set through setToken first, because the id is read from it directly.
   */
  public String getTokenValue() {
    return token.getId();
  }

  public ConnectParams setHost(String peer) {
    this.host = peer;
    return this;
  }

  public String getHost() {
    return this.host;
  }

  public long getSuppressUntil() {
    return suppressUntil;
  }

  public ConnectParams setSuppressUntil(long suppressUntil) {
    this.suppressUntil = suppressUntil;
    return this;
  }

  public LoadedTokenData getToken() {
    return token;
  }

  public ConnectParams setLogonId(String logonId) {
    this.logonId = logonId;
    return this;
  }
  public String getLogonId() {
    return logonId;
  }

  @Override
  public String toString() {
    // Appends only the fields that are set and joins them with ';'. For example, host "h" and
    // device "d" with no token and no suppression give "Host=h;device=d".
    StringBuilder txt = new StringBuilder();
    if (isNotEmpty(host)) {
      txt.append(String.format("Host=%s", host));
    }
    if (token != null) {
      if (txt.length() > 0) {
        txt.append(";");
      }
      txt.append(token);
    }
    if (isNotEmpty(device)) {
      if (txt.length() > 0) {
        txt.append(";");
      }
      txt.append("device=");
      txt.append(device);
    }
    if (suppressUntil != 0) {
      if (txt.length() > 0) {
        txt.append(";");
      }
      txt.append("Connect suppressed until " + dateFormat.format(new Date(suppressUntil)));
    }
    return txt.toString();
  }
}
