/*
 * Frames and dispatches the secure handshake messages. Framed input has an 8-byte prefix whose
 * bytes 4 to 7 hold the body length. parse drops that prefix when asked, splits the text on the
 * semicolon separator to read a version and a numeric type, and hands a ParsedMessage to the
 * matching SecureSessionHandler callback. The handler keeps reading from the same tokenizer, so it
 * takes the fields in order after the type.
 */
package app.fix;

import com.connection.auth2.AuthenticationMessage;
import com.connection.auth2.AuthenticationMessage2;

import app.text.CharDelimitedTokenizer;

public class SecureMessageParser
{
  public static void writeLength(byte[] message, boolean withPrefix)
  {
    // The stored length leaves out the header. With the prefix, a 20-byte buffer gets 12 written
    // at bytes 4 to 7; without it, the buffer gets 16 at bytes 0 to 3.
    byte[] lengthBytes = AuthenticationMessage2.encodeInt(message.length - (withPrefix ? 8 : 4));
    for (int i = 0; i < 4; i++) {
      message[(i + (withPrefix ? 4 : 0))] = lengthBytes[i];
    }
  }
  
  public static String extractMessage(byte[] data, int length)
  {
    return new String(data, 8, length - 8);
  }
  
  public int readLength(byte[] data)
  {
    byte[] lengthBytes = new byte[4];
    for (int i = 0; i < 4; i++) {
      lengthBytes[i] = data[(4 + i)];
    }
    // Adds the 8 header bytes back to give the total frame length, which undoes writeLength with
    // the prefix.
    return 8 + AuthenticationMessage.decodeInt(lengthBytes);
  }
  
  public void parse(byte[] data, int length, boolean withPrefix, SecureSessionHandler handler)
  {
    String text;
    if (withPrefix) {
      text = extractMessage(data, length);
    } else {
      // Both branches decode with the platform default charset.
      text = new String(data, 0, length);
    }
    String separator = FixMessageBase.SEPARATOR;
    CharDelimitedTokenizer tokenizer = new CharDelimitedTokenizer(text, separator);
    String versionStr = tokenizer.nextToken();
    // A non-numeric second token makes this throw NumberFormatException.
    int messageType = Integer.parseInt(tokenizer.nextToken());
    String delimiter = separator + messageType + separator;
    // For "38;533;abc" the delimiter is ";533;" at position 2, and onSecureConnectionStart uses it
    // to cut out "abc". The position is -1 when the type text differs from its parsed form, for
    // example "0533".
    int position = text.indexOf(delimiter);
    ParsedMessage localParsedMessage = new ParsedMessage(text, delimiter, position, tokenizer, messageType, versionStr);
    switch (messageType)
    {
    case 533: 
      handler.onSecureConnectionStart(localParsedMessage);
      break;
    case 534: 
      handler.onSecureMessage(localParsedMessage);
      break;
    case 535: 
      handler.onSecureError(localParsedMessage);
      break;
    case 519: 
      handler.onErrorResponse(localParsedMessage);
      break;
    case 524: 
      handler.onSecureRedirect(localParsedMessage);
      break;
    default: 
      handler.onUnknownMessage(localParsedMessage);
    }
  }
  
  /**
   * Immutable snapshot of one parsed message. Its reader is the live tokenizer, already past the
   * version and type tokens.
   */
  public static class ParsedMessage
  {
    public final String str;
    public final String delimiter;
    public final int position;
    public final CharDelimitedTokenizer reader;
    public final int messageType;
    public final String versionStr;
    
    public String getDelimiter()
    {
      return this.delimiter;
    }
    
    public int getPosition()
    {
      return this.position;
    }
    
    public CharDelimitedTokenizer getReader()
    {
      return this.reader;
    }
    
    public String getStr()
    {
      return this.str;
    }
    
    @Override
    public String toString()
    {
      Object[] formatArgs = new Object[5];
      formatArgs[0] = this.str;
      formatArgs[1] = this.delimiter;
      formatArgs[2] = Integer.valueOf(this.position);
      formatArgs[3] = Integer.valueOf(this.messageType);
      formatArgs[4] = this.versionStr;
      return String.format("str=%s delim=%s pos=%s msgType=%s versionStr=%s", formatArgs);
    }
    
    public ParsedMessage(String str, String delimiter, int position, CharDelimitedTokenizer reader, int messageType, String versionStr)
    {
      this.str = str;
      this.delimiter = delimiter;
      this.position = position;
      this.reader = reader;
      this.messageType = messageType;
      this.versionStr = versionStr;
    }
  }
}
