package com.connection.auth2;

import app.text.Log2;
import app.text.Logger;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Message of the challenge-response stage (mode 5). Type 1 opens the stage with the token
 * subtype label (AuthenticationProtocol.buildSubTypeLabel; left out below protocol 15), type 2
 * is the server's challenge with its verifier, type 3 the user's response and type 4 the
 * server's result. The challenge goes to the app as a PlatinumProcessor (its version is the
 * token subtype, 2 being the DSA one). The class id and the layout (as
 * AuthenticationMessageSWTK's: version, class id, 1, type, empty user name, then the fields of
 * the type, then the result) are placeholders until the server's are known.
 */
public class AuthenticationMessageSWCR extends AuthenticationMessage {
   /** Placeholder until the server's is known. */
   public static final int CLASS_ID = 775;

   public int messageType = 0;
   public String label;
   public String challenge;
   public String verifier;
   public String response;
   public String resultText;

   public AuthenticationMessageSWCR(Logger logger) {
      super(logger);
   }

   public AuthenticationMessageSWCR(int messageType, String label, Logger logger) {
      super(logger);
      this.messageType = messageType;
      this.label = label;
   }

   @Override
   public int getClassId() {
      return CLASS_ID;
   }

   @Override
   public int getMessageType() {
      return this.messageType;
   }

   public String getChallenge() {
      return this.challenge;
   }

   public String getVerifier() {
      return this.verifier;
   }

   public String getResultText() {
      return this.resultText;
   }

   /** The version is 16 when a label is written, as the SWTK suffix raises it. */
   public final int protocolVersion() {
      return this.label != null ? 16 : 1;
   }

   /** The field order must match toByteArray(); fields already parsed are kept when reading fails. */
   public void parseFields(byte[] bytes) {
      ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
      try {
         int version = readInt(stream);
         readInt(stream);
         readInt(stream);
         this.messageType = readInt(stream);
         verifyNoUserName(readString(stream));
         if (version >= 16) {
            this.label = readString(stream);
         }
         if (this.messageType == 2) {
            this.challenge = readString(stream);
            this.verifier = readString(stream);
         } else if (this.messageType == 3) {
            this.response = readString(stream);
         }
         this.resultText = readString(stream);
      } catch (Exception e) {
         this.getContext().err(e);
      }
   }

   /**
    * A challenge goes to the app; the user's response is sent back as type 3. A result of
    * "PASSED" ends the authentication securely, "FAILED" fails it with an incorrect security code.
    */
   @Override
   public void process(final AuthenticationProtocol protocol, final AuthenticationProtocol.AuthenticationCallback callback) {
      int type = this.getMessageType();
      if (type == 2) {
         if (AuthenticationMessage.isDebugEnabled()) {
            this.getContext().log("Received SWCR challenge", true);
         }
         final String receivedChallenge = this.challenge;
         final String receivedVerifier = this.verifier;
         final String receivedLabel = this.label;
         final Logger logger = this.getContext();
         callback.onError(new PlatinumProcessor(protocol.getTokenTypes(), protocol.buildIdentifier()) {
            @Override
            public int getPlatinumVersion() {
               return protocol.getSubTypeId();
            }

            @Override
            public String getPlatinumId() {
               return receivedChallenge;
            }

            @Override
            public String getPlatinumToken() {
               return receivedVerifier;
            }

            @Override
            public BigInteger buildResponse() {
               return this.pollPendingMessage(protocol, callback, logger);
            }

            @Override
            public void handleData(String data) {
               AuthenticationMessageSWCR message = new AuthenticationMessageSWCR(3, receivedLabel, logger);
               message.response = data != null ? data : "";
               callback.sendMessage(message);
            }
         });
         return;
      }
      if (type == 4) {
         if ("PASSED".equals(this.resultText)) {
            if (AuthenticationMessage.isDebugEnabled()) {
               this.getContext().log("Passed challenge-response authentication.", true);
            }
            protocol.setSecureEnabled(true);
            protocol.setDone(true);
         } else {
            callback.onFailure(AuthenticationProtocol.AuthenticationErrorCode.INCORRECT_SECURITY_CODE);
         }
      } else {
         this.getContext().err("Received unknown msg id " + type);
      }
      callback.sendMessage(null);
   }

   @Override
   public byte[] toByteArray() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream(500);
      try {
         writeInt(stream, this.protocolVersion());
         writeInt(stream, CLASS_ID);
         writeInt(stream, 1);
         writeInt(stream, this.messageType);
         writeString(stream, null);
         if (this.label != null) {
            writeString(stream, this.label);
         }
         if (this.messageType == 2) {
            writeString(stream, this.challenge);
            writeString(stream, this.verifier);
         } else if (this.messageType == 3) {
            writeString(stream, this.response);
         }
         writeString(stream, this.resultText);
      } catch (Throwable e) {
         this.getContext().err("AuthenticationMessageSWCR.toByteArray: " + Log2.describeError(e));
      }
      return stream.toByteArray();
   }

   @Override
   public String toString() {
      return this.getHeader();
   }
}
