/*
 * Row data for one expiry (view type 0): its date from the group's time value, its months, and the
 * saved scroll state of its month list. The static helpers clear a month's selected and expanded
 * flags and the selection of each of its contracts; resetMonths applies them to every month and
 * drops the scroll state.
 */
package app.clicks;

import android.os.Parcelable;

import combo.ComboGroup;

import java.util.Date;
import java.util.List;

public class ExpiryItem extends ListItem {
    /**
     * Null until a state is saved; bindExpiry passes it to the layout manager as it is.
     */
    public Parcelable scrollState;
    public final Date expiry;

    public final List<MonthItem> months;

    public ExpiryItem(ComboGroup groupData, List<MonthItem> monthItems) {
        super(0);
        expiry = new Date(groupData.getTime());
        months = monthItems;
    }

    public List<MonthItem> getMonths() { return months; }
    
    public Parcelable getScrollState() {
        return scrollState;
    }
    
    public void setScrollState(Parcelable state) {
        scrollState = state;
    }

    public void resetMonths() {
        scrollState = null;
        for (MonthItem monthItem : months) {
            clearMonth(monthItem);
        }
    }

    /**
     * Both contract lists must be non-null here, since forEach is called on each.
     */
    public static void clearMonth(MonthItem monthItem) {
        monthItem.setSelected(false);
        monthItem.setExpanded(false);

        monthItem.getContracts().forEach(contract -> clearContractSelection(contract));
        monthItem.getExtraContracts().forEach(contract -> deselectContract(contract));
    }

    public static void clearContractSelection(ContractItem contractItem) {
        contractItem.setSelected(false);
    }

    public static void deselectContract(ContractItem contractItem) {
        contractItem.setSelected(false);
    }

    public Date getExpiry() { return expiry; }
}
