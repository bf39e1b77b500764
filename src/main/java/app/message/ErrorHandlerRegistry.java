/*
 * Holds one process-wide error handler in a public static field. When an error is notified and a
 * handler is set, a new thread runs the handler, so the caller does not wait for it.
 */
package app.message;

public class ErrorHandlerRegistry {
    /** @noinspection StaticVariableMayNotBeInitialized, StaticVariableUsedBeforeInitialization*/
    public static ErrorHandler handler;

    public static ErrorHandler getHandler() {
        return handler;
    }

    public static void notifyError() {
        if(handler != null) {
            // The thread reads the handler field again when it runs, not at the moment of the
            // check above.
            new Thread("FixErrorHandler.notify") {
                @Override
                public void run() {
					getHandler().handle();
                }
            }.start();

        }
    }

    public static void setHandler(ErrorHandler handler) {
        ErrorHandlerRegistry.handler = handler;
    }

    public interface ErrorHandler {
        void handle();
    }

}
