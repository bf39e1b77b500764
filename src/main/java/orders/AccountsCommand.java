package orders;

import commands.Command;

/**
 * A command that takes the account list replies ("AP" messages); the dispatcher hands them to the
 * one that was set last.
 */
public interface AccountsCommand extends Command {
}
