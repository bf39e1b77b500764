/*
 * Builds a 'g' message carrying a new id, a key field and a value field, added in that order.
 */
package app.contract3;

import app.message.FixMessage;
import app.text.tags.FixTags;

public class KeyValueRequest extends FixMessage {
	
	public KeyValueRequest() {
		super("g");
	}
	
	
	public static KeyValueRequest forKeyAndValue(String key, String value) {
		KeyValueRequest t = new KeyValueRequest();
		t.addNewId();
		t.addField( FixTags.keyTag.create( key) );
		t.addField( FixTags.valueTag.create( value) );
		return t;
	}

}
