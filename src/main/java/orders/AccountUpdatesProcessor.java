package orders;

import commands.Command;

/**
 * A command that takes the account update replies ("AP" messages of sub-type "A"); the dispatcher
 * hands them to the one that was set last.
 */
public interface AccountUpdatesProcessor extends Command {
}
