/*
 * Opening message of the secure handshake, type 532, built from a CipherSession's client random
 * and public value. encode and toString both return the full header. That header is the base
 * header followed by the flags, the requested version and the two values in base64, each field
 * ending in a semicolon.
 */
package app.fix;

import com.connection.auth2.ByteArrayUtils;
import com.connection.connect.PreLoginMessage;
import com.connection.connect.Message2;
import com.connection.jauthentication.crypt.CipherSession;

import java.math.BigInteger;

import app.text.CommonUtils2;

public class SecureLoginMessage
  extends FixMessageBase
  implements PreLoginMessage, Message2
{
  /**
   * Field initialisers run after the super call, so getVersion already returns 38 here. The result
   * is 0 when the session version is also 38; otherwise it is the session version, for example 49.
   */
  public final int requestedVersion = diffIfNotEqual(FixMessageBase.getSessionVersion(), getVersion());
  public final BigInteger clientRandom;
  public final BigInteger publicValue;
  
  public SecureLoginMessage(CipherSession cipherSession)
  {
    super(532, 38);
    this.clientRandom = cipherSession.getClientRandom();
    this.publicValue = cipherSession.getPublicValue();
  }
  
  @Override
  public String encode()
  {
    return buildHeader();
  }
  
  @Override
  public String buildHeader()
  {
    StringBuilder builder = new StringBuilder(super.buildHeader());
    builder.append(getFlags()).append(';');
    builder.append(this.requestedVersion).append(';');
    builder.append(CommonUtils2.base64Encode(CommonUtils2.resizeBytes(this.clientRandom.toByteArray(), 32))).append(';');
    // BigInteger.toByteArray can add a leading zero sign byte, so leading zeros are stripped from
    // the public value before it is resized to 128. The client random goes to resizeBytes with 32
    // as it comes.
    builder.append(CommonUtils2.base64Encode(CommonUtils2.resizeBytes(ByteArrayUtils.stripLeadingZeros(this.publicValue.toByteArray()), 128))).append(';');
    return builder.toString();
  }
  
  @Override
  public String toString()
  {
    return buildHeader();
  }
  
  @Override
  public String sanitizeForLog(String text)
  {
    return text;
  }
  
  @Override
  public long getTimeout()
  {
    return Long.MAX_VALUE;
  }
  
  @Override
  public String getResponseTag()
  {
    return null;
  }
  
  @Override
  public boolean isPriority()
  {
    return false;
  }
  
  @Override
  public void setAcknowledged(boolean acknowledged) {}
  
  @Override
  public boolean isSecure()
  {
    return true;
  }
  
  @Override
  public boolean isEncrypted()
  {
    return false;
  }
  
  @Override
  public boolean isSensitive()
  {
    return false;
  }
  
  public final int getFlags()
  {
    return 0;
  }
}
