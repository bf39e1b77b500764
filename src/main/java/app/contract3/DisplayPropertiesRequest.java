/*
 * Builds a 'dp' message whose body comes from an override of writeBody2 rather than from added
 * fields.
 */
package app.contract3;

import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * 'dp' request carrying a key, a title and optional details.
 */
public class DisplayPropertiesRequest extends FixMessage {

    public DisplayPropertiesRequest() {
        super("dp");
    }
    
	public static FixMessage withDetails(final String key, final String title, final String details) {
        // Key and title are always passed to write, while details is written only when non-null.
        // The values are captured at creation and not stored as fields.
        FixMessage request = new DisplayPropertiesRequest() {

            @Override
            public void writeBody2(StringBuffer sb) {
                FixTags.keyTag.write(sb, key);
                FixTags.titleTag.write(sb, title);
                if (details != null) {
                  FixTags.detailsTag.write(sb, details);
                }
            }
            
        };
		// A fresh id is added on each call.
		request.addNewId();
		return request;
	}
	
}
