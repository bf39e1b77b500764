package store;

import app.contract3.ComboContract;
import app.text.tags.FixTags;
import control.Record;

/**
 * The record of a stored result row (a scanner result): the quote record of its contract plus the
 * description the store gave it.
 */
public class StoreRecord extends Record {
    private final String m_description;

    public StoreRecord(ComboContract conidEx, String description) {
        super(conidEx);
        m_description = description;
    }

    /** The description the store gave it, else the one the record's data carries (ColumnDataSource.setDescription's). */
    public String getDescription() {
        return m_description != null ? m_description : getFieldValue(FixTags.DESCRIPTION.getId());
    }
}
