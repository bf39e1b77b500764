/*
 * Builds the "et" FIX message: a fresh id plus a QUERY_TYPE field of 'S'.
 */
package app.contract3;

import app.message.FixMessage;
import app.text.tags.FixTags;

public class SecTypeRequest extends FixMessage {

	public SecTypeRequest() {
		super("et");
	}

	public static SecTypeRequest buildSecTypeRequest() {
		SecTypeRequest message = new SecTypeRequest();
		
		message.addNewId();
		message.addField(FixTags.QUERY_TYPE.create('S'));
		
		return message;
	}

}
