package messaging;

import commands.Command;

/**
 * A command that handles the replies the server sends for a request.
 */
public interface ServerCommand extends Command {
}
