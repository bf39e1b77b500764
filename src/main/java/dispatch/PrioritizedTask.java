/*
 * Base for tasks ordered by the sequence of their sort key: isBefore is true only when both keys
 * exist and this sequence is strictly smaller, e.g. 3 before 5, while equal sequences or a null
 * key give false.
 */
package dispatch;

import kotlinx.coroutines.DebugStringsKt;

public abstract class PrioritizedTask {
    public abstract Object mapValue(Object obj);

    public abstract ConidExchange<?> getSortKey();

    public final boolean isBefore(PrioritizedTask task) {
        ConidExchange<?> sortKey = getSortKey();
        if (sortKey == null) {
            return false;
        }
        ConidExchange<?> otherSortKey = task.getSortKey();
        if (otherSortKey == null) {
            return false;
        }
        return sortKey.sequence() < otherSortKey.sequence();
    }

    @Override
    public String toString() {
        return DebugStringsKt.getClassSimpleName(this) + '@' + DebugStringsKt.getHexAddress(this);
    }
}
