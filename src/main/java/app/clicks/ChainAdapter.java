/*
 * Drives the main chain list as one flat list of rows: expiry rows that each host a horizontal
 * month list, plus contract rows and an expander row inserted right below an expiry when one of
 * its months is clicked. Month clicks arrive through onNestedContractClicked, which removes
 * previously inserted rows and inserts the new month's contracts and expander. The expander then
 * inserts or removes the month's extra contracts, and a contract click marks it selected and
 * reports it to the host. Each inserted or removed row is mirrored in the host's ClickCounter,
 * which also holds the last clicked expiry and month index, so restoreSelection can rebuild the
 * same rows.
 */
package app.clicks;

import android.graphics.Point;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.ui.component.Chevron;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import app.ids.LayoutIds2;
import app.ids.StringIds;

import utils.DateFormats;

// View types: 0 expiry row, 1 month, 2 contract, 3 collapsed expander, 4 expanded expander, 5 hidden expander
public class ChainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ExpiryHolder.ExpiryCallback, ExpanderHolder.ExpanderListener, ContractHolder.ContractClickListener {
    
    /**
     * Callbacks the adapter needs from its owner; the ClickCounter returned by getUIState is read
     * and updated in place on every insertion, removal and month click.
     */
    public interface ChainHost {
        void onContractChosen(ContractItem item);
        ClickCounter getUIState();
        void scrollTo(int count);
    }
    
    /**
     * Flat row list whose indices are the adapter positions, so insertions and removals here are
     * paired with the matching notify calls, except in restoreSelection.
     */
    public final List<ListItem> items;
    public final ChainHost host;
    /**
     * Every nested month adapter created in bindExpiry; all are refreshed when the chosen or
     * expanded month changes, since any visible expiry row may show a stale selection marker.
     */
    public final ArrayList<MonthAdapter> monthAdapters;
    /**
     * Month whose contracts are currently inserted below its expiry row.
     */
    public MonthItem chosenMonth;
    /**
     * Month owning the selected contract; restoreSelection finds it again through its expanded
     * flag.
     */
    public MonthItem expandedMonth;
    public ContractItem selectedContract;
    
    public ChainAdapter(List<ListItem> expiries, ChainHost host, ClickCounter restoredUIState) {
        // The list is copied so inserted rows never change the caller's list; restoreSelection
        // then rebuilds the saved rows in place.
        this.items = new ArrayList<>(expiries);
        this.host = host;
        monthAdapters = new ArrayList<>();
        if (restoredUIState != null) restoreSelection(restoredUIState);
    }
    
    /**
     * Keeps the month list's scroll state on the item so a recycled holder can restore it; the
     * position must point at an expiry row because of the cast.
     */
    @Override
    public void onScrollStateSaved(int position, Parcelable scrollState) {
        ((ExpiryItem) items.get(position)).setScrollState(scrollState);
    }

    // ExpanderListener
    @Override
    public void onExpanderClicked(int position, boolean expanded) {
        // Without a chosen month or with null extra contracts there is nothing to insert or
        // remove.
        if (chosenMonth == null) return;
        ArrayList<ContractItem> extraContracts = chosenMonth.getExtraContracts();
        if (extraContracts == null) return;
        if (expanded) { // Must place extra contracts before the expander
            items.get(position).setViewType(4);
            notifyItemChanged(position);
            // Inserting at position + i pushes the expander down one slot each time, so the extras
            // land in order directly above it: with the expander at 8 and two extras, they take 8
            // and 9, and the expander ends at 10, which is then scrolled to.
            for (int i = 0; i < extraContracts.size(); i++) {
                items.add(position + i, extraContracts.get(i));
                notifyItemInserted(position + i);
                host.getUIState().increment();
            }
            host.scrollTo(position + extraContracts.size());
        } else { // Must remove extra contracts above the expander
            items.get(position).setViewType(3);
            notifyItemChanged(position);
            // Removes the rows directly above the expander from the bottom up: with the expander
            // at 10 and two extras, index 9 then 8 go, and since each removal is below the
            // previous one, indices taken from the original position stay correct.
            for (int i = 0; i < extraContracts.size(); i++) {
                items.remove(position - 1 - i);
                notifyItemRemoved(position - 1 - i);
                host.getUIState().decrement();
            }
        }
    }
    
    /**
     * Resets every selection: collapses the expanded month, refreshes the month lists, removes all
     * inserted rows, unmarks the chosen month and the selected contract, and forgets both.
     */
    public void clearSelection() {
        if (expandedMonth != null) {
            expandedMonth.setExpanded(false);
        }
        for (MonthAdapter adapter : monthAdapters) {
            adapter.notifyDataSetChanged();
        }
        // All contract, extra contract and expander rows are removed; the returned position is not
        // needed here.
        removeExpandedRows(items.indexOf(selectedContract));
        clearSelectedMonth();
        if (this.selectedContract != null) {
            this.selectedContract.setSelected(false);
            int selectedContractPosition = items.indexOf(selectedContract);
            // The check guards against the contract no longer being in the list.
            if (selectedContractPosition > -1) notifyItemChanged(selectedContractPosition);
        }
        this.expandedMonth = null;
        this.selectedContract = null;
    }
    
    /**
     * Removes every row of types 2 to 5, scanning from the end so lower indices stay valid, and
     * decrements the counter once per row. It returns where the row at lastExpanderPosition sits
     * afterwards, one step up per removed row above it. Example: with rows 2, 3 and 4 inserted
     * below expiry 1 and the clicked expiry at 5, three rows above it go and 2 is returned.
     */
    public final int removeExpandedRows(int lastExpanderPosition) {
        int newPosition = lastExpanderPosition;
        int i = items.size() - 1;
        while (i > -1) {
            if (items.get(i).getViewType() == 2 || items.get(i).getViewType() == 3 || items.get(i).getViewType() == 4 || items.get(i).getViewType() == 5) {
                items.remove(i);
                notifyItemRemoved(i);
                host.getUIState().decrement();
                if (i < lastExpanderPosition) {
                    newPosition--;
                }
            }
            i--;
        }
        return newPosition;
    }
    
    public void clearSelectedMonth() {
        Point location = host.getUIState().getLastClickedPoint();
        // x is the expiry row index and y the month index within it; a negative coordinate means
        // no month was chosen. x must still index an expiry row, which holds when only rows below
        // that expiry have been removed.
        if (location.x > -1 && location.y > -1) ((ExpiryItem) items.get(location.x)).getMonths().get(location.y).setSelected(false);
    }
    
    /**
     * Rebuilds the inserted rows from a saved ClickCounter. The chosen month comes from the saved
     * point, and the selected contract is searched among months flagged expanded. The count is
     * reset to zero and incremented for each row added, so it ends matching the rows present.
     * Every item is cast to ExpiryItem, so this must run while the list holds only expiry rows.
     */
    public final void restoreSelection(ClickCounter savedState) {
        Point location = savedState.getLastClickedPoint();
        int savedStateCount = savedState.getCount();
        savedState.setCount(0);
        if (location.x > -1 && location.y > -1) {
            chosenMonth = ((ExpiryItem) items.get(location.x)).getMonths().get(location.y);
            chosenMonth.setSelected(true);
            for (ListItem i : items) {
                for (MonthItem m : ((ExpiryItem) i).getMonths()) {
                    if (m.isExpanded()) {
                        expandedMonth = m;
                        for (ContractItem ci : m.getContracts()) {
                            if (ci.isSelected()) {
                                selectedContract = ci;
                                break;
                            }
                        }
                        // Falls back to the extra contracts when no regular contract of this month
                        // is selected.
                        if (selectedContract == null) {
                            for (ContractItem gi : m.getExtraContracts()) {
                                if (gi.isSelected()){
                                    selectedContract = gi;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Populate nested contracts in UI
            ArrayList<ContractItem> monthContracts = chosenMonth.getContracts();
            // Contracts go right below the expiry row, from location.x + 1 onward.
            for (int i = 0; i < monthContracts.size(); i++) {
                items.add(location.x + 1 + i, monthContracts.get(i));
                savedState.increment();
            }
            ArrayList<ContractItem> guides = chosenMonth.getExtraContracts();
            if (guides != null && !guides.isEmpty()) {
                // The saved count covered the contracts plus one expander, so anything beyond that
                // means the extras were shown. Example: 3 contracts and 2 extras saved as 6 rows
                // gives 6 > 4, restoring the extras and an expanded expander (type 4); a saved 4
                // restores only a collapsed expander (type 3).
                if (savedStateCount > monthContracts.size() + 1) {
                    // Must place extra contracts after the month contracts
                    for (int j = 0; j < guides.size(); j++) {
                        // Offset by monthContracts.size(), 1 for the expiry row itself and j for already added items
                        items.add(location.x + monthContracts.size() + 1 + j, guides.get(j));
                        savedState.increment();
                    }
                    // Offset by monthContracts.size(), 1 for the expiry row itself and guides size for added items
                    items.add(location.x + monthContracts.size() + guides.size() + 1, new ListItem(4));
                    savedState.increment();
                } else {
                    items.add(location.x + monthContracts.size() + 1, new ListItem(3));
                    savedState.increment();
                }
            } else {
                // With no extra contracts the expander row is still added, but as type 5, which
                // binds hidden.
                items.add(location.x + monthContracts.size() + 1, new ListItem(5));
                savedState.increment();
            }
        }
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }
    
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public void onNestedContractClicked(int expiryPosition, int position) {
        // Handles a month click in the expiry row at expiryPosition. Old inserted rows are removed
        // first. clearSelectedMonth can run afterwards because the old point's expiry row only had
        // rows removed below it, so it keeps its index. The clicked expiry's new index is then
        // stored with the month index as the last clicked point.
        int newExpiryPosition = removeExpandedRows(expiryPosition);
        clearSelectedMonth();
        chosenMonth = ((ExpiryItem) items.get(newExpiryPosition)).getMonths().get(position);
        chosenMonth.setSelected(true);
        // Refreshes all month lists so only the new month shows its selection marker.
        for (MonthAdapter adapter : monthAdapters) adapter.notifyDataSetChanged();
        host.getUIState().setLastClickedPoint(new Point(newExpiryPosition, position));
        ArrayList<ContractItem> dataGroup = chosenMonth.getContracts();
        // Example: an expiry at 4 whose month has 3 contracts puts them at 5, 6 and 7 and the
        // expander at 8, then scrolls to 8.
        for (int i = 0; i < dataGroup.size(); i++) {
            items.add(newExpiryPosition + 1 + i, dataGroup.get(i));
            notifyItemInserted(newExpiryPosition + 1 + i);
            host.getUIState().increment();
        }
        ArrayList<ContractItem> guides = chosenMonth.getExtraContracts();
        // Expander goes after the contracts, offset by 1 for the expiry row itself
        items.add(dataGroup.size() + newExpiryPosition + 1, new ListItem(guides != null && !guides.isEmpty() ? 3 : 5));
        notifyItemInserted(dataGroup.size() + newExpiryPosition + 1);
        host.getUIState().increment();
        // Must scroll to show contracts below already, thats why + 1
        host.scrollTo(newExpiryPosition + dataGroup.size() + 1);
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContractItem item;
        SimpleDateFormat dateFormat;
        // Type 1 never reaches this adapter, since months live in the nested lists; unmatched
        // types bind nothing.
        switch (items.get(position).getViewType()) {
            case 0 :
                bindExpiry((ExpiryHolder) holder, (ExpiryItem)items.get(position), position);
                break;
            case 2 :
                dateFormat = DateFormats.DATE_FORMAT;
                item = (ContractItem) items.get(position);
                ContractHolder contractHolder = ((ContractHolder) holder);
                contractHolder.getStartDateView().setText(dateFormat.format(item.getStartDate()));
                contractHolder.getEndDateView().setText(dateFormat.format(item.getEndDate()));
                TextView title = contractHolder.getTitleView();
                TextView subtitle = contractHolder.getSubtitleView();
                // Text is cleared as well as hidden because holders are recycled between
                // contracts; the title view shows the item's subtitle and the subtitle view shows
                // its detail.
                if (item.getSubtitle() != null) {
                    title.setText(item.getSubtitle());
                    title.setVisibility(View.VISIBLE);
                } else {
                    title.setText("");
                    title.setVisibility(View.GONE);
                }
                if (item.getDetail() != null) {
                    subtitle.setText(item.getDetail());
                    subtitle.setVisibility(View.VISIBLE);
                } else {
                    subtitle.setText("");
                    subtitle.setVisibility(View.GONE);
                }
                break;
            case 3 :
                // A collapsed expander sets its holder to expanded = true, so a click asks
                // onExpanderClicked to expand; type 4 does the reverse.
                ExpanderHolder meHolder = (ExpanderHolder) holder;
                meHolder.setExpanded(true);
                meHolder.getChevron().setDirection(Chevron.Direction.DOWN);
                meHolder.getLabelView().setText(StringIds.expand_contracts);
                meHolder.getContainer().setVisibility(View.VISIBLE);
                break;
            case 4 :
                ExpanderHolder exHolder = (ExpanderHolder) holder;
                exHolder.setExpanded(false);
                exHolder.getChevron().setDirection(Chevron.Direction.UP);
                exHolder.getLabelView().setText(StringIds.collapse_contracts);
                exHolder.getContainer().setVisibility(View.VISIBLE);
                break;
            case 5 :
                // Type 5 keeps the row in the list but hides its clickable container.
                ExpanderHolder eHolder = (ExpanderHolder) holder;
                eHolder.getContainer().setVisibility(View.GONE);
                break;
            default :
                break;
        }  
    }
    
    private void bindExpiry(ExpiryHolder holder, ExpiryItem item, int hostPosition) {
        holder.getTitleView().setText(DateFormats.monthFormat.format(item.getExpiry()).toUpperCase());
        holder.getDateView().setText(DateFormats.dayFormat.format(item.getExpiry()));
        holder.getYearView().setText(DateFormats.yearFormat.format(item.getExpiry()));
        int lastPoint = host.getUIState().getLastClickedPoint().x;
        // Rows after the last clicked expiry add the counter's count to their parity. Example:
        // with last clicked x = 2 and count 4, an expiry at 7 tests 11, which is odd, so it is
        // highlighted; an expiry at 1 tests 1 and is highlighted too.
        holder.setHighlighted(((hostPosition > lastPoint ? hostPosition + host.getUIState().getCount() : hostPosition) % 2 != 0));
        MonthAdapter adapter = (MonthAdapter) holder.getMonthList().getAdapter();
        List<MonthItem> monthItems = item.getMonths();
        // A recycled holder keeps its adapter and only receives the new months; otherwise a new
        // adapter is created and tracked so selection changes can refresh it.
        if (adapter != null) {
            adapter.setMonths(monthItems);
        } else {
            adapter = new MonthAdapter(monthItems, holder);
            monthAdapters.add(adapter);
        }
        holder.getMonthList().setAdapter(adapter);
        // Restores the month list scroll that was saved for this expiry through
        // onScrollStateSaved.
        holder.getLayoutManager().onRestoreInstanceState(((ExpiryItem) items.get(hostPosition)).getScrollState());
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 3, 4 and 5 share one holder class, which onBindViewHolder configures per type;
        // type 1 and any other type throw.
        switch (viewType) {
            case 0 :
                return new ExpiryHolder((RelativeLayout)LayoutInflater.from(parent.getContext()).inflate(LayoutIds2.expiry_item, parent, false), parent.getContext(), this);
            case 2 :
                return new ContractHolder((RelativeLayout)LayoutInflater.from(parent.getContext()).inflate(LayoutIds2.contract_item, parent, false), this);
            case 3 :
            case 4 :
            case 5 :
                return new ExpanderHolder((RelativeLayout)LayoutInflater.from(parent.getContext()).inflate(LayoutIds2.contract_expander, parent, false), this);
            default :
                throw new IllegalArgumentException("Unknown view type: "+viewType);
        }
    }

    // ContractClickListener
    @Override
    public void onContractClicked(int position) {
        // Requires chosenMonth, which is set whenever contract rows exist. The previously expanded
        // month is collapsed and the chosen one expanded, so restoreSelection can later find the
        // selected contract through that flag.
        if (expandedMonth != null) expandedMonth.setExpanded(false);
        chosenMonth.setExpanded(true);
        Point location = host.getUIState().getLastClickedPoint();
        // Read from the last clicked point, which onNestedContractClicked set to the chosen month.
        expandedMonth = ((ExpiryItem) items.get(location.x)).getMonths().get(location.y);
        for (MonthAdapter adapter : monthAdapters) adapter.notifyDataSetChanged();
        // The previous contract is unselected and its row rebound before the clicked one is
        // marked.
        if (selectedContract != null) {
            selectedContract.setSelected(false);
            int oldPosition = items.indexOf(selectedContract);
            if (oldPosition > -1) notifyItemChanged(oldPosition);
        }
        ContractItem clickedItem = (ContractItem) items.get(position);
        clickedItem.setSelected(true);
        notifyItemChanged(position);
        selectedContract = clickedItem;
        host.onContractChosen((ContractItem) items.get(position));
    }
}
