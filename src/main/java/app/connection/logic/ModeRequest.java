/*
 * Builds a "z" message of type "M" with one boolean mode flag and a fresh id; the constructor
 * alone adds none of these fields.
 */
package app.connection.logic;

import app.message.FixMessage;
import app.text.tags.FixTags;

public class ModeRequest extends FixMessage {
	public ModeRequest() {
		super("z");
	}

	public static ModeRequest createMode(final boolean flag) {
		ModeRequest req = new ModeRequest();
		req.addField(FixTags.MSG_TYPE.create("M"));
		req.addField(FixTags.MODE_FLAG.create(flag));
		req.addNewId();
		return req;
	}
}
