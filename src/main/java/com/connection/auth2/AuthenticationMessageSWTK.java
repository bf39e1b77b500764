/*
 * Builds, serializes, parses and handles the SWTK token messages of the authentication exchange,
 * and drives its SMS one-time-code step. toByteArray writes a message's fields in one fixed order
 * and parseFields reads them back in that order; the subtype suffix and the ack or SMS fields
 * appear only from the versions protocolVersion reports. process reacts to an incoming result
 * (type 2) or to a token id and SMS mask (type 5). Type 5, like startAuthentication outside the
 * OTP case, calls startSmsFlow, which gives the callback a processor whose methods send type 1 or
 * type 4 messages and set the protocol's session code. isComplete then tests that shared session
 * code against the token's mask.
 */
package com.connection.auth2;

import app.text.CommonUtils2;
import java.math.BigInteger;
import app.text.Log2;
import app.text.Logger;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthenticationMessageSWTK extends AuthenticationMessage {
   /**
    * Message kind as this class uses it: 1 carries a security code, 2 is a result, 4 carries an
    * ack code, 5 a token id and SMS mask; it is 0 until set or after reset.
    */
   public int messageType = 0;
   public String securityCode;
   public String resultText;
   /**
    * Integer.MAX_VALUE marks the ack code as unset; only a set code raises protocolVersion to 18,
    * and it is written only for type 4 messages.
    */
   public int ackCode = Integer.MAX_VALUE;
   /**
    * Null leaves the suffix off the wire and keeps protocolVersion at 1; any non-null value, even
    * "", makes it 16 or more.
    */
   public String protocolSuffix;
   /**
    * Not serialized; it only raises protocolVersion to 18, and only when a suffix is also present.
    */
   public boolean smsRequested;
   public String tokenId;
   /**
    * SwtkTokenInfo reads bits 1, 2 and 4 of this mask as SMS, voice and email.
    */
   public int smsMask;

   public AuthenticationMessageSWTK(Logger logger) {
      super(logger);
   }

   public AuthenticationMessageSWTK(int messageType, AuthenticationProtocol protocol, Logger logger) {
      super(logger);
      this.messageType = messageType;
      int subTypeId = protocol.getSubTypeId();
      // Example: protocol version 36 with subtype 2 gives "2", with subtype 0 gives "", and any
      // version below 36 gives null, so those peers get no suffix field.
      this.protocolSuffix = protocol.getProtocolVersion() >= 36 ? (subTypeId == 0 ? "" : String.valueOf(subTypeId)) : null;
   }

   /**
    * The ack code 1 set here is serialized for a type 4 message that has a suffix; cancel() and
    * the logged-in branch of startAuthentication copy this 1 into the protocol's session code.
    */
   public static AuthenticationMessageSWTK createSecured(int messageType, AuthenticationProtocol protocol, Logger logger) {
      AuthenticationMessageSWTK message = new AuthenticationMessageSWTK(messageType, protocol, logger);
      message.ackCode = 1;
      return message;
   }

   /**
    * Wraps the protocol and callback in a OneTimePassCodeProcessor and passes it to
    * callback.onSmsResult; nothing is sent here, and messages go out only when the callback later
    * drives the processor's methods.
    */
   public static void startSmsFlow(
      final AuthenticationProtocol.AuthenticationCallback callback,
      final AuthenticationProtocol protocol,
      final AuthenticationMessageSWTK.SwtkTokenInfo info,
      final Logger logger
   ) {
      final OneTimePassCodeProcessor processor = new OneTimePassCodeProcessor(protocol.getTokenTypes(), info, protocol.buildIdentifier()) {
         @Override
         public void handleData(String code) {
            if (AuthenticationMessage.isDebugEnabled()) {
               logger.log("securityCode:" + (code != null ? "***" : "null"), true);
            }

            // An absent code is sent as an empty string, so the message still carries a
            // security-code field.
            if (code == null) {
               code = "";
            }

            AuthenticationMessageSWTK message = new AuthenticationMessageSWTK(1, protocol, logger);
            // smsRequested is true only while logged in, and then lifts the message to version 18
            // if it has a suffix.
            AuthenticationMessageSWTK.setSmsRequested(message, protocol.isLoggedIn());
            message.setSecurityCode(code);
            callback.sendMessage(message);
         }

         @Override
         public BigInteger buildResponse() {
            return this.pollPendingMessage(protocol, callback, logger);
         }

         // Begin, finish and cancel each send a type 4 message whose ack code (4, 2 and 1
         // respectively) is also stored as the protocol's session code, which isComplete then
         // tests.
         @Override
         public void begin() {
            AuthenticationMessageSWTK message = new AuthenticationMessageSWTK(4, protocol, logger);
            AuthenticationMessageSWTK.setAckCode(message, 4);
            protocol.setSessionCode(4);
            callback.sendMessage(message);
         }

         @Override
         public void cancel() {
            AuthenticationMessageSWTK message = (AuthenticationMessageSWTK)AuthenticationMessageSWTK.createMessage(4, protocol, logger);
            protocol.setSessionCode(AuthenticationMessageSWTK.getAckCode(message));
            callback.sendMessage(message);
         }

         @Override
         public void finish() {
            AuthenticationMessageSWTK message = new AuthenticationMessageSWTK(4, protocol, logger);
            AuthenticationMessageSWTK.setAckCode(message, 2);
            protocol.setSessionCode(2);
            callback.sendMessage(message);
         }

         @Override
         public boolean isComplete() {
            // Complete once no bit of the session code is in the token's mask. Example: with mask
            // 1, session code 2 after finish gives 2 & 1 = 0, complete, while code 1 after cancel
            // gives 1, not complete. With the unset mask Integer.MAX_VALUE, any positive session
            // code counts as incomplete.
            return (protocol.getSessionCode() & AuthenticationMessageSWTK.SwtkTokenInfo.maskOf(info)) == 0;
         }
      };
      callback.onSmsResult(processor, info);
   }

   /**
    * Returns a message for the caller to send only for the OTP subtype at protocol version 36 or
    * later; every other case starts the SMS flow with a mask-less SwtkTokenInfo and returns null.
    */
   public static AuthenticationMessage startAuthentication(AuthenticationProtocol.AuthenticationCallback callback, AuthenticationProtocol protocol, Logger logger) {
      AuthenticationMessageSWTK message = null;
      int subTypeId = protocol.getSubTypeId();
      if (AuthenticationMessageSWTK.SwtkTokenSubtype.isOTP(subTypeId) && protocol.getProtocolVersion() >= 36) {
         String.valueOf(subTypeId);
         if (AuthenticationMessage.isDebugEnabled()) {
            logger.log("Requesting Sms", true);
         }

         // When not logged in, the type 4 message keeps its ack code unset, so no ack field is
         // written; when logged in, it gets ack code 1, which is also recorded as the session
         // code.
         if (!protocol.isLoggedIn()) {
            message = new AuthenticationMessageSWTK(4, protocol, logger);
         } else {
            message = createSecured(4, protocol, logger);
            protocol.setSessionCode(message.ackCode);
         }
      } else {
         AuthenticationMessageSWTK.SwtkTokenInfo info = new AuthenticationMessageSWTK.SwtkTokenInfo(subTypeId);
         startSmsFlow(callback, protocol, info, logger);
         if (AuthenticationMessage.isDebugEnabled()) {
            Log2.logInfo("Started " + info, true);
         }
      }

      return message;
   }

   public static boolean setSmsRequested(AuthenticationMessageSWTK message, boolean smsRequested) {
      return message.smsRequested = smsRequested;
   }

   public static AuthenticationMessageSWTK createMessage(int messageType, AuthenticationProtocol protocol, Logger logger) {
      return createSecured(messageType, protocol, logger);
   }

   public static int getAckCode(AuthenticationMessageSWTK message) {
      return message.ackCode;
   }

   public static int setAckCode(AuthenticationMessageSWTK message, int ackCode) {
      return message.ackCode = ackCode;
   }

   @Override
   public int getClassId() {
      return 774;
   }

   /**
    * Reads the fields in the order toByteArray writes them, and the leading version decides which
    * optional fields follow. The second and third ints, written as 774 and 1, are skipped. On any
    * exception the error goes to the context, and fields already read keep their new values.
    */
   public void parseFields(byte[] bytes) {
      ByteArrayInputStream stream = new ByteArrayInputStream(bytes);

      try {
         int version = readInt(stream);
         readInt(stream);
         readInt(stream);
         this.messageType = readInt(stream);
         verifyNoUserName(readString(stream));
         this.securityCode = readString(stream);
         if (version >= 16) {
            this.protocolSuffix = readString(stream);
         }

         // From version 18, a type 5 message carries the token id then the SMS mask, and a type 4
         // message the ack code; other types carry nothing extra here.
         if (version >= 18) {
            if (this.getMessageType() == 5) {
               this.tokenId = readString(stream);
               this.smsMask = readInt(stream);
            } else if (this.getMessageType() == 4) {
               this.ackCode = readInt(stream);
            }
         }

         this.resultText = readString(stream);
      } catch (Exception e) {
         this.getContext().err(e);
      }
   }

   // Version 16 adds the subtype suffix, version 18 the SMS fields.
   public final int protocolVersion() {
      int version = 1;
      if (this.protocolSuffix != null) {
         version = Math.max(1, 16);
         // Example: a secured type 4 message with suffix "2" and ack code 1 reports 18, while the
         // same message built for protocol version 35 has no suffix and reports 1 even with the
         // ack code set.
         if (this.ackCode != Integer.MAX_VALUE || this.smsRequested) {
            version = Math.max(version, 18);
         }
      }

      return version;
   }

   public String getResultText() {
      return this.resultText;
   }

   public String getSecurityCode() {
      return this.securityCode;
   }

   public void setSecurityCode(String securityCode) {
      this.securityCode = securityCode;
   }

   @Override
   public int getMessageType() {
      return this.messageType;
   }

   /**
    * Handles a parsed incoming message and always ends with callback.sendMessage(null), whatever
    * the type.
    */
   @Override
   public void process(final AuthenticationProtocol protocol, final AuthenticationProtocol.AuthenticationCallback callback) {
      int type = this.getMessageType();
      if (type == 2) {
         if (AuthenticationMessage.isDebugEnabled()) {
            this.getContext().log("Received Result", true);
         }

         String result = this.getResultText();
         // A result other than PASSED with a non-empty security code prompts with that code; with
         // an empty or null code only FAILED triggers onFailure, and any other text is ignored.
         if ("PASSED".equals(result)) {
            if (AuthenticationMessage.isDebugEnabled()) {
               this.getContext().log("Passed token authentication.", true);
            }
         } else if (this.getSecurityCode() == null || this.getSecurityCode().length() <= 0) {
            if ("FAILED".equals(result)) {
               if (AuthenticationMessage.isDebugEnabled()) {
                  this.getContext().log("Failed token authentication.", true);
               }

               callback.onFailure(AuthenticationProtocol.AuthenticationErrorCode.INCORRECT_SECURITY_CODE);
            }
         } else {
            callback.onPrompt(this.getSecurityCode());
         }
      } else if (type == 5) {
         // The token id and mask come from the fields parseFields filled for type 5, while the
         // subtype comes from the protocol, not the message.
         AuthenticationMessageSWTK.SwtkTokenInfo info = new AuthenticationMessageSWTK.SwtkTokenInfo(protocol.getSubTypeId(), this.tokenId, this.smsMask);
         if (AuthenticationMessage.isDebugEnabled()) {
            this.getContext().log("Received Result_Sms:" + info, true);
         }

         startSmsFlow(callback, protocol, info, this.getContext());
      } else {
         this.getContext().err("Received unknown msg id " + type);
      }

      callback.sendMessage(null);
   }

   @Override
   public byte[] toByteArray() {
      // 2000 is only the initial buffer size; the stream grows as needed.
      ByteArrayOutputStream stream = new ByteArrayOutputStream(2000);

      try {
         // This version tells the reader which optional fields follow, so the conditions below
         // must stay in step with protocolVersion() and parseFields.
         writeInt(stream, this.protocolVersion());
         writeInt(stream, 774);
         writeInt(stream, 1);
         writeInt(stream, this.messageType);
         // Written as null in the slot where parseFields reads the string it passes to
         // verifyNoUserName.
         writeString(stream, null);
         writeString(stream, this.securityCode);
         if (this.protocolSuffix != null) {
            writeString(stream, this.protocolSuffix);
         }

         // The ack code is written only when it is set, the type is 4 and the version is 18; since
         // version 18 needs a suffix, a type 4 message without one drops its ack code.
         if (this.ackCode != Integer.MAX_VALUE && this.messageType == 4 && this.protocolVersion() >= 18) {
            writeInt(stream, this.ackCode);
         }

         writeString(stream, this.resultText);
      } catch (Throwable e) {
         this.getContext().err("AuthenticationMessageSWCR.AuthenticationMessageSWTK: " + Log2.describeError(e));
      }

      return stream.toByteArray();
   }

   @Override
   public String toString() {
      return this.getHeader();
   }

   /**
    * Clears the type, security code and result text; the suffix, ackCode, smsRequested, tokenId
    * and smsMask keep their values, so protocolVersion() is unchanged by a reset.
    */
   public void reset() {
      this.messageType = 0;
      this.verifyNoUserName(null);
      this.securityCode = null;
      this.resultText = null;
   }

   /**
    * Token subtype, SMS token id and channel mask, taken from a type 5 message or from a subtype
    * id alone, in which case the mask is Integer.MAX_VALUE, meaning none was supplied.
    */
   public static class SwtkTokenInfo {
      public final String token;
      public final AuthenticationMessageSWTK.SwtkTokenSubtype subtype;
      public final int mask;

      public SwtkTokenInfo(int subTypeId) {
         this(subTypeId, null, Integer.MAX_VALUE);
      }

      public SwtkTokenInfo(int subTypeId, String token, int mask) {
         this.subtype = AuthenticationMessageSWTK.SwtkTokenSubtype.find(subTypeId);
         this.token = token;
         this.mask = mask;
      }

      public static int maskOf(AuthenticationMessageSWTK.SwtkTokenInfo info) {
         return info.mask;
      }

      public String getToken() {
         return this.token;
      }

      /**
       * For the unset mask Integer.MAX_VALUE this counts 31 bits.
       */
      public int countFlags() {
         return Integer.bitCount(this.mask);
      }

      public boolean isOtp() {
         return AuthenticationMessageSWTK.SwtkTokenSubtype.OTP.equals(this.subtype);
      }

      /**
       * Needs the OTP subtype, a non-empty token and a mask that was actually supplied.
       */
      public boolean isSmsEligible() {
         return this.isOtp() && CommonUtils2.isNotEmpty(this.token) && this.mask != Integer.MAX_VALUE;
      }

      public boolean hasEmailFlag() {
         return (this.mask & 4) == 4;
      }

      public boolean hasSmsFlag() {
         return (this.mask & 1) == 1;
      }

      public boolean hasVoiceFlag() {
         return (this.mask & 2) == 2;
      }

      @Override
      public String toString() {
         // Example: subtype 2 with mask 5 gives "SWTK(4.2):OTP+SMS+EMAIL"; channel flags are
         // listed only for OTP.
         StringBuilder builder = new StringBuilder("SWTK");
         // subtype is null for an unknown id, so both lines below check it.
         builder.append(String.format("(%s.%s)", 4, this.subtype != null ? this.subtype.id() : null));
         builder.append(":").append(this.subtype != null ? this.subtype.m_displayName : "unknown");
         if (this.isOtp()) {
            if (this.hasSmsFlag()) {
               builder.append("+SMS");
            }

            if (this.hasVoiceFlag()) {
               builder.append("+VOICE");
            }

            if (this.hasEmailFlag()) {
               builder.append("+EMAIL");
            }
         }

         return builder.toString();
      }
   }

   /**
    * Maps the protocol's subtype ids 0 to 2 to named subtypes.
    */
   public static enum SwtkTokenSubtype {
      ALPINE_DEVICE(0, "Alpine Device"),
      DIGITAL_SECURITY_CARD(1, "Digital Security Card"),
      OTP(2, "OTP");

      private final int m_id;
      private final String m_displayName;

      private SwtkTokenSubtype(int id, String displayName) {
         this.m_id = id;
         this.m_displayName = displayName;
      }

      /**
       * A linear scan over values() that returns null for an id with no constant, and
       * SwtkTokenInfo keeps that null as its subtype.
       */
      public static AuthenticationMessageSWTK.SwtkTokenSubtype find(int id) {
         for (AuthenticationMessageSWTK.SwtkTokenSubtype subtype : values()) {
            if (subtype.m_id == id) {
               return subtype;
            }
         }

         return null;
      }

      public static boolean isOTP(int id) {
         return id == OTP.id();
      }

      public int id() {
         return this.m_id;
      }
   }
}
