package pdf.strategy;

import app.message.FixMessage;

/**
 * A request of the probability lab; its message type tells the reply apart.
 */
public class PdfRequest extends FixMessage {

    public PdfRequest(String type) {
        super(type);
    }
}
