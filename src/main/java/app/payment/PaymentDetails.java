/*
 * Mutable holder for a payment type and up to three string values. It is passed between components
 * as a Parcel and read by PreauthorizeAction to make the preauthorize call.
 */
package app.payment;

import AlvoVik.PaymentType;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentDetails implements Parcelable {
  public PaymentType type;
  public String primaryValue;
  public String secondaryValue;
  public String tertiaryValue;

  public String getSecondaryValue() {
    return secondaryValue;
  }

  public void setSecondaryValue(String secondaryValue) {
    this.secondaryValue = secondaryValue;
  }

  public String getPrimaryValue() {
    return primaryValue;
  }

  public void setPrimaryValue(String primaryValue) {
    this.primaryValue = primaryValue;
  }

  public String getTertiaryValue() {
    return tertiaryValue;
  }

  public void setTertiaryValue(String tertiaryValue) {
    this.tertiaryValue = tertiaryValue;
  }

  @Deprecated
  public PaymentType getType() {
    return type;
  }

  public PaymentDetails(PaymentType type) {
    this.type = type;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // type must be non-null. It is written as an enum ordinal, so PaymentType must have the same
    // constant order when the Parcel is read.
    dest.writeInt(type.ordinal());
    dest.writeStringArray(new String[]{primaryValue, secondaryValue, tertiaryValue});
  }

  private PaymentDetails(Parcel in) {
    // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
    this.type = PaymentType.values()[in.readInt()];
    // readStringArray fills the given array in place, so its length must match the three strings
    // writeToParcel wrote.
    String[] stringArray = new String[3];
    in.readStringArray(stringArray);
    this.primaryValue = stringArray[0];
    this.secondaryValue = stringArray[1];
    this.tertiaryValue = stringArray[2];
  }

  public static final Creator<PaymentDetails> CREATOR = new Creator<PaymentDetails>() {
    @Override
    public PaymentDetails createFromParcel(Parcel source) {
      return new PaymentDetails(source);
    }

    @Override
    public PaymentDetails[] newArray(int size) {
      return new PaymentDetails[size];
    }
  };
}
