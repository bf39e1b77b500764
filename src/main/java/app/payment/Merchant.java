/*
 * Display model for a merchant entry, Parcelable so it can pass between Android components. The
 * constructor keeps the raw name and derives a display name that swaps the standard purchase label
 * for a localized string. It also formats the timeout as a duration.
 */
package app.payment;

import android.os.Parcel;
import android.os.Parcelable;

import lorvavia.core.MerchantEntry;

import app.ids.StringIds;

import app.resources.AndroidResources;

import common.BaseUtils;
import utils.DateTimeUtils;

public class Merchant implements Parcelable {
  public static final Creator<Merchant> CREATOR = new Creator<Merchant>() {
    @Override
    public Merchant createFromParcel(Parcel source) {
      return new Merchant(source);
    }

    @Override
    public Merchant[] newArray(int size) {
      return new Merchant[size];
    }
  };
  public static String defaultDescription = "standard purchase";
  public final String name;
  public final String displayName;
  public final String timeout;

  public String getDisplayName() {
    return displayName;
  }

  public String getTimeout() {
    return timeout;
  }

  public String getName() {
    return name;
  }

  public boolean isDisplayNameChanged() {
    // Compares references. localize returns the same object when it substitutes nothing, so this
    // is true only after a resource string was swapped in.
    return name != displayName;
  }

  public Merchant(MerchantEntry e) {
    this.name = e.name;
    this.displayName = localize(name, e.standard);
    // e.timeout is multiplied by 1000 before formatting, so 90 becomes 90000 ms. A null result is
    // logged and kept as the timeout.
    this.timeout = DateTimeUtils.formatDuration(e.timeout * 1000L);
    if (this.timeout == null) {
      BaseUtils.logWarning("Expiration period (timeout) is "+e.timeout+"ms for "+e.name+" merchant.");
    }
  }

  public final String localize(String name, boolean standardMerchant) {
    if (standardMerchant && defaultDescription.equalsIgnoreCase(name)) {
      name = AndroidResources.getString(StringIds.STANDARD_PURCHASE);
    }
    return name;
  }

  @Override
  public String toString() {
    return displayName;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  private Merchant(Parcel in) {
    this.name = in.readString();
    String aDisplayName = in.readString();
    this.timeout = in.readString();
    this.displayName = (aDisplayName != null) ? aDisplayName : name;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.name);
    // An unchanged display name is written as null. The Parcel constructor then falls back to
    // name, reusing the same reference, so isDisplayNameChanged stays false after the round trip.
    String displayName = null;
    if (isDisplayNameChanged()) {
      displayName = this.displayName;
    }
    dest.writeString(displayName);
    dest.writeString(this.timeout);
  }
}
