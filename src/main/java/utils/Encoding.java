package utils;

/**
 * The wire encodings of text values: the encoded values of object tags ("$" + encode), the
 * converted values of address tags, and the encoded URLs of links. The code doesn't give the
 * server's encodings; these are placeholders until the server's are known: encode and decode are
 * Base64 of the UTF-8 text, and convert escapes non-ASCII characters as the string tags do.
 */
public class Encoding {

    public static String encode(String text) {
        return Base64Codec.encode(text);
    }

    public static String decode(String encoded) {
        return Base64Codec.decode(encoded);
    }

    public static String convert(String text) {
        return StringUtils.escapeNonAscii(text);
    }
}
