/*
 * Subclasses define offer, which reports a boolean, and takeWaiters, which returns continuations
 * for a given state.
 */
package app.pririlio;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public abstract class WaiterQueue<F> {
    public abstract boolean offer(F value);

    public abstract Continuation<Unit>[] takeWaiters(F state);
}
