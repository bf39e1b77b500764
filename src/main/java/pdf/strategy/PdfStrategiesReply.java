/*
 * Strategy rows reply that shares the "PS" code of the strategy request; all parsing happens in
 * the base class.
 */
package pdf.strategy;

import app.message.MessageProxy;

public class PdfStrategiesReply extends PdfStrategyReply {

    public static final String type = PdfStrategyRequest.type;

    public PdfStrategiesReply(MessageProxy message, PdfStrategyRow header) {
        super(message, header);
    }

    @Override
    public String toString() {
        return "PdfStrategiesReply [m_rows=" + getRows() + "]";
    }
}
