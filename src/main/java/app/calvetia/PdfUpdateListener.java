package app.calvetia;

import app.message.MessageProxy;

/**
 * Screen that shows the probability data: it is told which kinds of reply arrived, and gets the
 * server's messages.
 */
public interface PdfUpdateListener {
    /** Whether this listener wants replies of the given type. */
    boolean accepts(String type);

    void update(String type);

    void handleMessage(String severity, String heading, Integer id, boolean temporary, MessageProxy msg);
}
