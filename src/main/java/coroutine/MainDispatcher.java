/*
 * Names a dispatcher when it is the main dispatcher or that dispatcher's immediate variant. An
 * UnsupportedOperationException from immediate() is swallowed, leaving the immediate comparison
 * against null. Other dispatchers print as class simple name and hex address.
 */
package coroutine;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.DebugStringsKt;

public abstract class MainDispatcher extends CoroutineDispatcher {
    public abstract MainDispatcher immediate();

    public final String describe() {
        MainDispatcher main = Dispatchers.main();
        if (this == main) return "Dispatchers.Main";
        MainDispatcher immediate = null;
        try {
            immediate = main.immediate();
        } catch (UnsupportedOperationException ignore) {
        }
        if (this == immediate) return "Dispatchers.Main.immediate";
        return null; // Cannot be described with a name
    }

    @Override
    public String toString() {
        String explicitName = describe();
        if (explicitName != null) return explicitName;
        return DebugStringsKt.getClassSimpleName(this) + '@' + DebugStringsKt.getHexAddress(this);
    }
}
