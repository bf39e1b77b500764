package com.connection.auth2;

import app.text.Log2;
import app.text.Logger;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Message of the image-challenge stage (mode 3). Type 1 opens the stage, type 2 is the server's
 * challenge image, type 3 the code the user reads off it and type 4 the server's result. The
 * image goes to the app as a BingoProcessor (AuthLogic shows its bytes as a bitmap). The class
 * id and the layout (as AuthenticationMessageSWTK's: version, class id, 1, type, empty user name,
 * then the image as a length-prefixed block or the code, then the result) are placeholders
 * until the server's are known.
 */
public class AuthenticationMessageBingo extends AuthenticationMessage {
   /** Placeholder until the server's is known. */
   public static final int CLASS_ID = 773;

   public int messageType = 0;
   public byte[] image;
   public String code;
   public String resultText;

   public AuthenticationMessageBingo(Logger logger) {
      super(logger);
   }

   public AuthenticationMessageBingo(int messageType, Logger logger) {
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

   public byte[] getImage() {
      return this.image;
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
            int length = readInt(stream);
            if (length < 0 || length > stream.available()) {
               throw new java.io.IOException("Invalid image length: " + length);
            }
            byte[] block = new byte[length];
            stream.read(block, 0, length);
            this.image = block;
         } else if (this.messageType == 3) {
            this.code = readString(stream);
         }
         this.resultText = readString(stream);
      } catch (Exception e) {
         this.getContext().err(e);
      }
   }

   /**
    * A challenge image goes to the app; the user's code is sent back as type 3. A result of
    * "PASSED" ends the authentication securely, any other result fails it with an incorrect
    * security code.
    */
   @Override
   public void process(final AuthenticationProtocol protocol, final AuthenticationProtocol.AuthenticationCallback callback) {
      int type = this.getMessageType();
      if (type == 2) {
         if (AuthenticationMessage.isDebugEnabled()) {
            this.getContext().log("Received Bingo challenge", true);
         }
         final byte[] receivedImage = this.image;
         final Logger logger = this.getContext();
         callback.onResult(new BingoProcessor(protocol.getTokenTypes(), protocol.buildIdentifier()) {
            @Override
            public byte[] getBingoData() {
               return receivedImage;
            }

            @Override
            public BigInteger buildResponse() {
               return this.pollPendingMessage(protocol, callback, logger);
            }

            @Override
            public void handleData(String data) {
               AuthenticationMessageBingo message = new AuthenticationMessageBingo(3, logger);
               message.code = data != null ? data : "";
               callback.sendMessage(message);
            }
         });
         return;
      }
      if (type == 4) {
         if ("PASSED".equals(this.resultText)) {
            if (AuthenticationMessage.isDebugEnabled()) {
               this.getContext().log("Passed image challenge authentication.", true);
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
            byte[] block = this.image != null ? this.image : new byte[0];
            writeInt(stream, block.length);
            stream.write(block);
         } else if (this.messageType == 3) {
            writeString(stream, this.code);
         }
         writeString(stream, this.resultText);
      } catch (Throwable e) {
         this.getContext().err("AuthenticationMessageBingo.toByteArray: " + Log2.describeError(e));
      }
      return stream.toByteArray();
   }

   @Override
   public String toString() {
      return this.getHeader();
   }
}
