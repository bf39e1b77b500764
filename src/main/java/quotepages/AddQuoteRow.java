package quotepages;

import app.quotes.QuotesTableRow;

/**
 * The empty row at the end of a quotes page, shown as the "add" button; it has no source and no
 * record.
 */
public class AddQuoteRow extends QuotesTableRow {
    public AddQuoteRow() {
        super(null);
    }
}
