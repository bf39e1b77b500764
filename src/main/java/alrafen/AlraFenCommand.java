package alrafen;

import commands.Command;

/**
 * A command that takes the AlraFen replies; the dispatcher hands them to the one that was set last.
 */
public interface AlraFenCommand extends Command {
}
