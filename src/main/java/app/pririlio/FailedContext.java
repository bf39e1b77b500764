/*
 * Pairs a Throwable with a context and forwards every CoroutineContext operation to that context;
 * none of them reads cause. minusKey and plus return the delegate's own result, so any context
 * derived that way no longer carries the cause.
 */
package app.pririlio;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class FailedContext implements CoroutineContext {

    public final Throwable cause;

    public final CoroutineContext delegate;

    public FailedContext(Throwable th, CoroutineContext coroutineContext) {
        this.cause = th;
        this.delegate = coroutineContext;
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return this.delegate.fold(initial, operation);
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return this.delegate.get(key);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return this.delegate.minusKey(key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext coroutineContext) {
        return this.delegate.plus(coroutineContext);
    }
}
