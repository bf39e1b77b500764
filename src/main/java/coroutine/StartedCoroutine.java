/*
 * A coroutine whose body is created in the constructor, with this object as both receiver and
 * completion, so the block's result completes it. Passing false as the active flag leaves it new
 * until started. onStart then runs the stored continuation through startCoroutineUndispatched.
 */
package coroutine;

import app.coroutines.CoroutinesKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.AbstractCoroutine;
import kotlinx.coroutines.CoroutineScope;

public final class StartedCoroutine extends AbstractCoroutine<Unit> {
    public final Continuation<Unit> continuation;

    public StartedCoroutine(CoroutineContext parentContext, Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
        super(parentContext, true, false);

        // Create the coroutine without starting it
        continuation = IntrinsicsKt.createCoroutineUnintercepted(block, /*receiver=*/this, /*completion=*/this);
    }

    // runs the created coroutine
    @Override
    public void onStart() {
        CoroutinesKt.startCoroutineUndispatched(continuation, this);
    }
}
