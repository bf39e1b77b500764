/*
 * Builds the outgoing message that asks for studies.
 */
package history;

import app.message.FixMessage;
import app.text.tags.FixTags;

import java.util.List;

public class StudyRequest extends FixMessage {
	public StudyRequest() {
		super("tv");
	}

	/**
	 * Gives the message a new id and a request type of "studies", then adds one STUDY field per
	 * entry. A null list yields a request with no study fields.
	 */
	public static StudyRequest create(List<String> studies) {
		StudyRequest sr = new StudyRequest ();
		sr.addNewId();
		sr.addField(FixTags.REQUEST_TYPE.create("studies"));
		if (studies != null) {
			for (String s : studies) {
				sr.addField( FixTags.STUDY.create(s));
			}
		}

		return sr;
	}

}
