/*
 * Registration message of type "A". It sends a combined app-version/protocol/device string with
 * its length, plus the push token, the auth parameters and a formatted range. It reports itself as
 * both encrypted and sensitive, and it is the only message here that reports sensitive.
 */
package app.fix;

import com.connection.auth2.MobileAuthParams;
import com.connection.connect.Message2;
import com.connection.fix.FixUtils;

import app.text.CommonUtils2;

public class PushRegistrationMessage
  extends FixUtils
  implements Message2
{
  public final String msgType;
  public final String deviceId;
  public final String appVersion;
  public final String pushToken;
  public final String authParams;
  
  public PushRegistrationMessage(String deviceId, String appVersion, String pushToken, String authParams)
  {
    // encode passes its own literal "A" to build and does not read this field.
    this.msgType = "A";
    this.deviceId = deviceId;
    this.appVersion = appVersion;
    this.pushToken = pushToken;
    this.authParams = authParams;
  }
  
  @Override
  public String encode()
  {
    return build("A");
  }
  
  @Override
  public void writeBody(StringBuffer buffer)
  {
    String protocolId = "17";
    String device = this.deviceId;
    // An empty device id falls back to "raltara".
    if (CommonUtils2.isEmptyText(device)) {
      device = "raltara";
    }
    // For appVersion "a1" and device "d" this gives "a1/17/d", and its length 7 goes in the
    // preceding field. A null appVersion becomes the text "null" through string concatenation.
    String rawData = this.appVersion + "/" + protocolId + "/" + device;
    appendIfPresent(buffer, 95, Integer.toString(rawData.length()));
    appendIfPresent(buffer, 96, rawData);
    appendIfPresent(buffer, 6035, this.pushToken);
    appendIfPresent(buffer, 7701, this.authParams);
    appendIfPresent(buffer, 8285, MobileAuthParams.formatRange(35, 38));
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
    return true;
  }
  
  @Override
  public boolean isSensitive()
  {
    return true;
  }
}
