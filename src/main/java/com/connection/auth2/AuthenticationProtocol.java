/*
 * Holds the state of one authentication exchange over a connection: mode, subtype, protocol
 * version, login flag, session code and several tokens, which the message classes read and update
 * through its accessors. resolveAuthenticator chooses the first message, running a K-token
 * conversion first when one is pending, and otherwise falls through to startStage, which picks the
 * message class by mode. Every message goes out through the AuthenticationCallback's sendMessage.
 * produceToken, convertToK and initPermanentSecret derive the kToken from the loaded token data,
 * the source token and the account id.
 */
package com.connection.auth2;

import auth.AuthToken;
import app.text.CommonUtils2;
import java.math.BigInteger;
import app.text.Log2;
import app.text.Logger;
import java.util.List;
import utils.StringUtils;

public class AuthenticationProtocol {
   public final com.connection.connect.ConnectionContext connection;
   public String subTypeName;
   /**
    * Compared against thresholds: from 15, buildSubTypeLabel yields a non-null label, and from 36,
    * SWTK messages get a subtype suffix and the OTP branch of startAuthentication applies.
    */
   public int protocolVersion = 0;
   public boolean done = false;
   public boolean loggedIn;
   public boolean secureEnabled = false;
   public int tokenMode = 0;
   /**
    * startStage picks the message class for modes 3, 4, 5 and 6; isSelectionRequired also needs
    * this to be 0.
    */
   public int mode = 0;
   public int subTypeId = 0;
   /**
    * A non-zero value makes resolveAuthenticator convert to the K token and send a soft-token
    * message first.
    */
   public int pendingConversion = 0;
   public LoadedTokenData tokenData;
   public final String accountId;
   public BigInteger primaryToken = null;
   public BigInteger softToken = null;
   public BigInteger storedToken = null;
   public BigInteger cachedToken = null;
   public BigInteger sessionToken = null;
   public BigInteger lastToken = null;
   public XYZSessionToken kToken = null;
   public BigInteger sourceToken = null;
   public final Logger logger;
   /**
    * The SWTK code sets this to an ack code (1, 2 or 4), and its bits are tested against the token
    * mask to decide completion.
    */
   public int sessionCode;
   public List<AuthToken> tokenTypes;

   public AuthenticationProtocol(com.connection.connect.ConnectionContext connection, String accountId, Logger logger) {
      this.logger = logger;
      this.connection = connection;
      this.accountId = accountId;
      // Taken from the connection at construction; convertToK returns early when it is null.
      this.tokenData = connection.getSelectedToken();
   }

   /**
    * Signs the token bytes with sourceToken and wraps the result with the loaded data's own type
    * and flags.
    */
   public static XYZSessionToken produceToken(LoadedTokenData tokenData, BigInteger sourceToken) {
      TokenByteData data = tokenData.getData();
      // On data that is not ready this logs and returns null instead of signing those bytes.
      if (data.getEncryption() != TokenByteData.ENCRYPTION.PC_READY) {
         Log2.logError("Attempt to produce token on not ready byte data!");
         return null;
      }

      return XYZSessionToken.createWithType(ByteArrayUtils.buildSignedValue(data.getBytes(), sourceToken), tokenData.getType(), tokenData.getFlags());
   }

   public int getSessionCode() {
      return this.sessionCode;
   }

   public void setSessionCode(int sessionCode) {
      this.sessionCode = sessionCode;
   }

   public void disconnect() {
      if (this.connection != null) {
         this.connection.disconnect();
      }
   }

   public BigInteger getLastToken() {
      return this.lastToken;
   }

   public void setLastToken(BigInteger lastToken) {
      this.lastToken = lastToken;
   }

   public String buildIdentifier() {
      // Example: mode 4, subtype 2 and name "A" give "4.2A"; the dotted subtype and the name are
      // each appended only when StringUtils reports them as non-zero and non-empty.
      StringBuilder builder = new StringBuilder("" + this.mode);
      if (!StringUtils.isZero(this.subTypeId)) {
         builder.append(".").append(this.subTypeId);
      }

      if (!StringUtils.isEmpty(this.subTypeName)) {
         builder.append(this.subTypeName);
      }

      return builder.toString();
   }

   /**
    * Acts only while sourceToken is set and kToken is still null; if produceToken returns null,
    * kToken stays null and a later call tries again.
    */
   public final void convertToK() {
      if (this.sourceToken != null && this.kToken == null) {
         LoadedTokenData loaded = this.tokenData;
         if (loaded == null) {
            return;
         }

         // Data already flagged as K is used directly: its bytes, stripped of leading zeros and
         // read as a positive number, become the token with flags 2.
         if (XYZSessionToken.hasKTokenFlag(loaded.getFlags())) {
            this.logger.log("Skipped K-conversion, is already K", true);
            TokenByteData byteData = loaded.getData();
            this.kToken = XYZSessionToken.createWithType(new BigInteger(1, ByteArrayUtils.stripLeadingZeros(byteData.getBytes())), loaded.getType(), 2L);
         } else {
            this.kToken = produceToken(loaded, this.sourceToken);
         }

         if (AlertController.isDebugEnabled()) {
            Log2.logInfo("Token set:" + this.kToken, true);
         }
      }
   }

   public void setPendingConversion(int pendingConversion) {
      this.pendingConversion = pendingConversion;
   }

   public void resolveAuthenticator(AuthenticationProtocol.AuthenticationCallback callback) {
      Object message = null;
      // A pending conversion wins over tokenMode, and only when both are 0 does startStage run; it
      // sends its own message, so this method returns without sending.
      if (this.pendingConversion != 0) {
         this.convertToK();
         message = new AuthenticationMessageSoftToken(1, this.logger);
      } else if (this.tokenMode != 0) {
         message = new AuthenticationMessage2(1, this.logger);
      } else {
         this.startStage(callback);
         return;
      }

      callback.sendMessage((AuthenticationMessage)message);
   }

   public void startStage(AuthenticationProtocol.AuthenticationCallback callback) {
      AuthenticationMessage message = null;
      // Modes other than 3 to 6 leave the message null, and mode 4 also yields null when the SMS
      // flow starts, so sendMessage may receive null.
      if (this.mode == 5) {
         String label = this.buildSubTypeLabel();
         message = new AuthenticationMessageSWCR(1, label, this.logger);
      } else if (this.mode == 6) {
         message = new AuthenticationMessageIBTK(1, this.logger);
      } else if (this.mode == 3) {
         message = new AuthenticationMessageBingo(1, this.logger);
      } else if (this.mode == 4) {
         message = AuthenticationMessageSWTK.startAuthentication(callback, this, this.logger);
      }

      callback.sendMessage(message);
   }

   public void setLoggedIn(boolean loggedIn) {
      this.loggedIn = loggedIn;
   }

   public boolean isLoggedIn() {
      return this.loggedIn;
   }

   public int getMode() {
      return this.mode;
   }

   public void setMode(int mode) {
      this.mode = mode;
   }

   public int getSubTypeId() {
      return this.subTypeId;
   }

   public void setSubTypeId(int subTypeId) {
      this.subTypeId = subTypeId;
   }

   public void setSubTypeName(String subTypeName) {
      this.subTypeName = subTypeName;
   }

   public List<AuthToken> getTokenTypes() {
      return this.tokenTypes;
   }

   public void setTokenTypes(List<AuthToken> tokenTypes) {
      this.tokenTypes = tokenTypes;
   }

   public String getSubTypeLabel() {
      // The alternate or regular connection name, with null turned into "" and the result
      // lowercased.
      return CommonUtils2.nullToEmpty(this.connection.useAlternateName() ? this.connection.alternateName() : this.connection.name()).toLowerCase();
   }

   public int getProtocolVersion() {
      return this.protocolVersion;
   }

   public void setProtocolVersion(int protocolVersion) {
      this.protocolVersion = protocolVersion;
   }

   public BigInteger getCachedToken() {
      return this.cachedToken;
   }

   public void setCachedToken(BigInteger cachedToken) {
      this.cachedToken = cachedToken;
   }

   public boolean isSelectionRequired() {
      // Selection is needed only in token mode, before a mode is chosen, when there is more than
      // one token type and none of them is AuthToken.EMPTY.
      return this.tokenMode != 0
         && !CommonUtils2.isEmptyCollection(this.tokenTypes)
         && !this.tokenTypes.contains(AuthToken.EMPTY)
         && this.tokenTypes.size() > 1
         && this.mode == 0;
   }

   public void setSecureEnabled(boolean secureEnabled) {
      this.secureEnabled = secureEnabled;
   }

   public boolean isSecureEnabled() {
      return this.secureEnabled;
   }

   public BigInteger getSessionToken() {
      return this.sessionToken;
   }

   public void setSessionToken(BigInteger sessionToken) {
      this.sessionToken = sessionToken;
   }

   /**
    * Example: version 15, subtype 3 and no name give "3", subtype 0 gives "", and below version 15
    * the label is null.
    */
   public final String buildSubTypeLabel() {
      String label = null;
      if (this.protocolVersion >= 15) {
         label = "";
         if (this.subTypeId > 0) {
            label = String.valueOf(this.subTypeId) + CommonUtils2.nullToEmpty(this.subTypeName);
         }

         Log2.logInfo("SWCR tokenSubType=" + label);
      }

      return label;
   }

   public void setDone(boolean done) {
      this.done = done;
   }

   public boolean isDone() {
      return this.done;
   }

   public BigInteger getSoftToken() {
      return this.softToken;
   }

   public void setSoftToken(BigInteger softToken) {
      this.softToken = softToken;
   }

   /**
    * Derives the secret from the K token and the account id, or leaves it null when there is no K
    * token. Either way, kToken is replaced by a permanent token built from that secret and the
    * mode is set to the permanent code, so the previous kToken is lost.
    */
   public BigInteger initPermanentSecret() {
      BigInteger secret = null;
      if (this.kToken != null) {
         secret = AlertController.deriveToken(this.kToken.getTokenNumber(), this.accountId);
      }

      this.kToken = XYZSessionToken.createPermToken(secret);
      this.setMode(TokenMask.maskPermanent.getCode());
      if (AlertController.isDebugEnabled()) {
         Log2.logInfo("Permanent SHA1 set:" + (this.kToken != null ? "<hidden>" : "null"), true);
      }

      return secret;
   }

   public XYZSessionToken getKToken() {
      return this.kToken;
   }

   public void setKToken(XYZSessionToken kToken) {
      this.kToken = kToken;
   }

   public BigInteger getPrimaryToken() {
      return this.primaryToken;
   }

   public void setPrimaryToken(BigInteger primaryToken) {
      this.primaryToken = primaryToken;
   }

   public String getStoredName() {
      return CommonUtils2.nullToEmpty(this.connection.storedName());
   }

   public BigInteger getSourceToken() {
      return this.sourceToken;
   }

   public void setSourceToken(BigInteger sourceToken) {
      this.sourceToken = sourceToken;
   }

   public LoadedTokenData getTokenData() {
      return this.tokenData;
   }

   public void setTokenData(LoadedTokenData tokenData) {
      this.tokenData = tokenData;
   }

   public void setTokenMode(int tokenMode) {
      this.tokenMode = tokenMode;
   }

   public BigInteger getStoredToken() {
      return this.storedToken;
   }

   public void setStoredToken(BigInteger storedToken) {
      this.storedToken = storedToken;
   }

   /**
    * Receives the protocol's outgoing messages and events; startStage and SWTK message processing
    * may call sendMessage with null.
    */
   public interface AuthenticationCallback {
      void onReady();

      void onConnect(AuthProcessor processor);

      void onTimeout();

      void onResult(BingoProcessor processor);

      void onCancel();

      void onError(PlatinumProcessor processor);

      void onFailure(AuthenticationProtocol.AuthenticationErrorCode code);

      void onMessage(String message);

      void onPrompt(String prompt);

      void sendMessage(AuthenticationMessage message);

      void onSmsResult(AuthProcessor processor, AuthenticationMessageSWTK.SwtkTokenInfo info);
   }

   public static enum AuthenticationErrorCode {
      SECURE_CODE_CARD_HAS_EXPIRED,
      INCORRECT_SECURITY_CODE,
      READ_ONLY_LOGIN_FAILED,
      TST_LOGIN_FAILED,
      DISCONNECTED_BY_CONCURRENT,
      SILENT,
      INTERNAL_ERROR;
   }
}
