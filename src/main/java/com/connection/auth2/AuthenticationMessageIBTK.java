package com.connection.auth2;

import app.text.Log2;
import app.text.Logger;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Message of the key-device stage (mode 6). Type 1 opens the stage, type 2 is the server's
 * challenge, type 3 the code the user answers with and type 4 the server's result. The
 * challenge goes to the app as a ChallengeProcessor named by the challenge. The class id and the
 * layout (as AuthenticationMessageSWTK's: version, class id, 1, type, empty user name, then the
 * challenge or code, then the result) are placeholders until the server's are known.
 */
public class AuthenticationMessageIBTK extends AuthenticationMessage {
   /** Placeholder until the server's is known. */
   public static final int CLASS_ID = 776;

   public int messageType = 0;
   public String challenge;
   public String code;
   public String resultText;

   public AuthenticationMessageIBTK(Logger logger) {
      super(logger);
   }

   public AuthenticationMessageIBTK(int messageType, Logger logger) {
      super(logger);
      this.messageType = messageType;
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

   public String getResultText() {
      return this.resultText;
   }

   /** The field order must match toByteArray(); fields already parsed are kept when reading fails. */
   public void parseFields(byte[] bytes) {
      ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
      try {
         readInt(stream);
         readInt(stream);
         readInt(stream);
         this.messageType = readInt(stream);
         verifyNoUserName(readString(stream));
         if (this.messageType == 2) {
            this.challenge = readString(stream);
         } else if (this.messageType == 3) {
            this.code = readString(stream);
         }
         this.resultText = readString(stream);
      } catch (Exception e) {
         this.getContext().err(e);
      }
   }

   /**
    * A challenge goes to the app; the user's code is sent back as type 3. A result of "PASSED"
    * ends the authentication securely, any other result fails it with an incorrect security code.
    */
   @Override
   public void process(final AuthenticationProtocol protocol, final AuthenticationProtocol.AuthenticationCallback callback) {
      int type = this.getMessageType();
      if (type == 2) {
         if (AuthenticationMessage.isDebugEnabled()) {
            this.getContext().log("Received IBTK challenge", true);
         }
         final Logger logger = this.getContext();
         callback.onConnect(new ChallengeProcessor(protocol.getTokenTypes(), this.challenge) {
            @Override
            public BigInteger buildResponse() {
               return this.pollPendingMessage(protocol, callback, logger);
            }

            @Override
            public void handleData(String data) {
               AuthenticationMessageIBTK message = new AuthenticationMessageIBTK(3, logger);
               message.code = data != null ? data : "";
               callback.sendMessage(message);
            }
         });
         return;
      }
      if (type == 4) {
         if ("PASSED".equals(this.resultText)) {
            if (AuthenticationMessage.isDebugEnabled()) {
               this.getContext().log("Passed key device authentication.", true);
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
         writeInt(stream, 1);
         writeInt(stream, CLASS_ID);
         writeInt(stream, 1);
         writeInt(stream, this.messageType);
         writeString(stream, null);
         if (this.messageType == 2) {
            writeString(stream, this.challenge);
         } else if (this.messageType == 3) {
            writeString(stream, this.code);
         }
         writeString(stream, this.resultText);
      } catch (Throwable e) {
         this.getContext().err("AuthenticationMessageIBTK.toByteArray: " + Log2.describeError(e));
      }
      return stream.toByteArray();
   }

   @Override
   public String toString() {
      return this.getHeader();
   }
}
