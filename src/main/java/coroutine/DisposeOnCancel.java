/*
 * A completion handler that disposes the wrapped handle when called. invoke casts its argument to
 * Throwable and passes it to onCancelled, which ignores the cause, then returns Unit for the
 * Kotlin function contract.
 */
package coroutine;

import kotlin.Unit;

public final class DisposeOnCancel extends CompletionHandler {
    public DisposeOnCancel(DisposableHandle handle) {
        this.handle = handle;
    }

    public final DisposableHandle handle;

    @Override
    public void onCancelled(Throwable cause) {
        handle.dispose();
    }

    @Override
    public Object invoke(Object throwable) {
        onCancelled((Throwable) throwable);
        return Unit.INSTANCE;
    }

    @Override
    public String toString() {
        return "DisposeOnCancel[" + handle + ']';
    }
}
