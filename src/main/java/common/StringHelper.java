package common;

import java.util.Collection;

public class StringHelper {
   public static String join(Collection<String> items){
      StringBuilder output = new StringBuilder();
      for (String item : items){
         if (output.length() != 0){
            output.append("|");
         }
         output.append(item);
      }
      return output.toString();
   }

   /**
    * Writes characters at or above 0x80 as hex escapes.
    *
    * @param in text to escape
    */
   public static String toUnicodeEscapes(String in){

      char[] hex = {'\\', 'u', 0, 0, 0, 0};
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < in.length(); i++){
         char c = in.charAt(i);
         if (c >= 128)
         {
            int hi = (c >> 8) & 0xFF;
            int lo = c & 0xFF;
            hex[2] = Character.forDigit(hi >> 4, 16);
            hex[3] = Character.forDigit(hi & 0xF, 16);
            hex[4] = Character.forDigit(lo >> 4, 16);
            hex[5] = Character.forDigit(lo & 0xF, 16);
            out.append(hex);
         }
         else
         {
            out.append(c);
         }
      }
      return out.toString();
   }

   /**
    * Returns true if string is not null or zero length
    *
    * @param string
    */
   public static boolean isNotEmpty(String string) {
      return string != null && string.length() > 0;
   }

   /**
    * @param str The string to be examined.
    * @return true if str is empty or null.
    */
   public static boolean isBlank( String str ) {
      return str == null || str.length() == 0 ? true : false;
   }

   /**
    * Returns a java string from a text in which unicode was escaped.<br>
    * Example:<br>
    * {@code String textInUnicode = "\\u0041\\u0042\\u0043";}<br>
    * {@code String javaString = unescape(textInUnicode); System.out.println(javaString);}<br>
    *
    * // should output: ABC
    *
    * @param unicode
    * @return a text in unicode to a java string
    */
   public static String unescape(String unicode) {
     char aChar;
     char[] chars = unicode.toCharArray();

    if (chars.length > 0 && chars[0] == '#')
      return unicode;

     int len = chars.length;
     char[] out = new char[len]; // outBuffer Length
     int outLen = 0;
     for (int i = 0; i < len;)
     {
       aChar = chars[i++];
      // a backslash needs a following character to be treated as an escape
      if (aChar == '\\' && i < len)
      {
        aChar = chars[i++];
        if (aChar == 'u')
        {
          // Read the xxxx
          int value = 0;
          for (int j = 0; j < 4; j++)
          {
            aChar = chars[i++];
            switch (aChar) {
              case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
              value = (value << 4) + aChar - '0';
              break;
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
              value = (value << 4) + 10 + aChar - 'a';
              break;
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
              value = (value << 4) + 10 + aChar - 'A';
              break;
            default:
              throw new IllegalArgumentException(
                "Malformed \\uxxxx encoding.");
                }
          }
          out[outLen++] = (char) value;
        }
        else
        {
          if (aChar == 't')
          {
            aChar = '\t';
          }
          else if (aChar == 'r')
          {
            aChar = '\r';
          }
          else if (aChar == 'n')
          {
            aChar = '\n';
          }
          else if (aChar == 'f')
          {
            aChar = '\f';
          } else {
              out[outLen++] = '\\';
          }
         out[outLen++] = aChar;
       }
       }
       else
      {
         out[outLen++] = (char) aChar;
      }
   }
    return new String(out, 0, outLen);
   }

}
