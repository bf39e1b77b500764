package directdebit;

import AlvoVik.CheckRequestSummary;
import AlvoVik.TransactionData;

import android.os.Parcel;

import java.util.ArrayList;

/**
 * One direct debit request of an account; its aggregated requests are its children2, listed under
 * it on the authorization screen.
 */
public class DirectDebitRequest extends TransactionItem<CheckRequestSummary> {

    public DirectDebitRequest[] m_children2;

    public DirectDebitRequest(CheckRequestSummary data, DirectDebitAccount owner) {
        super(data, owner);
        m_children2 = createChildren(data, owner);
    }

    @Override
    public int getViewType() {
        return 3;
    }

    @Override
    public String getTitle() {
        return m_data.fromBank;
    }

    public boolean isPayable() {
        return Boolean.TRUE.equals(m_data.allowAuthAction);
    }

    public boolean isRevocable() {
        return Boolean.TRUE.equals(m_data.allowDenyAction);
    }

    /**
     * The update deadline of the request, in ms.
     */
    public long getTimestamp2() {
        return m_data.updateDeadline;
    }

    public DirectDebitRequest[] getChildren2() {
        return m_children2;
    }

    /**
     * Merges the fresh copy of this request (fetched by id) into it and rebuilds its children.
     */
    public void updateRecord(CheckRequestSummary response) {
        update(response);
        m_children2 = createChildren(response, getOwner());
    }

    /**
     * An aggregated request without a state of its own shows the state of this request.
     */
    public final DirectDebitRequest[] createChildren(CheckRequestSummary data, DirectDebitAccount owner) {
        ArrayList<CheckRequestSummary> aggregates = data.aggregates;
        if (aggregates == null) {
            return new DirectDebitRequest[0];
        }
        DirectDebitRequest[] res = new DirectDebitRequest[aggregates.size()];
        for (int i = 0; i < res.length; i++) {
            CheckRequestSummary aggregate = aggregates.get(i);
            if (aggregate.state != null) {
                res[i] = new DirectDebitRequest(aggregate, owner);
            } else {
                res[i] = new DirectDebitRequest(aggregate, new TransactionStateHolder(getState().state));
                res[i].setOwner(owner);
            }
        }
        return res;
    }

    public DirectDebitRequest(CheckRequestSummary data, TransactionStateHolder stateHolder) {
        super(data, stateHolder);
        m_children2 = createChildren(data, null);
    }

    public static void writeState(Parcel dest, TransactionData.TransactionState state) {
        dest.writeInt(state != null ? state.getType().ordinal() : -1);
        dest.writeString(state != null ? state.getMessage() : null);
    }

    public static TransactionData.TransactionState readState(Parcel in) {
        int type = in.readInt();
        String message = in.readString();
        return type < 0 ? null : new TransactionData.TransactionState(TransactionData.TransactionState.TransactionStateType.values()[type], message);
    }

    public static void writeBoolean(Parcel dest, Boolean value) {
        dest.writeInt(value == null ? -1 : (value ? 1 : 0));
    }

    public static Boolean readBoolean(Parcel in) {
        int value = in.readInt();
        return value < 0 ? null : value == 1;
    }

    public static void writeSummary(Parcel dest, CheckRequestSummary data) {
        dest.writeLong(data.requestId);
        writeState(dest, data.state);
        dest.writeValue(data.amount);
        dest.writeString(data.currency);
        dest.writeString(data.fromBank);
        dest.writeLong(data.requestDate);
        dest.writeLong(data.updateDeadline);
        writeBoolean(dest, data.updateAllowed);
        writeBoolean(dest, data.updateRequired);
        writeBoolean(dest, data.allowAuthAction);
        writeBoolean(dest, data.allowDenyAction);
        dest.writeInt(data.aggregates != null ? data.aggregates.size() : -1);
        if (data.aggregates != null) {
            for (CheckRequestSummary aggregate : data.aggregates) {
                writeSummary(dest, aggregate);
            }
        }
    }

    public static CheckRequestSummary readSummary(Parcel in) {
        long requestId = in.readLong();
        TransactionData.TransactionState state = readState(in);
        Float amount = (Float) in.readValue(Float.class.getClassLoader());
        String currency = in.readString();
        String fromBank = in.readString();
        long requestDate = in.readLong();
        long updateDeadline = in.readLong();
        Boolean updateAllowed = readBoolean(in);
        Boolean updateRequired = readBoolean(in);
        Boolean allowAuthAction = readBoolean(in);
        Boolean allowDenyAction = readBoolean(in);
        int size = in.readInt();
        ArrayList<CheckRequestSummary> aggregates = null;
        if (size >= 0) {
            aggregates = new ArrayList<CheckRequestSummary>(size);
            for (int i = 0; i < size; i++) {
                aggregates.add(readSummary(in));
            }
        }
        return new CheckRequestSummary(requestId, state, amount, currency, fromBank, requestDate,
                updateDeadline, updateAllowed, updateRequired, allowAuthAction, allowDenyAction, aggregates);
    }
}
