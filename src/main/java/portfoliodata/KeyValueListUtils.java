/*
 * Reads and writes key/value pairs stored in one string as semicolon-separated entries, each entry
 * split at its first slash.
 */
package portfoliodata;

import app.text.DelimitedTokenizer;

public class KeyValueListUtils {
    /**
     * Example: for "a/1;b/x/y" and key b the result is "x/y". Tokens with no slash or an empty key
     * are skipped, and null means the key is absent.
     */
    public static String getValueForKey(String list, String key) {
        DelimitedTokenizer delimitedTokenizer = new DelimitedTokenizer(list, ";");
        while (delimitedTokenizer.hasMoreTokens()) {
            String token = delimitedTokenizer.nextToken();
            int index = token.indexOf("/");
            if (index <= 0 || !token.substring(0, index).equals(key)) continue;
            return token.substring(index + 1);
        }
        return null;
    }

    /**
     * The new pair always comes first. Example: ("a/1;b/2", "b", "3") gives "b/3;a/1", and a null
     * list gives just "b/3"; tokens without a slash are kept.
     */
    public static String setKeyValue(String list, String key, String value) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(key);
        buffer.append("/");
        buffer.append(value);
        if (list != null) {
            DelimitedTokenizer delimitedTokenizer = new DelimitedTokenizer(list, ";");
            while (delimitedTokenizer.hasMoreTokens()) {
                String token = delimitedTokenizer.nextToken();
                int index = token.indexOf("/");
                // existing entries with the same key are dropped
                if (index > 0 && token.substring(0, index).equals(key)) continue;
                buffer.append(";");
                buffer.append(token);
            }
        }
        return buffer.toString();
    }
}
