/*
 * Presents the rows held by a DataModel owner as a list with a loading, empty or error state and
 * matching text. Item edits go straight to the owner's RowList and are then announced through
 * notifyChange with one of the static event codes; subclasses turn these into view updates. The
 * logger is built in the constructor from getTag(), so subclasses must be able to answer getTag()
 * before their own fields are set.
 */
package app.model;

import amc.table.ListState;
import app.text.Logger;
import utils.VectorList;

public abstract class ListModel {
    /**
     * These are the event codes passed as the first argument of notifyChange. The second argument
     * is the item index, the new size for a reset, or -1 for a clear.
     */
    public static int removeEvent = 0;
    public static int resetEvent = 1;
    public static int updateEvent = 2;
    public static int insertEvent = 3;
    public static int noLimit = Integer.MAX_VALUE;
    public String text = "";
    public ListState state = ListState.LOADING;
    public int pendingCount = 0;
    public final DataModel owner;
    public final Logger tag;

    public abstract String getEmptyText();

    public abstract void notifyChange(int i, int i2);

    public abstract void notifyChanges(int[] iArr);

    public abstract String getErrorText();

    public abstract String getLoadingText();

    public boolean isAutoUpdate() {
        return true;
    }

    public boolean isSortable() {
        return false;
    }

    public void onHide() {
    }

    public void onRefresh() {
    }

    public void onStop() {
    }

    public abstract String getTag();

    public ListModel(DataModel dataModel) {
        this.owner = dataModel;
        // getTag() is a subclass override, and here it is called before the subclass constructor
        // has run.
        this.tag = new utils.Logger(getTag() + "@" + hashCode());
    }

    public void addItem(VectorList vectorList) {
        getItems().addAllFrom(vectorList);
        // Appending is reported as one reset carrying the new size, not as separate inserts.
        notifySizeChanged();
    }

    public String getText() {
        return this.text;
    }

    public void updateItem(int i) {
        notifyChange(updateEvent, i);
    }

    public void updateItems(int[] iArr) {
        notifyChanges(iArr);
    }

    public void notifySizeChanged() {
        notifyChange(resetEvent, getItems().size());
    }

    public int getItemCount() {
        return getItems().size();
    }

    public ListState getState() {
        return this.state;
    }

    public void setState(ListState listState, String str) {
        this.state = listState;
        String str2 = "";
        // A supplied text replaces the state's default text. States other than loading, empty and
        // error get empty text.
        if (str != null) {
            this.text = str;
            return;
        }
        ListState listState2 = ListState.LOADING;
        if (listState == listState2) {
            str2 = getLoadingText();
        } else if (listState == ListState.EMPTY) {
            str2 = getEmptyText();
        } else if (listState == ListState.ERROR) {
            str2 = getErrorText();
        }
        this.text = str2;
    }

    public Logger getHandler() {
        return this.tag;
    }

    public int getMaxItems() {
        return noLimit;
    }

    public void clear() {
        getItems().removeAllElements();
        notifyChange(removeEvent, -1);
    }

    public void removeItem(int i) {
        // An out-of-range index is ignored and no notification is sent.
        if (i < getItemCount() && i >= 0) {
            getItems().removeElementAt(i);
            notifyChange(removeEvent, i);
        }
    }

    public RowList getItems() {
        return this.owner.getRows();
    }

    public DataModel getOwner() {
        return this.owner;
    }
}
