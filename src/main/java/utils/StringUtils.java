/*
 * Static text helpers: search-and-replace inside StringBuffers, splitting and tokenizing, decoding
 * of hex and escape-coded characters, line wrapping, concatenation that skips nulls, cleanup of
 * numbers and URLs, and XOR-based masking of keys with the device's MAC address. Many helpers
 * return null or empty input unchanged instead of throwing. replaceAllInBuffer and
 * removeAllInBuffer are built on indexOfInBuffer, and replaceInString is built on
 * replaceAllInBuffer.
 */
package utils;

import static app.contract3.SecType.FUTURES;
import static app.locale.LocalizedStrings.buy;
import static app.locale.LocalizedStrings.sell;
import static app.locale.LocalizedStrings.translate;
import static app.text.CryptoUtils.hexToBytes;
import static app.text.CryptoUtils.toHexUpper;
import static app.text.CryptoUtils.xorDecodeToBytes;
import static app.text.CryptoUtils.xorEncode;
import static utils.CommonUtils2.isEmptyText;

import app.cloud.CloudStorage;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import login.LoginCredentials;
import app.text.DelimitedTokenizer;

/**
 * Extending CommonUtils2 lets its helpers, such as isNotEmpty, be called unqualified.
 */
public class StringUtils extends CommonUtils2 {


    /**
     * Maps each localized trade-side word to its opposite. It is filled once in the static block,
     * so it holds the words of the locale active when the class loaded.
     */
    public static final Hashtable replacements;
    public static final char[] DIGITS;
    public static final String[] KEYWORDS;
    /** Whether the key reporting runs on its own thread; nothing sets it yet, so it stays false. */
    private static boolean s_threaded;

    public static boolean isThreaded() {
        return s_threaded;
    }

    static {
        // the localized "buy" and "sell" words are replaced with each other
        replacements = new Hashtable();
        replacements.put(translate(buy), translate(sell));
        replacements.put(translate(sell), translate(buy));
        DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        KEYWORDS = new String[]{"", "", "mobile", "sample", "vendor"};
    }


    /**
     * The search resumes at the deletion point, not after the inserted text. So `from` must be
     * non-empty, and `to` must not contain `from`, or the loop never ends.
     */
    public static void replaceAllInBuffer(StringBuffer buffer, String from, String to) {
        int fromLength = from.length();
        int i = 0;
        while ((i = indexOfInBuffer(buffer, from, i)) != -1) {
            buffer.delete(i, i + fromLength);
            if (isNotEmpty(to))
                buffer.insert(i, to);
        }
    }

    /**
     * Performs replacements inside a string of "buy" to "sell" and vice versa, taking
     * care of making all replacements in one pass. */
    public static String applyReplacements(String inString, char replaceOn) {
        // Only replaceOn 'S' triggers swapping. Any other value, or empty text, returns the input
        // unchanged.
        if ('S' != replaceOn || isEmptyText(inString))return  inString;

        int startAt = 0, i;
        StringBuffer out = new StringBuffer();

        // Each round takes the earliest occurrence of any key from startAt and jumps past it, so
        // replaced text is never rescanned. With English words, "buy then sell" becomes "sell then
        // buy" in one pass.
        while (startAt >= 0) {

            int matchAt = -1;
            String bestMatch = null;
            for (Enumeration enumeration = replacements.keys(); enumeration.hasMoreElements(); ) {
                String from = (String) enumeration.nextElement();
                // When two keys match at the same index, the one enumerated first wins, and
                // Hashtable gives no fixed order.
                if ((i = inString.indexOf(from, startAt)) >= 0 && (matchAt == -1 || i < matchAt)) {
                    bestMatch = from;
                    matchAt = i;
                }
            }

            if (matchAt >= 0) {
                out.append(inString.substring(startAt, matchAt));
                out.append(replacements.get(bestMatch));
                startAt = matchAt + bestMatch.length();
            } else {
                out.append(inString.substring(startAt));
                break;
            }
        }

        return out.toString();
    }


    /**
     * Keeps empty fields between adjacent delimiters but drops a trailing empty one:
     * split("a,,b,", ",") gives [a, "", b]. Empty input gives an empty list. delim must be
     * non-empty, since an empty one never advances start.
     */
    public static List<String> split(String str, String delim) {
        int translatorLength = delim.length(), start = 0, index;
        final int l = str.length();
        List<String> v = new ArrayList<String>();
        while (start < l) {
            index = str.indexOf(delim, start);
            if (index == -1) {
                v.add(str.substring(start));
                start = l;
            } else {
                v.add(str.substring(start, index));
                start = index + translatorLength;
            }
        }
        return v;
    }

    /**
     * @deprecated use {@link #split}
     */
    @Deprecated
    public static StringList splitLegacy(String str, String delim) {
        // Same algorithm as split, filling a StringList instead.
        int translatorLength = delim.length(), start = 0, index;
        final int l = str.length();
        StringList v = new StringList();
        while (start < l) {
            index = str.indexOf(delim, start);
            if (index == -1) {
                v.addString(str.substring(start));
                start = l;
            } else {
                v.addString(str.substring(start, index));
                start = index + translatorLength;
            }
        }
        return v;
    }

    public static String extractShortDescription(String secType, String description1) {
        // Only futures are handled: "ES Mar (CME)" becomes "ES Mar". Other types, or a description
        // without '(' or not ending in ')', give null.
        if (FUTURES.matchesCode(secType) && isNotEmpty(description1)) {
            // Despite the name, this finds the first '(', so "A (x) B (y)" yields "A".
            int lastOpening = description1.indexOf("(");
            if (lastOpening >= 0 && description1.endsWith(")")) {
                try {
                    description1 = description1.substring(0, lastOpening).trim();
                    return description1;
                } catch (IndexOutOfBoundsException e) {
                    CommonUtils2.logErrorWithCause("Failed to parse short description1=" + description1, e);
                }
            }
        }
        return null;
    }


    // The escape marker is lost in the code (an empty one never ends the split); a backslash
    // stands for it until the server's is known.
    public static String unescapeHex(String str) {
        StringList parts = splitLegacy(str, "\\");

        boolean start = str.startsWith("\\");

        StringBuffer result = new StringBuffer(str.length());

        int size = parts.size();
        for (int i = 0; i < size; i++) {
            String part = parts.getString(i);

            // The piece before the first marker is literal. Each later piece starts with two hex
            // digits that become one character, so "a\41b" gives "aAb".
            if (i <= 0 && !start) {
                result.append(part);
            } else {
                if (part.length() >= 2) {
                    result.append((char) ((Character.digit(part.charAt(0), 16) << 4) | Character.digit(part.charAt(1), 16)));
                    result.append(part.substring(2));
                } else {
                    result.append(part);
                }
            }
        }

        return result.toString();
    }

    /**
     * Decodes ESC followed by four hex digits into the character with that code.
     * Returns the input unchanged if it is malformed.
     */
    public static String decodeEscapeCodes(String s) {
        char[] arr = s.toCharArray();
        if (arr.length > 0 && arr[0] == '#' )
            return s; // already decoded
        // The output never exceeds the input length, because each five-character escape shrinks to
        // one character.
        char[] result = new char[arr.length * 2];

        char ESC_CHAR = 0x1B; // escape character

        // scan
        int from = 0;
        int to = arr.length;
        int pos = 0;
        while (from < to) {
            char utf = arr[from++];
            if (utf == ESC_CHAR) { // признак начала закодированного символа
                int code = 0;
                for (int i = 0; i < 4; i++) {
                    // Four characters are expected after ESC; a sequence cut short at the end of
                    // the input throws ArrayIndexOutOfBoundsException.
                    char c = arr[from++];

                    switch (c) {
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
                            // Each digit shifts the code left by four bits, so ESC "0041" gives
                            // 0x41, the letter 'A'.
                            code = (code << 4) + (c - '0');
                            break;
                        case 'a':
                        case 'b':
                        case 'c':
                        case 'd':
                        case 'e':
                        case 'f':
                            code = (code << 4) + (10 + c - 'a');
                            break;
                        case 'A':
                        case 'B':
                        case 'C':
                        case 'D':
                        case 'E':
                        case 'F':
                            code = (code << 4) + (10 + c - 'A');
                            break;
                        default:
                            CommonUtils2.logErrorMessage("Malformed 0x1Bxxxx encoding:" + s);
                            return s;
                    }
                }
                result[pos++] = (char) code;
            } else {
                result[pos++] = utf;
            }
        }

        return new String(result, 0, pos);
    }

    /**
     * Breaks text longer than spacing once, replacing the space nearest the middle with a newline,
     * and a tie favours the later space. Example: "hello big world" has 15 characters and middle
     * 7, with spaces at 5 and 9 and gaps of 2 each, so it becomes "hello big\nworld". Text without
     * spaces is unchanged.
     */
    public static String wrapText(String string, int spacing) {
        if (isNotEmpty(string)) {
            int length = string.length();
            if (length > spacing) {
                int position = length / 2;

                int firstSpaceOffset = string.indexOf(' ', position);
                int lastSpaceOffset = string.lastIndexOf(' ', position);

                if (firstSpaceOffset == -1) {
                    if (lastSpaceOffset != -1)
                        string = insertNewlineAt(string, lastSpaceOffset);
                } else {
                    if (lastSpaceOffset == -1) {
                        if (firstSpaceOffset != -1)
                            string = insertNewlineAt(string, firstSpaceOffset);
                    } else {
                        int firstGap = position - lastSpaceOffset;
                        int lastGap = firstSpaceOffset - position;

                        int breakOffset = firstGap < lastGap ? lastSpaceOffset : firstSpaceOffset;

                        string = insertNewlineAt(string, breakOffset);
                    }
                }
            }
        }
        return string;
    }

    public static byte[] xorBytes(byte[] message, byte[] signature) {
        byte[] result = new byte[message.length];
        for (int i = 0; i < message.length; i++) {
            byte temp = message[i];
            // The signature repeats over the message: byte 0x0F with key byte 0xFF gives 0xF0. An
            // empty signature throws ArithmeticException from i % 0.
            result[i] = (byte) ((temp ^ signature[i % signature.length]) & 0xFF);
        }
        return result;
    }

    public static String insertNewlineAt(String string, int offset) {
        // The character at offset is replaced, not kept, so offset must point at a space inside
        // the string.
        return string.substring(0, offset) + "\n" + string.substring(offset + 1);
    }

    /**
     * abcd qqqq rrrr -> Abcd Qqqq Rrrr
     *
     * @param s string
     */
    public static String capitalizeWords(String s) {
        if (isEmptyText(s)) {
            return s;
        }

        // StringTokenizer skips empty tokens, so runs of spaces collapse to one, and leading and
        // trailing spaces are dropped.
        StringTokenizer tokenizer = new StringTokenizer(s, " ");

        String result = "";

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            result += Character.toUpperCase(token.charAt(0));

            if (token.length() > 1) {
                result += token.substring(1);
            }
            if (tokenizer.hasMoreTokens()) {
                result += " ";
            }
        }
        return result;
    }

    public static String concat2(Object o1, Object o2) {
        return concat3(o1, o2, null);
    }

    /**
     * Null arguments are skipped rather than printed as "null".
     */
    public static String concat3(Object o1, Object o2, Object o3) {
        StringBuffer s = new StringBuffer();
        if (o1 != null) {
            s.append(o1);
        }
        if (o2 != null) {
            s.append(o2);
        }
        if (o3 != null) {
            s.append(o3);
        }
        return s.toString();
    }

    public static String concat4(Object o1, Object o2, Object o3, Object o4) {
        return concat5(o1, o2, o3, o4, null);
    }

    public static String concat5(Object o1, Object o2, Object o3, Object o4, Object o5) {
        return concat6(o1, o2, o3, o4, o5, null);
    }

    public static String concat6(Object o1, Object o2, Object o3, Object o4, Object o5, Object o6) {
        return concat7(o1, o2, o3, o4, o5, o6, null);
    }

    public static String concat7(Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7) {
        StringBuilder result = new StringBuilder();
        if (o1 != null) {
            result.append(o1);
        }
        if (o2 != null) {
            result.append(o2);
        }
        if (o3 != null) {
            result.append(o3);
        }
        if (o4 != null) {
            result.append(o4);
        }
        if (o5 != null) {
            result.append(o5);
        }
        if (o6 != null) {
            result.append(o6);
        }
        if (o7 != null) {
            result.append(o7);
        }
        return result.toString();
    }

    public static String formatIdWithSuffix(int id, String suffix) {
        // Example: 7 with "EU" gives "7@EU", and an empty suffix gives "7".
        return isEmptyText(suffix) ? String.valueOf(id) : String.valueOf(id) + "@" + suffix;
    }

    public static boolean containsControlChars(String s) {
        if (isEmptyText(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Flags any character of 128 or above, plus codes 0 to 31. DEL (127) is not flagged.
            if (c >= 128 || c <= 31) {
                return true;
            }
        }
        return false;
    }

    public static String escapeNonAscii(String string) {

        if (isEmptyText(string)) {
            return string;
        }

        StringBuilder stringBuilder = new StringBuilder();
        boolean nonLatin = false;

        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            if (ch >= 128) {
                // OR-ing in 1 << 16 forces five hex digits, and dropping the first leaves exactly
                // four with leading zeros: 'é' (0xE9) gives "00e9". No prefix marks the escape.
                String nonLatinStr = "" + Integer.toHexString(ch | 1 << 16).substring(1);
                stringBuilder.append(nonLatinStr);
                nonLatin = true;
            } else {
                stringBuilder.append(ch);
            }
        }
        // Returns the same instance when nothing changed.
        return nonLatin ? stringBuilder.toString() : string;
    }

    public static String decryptWithMac(final String code) {
        if (code == null) {
            return null;
        }

        // The hex text becomes bytes, which go with the MAC address string's bytes to xorEncode.
        // The result is null for a null decode or when there is no AppConfig.
        final byte[] decrypted = hexToBytes(code);
        final AppConfig d = AppConfig.getInstance();
        if (d != null) {
            return decrypted != null ? xorEncode(decrypted, d.getMacAddress().getBytes()) : null;
        } else {
            CommonUtils2.logErrorMessage("KsmaCrypt.decryptWithMac failed due BaseDeviceInfo is null");
            return null;
        }
    }

    public static String encryptWithMac(String code) {
        if (code == null) {
            return null;
        }

        AppConfig d = AppConfig.getInstance();
        if (d != null) {
            // The result depends on this device's MAC address string, passed through
            // xorDecodeToBytes and then written as upper-case hex.
            byte[] macAddr = d.getMacAddress().getBytes();
            byte[] xored = xorDecodeToBytes(code.intern(), macAddr);
            return toHexUpper(xored);
        } else {
            CommonUtils2.logErrorMessage("KsmaCrypt.encryptWithMac failed due BaseDeviceInfo is null");
            return null;
        }
    }

    public static String encryptConditionally(String ksmaKey) {
        if (isEmptyText(ksmaKey)) {
            return ksmaKey;
        } else {
            // LoginCredentials decides which keys count as cloud keys; those go through
            // CloudStorage.encodeKey and all others through encryptLegacy.
            boolean cloudAvailable = LoginCredentials.isCloudKey(ksmaKey);
            return cloudAvailable ? CloudStorage.encodeKey(ksmaKey) : encryptLegacy(ksmaKey);
        }
    }

    public static String encryptLegacy(String ksmaKey) {
        if (isEmptyText(ksmaKey))
            return ksmaKey;

        // Keys longer than 63 characters come back unmasked, with an error logged.
        if (ksmaKey.length() > 63) {
            CommonUtils2.logErrorMessage("encrypt: too long string");
            return ksmaKey;
        }
        StringBuffer buffer = new StringBuffer();
        // Each output character lands in 'a' to 'z' through mod 26, so different keys can mask to
        // the same text.
        for (int i = 0; i < ksmaKey.length(); i++) {
            char c = ksmaKey.charAt(i);
            // the key is empty in the code: a character past its end is masked without one
            c = (char) (((c ^ (i < "".length() ? "".charAt(i) : 0)) % 26) + 'a');
            buffer.append(c);
        }
        return buffer.toString();
    }

    public static String firstValidToken(List<String> tokens) {
        // Returns the text before the first '|' of the first token that hasPipeSegment accepts.
        // Returns null for a null or empty list, or when no token matches.
        if (CommonUtils2.isEmptyCollection(tokens)) return null;
        for (String token : tokens) {
            if (hasPipeSegment(token)) {
                String[] arr = token.split("\\|");
                String s = null;
                if (arr.length > 0) s = arr[0];
                return s;
            }
        }
        return null;
    }

    /**
     * A direct character scan that avoids converting the buffer to a String. An empty needle
     * matches at startAt when startAt is below the length, and a startAt at or past the end gives
     * -1.
     */
    public static int indexOfInBuffer(StringBuffer haystack, String needle, int startAt) {
        int strLength = haystack.length();
        int substrLength = needle.length();

        for (int i = startAt; i < strLength; i++) {
            boolean match = true;
            for (int j = 0, idx = i; j < substrLength; j++, idx++) {
                if (idx >= strLength || haystack.charAt(idx) != needle.charAt(j)) {
                    match = false;
                    break;
                }
            }
            if (match)
                return i;
        }
        return -1;
    }

    // replaces the first marker character (code 30) with the locale's infinity sign
    public static String normalizeInfinity(String s) {
         Character INFINITY_MARKER = 30;
        String infinity = DecimalFormatSymbols.getInstance().getInfinity();
        if (!isEmptyText(s)) {
            // Skipped when the text already holds the locale's infinity sign, so at most one
            // marker is replaced.
            if (!s.contains(infinity)) {
                boolean containsIM = s.indexOf(INFINITY_MARKER) > -1;
                if (containsIM)
                    s = s.replaceFirst(String.valueOf(INFINITY_MARKER), infinity);
            }
        }
        return s;
    }

    public static boolean hasPipeSegment(String token) {
        // Only comma-separated segments that split into at least two '|' parts are examined.
        String[] segments = token.split(",");
        for (String segment : segments) {
            String[] subject = segment.split("\\|");
            if (subject.length > 1) {
                String secondPart = subject[1];
                if (secondPart.contains(""))
                    return true;
            }
        }
        return false;
    }

    public static byte[] xorWithDefaultKey(byte[] value) {
        return xorBytes(value, "".getBytes());
    }

    public static String replaceLiteral(String theUrl, String ruleId) {
        if (!isEmptyText(theUrl) && !isEmptyText(ruleId)) {
            String encodedRuleId = CloudStorage.encodeKey(ruleId);
            // Pattern.quote makes ruleId match literally, so "a.b" does not match "axb". Every
            // occurrence is replaced.
            theUrl = theUrl.replaceAll(Pattern.quote(ruleId), encodedRuleId);
        }
        return theUrl;
    }

    public static List<String> tokenize(String first, String second) {
        // Every token the tokenizer yields is collected, in order.
        DelimitedTokenizer tokenizer = new DelimitedTokenizer(first, second, true);
        List<String> subjectList = new ArrayList<String>();
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            subjectList.add(token);
        }
        return subjectList;
    }

    public static String removeNewlines(String s) {
        // Null gives an empty string rather than null.
        return isNotEmpty(s) ? s.replace("", "").replace("\n", "") : "";
    }

    public static void removeAllInBuffer(StringBuffer buffer, String from) {
        // from must be non-empty, because an empty one matches at the same index forever.
        int fromLength = from.length();
        int i = 0;
        while ((i = indexOfInBuffer(buffer, from, i)) != -1) {
            buffer.delete(i, i + fromLength);
        }
    }

    public static String stripNonNumeric(String str) {
        if (isEmptyText(str))
            return str;
        else
            return str.replaceAll("[^0-9.,-]", "");
    }

    public static String replaceInString(String src, String search, String replace) {
        // Follows the rules of replaceAllInBuffer on a copy. src must be non-null.
        StringBuffer sb = new StringBuffer(src);
        replaceAllInBuffer(sb, search, replace);
        return sb.toString();
    }



    /** Trimmed text; empty for null. */
    public static String clean(String s) {
        return s != null ? s.trim() : "";
    }

    /** Drops blanks and the locale's grouping separators, so the text parses as a number. */
    public static String normalizeNumber(String s) {
        if (isEmptyText(s)) {
            return s;
        }
        // The default locale is read at call time. With ',' as the grouping separator, " 1,234.5 "
        // becomes "1234.5"; the decimal separator stays.
        char grouping = DecimalFormatSymbols.getInstance().getGroupingSeparator();
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != grouping && !Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** URL-encodes the value as UTF-8; null stays null. */
    public static String encodeValue(String value) {
        if (value == null) {
            return null;
        }
        // Unlike encodeParamValue, a failure here throws instead of returning an empty string.
        try {
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean objectsEqual(Object a, Object b) {
        // Null-safe, so two nulls count as equal.
        return java.util.Objects.equals(a, b);
    }

    public static boolean stringsEqual(String a, String b) {
        return java.util.Objects.equals(a, b);
    }

    /** The session cookie (JSESSIONID) that the response sets, or null when it sets none. */
    public static java.net.HttpCookie getSessionCookie(java.net.HttpURLConnection connection) {
        java.util.List<String> headers = connection.getHeaderFields().get("Set-Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (java.net.HttpCookie cookie : java.net.HttpCookie.parse(header)) {
                    // The name match ignores case, and the first matching cookie across all
                    // Set-Cookie headers wins.
                    if ("JSESSIONID".equalsIgnoreCase(cookie.getName())) {
                        return cookie;
                    }
                }
            }
        }
        return null;
    }
}
