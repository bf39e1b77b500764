/*
 * An incomplete job state without a handler list: getList returns null, and isActive reports the
 * flag fixed at construction, which toString shows as Active or New.
 */
package coroutine;

import kotlinx.coroutines.Incomplete;
import kotlinx.coroutines.NodeList;

public final class EmptyState implements Incomplete {
    public final boolean active;

    public EmptyState(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public NodeList getList() {
        return null;
    }

    @Override public String toString() {
        return "Empty{" + (isActive() ? "Active" : "New") + '}';
    }
}
