package chaindata;

import app.message.FixMessage;
import app.text.tags.FixTags;

/**
 * One quote of an option chain page: the message of one strike, keyed by its strike and by the
 * conidEx of the underlying.
 */
public class ChainQuote {
    private final FixMessage m_message;
    private final QuoteFields m_fields;

    public ChainQuote(FixMessage message) {
        m_message = message;
        m_fields = new QuoteFields(message);
    }

    public String getUnderlyingKey() {
        return FixTags.UNDERLYING_CONID_EX.getFrom(m_message);
    }

    public String getStrikeKey() {
        return FixTags.STRIKE.getFrom(m_message);
    }

    public QuoteFields getFields() {
        return m_fields;
    }

    /**
     * The whole message, merged into the call or put side of the strike row.
     */
    public FixMessage getOrderData() {
        return m_message;
    }
}
