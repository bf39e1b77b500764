package com.connection.auth2;

import app.text.Log2;
import app.text.Logger;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Tells the server that the client set up the permanent secret of the session
 * (AuthProcessor.pollPendingMessage sends type 6); the server's reply of the same class carries
 * the result. The class id and the layout (as AuthenticationMessageSWTK's: version, class id, 1,
 * type, empty user name, result) are placeholders until the server's are known.
 */
public class AuthenticationMessageSession extends AuthenticationMessage {
   /** Placeholder until the server's is known. */
   public static final int CLASS_ID = 779;

   public int messageType = 0;
   public String resultText;

   public AuthenticationMessageSession(Logger logger) {
      super(logger);
   }

   public AuthenticationMessageSession(int messageType, Logger logger) {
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
    * A result of "PASSED" ends the authentication securely with the permanent secret; any other
    * result fails it.
    */
   @Override
   public void process(AuthenticationProtocol protocol, AuthenticationProtocol.AuthenticationCallback callback) {
      if ("PASSED".equals(this.resultText)) {
         if (AuthenticationMessage.isDebugEnabled()) {
            this.getContext().log("Session secret accepted.", true);
         }
         protocol.setSecureEnabled(true);
         protocol.setDone(true);
      } else {
         this.getContext().err("Session secret refused: " + this.resultText);
         callback.onFailure(AuthenticationProtocol.AuthenticationErrorCode.INTERNAL_ERROR);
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
         this.getContext().err("AuthenticationMessageSession.toByteArray: " + Log2.describeError(e));
      }
      return stream.toByteArray();
   }

   @Override
   public String toString() {
      return this.getHeader();
   }
}
