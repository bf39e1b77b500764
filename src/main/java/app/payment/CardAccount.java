/*
 * Wraps a DebitCard together with a masked form of its id for display, and carries both across
 * Android Parcels. Each constructor computes the masked string once from the id. The enabled flag
 * is read and written straight through to the wrapped card, so setEnabled changes the DebitCard
 * itself.
 */
package app.payment;

import android.os.Parcel;
import android.os.Parcelable;

import lorvavia.core.DebitCard;

import utils.CommonUtils2;

public class CardAccount implements Parcelable {
  public final DebitCard account;
  public String maskedNumber;

  public CardAccount(DebitCard debitCard) {
    account = debitCard;
    maskedNumber = mask(debitCard.id);
  }

  public CardAccount(String cardAccountId, boolean isActive) {
    account = new DebitCard(cardAccountId, isActive);
    maskedNumber = mask(cardAccountId);
  }

  public CardAccount(CardAccount cardAccount) {
    this(cardAccount.account); // shares the same DebitCard reference
  }
  /**
   * Replaces a leading run of characters with 'x': half the length rounded down, or seven for
   * 12-character ids. For "123456" this gives "xxx456", and for "12345" it gives "xx345". Input
   * that CommonUtils2.isNotEmpty rejects is returned unchanged.
   */
  public static String mask(String id) {
    if (CommonUtils2.isNotEmpty(id)) {
      int length = id.length();
      int x = length / 2;
      if (length == 12) { // 12-character IDs get their first 7 characters masked
        x = 7;
      }
      StringBuilder sb = new StringBuilder(id);
      for (int i = 0; i < x; i++) {
        sb.setCharAt(i, 'x');
      }
      id = sb.toString();
    }
    return id;
  }
  public boolean isEnabled() {
    return account.enabled;
  }
  public String getMaskedNumber() {
    return maskedNumber;
  }
  public String getId() {
    return account.id;
  }
  public void setEnabled(boolean b) {
    account.enabled = b;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The id must be written before the enabled byte, because the Parcel constructor reads them in
    // that order.
    dest.writeString(this.account.id);
    dest.writeByte((byte) (account.enabled ? 1 : 0));
  }
  private CardAccount(Parcel in) {
    String id = in.readString();
    boolean selectedState = in.readByte() != 0;
    this.account = new DebitCard(id, selectedState);
    maskedNumber = mask(account.id);
  }

  public static final Creator<CardAccount> CREATOR = new Creator<CardAccount>() {
    @Override
    public CardAccount createFromParcel(Parcel source) {
      return new CardAccount(source);
    }

    @Override
    public CardAccount[] newArray(int size) {
      return new CardAccount[size];
    }
  };
}
