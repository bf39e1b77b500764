/*
 * Reacts to the parsed handshake messages and drives the SessionListener. It owns a CipherSession
 * created from the connection parameters. When the connection-start message arrives, it
 * initialises that session with the payload and builds the encryptor and decryptor from it. Each
 * callback either makes one listener call (ready, error, redirect or certificate check) or, for
 * secure and unknown messages, only logs.
 */
package app.fix;

import com.connection.connect.ConnectionParams;
import com.connection.jauthentication.crypt.CipherCodec;
import com.connection.jauthentication.crypt.CipherFactory;
import com.connection.jauthentication.crypt.CipherSession;
import com.connection.jauthentication.crypt.CipherStatus;

import app.text.Logger;

public class SecureSessionHandler
{
  public static boolean debugEnabled;
  /**
   * The encryptor and decryptor stay null until onSecureConnectionStart initialises the cipher
   * session successfully.
   */
  public CipherCodec encryptor;
  public CipherCodec decryptor;
  public final String tag;
  public final Logger logger;
  public final CipherSession cipherContext;
  public final SessionListener listener;
  
  public SecureSessionHandler(SessionListener listener, String tag, ConnectionParams connectionParams, Logger logger)
  {
    this.tag = tag;
    this.logger = logger;
    this.cipherContext = CipherFactory.createSession(connectionParams, logger);
    this.listener = listener;
  }
  
  public CipherSession getCipherContext()
  {
    return this.cipherContext;
  }
  
  public CipherCodec getDecryptor()
  {
    return this.decryptor;
  }
  
  public CipherCodec getEncryptor()
  {
    return this.encryptor;
  }
  
  public void onErrorResponse(SecureMessageParser.ParsedMessage message)
  {
    // Reads the error type and text as the next two tokens after the message type. A non-numeric
    // type throws NumberFormatException.
    int type = Integer.parseInt(message.getReader().nextToken());
    String text = message.getReader().nextToken();
    this.logger.err(this.tag + ": Received NS_ERROR_RESPONSE type=" + type + "  msg=" + text);
    this.listener.onError();
  }
  
  public void onSecureRedirect(SecureMessageParser.ParsedMessage message)
  {
    String redirect = message.getReader().nextToken();
    this.logger.log(this.tag + ": NS_SECURE_REDIRECT redirect " + redirect);
    this.listener.onRedirect(redirect);
  }
  
  public void onSecureConnectionStart(SecureMessageParser.ParsedMessage message)
  {
    // A negative position means the type delimiter was not found, so there is no payload to
    // initialise from.
    if (message.getPosition() >= 0)
    {
      // The payload is everything after the delimiter, for example "abc" from "38;533;abc". It is
      // not tokenised, so it may itself contain semicolons.
      String payload = message.getStr().substring(message.getPosition() + message.getDelimiter().length());
      CipherStatus localCipherStatus = this.cipherContext.init(payload);
      if (localCipherStatus.isSuccess())
      {
        this.encryptor = CipherFactory.createCodec(this.cipherContext, true, this.logger);
        this.decryptor = CipherFactory.createCodec(this.cipherContext, false, this.logger);
        // Readiness failure is logged and reported as an error; onSecureReady fires only when both are ready.
        if ((!this.encryptor.isReady()) || (!this.decryptor.isReady())) {
          this.logger.log(this.tag + ": Decryptor or Encryptor is not valid");
          this.listener.onError();
        } else {
          this.listener.onSecureReady();
        }
      }
      else
      {
        this.logger.err(this.tag + ": Cannot init CipherContext for:" + message);
        // A failed init passes the status validity to the listener instead of a generic error.
        this.listener.onCertificateCheck(localCipherStatus.getValidity());
      }
    }
    else
    {
      this.logger.warning(this.tag + ": Cannot parse NS_SECURE_CONNECTION_START for:" + message);
      this.listener.onError();
    }
  }
  
  public void onSecureError(SecureMessageParser.ParsedMessage message)
  {
    String text = message.getReader().nextToken();
    // Only the exact token "1" allows the session to proceed; any other value goes to onError.
    boolean okToProceed = "1".equals(message.getReader().nextToken());
    this.logger.err(this.tag + ".NS_SECURE_ERROR: " + text + "; okToProceed: " + okToProceed);
    if (okToProceed) {
      this.listener.onSecureReady();
    } else {
      this.listener.onError();
    }
  }
  
  public void onSecureMessage(SecureMessageParser.ParsedMessage message)
  {
    this.logger.warning(this.tag + ": Received NS_SECURE_MESSAGE in unexpected context:" + message);
  }
  
  public void onUnknownMessage(SecureMessageParser.ParsedMessage message)
  {
    this.logger.err(this.tag + ": Unknown message in:" + message);
  }
}
