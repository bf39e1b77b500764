package portfolio;

import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * Asks for the portfolio's counters; with subscribe set the server keeps sending updates (see
 * RecentQuotesCounters), and full asks for a full refresh rather than the changes only.
 */
public class PortfolioMessage extends FixMessage {
    /** No message type is named for this request in the code; this one is ours. */
    public static final String TYPE = "Portfolio";

    public PortfolioMessage() {
        super(TYPE);
    }

    public static PortfolioMessage create(boolean subscribe, boolean full) {
        PortfolioMessage message = new PortfolioMessage();
        message.addNewId();
        message.addField(FixTags.UNSUBSCRIBE_FLAG.create(!subscribe));
        message.addField(FixTags.FULL_REFRESH.create(full));
        return message;
    }
}
