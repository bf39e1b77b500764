/*
 * Exposes an orders processor as the command named "orders", passing null as the second argument
 * to OrdersCommandLight.
 */
package orders;

import commands.Command;

public class OrdersCommand extends OrdersCommandLight implements Command{

  public OrdersCommand(OrdersProcessor processor) {
    super(processor, null);
  }

  @Override
  public String getCommandName() {
    return "orders";
  }

  @Override
  public String toString() {
    return "OrdersCommand[" + hashCode() + ", " + "processor=" + getProcessor() + "]";
  }
}
