package pdf.strategy;

import app.message.MessageProxy;
import app.text.tags.FixTags;
import commands.Command;

/**
 * Hands the replies of the probability lab, with their error text, to the request manager.
 */
public class PdfReplyHandler implements Command {

    public final PdfRequestManager m_manager;

    public PdfReplyHandler(PdfRequestManager manager) {
        m_manager = manager;
    }

    public static boolean isPdfReply(String messageType) {
        return PdfRequestManager.isPdfType(messageType);
    }

    @Override
    public void onMessage(MessageProxy message) {
        // 35: message type tag
        m_manager.onMessage(FixTags.ERROR_TEXT.readFrom2(message.getParsedMessage()), message.getField(35), message);
    }
}
