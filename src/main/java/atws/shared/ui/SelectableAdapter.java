package atws.shared.ui;

import android.graphics.Point;
import android.util.SparseIntArray;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import utils.CommonUtils2;

/**
 * RecyclerView.Adapter implementation with selection capabilities (single or multiple).
 * It also supports handling of the items clicks.
 * <p>
 * Allows client to specify min and max items to be activated (selected or checked).
 * If min count == max count == 1 then only one item can be added and if the second added
 * item will be added then the first will be deactivated.
 * Otherwise we will deactivate the oldest added item.
 * <p>
 * Designed to work with the {@link SelectableViewHolder} typed objects.
 */
public abstract class SelectableAdapter<VH extends SelectableAdapter.SelectableViewHolder, D> extends RecyclerView.Adapter<VH> {


  /**
   * Selected positions mapped to their selection IDs and back.
   * IDs grow with every new selection, so the ID order keeps the selection order.
   */
  public SparseIntArray positionToId = new SparseIntArray();
  /**
   * Inverse of positionToId; its keys are IDs, so index 0 always holds the oldest live selection.
   * Both maps must be updated together.
   */
  public SparseIntArray idToPosition = new SparseIntArray();

  /**
   * Next selection ID; starts above Integer.MIN_VALUE, which marks a missing entry.
   * */
  public int nextId = Integer.MIN_VALUE + 1;


  /**
   * List of the saved RecyclerView in order to support simple redraws of the items.
   */
  public final List<RecyclerView> recyclerViews;

  /**
   * Number of items to be activated
   * minimum/maximum
   */
  public final int activeCountMin;
  /**
   * When the selection is full, a new one evicts the oldest; with max 0 toggleSelections does
   * nothing at all.
   */
  public final int activeCountMax;


  public OnItemClickListener<D> itemClickListener;
  public OnSelectionChangedListener selectionListener;

  /**
   * Despite the name, SelectionDataObserver.onChanged clears selections only when this is false.
   */
  public final boolean clearOnDataChange;


  public SelectableAdapter() {
    // default is single selection
    this(1, 1);
  }

  /**
   * It's same as {@link #SelectableAdapter(int, int, boolean)} with preset clearOnDataChange = false
   */
  public SelectableAdapter(int activeCountMin, int activeCountMax) {
    this(activeCountMin, activeCountMax, false);
  }

  /**
   * @param activeCountMin   -- min number of selectable items in the adapter
   * @param activeCountMax   -- max number of selectable items in the adapter
   * @param clearOnDataChange -- client preference for clearing the selections on the adapter data change
   */
  public SelectableAdapter( int activeCountMin, int activeCountMax, boolean clearOnDataChange) {
    if (activeCountMin > activeCountMax) {
      // Equal bounds are allowed; 1,1 gives single selection where a click on another item moves
      // the selection.
      throw new IllegalArgumentException("activeCountMin == " + activeCountMin + " is more than activeCountMax ==" + activeCountMax);
    }

    // Registered in the constructor so selections follow inserts, removes and moves from the first
    // notification on.
    registerAdapterDataObserver(new SelectionDataObserver());
    this.activeCountMin = activeCountMin;
    this.activeCountMax = activeCountMax;
    this.clearOnDataChange = clearOnDataChange;

    // assume that there will be one recyclerView initially
    // taking care of it
    recyclerViews = new ArrayList<>(1);
  }

  /**
   * Clear all selections
   *
   * @return true if something was cleared
   */
  public boolean clearAllSelections() {
    if (positionToId.size() == 0) {
      return false;
    }
    for (int i = 0; i < positionToId.size(); i++) {
      // Redraws each item as unselected before the maps are emptied, since the positions come from
      // positionToId.
      refreshItemState(positionToId.keyAt(i), false);
    }
    clearSelectionState();
    return true;
  }

  /**
   * Clear all selections
   */
  public final void clearSelectionState() {
    positionToId.clear();
    idToPosition.clear();
  }

  /**
   * The subclass hook runs before the external listener. Either array may be null or empty.
   */
  public final void notifySelectionChanged(int[] added, int[] removed) {
    onSelectionChanged(added, removed);
    if (selectionListener != null) {
      selectionListener.onSelectionChanged(this, added, removed);
    }
  }


  /**
   * If this adapter is single selection then this method will return the selected data item.
   *
   * @return the single selected data item, or null if no such
   * @throws UnsupportedOperationException if this adapter is not single selection
   */
  public D getSelectedItem() {
    if (activeCountMax != 1) {
      throw new UnsupportedOperationException(
          "Can not get THE selected item if maximum number of selected items is "
              + activeCountMax);
    }

    List<D> selectedItems = getSelectedItems();
    // getSelectedItems returns null rather than an empty list when nothing is selected.
    return (selectedItems == null || selectedItems.isEmpty()) ? null : selectedItems.get(0);
  }

  public List<D> getSelectedItems() {
    if (positionToId.size() > 0) {
      ArrayList<D> result = new ArrayList<>(positionToId.size());
      for (int i = 0; i < positionToId.size(); i++) {
        // Items come in ascending position order, not selection order.
        result.add(getItem(positionToId.keyAt(i)));
      }
      return result;
    } else {
      return null;
    }
  }

  /**
   * @param position -- adapter position for the data item.
   * @return data item at the given position
   */
  public abstract D getItem(int position);


  /**
   * Returns item position for a given data item in the data list.
   * @param item -- item from the data set which contains the rows of the adapter
   * @return -1 if not found
   */
  public abstract int indexOfItem(D item);


  public int[] getSelectedPositionsArray() {
    if (positionToId.size() > 0) {
      int[] result = new int[positionToId.size()];
      for (int i = 0; i < positionToId.size(); i++) {
        result[i] = positionToId.keyAt(i);
      }
      return result;
    } else {
      // Null, not an empty array, when nothing is selected; toggleSelections passes this on as the
      // removed positions.
      return null;
    }
  }

  public boolean isSelected(int position) {
    return positionToId.indexOfKey(position) >= 0;
  }

  @Override
  public void onBindViewHolder(VH holder, int position) {
    // Rebinding restores the selected look for recycled holders, as refreshItemState may only
    // notify a change.
    holder.setSelectedState(positionToId.indexOfKey(position) >= 0);
    // this is for the usage of the "hero" views
    if (holder.selectableView != null) {
      // The position becomes the transition name, so it is unique per item and changes when items
      // shift.
      ViewCompat.setTransitionName(holder.selectableView, Integer.toString(position));
    }
  }

  // handles an item click: toggles its selection and notifies the click listener
  public final void handleItemClick(int position, View v) {
    if (position == RecyclerView.NO_POSITION) {
      return;
    }
    D data = getItem(position);
    // The hook sees the item before its selection toggles; the listener sees it after.
    onItemClicked(position, data);
    toggleSelections(position);
    if (itemClickListener != null) {
      itemClickListener.onItemClick( this, data, v);
    }
  }


  public void onItemClicked(int position, D data) {
  }

  /**
   * Simple toggling of the single selection.
   *
   * @param position in adapter
   * @param changed -- object to be updated with added/removed positions,
   *                   points of coordinates are used in the following way:
   *                   x -- added index (which could be -1 if nothing wsa added),
   *                   y - removed index (which could be -1 if nothing wsa removed),
   *                   hence same object could contain both -- added and removed values
   * @return true if something was changed (selection count will be increased or decreased)
   */
  public final boolean toggleSelection(int position, Point changed ) {
    // Reset first so callers can read -1 for "nothing changed" on every return path.
    changed.set( -1, -1);

    if (position >= getItemCount() || position < 0) {
      return false;
    }

    // Integer.MIN_VALUE is the "not selected" default, which is why nextId never takes that value.
    int id = positionToId.get(position, Integer.MIN_VALUE);
    // if not selected yet
    if (id <= Integer.MIN_VALUE) {
      // if list is full
      if (positionToId.size() >= activeCountMax) {
        // get the first (in time) selected position
        int removePosition = idToPosition.valueAt(0);
        positionToId.delete(removePosition);
        idToPosition.removeAt(0);
        refreshItemState(removePosition, false);
        changed.y = removePosition;
      }

      // add position
      positionToId.put(position, nextId);
      // append is valid because nextId is larger than every existing key, keeping idToPosition
      // sorted.
      idToPosition.append(nextId, position);
      refreshItemState(position, true);
      nextId++;
      changed.x = position;
      return true;
    } else {
      // deselect the item, only if doesn't go out of the minimum selectable items
      // nb: mind a size increase as the counter and size have different base - 1 and 0 respectively
      if (positionToId.size() > activeCountMin) {
        positionToId.delete(position);
        idToPosition.delete(id);
        refreshItemState(position, false);
        changed.y = position;
        return true;
      }
    }
    return false;
  }

  public final void toggleSelections(int ... positions) {
    if (activeCountMax > 0) {
      boolean changed;
      int [] added = null;
      int [] removed = null;
      if( positions == null ){
        // Captured before clearing, as clearAllSelections empties the maps.
        removed = getSelectedPositionsArray();
        changed = clearAllSelections();
      } else {

        int [] addedArr = new int[positions.length];
        int [] removedArr = new int[positions.length];
        int addedCount = 0;
        int removedCount = 0;

        changed = false;
        Point p = new Point();
        for (int i = 0; i < positions.length; i++) {
          // The same Point is reused; toggleSelection resets it each call. Out-of-range positions,
          // including -1 from indexOfItem, are skipped.
          changed |= toggleSelection(positions[i], p);
          if( p.x >= 0 ){
            addedArr[addedCount++] = p.x;
          }
          if( p.y >= 0 ){
            removedArr[removedCount++] = p.y;
          }
        }

        // Trims the arrays to the counts; e.g. three positions with one eviction give added of 3
        // and removed of 1.
        added = Arrays.copyOf(addedArr, addedCount);
        removed = Arrays.copyOf(removedArr, removedCount);
      }

      if( changed ){
        notifySelectionChanged( added, removed );
      }
    }
  }

  public void setItemClickListener(OnItemClickListener<D> itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  /**
   * Set selection listener
   *
   * @param selectionListener -- listener to be set in order to get notifications of the added/removed selections
   */
  public void setSelectionListener(OnSelectionChangedListener selectionListener) {
    this.selectionListener = selectionListener;
  }

  /**
   * If this adapter is single selection then this method will select specified data item.
   * <p>
   * /!\ In the REALLY rare case if the data list has the same, meaning equal, data items then
   * we should fix this algorithm to select ONLY ONE item corresponding to the data item.
   *
   * @param data the item to be selected in this single selection adapter
   * @throws UnsupportedOperationException if this adapter is not single selection
   */
  public void setSelectedItem(D data) {
    if (activeCountMax != 1) {
      throw new UnsupportedOperationException(
          "Can not set THE selected item if maximum number of selected items is "
              + activeCountMax);
    }

    if (data != null) {
      int position = indexOfItem(data);
      if (position != -1) {
        // A single-selection toggle: if data is already selected and min is 0, this deselects it.
        toggleSelections(position);
      } else {
        CommonUtils2.logDebug("Couldn't select item, because no item found in adapter for data = " + data);
      }
    } else {
      toggleSelections((int[])null); // just clear all of the selections
    }
  }

  /**
   * Sets the items selections.
   *
   * @param data list of the item to be selected in this selection adapter
   *
   *             <p/>
   *             /!\ in the REALLY rare case if the data list has the same, meaning equal, data items then
   *             we should fix this algorithm to select ONLY ONE item corresponding to the data item.
   */
  public void setSelectedItems(List<D> data) {
    if (data != null) {
      int len = data.size();
      int[] positions = new int[len];
      Iterator<D> it = data.iterator();
      for (int i = 0; i < len; i++) {
        D d = it.next();
        positions[i] =  indexOfItem(d);
      }
      // Each position is toggled, so items already selected are deselected rather than kept.
      toggleSelections(positions);
    } else {
      toggleSelections((int[])null); // just clear all of the selections
    }
  }

  /**
   * Toggles the selection of the passed positions; null clears all of the selections.
   */
  public void setSelectedPositions(int ...positions) {
    toggleSelections(positions);
  }

  /**
   * Update the state of the view holder for the provided position
   * @param position -- position in the adapter
   * @param activated -- to be selected or not
   */
  public final void refreshItemState(int position, boolean activated) {
    for (RecyclerView recyclerView : recyclerViews) {
      RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
      if (viewHolder == null) {
        // if current position doesn't have any view holder attached - fallback to notify the item change
        notifyItemChanged(position);
        // Stops after the first view without a holder; notifyItemChanged already rebinds every
        // attached view.
        break;
      }
      ((SelectableViewHolder) viewHolder).setSelectedState( activated );
    }
  }

  public void onSelectionChanged( int [] added, int[] removed) {
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    // Guards against adding the same view twice, which would double the redraw work.
    if (!recyclerViews.contains(recyclerView)) {
      recyclerViews.add(recyclerView);
    }
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    recyclerViews.remove(recyclerView);
  }

  public class SelectionDataObserver extends RecyclerView.AdapterDataObserver {

    @Override
    public void onChanged() {
      // reset all selections
      if (!clearOnDataChange) {
        clearSelectionState();
      }
    }

    // we should update selections positions and retain their IDs
    // in case if new items were inserted (by whatever reason)
    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
      // Only positions at or after positionStart shift; with no such selection there is nothing to
      // do.
      if (positionToId.size() > 0 && positionStart <= positionToId.keyAt(positionToId.size() - 1)) {
        int index = positionToId.indexOfKey(positionStart);
        if (index < 0) {
          // conform to the SparseArray search result
          index = ~index;
        }
        // Entries are removed and re-added because SparseIntArray keys cannot be changed in place.
        int keysToMove = positionToId.size() - index;
        int[] newKeys = new int[keysToMove];
        int[] newVals = new int[keysToMove];
        // removing at the same index shifts the next entry into it
        for (int i = 0; i < keysToMove; i++) {
          // Example: selected 5 with 2 inserted at 3 becomes 7.
          int newKey = positionToId.keyAt(index) + itemCount;
          int val = positionToId.valueAt(index);
          newKeys[i] = newKey;
          newVals[i] = val;
          positionToId.removeAt(index);
          idToPosition.put(val, newKey);
        }
        for (int i = 0; i < keysToMove; i++) {
          // there __should__ be no position/ID pair under the newly inserted positions,
          // assuming that the user didn't modify backing array in a weird state
          positionToId.append(newKeys[i], newVals[i]);
        }
      }
    }


    // we should update selections positions and retain their IDs
    // in case if the items were moved (by whatever reason)
    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
      int keysToMove = 0;
      int[] newKeys = null;
      int[] newVals = null;
      if (positionToId.size() > 0 && fromPosition <= positionToId.keyAt(positionToId.size() - 1)) {
        int fromIndex = positionToId.indexOfKey(fromPosition);
        if (fromIndex < 0) {
          // conform to the SparseArray search result
          fromIndex = ~fromIndex;
        }
        // Exclusive end of the moved range; toIndex is the first selection beyond it.
        int lastPosition = fromPosition + itemCount;
        int toIndex = positionToId.indexOfKey(lastPosition);
        if (toIndex < 0) {
          // conform to the SparseArray search result
          toIndex = ~toIndex;
        }
        int interval = toPosition - fromPosition;
        if (toIndex > fromIndex) {
          int from = fromIndex;
          int to = toIndex;
          keysToMove = to - from;
          newKeys = new int[keysToMove];
          newVals = new int[keysToMove];
          for (int i = from; i < to; i++) {
            // The shifted positions are taken before removal; e.g. moving from 2 to 6 maps a
            // selected 3 to 7.
            int newKey = positionToId.keyAt(i) + interval;
            int val = positionToId.valueAt(i);
            newKeys[i - from] = newKey;
            newVals[i - from] = val;
          }
        }
        // A move is modeled as remove then insert; the saved entries are put back afterwards so
        // their IDs survive.
        onItemRangeRemoved(fromPosition, itemCount);
      }
      onItemRangeInserted(toPosition, itemCount);
      if (keysToMove > 0) { // check if there is something to move
        for (int i = 0; i < newKeys.length; i++) {
          int newKey = newKeys[i];
          int val = newVals[i];
          positionToId.put(newKey, val);
          idToPosition.put(val, newKey);
        }
      }
    }

    // we should update all successive selections positions and retain their IDs
    // in case if the items were removed (by whatever reason)
    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
      int keysToMove = 0;
      int[] newKeys = null;
      int[] newVals = null;
      if (positionToId.size() > 0 && positionStart <= positionToId.keyAt(positionToId.size() - 1)) {
        int index = positionToId.indexOfKey(positionStart);
        if (index < 0) {
          // conform to the SparseArray search result
          index = ~index;
        }
        int toIndex = positionToId.indexOfKey(positionStart + itemCount);
        if (toIndex < 0) {
          // conform to the SparseArray search result
          toIndex = ~toIndex;
        }
        // Drops selections inside the removed range from both maps.
        for (int i = toIndex - index; i > 0; i--) {
          int val = positionToId.valueAt(index);
          positionToId.removeAt(index);
          idToPosition.delete(val);
        }
        if (index < positionToId.size()) {
          keysToMove = positionToId.size() - index;
          newKeys = new int[keysToMove];
          newVals = new int[keysToMove];
          // removing at the same index shifts the next entry into it
          for (int i = 0; i < keysToMove; i++) {
            // Example: selected 9 with 3 items removed at 2 becomes 6.
            int newKey = positionToId.keyAt(index) - itemCount;
            int val = positionToId.valueAt(index);
            newKeys[i] = newKey;
            newVals[i] = val;
            positionToId.removeAt(index);
            idToPosition.put(val, newKey);
          }
        }
      }
      if (keysToMove > 0) {
        for (int i = 0; i < keysToMove; i++) {
          // there __should__ be no position/ID pair under the newly inserted positions,
          // assuming that the user didn't modify backing array in a weird state
          positionToId.append(newKeys[i], newVals[i]);
        }
      }
    }
  }

  /**
   * Interface definition for a callback to be invoked when an item in this adapter has been clicked.
   */
  public interface OnItemClickListener<D> {

    /**
     * Callback method to be invoked when an item in this adapter has been clicked.
     * @param adapter -- where the click has occured.
     * @param dataItem -- data item for the clicked row
     * @param view The current view clicked
     */
    void onItemClick(SelectableAdapter adapter, D dataItem, View view);
  }

  /**
   * Interface definition for a callback to be invoked when selection status of an item
   * in this adapter has been changed.
   * (optional)
   */
  public interface OnSelectionChangedListener {

    /**
     * Callback method to be invoked when an item in this adapter has been changed.
     *
     * @param added -- positions of the newly selected items (null if all selections were cleared)
     * @param removed -- positions of the deselected items
     */
    void onSelectionChanged( SelectableAdapter adapter, int[] added, int [] removed);
  }

  /**
   * Base class for the ViewHolder used by this {@link SelectableAdapter}.
   * Provides all required basic utilities for the ViewHolder class.
   */
  static public class SelectableViewHolder extends RecyclerView.ViewHolder {

    public final View selectableView;
    public final SelectableAdapter adapter;

    // no separate selectable view
    public SelectableViewHolder(View itemView, SelectableAdapter adapter) {
      // Without a selectable view, clicks pass null as the view and no transition name is set.
      this( itemView, null, adapter );
    }

    public SelectableViewHolder(View itemView, View selectableView, SelectableAdapter adapter) {
      super(itemView);
      this.selectableView = selectableView;
      this.adapter = adapter;

      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onItemClickedInternal();
        }
      });
    }

    public void onItemClickedInternal() {
      // getAdapterPosition may be NO_POSITION during layout changes; handleItemClick ignores it.
      adapter.handleItemClick(getAdapterPosition(), selectableView);
    }


    /**
     * Default implementation of the selection state indication.
     * It just simply marks item as activated.
     * Derived classes might simply override this method in order to provide more custom version.
     */
    public void setSelectedState( boolean selected ){
      // The activated state lets state-list drawables show the selection.
      itemView.setActivated( selected );
    }

    /**
     * 0 disables drag and swipe for this holder in SwipeCallback.
     */
    public int getMovementFlags2() {
      return 0;
    }

    public void onSwiped2(int direction) {
    }



  }
  public static class SwipeCallback extends ItemTouchHelper.Callback{

    @Override
    public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder rvHolder, RecyclerView.ViewHolder d) {
      // Returning false refuses every drag move; only swipes are handled.
      return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
      // The cast requires every holder in the RecyclerView to be a SelectableViewHolder.
      return ((SelectableViewHolder)viewHolder).getMovementFlags2();
    }

    @Override public void onSwiped(RecyclerView.ViewHolder vh, int direction) {
      ((SelectableViewHolder)vh).onSwiped2(direction);
    }
  }
}
