/*
 * Shared base for semicolon-separated messages. It builds a header from a fixed prefix, the
 * message version and the message type. It also picks the session version: 49 unless AppConfig is
 * enabled, in which case the mutable static sessionVersion is used.
 */
package app.fix;

import utils.AppConfig;

public class FixMessageBase
{
  public static int sessionVersion = 49;
  public static final String SEPARATOR = String.valueOf(';');
  public final int messageType;
  public final int version;
  
  public FixMessageBase(int messageType, int version)
  {
    this.messageType = messageType;
    this.version = version;
  }
  
  public static int getSessionVersion()
  {
    int result = 49;
    if (AppConfig.getInstance().isEnabled()) {
      result = sessionVersion;
    }
    return result;
  }
  
  public static int getHeaderFlag(boolean supported)
  {
    // Callers that pass false get 45, whatever the session version is.
    return supported ? getSessionVersion() : 45;
  }
  
  public static boolean isVersionSupported()
  {
    return getSessionVersion() >= 49;
  }
  
  public String buildHeader()
  {
    StringBuffer buffer = new StringBuffer("#%#%");
    buffer.append("0000");
    if (getSessionId() != null) {
      buffer.append(getSessionId());
    }
    // For version 38 and type 534 the header is "#%#%000038;534;", because getSessionId returns
    // null and adds nothing.
    return buffer.append(Integer.toString(this.version)).append(';').append(Integer.toString(this.messageType)).append(';').toString();
  }
  
  public int getVersion()
  {
    return this.version;
  }
  
  public static boolean isProtocolAtLeast(int protocol)
  {
    return protocol >= 43;
  }
  
  /**
   * Returns 0 when the two values match and the first value otherwise. For example, (49, 38) gives
   * 49 and (38, 38) gives 0.
   */
  public int diffIfNotEqual(int value, int other)
  {
    return value == other ? 0 : value;
  }
  
  public final String getSessionId()
  {
    return null;
  }
}
