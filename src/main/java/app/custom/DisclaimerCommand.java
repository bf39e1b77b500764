/*
 * Builds outgoing "S" messages that ask for custom strings by key, and parses the reply into
 * CustomString entries. Each request gets a fresh id and one key field per entry; only the key is
 * sent, never a value or error. parseResponse splits the reply into field groups, each starting at
 * a result-code tag, and makes one entry per group.
 */
package app.custom;

import java.util.List;
import java.util.Vector;

import app.message.FixFieldMap;
import app.message.FixMessage;
import app.message.FixParser;
import app.message.MessageProxy;

import app.text.tags.FixTags;

import utils.VectorList;

public class DisclaimerCommand extends FixMessage {

	public DisclaimerCommand() {
		super("S");
	}
	
	public static FixMessage fromSingle(final CustomString ci) {
		DisclaimerCommand fm = new DisclaimerCommand();
		fm.addNewId();
		addDisclaimer(fm, ci);
		return fm;
	}
	
	public static FixMessage fromList(final List<CustomString> cis) {
		DisclaimerCommand fm = new DisclaimerCommand();
		fm.addNewId();
		for (CustomString ci : cis) {
			addDisclaimer(fm, ci);
		}
		return fm;
	}

	private static void addDisclaimer(DisclaimerCommand fm, CustomString ci) {
		fm.addField(FixTags.CUSTOM_STRING_KEY.create(ci.getKey()));
	}

	public static VectorList parseResponse(final MessageProxy messageProxy) {
		VectorList ciList = new VectorList();
		String message = messageProxy.getMessage();
		Vector fieldsV = FixParser.parseByTag(FixTags.RESULT_CODE.getId(), message);
		for (int i = 0, len = fieldsV.size(); i < len; i++) {
			FixFieldMap fields = (FixFieldMap)fieldsV.elementAt(i);
			String key = fields.getString(FixTags.CUSTOM_STRING_KEY.getId());
			// Result code 1 marks success and takes the value field; any other code takes the text
			// field as the error and leaves the value null.
			if (fields.getInt(FixTags.RESULT_CODE.getId()) == 1) {
				String cValue = fields.getString(FixTags.CUSTOM_STRING_VALUE.getId());
				CustomString ci = new CustomString(key, cValue);
				ciList.add(ci);
			} else {
				String error = fields.getString(FixTags.TEXT.getId());
				CustomString ci = new CustomString(key);
				ci.setError(error);
				ciList.add(ci);
			}
		}
		return ciList;
	}
}
