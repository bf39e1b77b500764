package store;

import app.contract3.ComboContract;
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

    public String getDescription() {
        return m_description;
    }
}
