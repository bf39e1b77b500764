package dispatch;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.internal.DispatchedContinuationKt;

/**
 * Resumes an intercepted continuation through its dispatcher, cancellably: a continuation whose
 * job is already cancelled drops the value, and the cancellation handler (if any) is told why.
 */
public final class DispatchedContinuations {

    private DispatchedContinuations() {
    }

    public static <T> void resumeCancellable(Continuation<? super T> continuation, T value, Function1<? super Throwable, Unit> onCancellation) {
        if (onCancellation != null) {
            Job job = continuation.getContext().get(Job.Key);
            if (job != null && job.isCancelled()) {
                onCancellation.invoke(job.getCancellationException());
            }
        }
        DispatchedContinuationKt.resumeCancellableWith(continuation, value);
    }

    // Default-argument variant: bit 2 of the mask leaves onCancellation out
    public static void resumeCancellableDefault(Continuation continuation, Object value, Function1 onCancellation, int mask, Object marker) {
        if ((mask & 2) != 0) {
            onCancellation = null;
        }
        resumeCancellable(continuation, value, onCancellation);
    }
}
