package positions;

import commands.Command;

/**
 * A command that takes the close-all-positions replies; the dispatcher hands them to the one that
 * was set last.
 */
public interface CloseAllPositionsCommand extends Command {
}
