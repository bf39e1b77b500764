/*
 * An IntStringMap that converts between a string of "key=value" tokens and its entries, in both
 * directions. Parsing goes through getParser() with getSeparator(), both of which can be
 * overridden. encode() writes entries back in the order keys() yields them, joined by the same
 * separator. load() clears the map before parsing, so it replaces the contents instead of merging.
 */
package app.keyvalue;

import java.util.Enumeration;

import app.message.IntStringMap;
import app.text.DelimitedTokenizer;

import utils.CommonUtils2;

public class KeyValueMap extends IntStringMap implements StringEncoder, StringLoader {

    /**
     * This field is static and mutable, so changing it affects every instance that does not
     * override getSeparator().
     */
    public static String separator = "\uFFFC";

    public interface ParserStrategy {
        void parse(String str, IntStringMap map, String delim);
    }

    public KeyValueMap() {
        this(null);
    }

    public KeyValueMap(String src) {
        if (CommonUtils2.isNotEmpty(src)) {
            parse(src);
        }
    }

    public String getSeparator() {
        return separator;
    }

    public ParserStrategy getParser() {
        return indexParser;
    }

    public void parse(String str) {
        getParser().parse(str, this, getSeparator());
    }

    public String encode() {
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            Object value = get(key);
            sb.append(key);
            sb.append('=');
            // A null value is logged with a stack trace but still appended, and StringBuffer
            // writes it as "null".
            if (value == null) {
                CommonUtils2.logErrorWithCause("attempt to encode null value: " + this, new Exception("trace"));
            }
            sb.append(value);

            if (e.hasMoreElements()) {
                sb.append(getSeparator());
            }
        }
        return sb.toString();
    }

    public void load(String str) {
        clear();
        parse(str);
    }

    /**
     * Null values are ignored: any existing entry stays, and null is returned.
     */
    public synchronized Object setObject(int i, Object v) {
        if (v != null) {
            return super.setObject(i, v);
        } else {
            return null;
        }
    }

    // Parses "index=value" tokens into integer-keyed entries.
    public static ParserStrategy indexParser =

            new ParserStrategy() {
                // Tokens without '=' or with an empty key are skipped. The value is everything
                // after the first '=', so "3=a=b" stores "a=b" under 3. A non-numeric key makes
                // parseInt throw NumberFormatException, and the entries parsed before it are kept.
                public void parse(String str, IntStringMap map, String delim) {
                    DelimitedTokenizer dt = new DelimitedTokenizer(str, delim);
                    while (dt.hasMoreTokens()) {
                        String s = dt.nextToken();
                        int index = s.indexOf('=');
                        if (index > 0) {
                            map.setObject(Integer.parseInt(s.substring(0, index)), s.substring(index + 1));
                        }
                    }
                }
            };

    // Parses "key=value" tokens into string-keyed entries.
    public static ParserStrategy pairParser =

            new ParserStrategy() {
                public void parse(String str, IntStringMap map, String delim) {
                    DelimitedTokenizer dt = new DelimitedTokenizer(str, delim);
                    while (dt.hasMoreTokens()) {
                        String s = dt.nextToken();
                        int index = s.indexOf('=');
                        if (index > 0) {
                            map.put(s.substring(0, index), s.substring(index + 1));
                        }
                    }
                }
            };

    // Same as pairParser, but each token is trimmed first.
    public static ParserStrategy trimmedPairParser =

            new ParserStrategy() {
                public void parse(String str, IntStringMap map, String delim) {
                    DelimitedTokenizer dt = new DelimitedTokenizer(str, delim);
                    while (dt.hasMoreTokens()) {
                        // Only the ends of the token are trimmed, so "a = b" still gives key "a "
                        // and value " b".
                        String s = dt.nextToken().trim();
                        int index = s.indexOf('=');
                        if (index > 0) {
                            map.put(s.substring(0, index), s.substring(index + 1));
                        }
                    }
                }
            };

}
