/*
 * Dispatches incoming push-service traffic for a PushConnectionHandler and runs its
 * authentication. dispatchLoop drains the shared MessageQueue into the parser. processFixBytes
 * sends type "S" messages to handleAuthStart, which builds an AlertController once and feeds it
 * the challenge, and hands every other type to the base class. handleFixString answers test
 * requests, treats "A" as logon completion and passes "U" messages to handlePushMessage for
 * acknowledgement and duplicate filtering. onSecureReady sends the encrypted registration, and a
 * timer started in the constructor and cancelled in shutdown logs collected test-request
 * timestamps.
 */
package com.raltara.service;

import com.connection.auth2.AuthListener;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthTokenSelectProcessor;
import com.connection.auth2.AlertController;
import com.connection.auth2.AuthenticationHandler2;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.AuthenticationProtocol;
import com.connection.auth2.BingoProcessor;
import com.connection.auth2.ByteArrayUtils;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.PlatinumProcessor;
import com.connection.auth2.TokenMask;
import com.connection.auth2.TokenResumer;
import com.connection.auth2.XYZSessionToken;
import com.connection.connect.Connection;
import com.connection.connect.ConnectCallbacks;
import com.connection.connect.ConnectionParams;
import com.connection.connect.DisconnectReason;
import com.connection.connect.FixMessage;
import com.connection.connect.MessageDispatcher;
import com.connection.connect.MessageQueue;
import com.connection.fix.FixUtils;
import com.connection.ssl.SslCertificateValidity;

import app.fix.HeartbeatMessage;
import app.fix.PushRegistrationMessage;
import app.fix.SecureErrorMessage;
import app.fix.TestRequestMessage;

import auth.AuthToken;

import app.text.CommonUtils2;
import app.text.DelimitedTokenizer;
import java.math.BigInteger;
import app.text.Log2;
import app.text.Logger;
import app.text.ServiceLocator;
import app.text.AuthError;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;

import static app.text.CommonUtils2.equalObjects;
import static app.text.CommonUtils2.equalStrings;
import static app.text.CommonUtils2.isEmptyText;

public class PushDispatcher extends MessageDispatcher implements AlertController.AuthenticationController {
  /**
   * Created by the first accepted type-520 auth start and reused afterwards; handleAuthMessage
   * dispatches into it, and its catch logs any failure there.
   */
  public AlertController authSession;

  /**
   * Callbacks handed to the auth layer through getConnection. Only the token list carries data,
   * built from the owner's single configured token; other queries answer null or false, and user
   * changes and disconnect requests are only logged.
   */
  public final ConnectCallbacks authCallbacks = new ConnectCallbacks() {
    @Override
    public LoadedTokenDataList getTokenDataList() {
      // Built on each call from the owner's current config, so the list reflects whatever token
      // the config holds at that moment.
      return new LoadedTokenDataList(
          Arrays.asList(owner.getConfig().getToken()));
    }

    @Override
    public void resetTokens() {
    }

    @Override
    public void selectToken(String token) {
    }

    @Override
    public LoadedTokenData getSelectedToken() {
      return null;
    }

    @Override
    public boolean isTokenSelected() {
      return false;
    }

    @Override
    public boolean isTokenExpired() {
      return false;
    }

    @Override
    public AuthToken getAuthToken() {
      return null;
    }

    @Override
    public String getUserName() {
      return null;
    }

    @Override
    public void setDemoUser(String demoUser) {
      logDebug(".authCallbacks: push connection keeps its user; demo user ignored: " + demoUser);
    }

    @Override
    public void setPaperUser(String paperUser) {
      logDebug(".authCallbacks: push connection keeps its user; paper user ignored: " + paperUser);
    }

    @Override
    public String getPassword() {
      return null;
    }

    @Override
    public String getDeviceName() {
      return null;
    }

    @Override
    public String getChallenge() {
      return null;
    }

    @Override
    public boolean isReadOnly() {
      return false;
    }

    @Override
    public void logMessage(String msg) {
    }

    @Override
    public void disconnect() {
      logDebug(".authCallbacks: push connection is not dropped by its authentication");
    }

    @Override
    public boolean useAlternateName() {
      return false;
    }

    @Override
    public String alternateName() {
      return null;
    }

    @Override
    public String name() {
      return null;
    }

    @Override
    public String storedName() {
      return null;
    }

  };
  /**
   * Listener returned by getAuthListener. Messages, errors and rejection are logged; start,
   * progress, success, cancel and clear do nothing.
   */
  public final AuthListener authHandler = new AuthListener() {
    @Override
    public void showMessage(String msg) {
      logDebug(".AuthenticationHandler#IAuthClient.error:" + msg);
    }

    @Override
    public void onError(AuthError authError) {
      logDebug(".AuthenticationHandler#IAuthClient.error:" + authError);
    }

    @Override
    public void onAuthError(AuthenticationProtocol.AuthenticationErrorCode errcode) {
      logDebug(".AuthenticationHandler#IAuthClienterror:" + errcode);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void clear() {
    }

    @Override
    public void onProgress(int percentCompleted) {
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onRejected() {
      logDebug(".AuthenticationHandler#IAuthClient.rejected");
    }

  };

  public final MobileAuthParams authParams = new MobileAuthParams();
  private final static String PUSH_PREFIX = "PushDispatcher.";
  /**
   * Collects parsed FIX fields keyed by tag number; for a repeated tag, put keeps the last value.
   */
  public static class FixTagMap extends HashMap<Integer, String> implements FixUtils.FieldHandler {

    public FixTagMap() {
      super();
    }

    @Override
    public void handle(int tag, String value) {
      put(tag, value);
    }
  }
  /**
   * Owns the connection and config; every outbound message, disconnect and state change here goes
   * through it.
   */
  public final PushConnectionHandler owner;
  /**
   * One Timer runs both the periodic log task and the per-request append tasks on its single
   * thread, so they never overlap; shutdown cancels it.
   */
  public final Timer timer = new Timer("RaltaRa timer");
  /**
   * Comma-separated times of test requests answered since the last periodic log; the periodic task
   * logs it and then empties it.
   */
  public final StringBuilder pendingTimestamps = new StringBuilder();

  public PushDispatcher(PushConnectionHandler peer,
          String name,
          MessageQueue queue,
          ConnectionParams settings) {
    super(name, queue, settings, "PushService", Log2.getPushLog());
    this.owner = peer;
    // Activity counts from construction, so isRecentlyActive is true for the first 105 seconds
    // even before any data arrives.
    lastActivityTime = System.currentTimeMillis();
    TimerTask sendTimestampTask = new TimerTask() {
      @Override
      public void run() {
        if (pendingTimestamps.length() > 0) {
          logPush(("processFixMsg: heartbeat request from server - sending response timestamps:")
                  + pendingTimestamps.toString(), true);
          pendingTimestamps.setLength(0);
        }
      }
    };
    TimeUnit min = TimeUnit.MINUTES;
    // First run after 2 minutes, then every 15. For example, three requests answered in between
    // are logged as one line with three timestamps and then cleared.
    timer.schedule(sendTimestampTask, min.toMillis(2), min.toMillis(15));
  }

  public static boolean isRaltaraUrl(String hostName) {
    return CommonUtils2.isNotEmpty(hostName) && hostName.startsWith("raltara://");
  }

  public static void logInfo(String msg) {
    PushDispatcher.logPush(msg, false);
  }

  /**
   * level is passed on as the flag to PushJobSchedulerService.logFlagged; every log helper here
   * adds the PushDispatcher. prefix.
   */
  public static void logPush(String msg, boolean level) {
    PushJobSchedulerService.logFlagged(msg, level, PUSH_PREFIX);
  }

  public static void logDebug(String msg) {
    PushJobSchedulerService.log(msg, PUSH_PREFIX);
  }

  public static void logException(String msg, Throwable e) {
    PushJobSchedulerService.logException(msg, e, PUSH_PREFIX);
  }

  public static String buildGcmUrl(String host) {
    String gcmRegistrationId = "sdsa";
    return "gcm://" + gcmRegistrationId + "@" + host;
  }

  @Override
  public void onAuthenticationCompleted() {
    logDebug(".onAuthenticationCompleted");
  }

  @Override
  public void reportAuthError(String reason) {
    logDebug(".authError:" + reason);
    // Passes the failure reason to the owner's config-change handling.
    owner.onConfigChanged(reason);
  }

  @Override
  public ConnectCallbacks getConnection() {
    return authCallbacks;
  }

  @Override
  public LoadedTokenDataList getStoredTokenDataList() {
    logDebug(".allAvailableTokens");
    return authCallbacks.getTokenDataList();
  }

  @Override
  public void requestTokenResume(TokenResumer tokenResumer) {
    logDebug(".migrateFromStToTst");
  }

  @Override
  public String getSessionId() {
    // The device from the owner's config serves as the session id.
    return owner.getConfig().getDevice();
  }

  @Override
  public AuthListener getAuthListener() {
    return authHandler;
  }

  @Override
  public void sendBytes(byte[] data) {
    FixMessage msg = new FixMessage(data);
    owner.getConnection().sendMessage(msg);
  }

  @Override
  public void handleAuthMessage(byte[] params, MobileAuthParams.XYZAuthMessageType msgType) {
    try {
      // Pads the payload with ByteArrayUtils.padWithZeros(params, 2) and dispatches it with its
      // padded length. Any exception, including one from a session that does not exist yet, is
      // logged instead of thrown.
      byte[] data = ByteArrayUtils.padWithZeros(params, 2);
      authSession.dispatchMessage(data, data.length);
    } catch (Exception error) {
      logException(".processMsg: failed to process auth message", error);
    }
  }

  @Override
  public void processFixBytes(byte[] rawMessage, int offset, int length) {
    // Decodes the slice with the platform default charset and parses it only to read tag 35. Type
    // "S" starts authentication here; every other type goes to the base class.
    String message = new String(rawMessage, offset, length);
    FixTagMap tags = new FixTagMap();
    FixUtils.parseFields(message, tags);
    String msgType = tags.get(35);
    if (equalStrings(msgType, "S")) {
      handleAuthStart(message);
    } else {
      super.processFixBytes(rawMessage, offset, length);
    }
  }

  @Override
  public void handleFixString(String message, boolean encrypted) {
    // Every inbound FIX string refreshes the activity time used by isRecentlyActive.
    lastActivityTime = System.currentTimeMillis();
    FixTagMap fixMsg = new FixTagMap();
    FixUtils.parseFields(message, fixMsg);
    String ctext = fixMsg.get(91);
    String ekey = fixMsg.get(90);
    boolean auth = false;
    // Tags 91 and 90 go to shouldDispatchLocally. If it returns true, nothing below runs; if it
    // throws SecurityException, the connection is dropped.
    try {
      auth = shouldDispatchLocally(ctext, ekey);
    } catch (SecurityException ex) {
      disconnectWithReason("Failed to decrypt incoming data.");
      return;
    }

    if (!auth) {
      String msgType = fixMsg.get(35);
      if (equalStrings(msgType, "U")) {
        handlePushMessage(fixMsg, message, encrypted);
      } else if (equalStrings(msgType, "1")) {
        // The reply is built with "0" and echoes the request id from tag 112.
        String testReqId = fixMsg.get(112);
        TestRequestMessage rsp = new TestRequestMessage("0", testReqId);
        owner.getConnection().sendMessage(rsp);
        String timestamp = PushJobSchedulerService.TIMESTAMP_FORMAT.format(new Date());
        // The append runs on the timer thread with zero delay, the same thread as the periodic
        // task that logs and clears the buffer, so the two never interleave.
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            if (pendingTimestamps.length() > 0) {
              pendingTimestamps.append(",");
            }
            pendingTimestamps.append(timestamp);
          }
        }, 0);
      } else if (equalStrings(msgType, "A")) {
        String text = String.format("processFixMsg: AUTH%s completed:%s", encrypted ? " ENCRYPTED" : "", message);
        logPush(text, true);
        // When tag 6651 is "1", the logon redirects to the peer in tag 7010; otherwise the owner
        // is told the service started.
        String lgon = fixMsg.get(6651);
        if (equalStrings(lgon, "1")) {
          String peer = fixMsg.get(7010);
          onRedirect(peer);
        } else {
          owner.onServiceStarted();
        }
      } else {
        // Any other type is only logged.
        logDebug(".processFixMsg Failed to parse FIX message:" + message);
      }
    }
  }

  @Override
  public boolean writeData(MessageQueue queue) {
    return super.writeData(queue);
  }

  @Override
  public void processOutOfBand(byte[] msgBody, int type, int msgType) {
    logDebug("---------.processOutOfBandMsg not implemented yet");
  }

  @Override
  public void transferFrom(MessageDispatcher message) {
    logDebug("transferCommands isn't supported" + message);
  }

  @Override
  public void onRedirect(String peer) {
    owner.redirectToPeer(peer);
  }

  @Override
  public void processPlatinum(PlatinumProcessor proc) {
    logDebug(".showPlatinumDialog");
  }

  @Override
  public void processAuth(AuthProcessor token) {
    logDebug(".showTemporaryDialog");
  }

  @Override
  public void onSecureReady() {
    lastActivityTime = System.currentTimeMillis();
    owner.onNsConnectSucceeded();
    // Clears the secure-connect flag after the owner has been told the connect succeeded.
    secureConnectFlag.getAndSet(false);
    Connection conn = owner.getConnection();
    if (conn != null) {
      ConnectionParams settings = conn.getSettings();
      ConnectParams cp = owner.getConfig();
      // Registration carries the host of the live connection settings, or null when there are
      // none.
      String gcmUrl = settings != null ? settings.getHost() : null;
      String token = cp.getTokenValue();
      if (isRaltaraUrl(token)) {
        int idx = token.indexOf("@");
        if (idx != -1) {
          token = token.substring(idx + 1);
        }
      }
      String logonTxt = new PushRegistrationMessage(gcmUrl, token, cp.getLogonId(), cp.getAppId()).encode();
      logPush("onSecureConnect-logon: sending registration", true);
      // The encoded registration is encrypted by the secure context's encryptor and sent wrapped
      // in a SecureErrorMessage.
      logonTxt = getSecureContext().getEncryptor().encrypt2(logonTxt);
      SecureErrorMessage emsg = new SecureErrorMessage(logonTxt);
      conn.sendMessage(emsg);
    }
  }

  @Override
  public void onCertificateCheck(SslCertificateValidity status) {
    owner.disconnectGracefully();
  }

  @Override
  public void onError() {
    owner.disconnectGracefully();
  }

  @Override
  public void notifyPasswordExpiry(long passwordExpiry) {
    // -1 is skipped; any other expiry value is only logged.
    if (passwordExpiry != -1) {
      logDebug(".passwordExpiry=" + passwordExpiry);
    }
  }

  @Override
  public void processBingo(BingoProcessor bp) {
    logDebug(".showBingoDialog");
  }

  @Override
  public void failLogin(AuthError msg) {
    logDebug("failLogin " + msg);
  }

  @Override
  public void onReconnect(String sessionToken) {
    logDebug(".onReconnect");
  }

  @Override
  public void onProtocolStep() {
    logDebug(".receivedSMSPassthru");
  }

  @Override
  public void setAuthConfig(AuthenticationHandler2.AuthConfig config) {
  }

  @Override
  public void processSwtk(AuthProcessor proc, AuthenticationMessageSWTK.SwtkTokenInfo swtk1) {
    logDebug(".showAlpineDialog");
  }

  @Override
  public MobileAuthParams getMobileAuthParams() {
    return authParams;
  }
  /**
   * Epoch milliseconds of the last activity; 0 makes isRecentlyActive false.
   */
  public long lastActivityTime = 0;

  public boolean isRecentlyActive() {
    // True when the last activity was under 105 seconds ago. For example, 100 s ago gives true and
    // 110 s ago gives false.
    return lastActivityTime != 0 && (System.currentTimeMillis() - lastActivityTime) < TimeUnit.SECONDS.toMillis(105);
  }

  public final void handleAuthStart(String msg) {
    logPush(String.format("onAuthStarted:\"%s\"", msg), true);
    // Splits on SOH, skips the first field and takes the second. That field's ';'-separated parts
    // are read as auth path, config type and one more value; a second field "7;520;x" gives path
    // "7", type 520 and value "x".
    DelimitedTokenizer th = new DelimitedTokenizer(msg, FixUtils.SOH_STRING);
    th.nextToken();
    String token1 = th.hasMoreTokens() ? th.nextToken() : null;
    if (isEmptyText(token1)) {
      logDebug(".onAuthStarted: Failed to handle auth start:" + msg);
    } else {
      DelimitedTokenizer lthth = new DelimitedTokenizer(token1, ";");
      String authPath = lthth.nextToken();
      // A missing or non-numeric type throws out of this method, because neither nextToken nor
      // parseInt is guarded here.
      int configType = Integer.parseInt(lthth.nextToken());
      String rtVal = lthth.nextToken();

      // For type 519 the third part is read as a code. Code 1 passes the optional fourth part to
      // onConfigChanged, code 5 calls onConnected, and any other code disconnects.
      if (equalObjects(configType, 519)) {
        int rt = Integer.parseInt(rtVal);
        String eMsg = lthth.hasMoreTokens() ? lthth.nextToken() : null;
        logDebug(String.format(".onAuthStarted failed with '%s'", eMsg));
        if (equalObjects(rt, 1)) {
          owner.onConfigChanged(eMsg);
        } else if (equalObjects(rt, 5)) {
          owner.onConnected();
        } else {
          String errorMsg = String.format(".onAuthStarted: Unknown auth config type=\"%s\" in msg \"%s\"", configType, msg);
          logDebug(errorMsg);
          disconnectWithReason(String.format("Unknown auth config type=\"%s\"", configType));
        }
      } else if (equalObjects(configType, 520)) {
        // For type 520 the remaining parts are parsed as auth config. Only a soft level equal to
        // maskSst's code goes on to the session; any other level disconnects.
        int tokenType = AuthenticationHandler2.parseConfig(Integer.valueOf(authPath), lthth, null).getSoftLevel();

        if (tokenType != TokenMask.maskSst.getCode()) {
          String errorMsg = String.format(".onAuthStarted: Unexpected auth token type=\"%s\" in msg \"%s\"", tokenType, msg);
          logDebug(errorMsg);
          owner.disconnect(DisconnectReason.createSimple(owner.getConnection().getSettings(), errorMsg), true);
        } else {
          if (authSession == null) {
            // The session is built once from the configured token's data bytes, read as an
            // unsigned BigInteger, together with the token's type and flags. It uses the push log,
            // or the delegate log when that is null.
            LoadedTokenData token = owner.getConfig().getToken();
            BigInteger hexData = new BigInteger(1, token.getData().getBytes());
            XYZSessionToken xyzToken = XYZSessionToken.createWithType(hexData, token.getType(), token.getFlags());
            Logger logger = Log2.getPushLog();
            if (logger == null) {
              logger = Log2.getDelegate();
            }
            authSession = new AlertController(this, logger);
            authSession.setToken(xyzToken);
          }
          // The challenge is the rest of the whole message after the first "path;type;". For
          // example, "...7;520;abc" yields "abc".
          String prefix = authPath + ";" + configType + ";";
          String challenge = msg.substring(msg.indexOf(prefix) + prefix.length());
          authSession.processProtocolParams(authPath, challenge, null);
        }
      } else {
        String errorMsg = String.format(".onAuthStarted: Unknown auth config type=\"%s\" in msg \"%s\"", configType, msg);
        logDebug(errorMsg);
        disconnectWithReason(String.format("Unknown auth config type=\"%s\"", configType));
      }
    }
  }

  @Override
  public void disconnectWithReason(String reason) {
    // Reads the settings from the owner's current connection, so a connection must still exist
    // when this is called.
    owner.disconnect(DisconnectReason.createSimple(owner.getConnection().getSettings(), reason), true);
  }

  @Override
  public boolean isReconnectAllowed() {
    return true;
  }

  @Override
  public boolean needsReconnect() {
    return true;
  }
  /**
   * Cap on remembered push ids; the oldest one is dropped when the cap is reached.
   */
  private static final int RECENT_PUSH_MSG_IDS_SIZE = 20;
  public LinkedTransferQueue<String> recentPushIds;

  public final void handlePushMessage(FixTagMap tags, String message, boolean encrypted) {
    String logMsg = String.format("onPushMessage:%s %s", encrypted ? "[ENCRYPTED]" : "", message);
    logPush(logMsg, true);
    String msgType = tags.get(6040);
    // Only sub-type "245" in tag 6040 is handled; any other sub-type is logged.
    if (equalStrings("245", msgType)) {
      String reqId = tags.get(6556);

      // A new id from tag 6556 is acknowledged with a HeartbeatMessage, and tag 58 is passed to
      // the owner as the changed address. A repeated id gets no acknowledgement and is logged only
      // when the host is ready.
      if (recordPushId(reqId)) {
        String peerIp = tags.get(58);

        HeartbeatMessage fixRsp = new HeartbeatMessage(reqId);

        logInfo(String.format("onPushMessage: ReqId=\"%s\" data=\"%s\" responding with ACK", reqId, peerIp));

        owner.getConnection().sendMessage(fixRsp);

        owner.onAddressChanged(peerIp);
      } else if (ServiceLocator.isHostReady()) {
        logPush("onPushMessage: ignoring dup. message " + message, true);
      }
    } else {
      String log = String.format(".processMsg: unknown RaltaRa msg sub-type=\"%s\" in %s", msgType, message);
      logDebug(log);
    }
  }

  /**
   * Remembers the id of a received push request.
   *
   * @return false if the id was already seen
   */
  public final boolean recordPushId(String reqId) {
    // The queue is filled on first use from the owner's stored list, so ids stored before this
    // dispatcher existed also count as seen.
    if (recentPushIds == null) {
      recentPushIds = new LinkedTransferQueue<>();
      recentPushIds.addAll(owner.getPeerList());
    }
    if (recentPushIds.contains(reqId)) {
      return false;
    }
    // With 20 ids stored, the oldest is removed before the new one is added, so a new id still
    // fits.
    if (recentPushIds.size() >= RECENT_PUSH_MSG_IDS_SIZE) {
      recentPushIds.poll();
    }
    recentPushIds.put(reqId);
    // After every new id, the whole queue is written back to the owner oldest first, so the stored
    // list follows the queue.
    String ids[] = new String[recentPushIds.size()];
    recentPushIds.toArray(ids);
    List<String> asList = Arrays.asList(ids);
    owner.setPeerList(asList);
    return true;
  }

  public void processAuthStart(String msg) {
    handleAuthStart(msg);
  }

  @Override
  public void shutdown() {
    super.shutdown();
    // Cancels the timer after the base shutdown, which stops the periodic log task and any pending
    // append tasks.
    Timer tmr = this.timer;
    if (tmr != null) {
      timer.cancel();
    }
  }

  @Override
  public void selectAuthMethod(AuthTokenSelectProcessor selectSecondFactor) {
    logDebug(".showSelectAuthTokenDialog");
  }

  @Override
  public void dispatchLoop() {
    logInfo(".started");
    final MessageQueue queue = getQueue();
    int size = 0;
    dispatchLoop:
    while (isAlive() && isRunning()) {

      waitBlock:
      {
        // The queue's lock covers the wait, the parse and the buffer reset, so writers cannot
        // change the buffer mid-parse; processChunk runs after the lock is released.
        synchronized (queue) {
          do {
            if (queue.available() != 0) {
              size = queue.available();
              if (Log2.isLogAllEnabled()) {
                logInfo("got data: " + Integer.toString(size) + " bytes");
              }
              // Parses every available byte, empties the buffer and marks the queue busy before
              // leaving the lock to process the result.
              getMessageParser().parse(queue.buffer(), size);
              queue.reset();
              queue.setBusy(true);
              break waitBlock;
            }
            // With no data left, a set pending flag is cleared and every thread waiting on the
            // queue is woken.
            if (queue.hasPending()) {
              queue.setPending(false);
              Logger logger = Log2.getPushLog();
              if (logger != null) {
                logger.warning("PushDispatcher - all dispatched - notify");
              }
              queue.notifyAll();
            }
            if (Log2.isLogAllEnabled()) {
              logInfo(": no data - WAITing...");
            }
            if (Log2.isLogAllEnabled()) {
              logInfo(": no data - WAITing...");
            }
            // Checked only after the data branch, so flushAndDie ends the loop only once the
            // buffer has been drained.
            if (shouldFlushAndDie()) {
              logInfo("flushAndDie");
              break dispatchLoop;
            }
          } while (queue.awaitData());
          logInfo("interrupted");
          break dispatchLoop;
        }
      }
      long t0 = System.currentTimeMillis();
      int msgProcessed = 0;
      try {
        // Any Throwable from processChunk is logged so the loop keeps running. A chunk taking over
        // 1000 ms is warned about, together with the last data size.
        msgProcessed = processChunk();
        if (msgProcessed > 1) {
          if (Log2.isExtLogEnabled()) {
            String msg = Integer.toString(msgProcessed) + " messages processed in one chunk";
            logInfo(msg);
          }
        }
        long dt = System.currentTimeMillis() - t0;
        if (dt > 1000) {
          Logger logger = Log2.getPushLog();
          if (logger != null) {
            String msg = " dispatching time: " + Long.toString(dt) + "ms, data size: " + Integer.toString(size) + ", msgProcessed: " + Integer.toString(msgProcessed);
            logger.warning(msg);
          }
        }
      } catch (Throwable t) {
        String msg = " Exception during dispatching: " + Log2.describeError(t);
        logException(msg, t);
      }
      // Busy is cleared under the lock after every chunk, including failed ones, because the catch
      // above does not rethrow.
      synchronized (queue) {
        queue.setBusy(false);
      }
    } // running loop
    logInfo(" dispatcher thread finished");
  }
}
