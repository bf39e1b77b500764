/*
 * Shared zero-length continuation array, so callers returning none need not allocate one.
 */
package app.pririlio;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class NoContinuations {
    public static final Continuation<Unit>[] EMPTY = new Continuation[0];
}
