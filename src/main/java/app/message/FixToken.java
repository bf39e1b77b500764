/*
 * Splits one tag=value text at its first '=' into an integer tag and the rest as the value,
 * keeping the whole text for toString.
 */
package app.message;

import messages.InvalidDataException;

import utils.CommonUtils2;

public class FixToken {
	public final String text;
	public final int tag;
	public final String value;

	public FixToken(String text) throws InvalidDataException {
		this.text = text;
        // Only the first '=' splits, so "58=a=b" gives tag 58 and value "a=b". A non-numeric tag
        // throws NumberFormatException rather than InvalidDataException.
        int pos = text.indexOf('=');
		if (pos == -1) {
			throw new InvalidDataException("can't locate '=' in tagValue [" + text + "]");
		}
		this.tag = Integer.parseInt(text.substring(0, pos));
		this.value = text.substring(pos + 1);
	}

	/**
	 * Tag 0 with an empty value; FixTokenizer returns it in place of a token that fails to parse.
	 */
	public static FixToken empty() {
		try {
			return new FixToken("0=");
		} catch (InvalidDataException e) {
			CommonUtils2.logException(e);
			return null;
		}
	}

    public String getValue() {
        return value;
    }

    public int getTag() {
        return tag;
    }

    @Override
	public String toString() {
		return "FixToken[" + text + "]";
	}
}
