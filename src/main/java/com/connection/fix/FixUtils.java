package com.connection.fix;

import app.text.CommonUtils2;
import app.text.DelimitedTokenizer;
import app.text.Log2;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

/**
 * Utility methods: string encoding, FIX message building
 */
public abstract class FixUtils {

	public static final char[] SOH_CHARS = { 1 };

	public static final char SOH = SOH_CHARS[0];

	public static final String SOH_STRING = new String(SOH_CHARS);

    public static final Character DC1=(char)17;
	public static final String FS_STRING = new String(new char[] {0x1c});
	public static final String RS_STRING = new String(new char[] {0x1e});

	public static final String GS_STRING = new String(new char[] {0x1d});

	/**
	 * Control characters listed here are still allowed in field values
	 */
	public static final String SPECIAL_CHARS = "\t\b\n\r\f'\"" + "\\" + GS_STRING + RS_STRING + "\u001B";

	/**
	 * Plain identity: shares no state with build or parsing here.
	 */
	public static final List ALLOWED_TAGS = Arrays.asList(new Integer[] { 8, 9, 10, 52 });

	/**
	 * Called on detected illegal characters
	 */
	public abstract void onUnicodeError();

	/**
	 * Fill message body
	 * @param buffer not <code>null</code>
	 */
	public abstract void writeBody(StringBuffer buffer);

	/**
	 * Fill message trailer
	 * @param buffer not <code>null</code>
	 */
	public void writeTrailer(StringBuffer buffer) {
	}


    public interface FieldHandler {

        void handle(int tag, String value);
    }

	/**
	 * Converts string to FIX strict string.
	 * Starting at the given position, each run of invalid characters
	 * is replaced with a single "?".
	 * @see #checkAscii
	 */
	public static StringBuffer replaceInvalidFrom(String s, int position) {
		StringBuffer buff = new StringBuffer(s.substring(0, position));
		int length = s.length();
		boolean replaced = false;
		for (int i = position; i < length; i++) {
			char c = s.charAt(i);
			if (isInvalidChar(c)) {
				if (!replaced) {
					replaced = true;
					buff.append('?');
				}
			} else {
				replaced = false;
				buff.append(c);
			}
		}
		return buff;
	}

	/**
	 * Converts string to FIX strict string.
	 * Each run of invalid characters is replaced with a single "?".
	 * @return new String with replaced characters, or empty string for empty input
	 * @see #checkAscii
	 */
	public static String sanitize(String message) {
		if (CommonUtils2.isEmptyText(message)) return "";
		int firstWrongByte = indexOfInvalid(message);
        return firstWrongByte >= 0 ? replaceInvalidFrom(message, firstWrongByte).toString() : message;
	}

	/**
	 * This method is used to cut off Text size to the required amount
	 * also characters that does not match fix format will be replaced with '?'
	 * @param textSize if 0 then no cutting, if positive, then from the beginning,
	 * if negative, then from the end.
	 * @return truncated string or empty string if null
	 */
	public static String truncate(String s, int textSize) {
		// With empty input or size 0, only sanitizing is done.
		if (CommonUtils2.isEmptyText(s) || textSize == 0) {
            return sanitize(s);
        }
		StringBuffer sb;
		int firstWrongByte = indexOfInvalid(s);
		if (firstWrongByte >= 0) {
			sb = replaceInvalidFrom(s, firstWrongByte);
		} else {
			sb = new StringBuffer(s);
		}
		if(sb.length() > Math.abs(textSize)) {
			if(textSize > 0) {
				sb.setLength(textSize);
			} else {
				// A negative size keeps the last |textSize| chars: for "abcdef" and -2, chars 0..3
				// are dropped and "ef" is left.
				sb.delete(0, sb.length() + textSize);
			}
		}

        return sb.toString();
	}

	/**
	 * Parses incomming fix message
	 * @param message actual text of incomming message
	 * @param handler callback for some fix tag with parsed data
	 */
	public static void parseFields(String message, FieldHandler handler){
		int rawDataLength = 0;
		DelimitedTokenizer tokenizer = new DelimitedTokenizer(message, SOH_STRING);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			int delim = token.indexOf('=');
			if (delim <= 0) {
				continue;
			}

			// A non-numeric tag makes this throw NumberFormatException out of the parser.
			int tag = Integer.parseInt(token.substring(0, delim));
			String value = token.substring(delim + 1);

			int len = (value.getBytes()).length;
			// After tag 95, the tag 96 value may contain SOH; tokens are joined into the length
			// count until it matches, though value keeps only the first token.
			while (0 != rawDataLength && len != rawDataLength && tokenizer.hasMoreTokens()) {
				String temp = tokenizer.nextToken();
				len += 1 + temp.getBytes().length;
			}

			// tag 95 holds the length of the raw data in tag 96
			if (95 == tag) {
				rawDataLength = Integer.parseInt(value);
			} else {
				rawDataLength = 0;
			}

			// Raw data in tag 96 is never passed to the handler.
			if (96 == tag) {
				continue;
			}

			handler.handle(tag, new String(value));
		}
	}

	public static byte[] toLatin1Bytes(String data) {
		if (null == data) {
			return null;
		} else {
			// getBytes() without parameters would return data in default string encoding
			return data.getBytes(StandardCharsets.ISO_8859_1);
		}
	}

	public static String decodeLatin1(byte[] data, int offset, int length) {
		return new String(data, offset, length, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Returns the value unchanged if it contains no invalid characters,
	 * otherwise logs a warning and throws.
	 * @see #replaceInvalidFrom
	 */
	public static String checkAscii(int tag, String s) {
		int invalid = indexOfInvalid(s);
		if (invalid >= 0) {
			Log2.logWarning("Fix Message contains Unicode/control chars. Field="
					+ tag + " Value=[" + s + "]@" + invalid);
			throw new NoneUnicodeSymbolException(invalid);
		}
		return s;
	}

	public static byte[] extractData(String text) throws ParseException {
		byte[] data;

		int pos1 = (text != null ? text.indexOf("95=") : -1);
		if(pos1 == -1) {
			throw new ParseException("Tag 95 not found", 0);
		}
		int pos2 = text.indexOf(SOH, pos1);
		if(pos2 == -1) {
			throw new ParseException("Field separator not found", -1);
		}

		// data length position
		String sLen = text.substring(pos1 + 3, pos2);
        int len;
		try {
			len = Integer.parseInt(sLen);
		} catch(NumberFormatException e) {
			throw new ParseException("Invalid data length: " + sLen, pos1 + 3);
		}
		if(len <= 0) {
			throw new ParseException("Invalid data length: " + len, pos1 + 3);
		}
		pos1 = pos2 + 1;
		pos2 = text.indexOf("96=", pos1);
		// Tag 96 must directly follow the SOH after tag 95.
		if(pos2 != pos1) {
			throw new ParseException("Tag 96 not found", pos1);
		}
		pos1 = pos2 + 3;
		pos2 = pos1 + len;
		if(pos2 > text.length()) {
			throw new ParseException("Not enough data", pos1);
		}
		// The data must end exactly at an SOH.
		if(pos2 >= text.length() || text.charAt(pos2) != SOH) {
			throw new ParseException("Invalid data length", -1);
		}
		data = toLatin1Bytes(text.substring(pos1, pos2));

		return data;
	}

	/**
	 * Returns position of the first invalid character.
	 */
	public static int indexOfInvalid(final String s) {
		int sLen = s.length();
		for (int i = 0; i < sLen; i++) {
			char c = s.charAt(i);
			if (isInvalidChar(c)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Characters from 128 up and control characters not listed in SPECIAL_CHARS are invalid.
	 */
	public static boolean isInvalidChar(char c) {
		// Characters of 128 and above are invalid, as are controls up to 31 unless listed in
		// SPECIAL_CHARS; DEL (127) is allowed.
		return c >= 128 || c <= 31 && SPECIAL_CHARS.indexOf(c) == -1;
	}

	public static boolean isAllowedTag(Integer tagInt) {
		return ALLOWED_TAGS.contains(tagInt);
	}

	public void appendIfPresent(StringBuffer message, int tag, String value) {
		if (CommonUtils2.isEmptyText(value)) return;
		appendField(message, tag, value);
	}

	public void appendField(StringBuffer message, int tag, String value) {
		String theValue = (value != null ? value : "");
		boolean hasNonAsciiSymbols = false;
		int length = message.length();
		// A message starting with DC1 skips the ASCII check for every field.
		if (length > 0 && DC1 == message.charAt(0)){
			hasNonAsciiSymbols = true;
		}

		message.append(tag);
		message.append('=');
		if (hasNonAsciiSymbols) {
			message.append(theValue);
		} else {
			try {
				message.append(checkAscii(tag, theValue));
			} catch (NoneUnicodeSymbolException e) {
				Log2.logWarning("Fix Message contains Unicode/control chars. Field="
						+ tag + " Value=[" + value + "]@" + e.getPosition());
				onUnicodeError();
				message.append(replaceInvalidFrom(theValue, e.getPosition()));
			}
		}
		message.append(SOH_STRING);
	}

	/**
	 * Constructs final fix message for given business message
	 * @param message business specific fix portion
	 */
	public String build(String message) {
		StringBuffer outerContent = new StringBuffer();
		appendIfPresent(outerContent, 8, "FIX.4.1");
		appendIfPresent(outerContent, 9, "0000");
		appendIfPresent(outerContent, 35, message);
		writeBody(outerContent);
		writeTrailer(outerContent);
		// header "8=FIX.4.1|9=0000|" is 17 chars; the "0000" placeholder is at 12..16
		String bodyLength = CommonUtils2.padLeft(outerContent.length()
				- 17, 4);
		outerContent.delete(12, 16);
		outerContent.insert(12, bodyLength);
		appendChecksum(outerContent, outerContent.toString());
		return outerContent.toString();
	}

	public final void appendChecksum(StringBuffer fixMessageBuilder,
			String contentForChecksum) {
		int endPos = contentForChecksum.length();
		int checkSum = 0;
		for (int i = 0; i < endPos; ++i) {
            // Sums the char values of the whole message so far, including the length field, modulo
            // 256, padded to 3 digits.
            checkSum += contentForChecksum.charAt(i);
        }
		checkSum = checkSum % 256;
		appendIfPresent(fixMessageBuilder, 10, CommonUtils2.padLeft(checkSum,
				3));
	}



	/**
	 * Indicates wrong character in some FIX field (normally value)
	 * @see #checkAscii(int, String)
	 */
	public static class NoneUnicodeSymbolException extends IllegalArgumentException {
		public final int position;

		public NoneUnicodeSymbolException(int position) {
			this.position = position;
		}

		public int getPosition() {
			return this.position;
		}
	}
}
