/*
 * Test request whose message type comes from the caller and whose body holds only the request id.
 * toString shows both for logging.
 */
package app.fix;

import com.connection.connect.Message2;
import com.connection.fix.FixUtils;

public class TestRequestMessage
  extends FixUtils
  implements Message2
{
  public final String reqId;
  public final String testType;
  
  public TestRequestMessage(String testType, String reqId)
  {
    this.reqId = reqId;
    this.testType = testType;
  }
  
  @Override
  public String encode()
  {
    // The caller's type goes to build, unlike the other build-based messages here, which pass a
    // fixed literal or null.
    return build(this.testType);
  }
  
  @Override
  public void writeBody(StringBuffer buffer)
  {
    appendIfPresent(buffer, 112, this.reqId);
  }
  
  @Override
  public String toString()
  {
    Object[] formatArgs = new Object[2];
    formatArgs[0] = this.testType;
    formatArgs[1] = this.reqId;
    // For type "1" and id "r7" this gives "TestRequest [type=1, req ID=r7]".
    return String.format("TestRequest [type=%s, req ID=%s]", formatArgs);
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
    return false;
  }
  
  @Override
  public boolean isSensitive()
  {
    return false;
  }
}
