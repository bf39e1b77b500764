package history;

import commands.Command;

/**
 * A command that takes the history replies; the dispatcher hands them to the one that was set last.
 */
public interface HistoryCommand extends Command {
}
