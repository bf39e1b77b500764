package commands;

import app.handler.MessageListener;

/** What handles the server's replies to the message it was sent with. */
public interface Command extends MessageListener {

    /** The command's name, for logs; by default its class name. */
    default String getCommandName() {
        return getClass().getSimpleName();
    }
}

