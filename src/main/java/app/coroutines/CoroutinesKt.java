/*
 * Starts coroutines by taking a suspend block (or an existing continuation), wrapping it with the
 * context's interceptor and resuming it cancellably with Unit through DispatchedContinuations.
 * Every starter catches whatever the start throws and passes it to resumeWithException. That
 * method fails the completion continuation and then rethrows the same throwable without declaring
 * it. startCoroutineWithReceiverDefault maps a default-argument bit mask onto
 * startCoroutineWithReceiver.
 */
package app.coroutines;

import dispatch.DispatchedContinuations;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class CoroutinesKt {

    // Resumes the continuation with the failure, then rethrows it unchecked
    public static final void resumeWithException(Continuation<?> continuation, Throwable exception) {
        // The throw inside the try is caught at once, so sneakyThrow can rethrow it even when it
        // is a checked exception that this method does not declare.
        try {
            Result.Companion companion = Result.Companion;
            continuation.resumeWith(ResultKt.createFailure(exception));
            throw exception;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Resumes an already created continuation instead of building one from a block; a failure
     * while starting is reported to completion, not to continuation.
     */
    public static final void startCoroutineUndispatched(Continuation<? super Unit> continuation, Continuation<?> completion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            DispatchedContinuations.resumeCancellableDefault(intercepted, Unit.INSTANCE, null, 2, null);
        } catch (Throwable exception) {
            CoroutinesKt.resumeWithException(completion, exception);
        }
    }

    public static final <T> void startCoroutine(Function1<? super Continuation<? super T>, ? extends Object> block, Continuation<? super T> completion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, completion));
            Result.Companion companion = Result.Companion;
            DispatchedContinuations.resumeCancellableDefault(intercepted, Unit.INSTANCE, null, 2, null);
        } catch (Throwable exception) {
            CoroutinesKt.resumeWithException(completion, exception);
        }
    }

    /**
     * Unlike the other two starters, this one passes onCancellation through to the cancellable
     * resume.
     */
    public static final <R, T> void startCoroutineWithReceiver(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            Result.Companion companion = Result.Companion;
            DispatchedContinuations.resumeCancellable(intercepted, Unit.INSTANCE, onCancellation);
        } catch (Throwable exception) {
            CoroutinesKt.resumeWithException(completion, exception);
        }
    }

    // Default-argument variant: bit 4 of the mask leaves onCancellation out
    public static void startCoroutineWithReceiverDefault(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object marker) {
        // Example: mask 4 turns any onCancellation argument into null, mask 0 keeps it, and the
        // marker argument is ignored.
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        CoroutinesKt.startCoroutineWithReceiver(block, receiver, completion, onCancellation);
    }

    /**
     * The cast to T is erased at runtime, so any throwable, checked or not, leaves unchanged; the
     * RuntimeException return type is never produced and only lets callers write throw
     * sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
