package dispatch;

import coroutine.MainDispatcher;

import kotlin.coroutines.CoroutineContext;

/**
 * Stands in for a main dispatcher that could not be made: any use of it fails with the cause and
 * the hint of the failed factory.
 */
public final class MenuItem2 extends MainDispatcher {
    public final Throwable cause;
    public final String errorHint;

    public MenuItem2(Throwable cause, String errorHint) {
        this.cause = cause;
        this.errorHint = errorHint;
    }

    @Override
    public MainDispatcher immediate() {
        return this;
    }

    @Override
    public boolean isDispatchNeeded(CoroutineContext context) {
        throw missing();
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        throw missing();
    }

    private IllegalStateException missing() {
        if (cause == null) {
            DispatcherSupport.throwMissingMainDispatcher();
        }
        String message = "Module with the Main dispatcher had failed to initialize" + (errorHint != null ? ". " + errorHint : "");
        return new IllegalStateException(message, cause);
    }

    @Override
    public String toString() {
        return "Dispatchers.Main[missing" + (cause != null ? ", cause=" + cause : "") + "]";
    }
}
