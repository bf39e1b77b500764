/*
 * Walks a SOH-delimited string one tag=value token at a time. A token without '=' is logged and
 * replaced by the shared empty token (tag 0), so iteration continues past bad input.
 */
package app.message;

import com.connection.fix.FixUtils;

import messages.InvalidDataException;

import app.text.DelimitedTokenizer;

import utils.CommonUtils2;
import utils.StringUtils;

public class FixTokenizer {
	public static final FixToken emptyToken = FixToken.empty();

	public final String text;
	public final DelimitedTokenizer parser;

	public FixTokenizer (String text) {
		this.text = text;
		this.parser = new DelimitedTokenizer(text, FixUtils.SOH_STRING);
	}

	public boolean hasNext() {
		return parser.hasMoreTokens();
	}

	public FixToken nextToken() {
		// Every failure returns this one shared instance, so callers get tag 0 rather than null.
		FixToken token = emptyToken;
		try{
			String tagValue = parser.nextToken();
			token = new FixToken(tagValue);
		} catch (InvalidDataException e){
			if(CommonUtils2.isExtLogEnabled())
				CommonUtils2.logMessage(StringUtils.concat3("Failed to parse message:[", text, "]"));
			CommonUtils2.logException(e);
		}
		return token;
	}
}
