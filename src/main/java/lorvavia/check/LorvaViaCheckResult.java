package lorvavia.check;

import AlvoVik.CheckRequest;
import AlvoVik.TransactionData;

import android.os.Parcel;
import android.os.Parcelable;

import directdebit.DirectDebitAccount;
import directdebit.DirectDebitRequest;
import directdebit.TransactionItem;

/**
 * One deposited check of an account. The owner account is not parcelled; it is set again after a
 * restore.
 */
public class LorvaViaCheckResult extends TransactionItem<CheckRequest> implements Parcelable {

    public LorvaViaCheckResult(CheckRequest data, DirectDebitAccount owner) {
        super(data, owner);
    }

    public LorvaViaCheckResult(Parcel in) {
        this(readCheck(in), (DirectDebitAccount) null);
    }

    @Override
    public int getViewType() {
        return 9;
    }

    @Override
    public String getTitle() {
        return m_data.checkNumber;
    }

    /**
     * The routing number printed on the check.
     */
    public String getTransactionId() {
        return m_data.routingNumber;
    }

    /**
     * The account number printed on the check.
     */
    public String getTicket() {
        return m_data.accountNumber;
    }

    public static void writeCheck(Parcel dest, CheckRequest data) {
        dest.writeLong(data.requestId);
        DirectDebitRequest.writeState(dest, data.state);
        dest.writeValue(data.amount);
        dest.writeString(data.currency);
        dest.writeLong(data.requestDate);
        dest.writeString(data.routingNumber);
        dest.writeString(data.accountNumber);
        dest.writeString(data.checkNumber);
    }

    public static CheckRequest readCheck(Parcel in) {
        long requestId = in.readLong();
        TransactionData.TransactionState state = DirectDebitRequest.readState(in);
        Float amount = (Float) in.readValue(Float.class.getClassLoader());
        String currency = in.readString();
        long requestDate = in.readLong();
        return new CheckRequest(requestId, state, amount, currency, requestDate, in.readString(), in.readString(), in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeCheck(dest, m_data);
    }

    public static final Creator<LorvaViaCheckResult> CREATOR = new Creator<LorvaViaCheckResult>() {
        @Override
        public LorvaViaCheckResult createFromParcel(Parcel in) {
            return new LorvaViaCheckResult(in);
        }

        @Override
        public LorvaViaCheckResult[] newArray(int size) {
            return new LorvaViaCheckResult[size];
        }
    };
}
