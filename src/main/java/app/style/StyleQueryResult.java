package app.style;

import app.message.FixMessage;
import app.text.tags.FixTags;

public class StyleQueryResult extends FixMessage {
    public StyleQueryResult() {
        // Type marker for a locally built result; fields are added from parsed tokens.
        super("?");
    }

    public String getLabelKey() {
        return FixTags.LABEL_KEY.getFrom(this);
    }

    public String getValueKey() {
        return FixTags.VALUE_KEY.getFrom(this);
    }

    public Integer getIndex() {
        // A non-null index makes StyleController truncate entries from there and reload.
        return FixTags.START_INDEX.getFrom(this);
    }

    /**
     * The id of the request this result answers; null for an update nobody asked for.
     */
    public String getRequestId() {
        return FixTags.REQUEST_ID.getFrom(this);
    }

    public String getNote() {
        return FixTags.NOTE.getFrom(this);
    }
}
