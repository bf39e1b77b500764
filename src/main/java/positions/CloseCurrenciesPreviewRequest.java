package positions;

import commands.Command;

/**
 * A command that takes the close-currencies preview replies; the dispatcher hands them to the one
 * that was set last.
 */
public interface CloseCurrenciesPreviewRequest extends Command {
}
