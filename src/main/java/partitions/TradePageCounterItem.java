package partitions;

import android.view.View;

/**
 * Position row of the partitioned portfolio in the trading app: the plain row with its title,
 * P&L and market value.
 */
public class TradePageCounterItem extends PartitionRowBase {
    public TradePageCounterItem(View row) {
        super(row);
    }
}
