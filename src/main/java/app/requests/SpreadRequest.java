/*
 * Sends an "S" message with a new id, FIRST_TAG set to "SPRDIDS" and SECOND_TAG set to the given
 * tokens, with no callback.
 */
package app.requests;

import app.message.FixMessage;
import app.text.tags.FixTags;
import control.Control;

public class SpreadRequest extends FixMessage {
	public SpreadRequest() {
		super("S");
	}

	public static void send(String tokens) {
		FixMessage req = new SpreadRequest();
		req.addNewId();
		req.addField(FixTags.FIRST_TAG
				.create("SPRDIDS"));
		req.addField(FixTags.SECOND_TAG.create(tokens));
		Control.getInstance().sendMessage(req, null);
	}
}
