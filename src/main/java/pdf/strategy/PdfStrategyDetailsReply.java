/*
 * Details rows reply that uses the details request's code as its type; all parsing happens in the
 * base class.
 */
package pdf.strategy;

import app.message.MessageProxy;

public class PdfStrategyDetailsReply extends PdfStrategyReply {

    public static final String type = PdfDetailsRequest.type;

    public PdfStrategyDetailsReply(MessageProxy message, PdfStrategyRow header) {
        super(message, header);
    }

    @Override
    public String toString() {
        return "PdfStrategyDetailsReply [m_rows=" + getRows() + "]";
    }
}
