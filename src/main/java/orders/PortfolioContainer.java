package orders;

import app.message.MessageProxy;
import commands.Command;

/**
 * A portfolio command of an account; only the primary one takes the order status replies.
 */
public interface PortfolioContainer extends Command {
    boolean isPrimary();

    /** Takes an order status reply that matched no request; false when it is not this container's. */
    boolean handleUnmatched(MessageProxy message);
}
