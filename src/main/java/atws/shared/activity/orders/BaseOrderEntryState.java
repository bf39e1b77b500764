/*
 * Holds the state of one order entry control (side code, enabled flag, a flag array, the order
 * type drop-down mode and the control type) and carries it through an Android Parcel.
 * writeToParcel and the Parcel constructor must keep the same field order: side char, enabled int,
 * boolean array, mode ordinal, control type name. Absent values are written as sentinels (empty
 * array, Integer.MAX_VALUE, null string), and the constructor maps them back to null or to
 * BasicMode.
 */
package atws.shared.activity.orders;

import android.os.Parcel;
import android.os.Parcelable;

import utils.CommonUtils2;

/**
 * Saves data for the "state" aspect of an order.
 */
public abstract class BaseOrderEntryState implements Parcelable {

  public boolean enabled;
  public char sideCode;
  public boolean[] flagArray;
  public BaseOrderEntryDataHolder.OrderTypeDropDownMode orderTypeMode = BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode;
  public BaseOrderEntryDataHolder.ControlType controlType;

  public BaseOrderEntryState() {
    // '\0' is the value for "no side set"; it round-trips through the one-element char array.
    sideCode = '\0';
  }

  public static int booleanToInt(boolean value) {
    return value ? 1 : 0;
  }

  public static boolean readBoolean(Parcel in) {
    return in.readInt() == 1;
  }

  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  public boolean isEnabled() { return enabled; }

  public BaseOrderEntryDataHolder.ControlType getControlType() { return controlType; }

  public void setControlType(BaseOrderEntryDataHolder.ControlType ct) {
    this.controlType = ct;
  }

  public void setFlagArray(boolean[] flagArray) {
    this.flagArray = flagArray;
  }

  public boolean[] getFlagArray() { return flagArray; }

  public BaseOrderEntryDataHolder.OrderTypeDropDownMode getOrderTypeMode() {
    return orderTypeMode;
  }

  public void setOrderTypeMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode orderTypeMode) {
    this.orderTypeMode = orderTypeMode;
  }

  public char getSideCode() { return sideCode; }

  public void setSideCode(char value) { sideCode = value;  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeCharArray(new char[] { sideCode });
    out.writeInt(booleanToInt(enabled));
    // A null array is written as an empty one, and the reader turns an empty array back into null,
    // so null and empty are the same after a round trip.
    out.writeBooleanArray(flagArray == null ? new boolean[0] : flagArray);
    // The mode travels as its ordinal, so the encoding depends on the enum's declaration order;
    // Integer.MAX_VALUE stands for a null mode.
    out.writeInt(orderTypeMode != null ? orderTypeMode.ordinal() : Integer.MAX_VALUE);
    out.writeString(controlType != null ? controlType.name() : null);
  }

  public BaseOrderEntryState(Parcel in) {
    orderTypeMode = BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode;
    char[] array = new char[1];
    // readCharArray needs an array of the same length that was written, which is one element.
    in.readCharArray(array);
    sideCode = array[0];
    enabled = readBoolean(in);
    boolean[] temp = in.createBooleanArray();
    flagArray = temp == null || temp.length <= 0 ? null : temp;

    int intValue = in.readInt();
    // The sentinel does not restore null: a null mode written out comes back as BasicMode.
    orderTypeMode = intValue != Integer.MAX_VALUE
        ? BaseOrderEntryDataHolder.OrderTypeDropDownMode.values()[intValue]
        : BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode;
    String strValue = in.readString();
    // A null or empty string leaves controlType null; any other text is resolved by name with
    // valueOf.
    controlType = CommonUtils2.isNotEmpty(strValue) ? BaseOrderEntryDataHolder.ControlType.valueOf(strValue) : null;
  }
}
