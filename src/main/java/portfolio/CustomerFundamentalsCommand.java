package portfolio;

import commands.Command;

/**
 * A command that takes the customer fundamentals replies ("CO" messages); the dispatcher hands
 * them to the one that was set last.
 */
public interface CustomerFundamentalsCommand extends Command {
}
