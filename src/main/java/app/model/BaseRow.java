/*
 * Holds the shared state of a table row: a data descriptor, a title, the selected, flagged and
 * busy flags, and an optional listener that is told of busy changes. Subclasses override the hooks
 * that return null or false here: key, extra, subtitle, child rows, column titles, header and
 * restriction. isEnabled2 combines the impact feature check with isRestricted, so a subclass that
 * overrides isRestricted also disables the row.
 */
package app.model;

import atws.shared.columnchooser.ColumnFlag;
import atws.shared.util.ResultCallback;
import control.AllowedFeatures;
import java.util.List;
import portfoliodata.Descriptor;

public abstract class BaseRow<T extends Descriptor, P> {
    public ResultCallback<Boolean> changeListener;
    public T data;
    public String title;
    public boolean selected = false;
    public boolean flagged = false;
    public boolean busy = false;

    public void setSelected(boolean z) {
        this.selected = z;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isEnabled2() {
        // The row is disabled in impact mode or when it is restricted.
        return !AllowedFeatures.isImpact() && !isRestricted();
    }

    public void setFlagged(boolean z) {
        this.flagged = z;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public T getData() {
        return this.data;
    }

    public void setData(T t) {
        this.data = t;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    /**
     * The title the edit screens show for the row.
     */
    public String getsTitle() {
        return getTitle();
    }

    public void setChangeListener(ResultCallback<Boolean> resultCallback) {
        this.changeListener = resultCallback;
    }

    public void updateBusy(boolean z) {
        // The flag is stored first and the listener then gets the same value. Calling setBusy
        // alone changes the flag without notifying anyone.
        setBusy(z);
        ResultCallback<Boolean> resultCallback = this.changeListener;
        if (resultCallback != null) {
            resultCallback.deliver(z);
        }
    }

    public void setBusy(boolean z) {
        this.busy = z;
    }

    public boolean isBusy() {
        return this.busy;
    }

    public String getColumnTitle(int i, ColumnFlag columnFlag) {
        // Falls back to the short title, which stays null unless a subclass overrides it.
        return getColumnShortTitle(i, columnFlag);
    }

    public P getKey2() {
        return null;
    }

    public Object getExtra() {
        return null;
    }

    public String getSubtitle() {
        return null;
    }

    public <RowType extends BaseRow> List<RowType> getChildRows() {
        return null;
    }

    public boolean isHeader() {
        return false;
    }

    public String getColumnShortTitle(int i, ColumnFlag columnFlag) {
        return null;
    }

    public boolean isRestricted() {
        return false;
    }
}
