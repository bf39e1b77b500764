/*
 * Pairs a time value with the combo contracts that belong to it, both fixed at construction.
 */
package combo;

import java.util.List;

public class ComboGroup {
    public final long time;
    public final List<ComboContract> combos;

    public ComboGroup(long time, List<ComboContract> combos) {
        this.time = time;
        this.combos = combos;
    }

    public List<ComboContract> getCombos() {
        return combos;
    }

    public long getTime() {
        return time;
    }
}
