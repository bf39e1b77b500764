/*
 * Outgoing message whose body carries the secure data, preceded by that data's length. The
 * encrypted text is never sent: it only replaces the logged form and marks the message as
 * encrypted.
 */
package app.fix;

import com.connection.connect.Message2;
import com.connection.fix.FixUtils;

import utils.CommonUtils2;
public class EncryptedTextMessage
  extends FixUtils
  implements Message2
{
  public final String secureData;
  public final String encryptedText;
  
  public EncryptedTextMessage(String secureData, String encryptedText)
  {
    this.secureData = secureData;
    this.encryptedText = encryptedText;
  }
  
  @Override
  public String encode()
  {
    return build(null);
  }
  
  @Override
  public void writeBody(StringBuffer buffer)
  {
    // The length field comes before the data. secureData must be non-null, because its length is
    // taken here.
    appendIfPresent(buffer, 90, String.valueOf(this.secureData.length()));
    appendIfPresent(buffer, 91, this.secureData);
  }
  
  @Override
  public void onUnicodeError() {}
  
  @Override
  public long getTimeout()
  {
    return Long.MAX_VALUE;
  }
  
  @Override
  public String sanitizeForLog(String text)
  {
    // When encrypted text is present, the logged text is replaced entirely by a marker plus that
    // text. Otherwise the input is logged unchanged.
    if (CommonUtils2.isNotEmpty(this.encryptedText)) {
      text = "[ENCRYPTED]:" + this.encryptedText;
    }
    return text;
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
    return false;
  }
  
  @Override
  public boolean isEncrypted()
  {
    return CommonUtils2.isNotEmpty(this.encryptedText);
  }
  
  @Override
  public boolean isSensitive()
  {
    return false;
  }
}
