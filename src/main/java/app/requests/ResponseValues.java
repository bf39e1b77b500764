/*
 * Reads FIRST_TAG and SECOND_TAG from a parsed message once, at construction, into final fields
 * that the getters return unchanged.
 */
package app.requests;

import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;

public class ResponseValues {
	public final String first;
	public final String second;

	public ResponseValues(MessageProxy msg) {
		FixFieldMap fields = msg.getParsedMessage();
		first = FixTags.FIRST_TAG.readValue(fields);
		second = FixTags.SECOND_TAG.readValue(fields);
	}

	public String getFirst() {
		return first;
	}

	public String getSecond() {
		return second;
	}
}
