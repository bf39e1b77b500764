package com.connection.auth2;

import app.text.Log2;
import app.text.Logger;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Message of the soft-token stage, sent once the stored token is converted to K
 * (AuthenticationProtocol.resolveAuthenticator). Type 1 opens the stage, type 2 is the server's
 * result. The class id and the layout (as AuthenticationMessageSWTK's: version, class id, 1,
 * type, empty user name, result) are placeholders until the server's are known.
 */
public class AuthenticationMessageSoftToken extends AuthenticationMessage {
   /** Placeholder until the server's is known. */
   public static final int CLASS_ID = 778;

   public int messageType = 0;
   public String resultText;

   public AuthenticationMessageSoftToken(Logger logger) {
      super(logger);
   }

   public AuthenticationMessageSoftToken(int messageType, Logger logger) {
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

   public String getResultText() {
      return this.resultText;
   }

   /** Fields already parsed are kept when reading fails. */
   public void parseFields(byte[] bytes) {
      ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
      try {
         readInt(stream);
         readInt(stream);
         readInt(stream);
         this.messageType = readInt(stream);
         verifyNoUserName(readString(stream));
         this.resultText = readString(stream);
      } catch (Exception e) {
         this.getContext().err(e);
      }
   }

   /**
    * A result of "PASSED" ends the authentication securely; any other result fails it with an
    * incorrect security code.
    */
   @Override
   public void process(AuthenticationProtocol protocol, AuthenticationProtocol.AuthenticationCallback callback) {
      if (this.getMessageType() == 2) {
         if ("PASSED".equals(this.resultText)) {
            if (AuthenticationMessage.isDebugEnabled()) {
               this.getContext().log("Passed soft token authentication.", true);
            }
            protocol.setSecureEnabled(true);
            protocol.setDone(true);
         } else {
            callback.onFailure(AuthenticationProtocol.AuthenticationErrorCode.INCORRECT_SECURITY_CODE);
         }
      } else {
         this.getContext().err("Received unknown msg id " + this.getMessageType());
      }
      callback.sendMessage(null);
   }

   @Override
   public byte[] toByteArray() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream(200);
      try {
         writeInt(stream, 1);
         writeInt(stream, CLASS_ID);
         writeInt(stream, 1);
         writeInt(stream, this.messageType);
         writeString(stream, null);
         writeString(stream, this.resultText);
      } catch (Throwable e) {
         this.getContext().err("AuthenticationMessageSoftToken.toByteArray: " + Log2.describeError(e));
      }
      return stream.toByteArray();
   }

   @Override
   public String toString() {
      return this.getHeader();
   }
}
