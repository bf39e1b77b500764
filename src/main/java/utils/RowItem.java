package utils;

import app.message.FixMessage;

/**
 * One row of a table fed by server messages: it parses its data from the message that creates it
 * and takes over the state of the previous row with the same id when it replaces it.
 */
public abstract class RowItem<T> {
    public RowItem(FixMessage fixMessage) {
        if (fixMessage != null) {
            parse(fixMessage);
        }
    }

    public abstract Long getRowId();

    public abstract void bind(RowItem other);

    public abstract T parse(FixMessage fixMessage);
}
