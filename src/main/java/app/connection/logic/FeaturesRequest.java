/*
 * Builds a "JP" message of type "FEATURES" with a fresh id; the constructor alone adds neither
 * field, so createFeatures is what yields a complete request.
 */
package app.connection.logic;

import app.message.FixMessage;
import app.text.tags.FixTags;

public class FeaturesRequest extends FixMessage {
    public FeaturesRequest() {
	super("JP");
    }

    public static FeaturesRequest createFeatures() {
	FeaturesRequest req = new FeaturesRequest();
	req.addNewId();
	req.addField(FixTags.MSG_TYPE.create("FEATURES"));

	return req;
    }
}
