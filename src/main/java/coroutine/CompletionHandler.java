package coroutine;

import kotlin.jvm.functions.Function1;

/** Called when a job completes or is cancelled, with the cause (null on normal completion). */
public abstract class CompletionHandler implements Function1<Object, Object> {
    public abstract void onCancelled(Throwable cause);
}
