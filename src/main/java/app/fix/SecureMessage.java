/*
 * Wraps prepared text in a secure message of type 534. The encoded form is the base header, then
 * the text, then a trailing semicolon.
 */
package app.fix;

import com.connection.connect.Message2;

import utils.CommonUtils2;
public class SecureMessage
  extends FixMessageBase
  implements Message2
{
  public final String messageText;
  public final String logText;
  
  public SecureMessage(String messageText)
  {
    this(messageText, null);
  }
  
  public SecureMessage(String messageText, String logText)
  {
    super(534, 38);
    this.messageText = messageText;
    this.logText = logText;
  }
  
  @Override
  public String encode()
  {
    return buildHeader();
  }
  
  @Override
  public String buildHeader()
  {
    // For messageText "abc" the result is "#%#%000038;534;abc;". A null text is appended as
    // "null".
    StringBuilder builder = new StringBuilder(super.buildHeader());
    builder.append(this.messageText).append(';');
    return builder.toString();
  }
  
  @Override
  public String toString()
  {
    return buildHeader();
  }
  
  @Override
  public long getTimeout()
  {
    return Long.MAX_VALUE;
  }
  
  @Override
  public String sanitizeForLog(String text)
  {
    // A non-empty logText replaces the logged text and also makes isEncrypted return true, so both
    // depend on the same field.
    if (CommonUtils2.isNotEmpty(this.logText)) {
      text = this.logText;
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
    return true;
  }
  
  @Override
  public boolean isEncrypted()
  {
    return CommonUtils2.isNotEmpty(this.logText);
  }
  
  @Override
  public boolean isSensitive()
  {
    return false;
  }
}
