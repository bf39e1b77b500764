/*
 * Column entries report an id taken from Type: counters use 0, separators 1.
 */
package atws.activity.tradelaunchpad;

public interface TradePageCounterColumn {

    int getColumnId();

    enum Type {
        TradePageCounter(0),
        Separator(1);

        private final int id;

        Type(int id) {
            this.id = id;
        }

        public final int getId() {
            return id;
        }
    }
}
