@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Runs [block] in the current thread without dispatching and resumes [completion]
 * with its result, unless it suspends.
 */
fun <T> startCoroutine(block: suspend () -> T, completion: Continuation<T>) =
    runSafely(completion) { actualCompletion ->
        block.startCoroutineUninterceptedOrReturn(actualCompletion)
    }

/**
 * Same as [startCoroutine], for a block that takes a [receiver].
 */
fun <R, T> startCoroutineWithReceiver(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) =
    runSafely(completion) { actualCompletion ->
        block.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
    }

/**
 * Shared start path: the thread context is switched to the completion's context only while the
 * block starts, and always restored in the finally.
 */
private inline fun <T> runSafely(completion: Continuation<T>, block: (Continuation<T>) -> Any?) {
    val actualCompletion = probeCoroutineCreated(completion)
    val r = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            block(actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A throw while starting, including one from restoring the context, fails the completion
        // and does not propagate to the caller.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // A suspended block resumes the completion itself later, so only an immediate result is
    // delivered here.
    if (r !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(r as T))
    }
}

/**
 * Runs [block] with this scope coroutine as its continuation, without dispatching.
 * Returns the final state, or [COROUTINE_SUSPENDED] if the coroutine has not completed yet;
 * an exceptional completion is rethrown.
 */
internal fun <T, R> ScopeCoroutine<T>.invokeUndispatched(receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // Completes this coroutine once; the resume token means children are still running and
    // completion will happen later.
    val state = makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) {
        val exception = state.cause
        val continuation = uCont
        // When stack-trace recovery is on and the delegate is a stack frame, the rethrown
        // exception gets a recovered trace.
        throw if (RECOVER_STACK_TRACES && continuation is CoroutineStackFrame)
            recoverStackTrace(exception, continuation)
        else exception
    }
    return state.unboxState()
}
