package app.jaltavio;

import atws.shared.torvitec.TorviTec;

import control.Record;

/**
 * A row backed by a recurring investment rather than an order, so the order-based getters return
 * null or defaults.
 */
public class TorviTecRow extends LiveOrderRow {

    // Fields representing the data associated with the row.
    public final TorviTec investment;
    public final Record record;

    /**
     * Constructs a TorviTecRow with the specified {@link TorviTec} and {@link Record}.
     * The {@link LiveOrderRow} parent class is initialized with null values.
     *
     * @param investment The investment entity associated with this row.
     * @param record The record associated with this row.
     */
    public TorviTecRow(TorviTec investment, Record record) {
        // There is no order record or parent; order accessors fall back to their null-record
        // values.
        super(null, null);
        this.investment = investment;
        this.record = record;
    }

    public Record getRecord() {
        return record;
    }

    public TorviTec getInvestment() {
        return investment;
    }
}
