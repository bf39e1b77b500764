package pdf.strategy;

import app.message.FixFieldMap;
import app.text.tags.FixTags;

/**
 * A reply of the probability lab. It carries back the symbol and expiry of the request it
 * answers, so a reply to an older request can be told apart.
 */
public class PdfReply {

    public final String m_replySymbol;
    public final String m_replyExpiry;

    public PdfReply(FixFieldMap map) {
        m_replySymbol = FixTags.REQ_SYMBOL.readFrom2(map);
        m_replyExpiry = FixTags.REQ_EXPIRY.readFrom2(map);
    }

    public String getReplySymbol() {
        return m_replySymbol;
    }

    public String getReplyExpiry() {
        return m_replyExpiry;
    }
}
