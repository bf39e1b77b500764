/*
 * Builds the main coroutine dispatcher through a MarketHoursAdapter factory and turns a creation
 * failure into a returned MenuItem2 instead of an exception. tryCreateDispatcher calls the factory
 * and, on any Throwable, hands the cause and the factory's hint to dispatcherError. While the
 * constant ASSERTIONS_ENABLED is true, dispatcherError returns that MenuItem2. isMissingDispatcher
 * later recognizes it through immediate().
 */
package dispatch;

import coroutine.MainDispatcher;

import java.util.List;

import kotlin.KotlinNothingValueException;

public final class DispatcherSupport {
    public static final boolean ASSERTIONS_ENABLED = true;

    public static final Void throwMissingMainDispatcher() {
        throw new IllegalStateException("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'");
    }

    public static final MainDispatcher tryCreateDispatcher(MarketHoursAdapter factory, List<? extends MarketHoursAdapter> factories) {
        MainDispatcher dispatcher;
        try {
            dispatcher = factory.createDispatcher(factories);
        } catch (Throwable e) {
            // Errors are caught as well as exceptions, so a factory that fails in any way yields
            // the MenuItem2 result.
            dispatcher = dispatcherError(e, factory.hintOnError());
        }
        return dispatcher;
    }

    public static final MenuItem2 dispatcherError(Throwable cause, String hint) {
        if (ASSERTIONS_ENABLED) {
            return new MenuItem2(cause, hint);
        } else if (cause != null) {
            throw sneakyThrow(cause);
        } else {
            throwMissingMainDispatcher();
            // throwMissingMainDispatcher never returns; this throw only gives the compiler a
            // statement that ends the branch.
            throw new KotlinNothingValueException();
        }
    }

    public static MenuItem2 dispatcherErrorWithDefaults$default(Throwable cause, String hint, int i, Object obj) {
        // Bits of i pick the defaults: bit 1 clears cause and bit 2 clears hint, so i = 3 passes
        // null for both.
        if ((i & 1) != 0) {
            cause = null;
        }
        if ((i & 2) != 0) {
            hint = null;
        }
        return dispatcherError(cause, hint);
    }

    public static final boolean isMissingDispatcher(MainDispatcher dispatcher) {
        return dispatcher.immediate() instanceof MenuItem2;
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw sneakyThrow(e); the cast is
        // erased, so the original throwable propagates as it is.
        throw (T) thrown;
    }
}
