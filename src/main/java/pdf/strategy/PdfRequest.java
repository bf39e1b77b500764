package pdf.strategy;

import app.message.FixMessage;

/**
 * A request of the probability lab; its message type tells the reply apart, and its id takes the
 * reply to the request manager's handler (Control.sendMessage registers it by the id).
 */
public class PdfRequest extends FixMessage {

    public PdfRequest(String type) {
        super(type);
        addNewId();
    }
}
