/*
 * Creates an "SD" message with a new id and the given settings group.
 */
package settings2;

import app.text.tags.FixTags;

import app.message.FixMessage;

public class SdSettings extends FixMessage {

    public SdSettings(String group) {
        super("SD");

        addNewId();
        addField(FixTags.SETTINGS_GROUP.create(group));
    }

}
