/*
 * Order-entry state flags that survive Android parcelling: each flag has a public field, most also
 * have a getter and setter, and CREATOR rebuilds an instance from a Parcel. writeToParcel writes
 * the base state, then ten flags as ints and the label as a string. The Parcel constructor reads
 * them back in exactly the same order, which is what keeps each value in its own field.
 */
package app.lorrevik;

import utils.CommonUtils2;
import android.os.Parcel;
import android.os.Parcelable;

import atws.shared.activity.orders.BaseOrderEntryState;


public class OrderPreferences extends BaseOrderEntryState {

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean _locked) {
        locked = _locked;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isReduceOnly() {
        return reduceOnly;
    }

    public void setReduceOnly(boolean reduceOnly) {
        this.reduceOnly = reduceOnly;
    }

    public boolean isAllowShort() {
        return allowShort;
    }

    public void setAllowShort(boolean allowShort) {
        this.allowShort = allowShort;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isOutsideRth() {
        return outsideRth;
    }

    public void setOutsideRth(boolean outsideRth) {
        this.outsideRth = outsideRth;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * A new instance is visible and editable; every other flag starts false and the label null.
     */
    public boolean visible = true;
    public boolean locked;
    public boolean confirmed;
    public boolean reduceOnly;
    public boolean allowShort;
    public boolean outsideRth;
    public boolean saved;
    public boolean editable = true;
    public String label;
    public boolean pinned;
    public boolean hidden;

    public static final Parcelable.Creator<OrderPreferences> CREATOR = new Parcelable.Creator<OrderPreferences>() {
        @Override
        public OrderPreferences createFromParcel(Parcel in) {
            return new OrderPreferences(in);
        }

        @Override
        public OrderPreferences[] newArray(int size) {
            return new OrderPreferences[size];
        }
    };


    public OrderPreferences() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // The order differs from the field declarations (outsideRth before allowShort, hidden
        // before the label); the constructor must read in this same order.
        parcel.writeInt(booleanToInt(visible));
        parcel.writeInt(booleanToInt(locked));
        parcel.writeInt(booleanToInt(confirmed));
        parcel.writeInt(booleanToInt(reduceOnly));
        parcel.writeInt(booleanToInt(outsideRth));
        parcel.writeInt(booleanToInt(allowShort));
        parcel.writeInt(booleanToInt(saved));
        parcel.writeInt(booleanToInt(hidden));
        // A null or empty label is written as an empty string, and the constructor turns an empty
        // string back into null, so both arrive as null.
        parcel.writeString(CommonUtils2.isNotEmpty(label)?label:"");
        parcel.writeInt(booleanToInt(pinned));
        parcel.writeInt(booleanToInt(editable));
    }

    @Override
    public int describeContents() {
        // No file descriptors are parcelled, so there are no special contents to flag.
        return 0;
    }

    /**
     * Reads the base state, then each value in writeToParcel's order; adding a field means adding
     * it at the same spot in both.
     */
    public OrderPreferences(Parcel parcel) {
        super(parcel);
        visible = readBoolean(parcel);
        locked = readBoolean(parcel);
        confirmed = readBoolean(parcel);
        reduceOnly = readBoolean(parcel);
        outsideRth = readBoolean(parcel);
        allowShort = readBoolean(parcel);
        saved = readBoolean(parcel);
        hidden = readBoolean(parcel);
        final String parcelStr = parcel.readString();
        label = CommonUtils2.isEmptyText(parcelStr) ? null : parcelStr;
        pinned = readBoolean(parcel);
        editable = readBoolean(parcel);
    }


}
