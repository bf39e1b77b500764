/*
 * Forwards the orders subscription's replies to an OrdersProcessor. Each message is wrapped in an
 * OrdersResult for processOrders, and an error goes to onOrdersError with its id.
 */
package orders;

import command.PersistentCallback;
import commands.Command;
import request.RequestCallback;
import app.message.MessageProxy;

/** The orders subscription's command: it stays registered for the updates that follow the first reply. */
public class OrdersCommandLight extends RequestCallback implements Command, PersistentCallback {

    public final OrdersProcessor processor;
    public final String commandId;

    public static int commandCounter = 0;

    /**
     * Post-increment, so the ids run "0", "1" and so on; the counter is static and shared by every
     * instance.
     */
    public static String nextId() {
        return Integer.toString(commandCounter++);
    }

    @Override
    public void onError(String id) {
        processor.onOrdersError(id);
    }

    @Override
    public void onMessage(MessageProxy msg) {
        processor.processOrders(new OrdersResult(msg));
    }

    public OrdersCommandLight(OrdersProcessor processor, String commandId) {
        this.processor = processor;
        this.commandId = commandId;
    }

    public OrdersProcessor getProcessor() {
        return processor;
    }

    public String getCommandId() {
        return commandId;
    }

    @Override
    public String toString() {
        return "OrdersCommandLight[" + hashCode() + ", processor=" + processor + ']';
    }
}
