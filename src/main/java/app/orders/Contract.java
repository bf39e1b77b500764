package app.orders;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.contract3.ComboContract;
import app.contract3.ContractDescription2;
import contract.ContractDescription;
import contract.ContractSpec;
import contract.item.QuotePersistentItem;
import control.Record;
import portfolio.Position;

/**
 * The contract a screen works on, passed between screens under DATA_KEY. It travels as the encoded
 * persistent item; the record it came from, if any, stays with the sending screen.
 */
public class Contract implements Parcelable {
    public static final String DATA_KEY = "atws.contractdetails.data";

    private final QuotePersistentItem m_item;
    private final String m_x0Value;
    private transient Record m_record;
    // the key of the account position that holds the contract; null until a message carries it
    private String m_accountKey;

    public Contract(QuotePersistentItem item) {
        this(item, null);
    }

    public Contract(QuotePersistentItem item, String x0Value) {
        m_item = item;
        m_x0Value = x0Value;
    }

    public Contract(Contract other) {
        this(other.m_item, other.m_x0Value);
        m_record = other.m_record;
    }

    protected Contract(Parcel in) {
        this(new QuotePersistentItem(in.readString()), in.readString());
    }

    public static Contract fromIntent(Intent intent) {
        return intent != null ? fromBundle(intent.getExtras()) : null;
    }

    public static Contract fromBundle(Bundle bundle) {
        return bundle != null ? (Contract) bundle.getParcelable(DATA_KEY) : null;
    }

    public static Contract fromRecord(Record record) {
        if (record == null) {
            return null;
        }
        Contract contract = new Contract(new QuotePersistentItem(record.getContract()));
        contract.m_record = record;
        return contract;
    }

    /**
     * A contract built from a position takes the position's record when it has one, else the
     * position's conid.
     */
    public static Contract fromPosition(Position position) {
        if (position == null) {
            return null;
        }
        Record record = position.getRecord();
        return record != null ? fromRecord(record) : new Contract(new QuotePersistentItem(new ComboContract(position.getConid())));
    }

    public QuotePersistentItem getQuoteItem() {
        return m_item;
    }

    /** The legs position this contract was opened with (the second constructor value), or null. */
    public String legsPosition() {
        return m_x0Value;
    }

    public Record getRecord() {
        return m_record;
    }

    /** Keeps the record that the screen showing this contract last worked with. */
    public final class RecordStore {
        public void storeRecord(Record record) {
            m_record = record;
        }
    }

    private final transient RecordStore m_recordStore = new RecordStore();

    public RecordStore getRecordStore() {
        return m_recordStore;
    }

    /** The contract described by its key and sec type. */
    public ContractDescription getDescription() {
        return new ContractDescription.Builder(getComboContract()).secType(getSecTypeCode()).build();
    }

    /** The contract as an order or alert names it: its key, under the title of its item. */
    public ContractSpec getSpec() {
        return new ContractSpec(getContractKey(), m_item.getTitle());
    }

    public ComboContract getComboContract() {
        return m_item.getConIdExRef();
    }

    /**
     * The key the market data records are held under: the unique key of the contract.
     */
    public String getAccountKey() {
        return m_accountKey;
    }

    public String getContractKey() {
        ComboContract combo = m_item.getConIdExRef();
        return combo != null ? combo.getUniqueKey() : null;
    }

    public String getSecTypeCode() {
        return m_item.getSecType();
    }

    /**
     * The description of the contract as the persistent item carries it: underlying, company
     * name, expiry, exchange and security type.
     */
    public ContractDescription2 getContractDescription() {
        ComboContract combo = m_item.getConIdExRef();
        return new ContractDescription2(m_item.getUnderlying(), m_item.getCompanyName(), m_item.getExpiryText(),
                combo != null ? combo.getSymbol() : null, null, m_item.getSecType(), null, null, null, combo,
                m_item.getDescription1(), false, false);
    }

    public String getDescription1() {
        return m_item.getDescription1();
    }

    public String getUnderlying() {
        return m_item.getUnderlying();
    }

    /**
     * The underlying of this contract, from the underlying conidEx its record carries; null while
     * no record with one is attached.
     */
    public ComboContract underlying() {
        String conidEx = m_record != null ? m_record.getUnderlyingConidEx() : null;
        return conidEx != null ? new ComboContract(conidEx) : null;
    }

    /**
     * The details of the contract: those its record holds, else the ones its item describes.
     */
    public app.contract3.ContractDetails getContractDetails() {
        app.contract3.ContractDetails details = m_record != null ? m_record.getContractDetails() : null;
        return details != null ? details : new app.contract3.ContractDetails(m_item.getDescription1(), m_item.getUnderlying(),
                m_item.getCompanyName(), null, null, null);
    }

    public String getTradingClass() {
        return m_item.getTradingClass();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_item.encode());
        dest.writeString(m_x0Value);
    }

    public static final Creator<Contract> CREATOR = new Creator<Contract>() {
        @Override
        public Contract createFromParcel(Parcel in) {
            return new Contract(in);
        }

        @Override
        public Contract[] newArray(int size) {
            return new Contract[size];
        }
    };
}
