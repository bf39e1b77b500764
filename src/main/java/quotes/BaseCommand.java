package quotes;

import app.quotes.QuotesTableRow;

/**
 * A row of the quotes table that stands for an action or a notice instead of a contract: it has
 * no source and no record.
 */
public class BaseCommand extends QuotesTableRow {
    public BaseCommand() {
        super(null);
        // an aux row, like the add-quote row: the adapter gives it its placeholder holder
        setSelected(true);
    }
}
