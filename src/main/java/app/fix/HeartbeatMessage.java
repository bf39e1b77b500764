/*
 * Heartbeat message of type "U". Its body carries the request id and a fixed value. It is flagged
 * as encrypted and priority, has no response tag, and uses Long.MAX_VALUE as its timeout.
 */
package app.fix;

import com.connection.connect.Message2;
import com.connection.fix.FixUtils;

public class HeartbeatMessage
  extends FixUtils
  implements Message2
{
  public final String reqId;
  
  public HeartbeatMessage(String reqId)
  {
    this.reqId = reqId;
  }
  
  @Override
  public String encode()
  {
    return build("U");
  }
  
  @Override
  public void writeBody(StringBuffer buffer)
  {
    appendIfPresent(buffer, 6556, this.reqId);
    appendIfPresent(buffer, 6040, String.valueOf(246));
  }
  
  @Override
  public void onUnicodeError() {}
  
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
    // Returning true sets heartbeats apart from the other message classes here, which all return
    // false.
    return true;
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
    return true;
  }
  
  @Override
  public boolean isSensitive()
  {
    return false;
  }
}
