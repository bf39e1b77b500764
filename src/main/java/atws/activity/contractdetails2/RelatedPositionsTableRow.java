/*
 * A positions-table row tied to the Record of a ComboContract built from a conid. The constructor
 * subscribes a helper source for DESCRIPTION, so a display name is available. attachToRecord
 * subscribes the row itself with the field ids last given to refreshFlags, and updateRecordLinks
 * removes those subscriptions. Any market-data update delivered to the row calls removeItem on its
 * PositionsModel.
 */
package atws.activity.contractdetails2;

import app.columnids.FlagSet;
import app.columnids.MarketField;
import app.contract3.ComboContract;
import app.contract3.ContractDescription2;
import app.model.Recordable;
import app.model.SimpleRow;
import control.Control;
import control.MktDataChangeSet;
import control.Record;
import control.RecordSource;
import utils.CommonUtils2;

import java.util.List;

public class RelatedPositionsTableRow extends SimpleRow implements RecordSource, Recordable {

    private static final String SEPARATOR = Character.toString('@');

    /**
     * Field ids the row requests while subscribed as a RecordSource; replaced whole by
     * refreshFlags.
     */
    private final FlagSet flags = new FlagSet();
    private final Record record;
    private final PositionsModel owner;

    private final RecordSource flagsProvider = new RecordSource() {
        @Override public FlagSet getContract() {
            return new FlagSet(MarketField.DESCRIPTION);
        }
    };

    public RelatedPositionsTableRow(PositionsModel positionsModel, String conId) {
        owner = positionsModel;
        record = Control.getInstance().getRecord(new ComboContract(conId), "0");
        record.subscribeWithFlag(flagsProvider, true);
    }

    public void refreshFlags(List<Integer> gFields) {
        flags.clear();
        // Replaces the previous ids instead of merging with them; an empty list leaves the set
        // empty.
        flags.addAll(gFields);
    }

    @Override public Record getRecordSnapshot() {
        return record;
    }

    @Override public String toString() {
        return "RelatedPositionsTableRow[record=" + record + ']';
    }

    @Override public Record record() {
        return record;
    }

    public Record attachToRecord() {
        // Returns null when the subscribe call reports false, so callers can tell whether this
        // call attached the row.
        return record.subscribeWithFlag(this, true) ? record : null;
    }

    public Record updateRecordLinks(boolean updateListener) {
        if (updateListener) {
            // The description helper is removed only on request; the row's own subscription is
            // removed on every call.
            record.unsubscribeWithFlag(flagsProvider, true);
        }
        record.unsubscribeWithFlag(this, true);
        return record;
    }

    public String getDisplayName() {
        String description = ContractDescription2.descriptionFromRecord(record);
        if (!CommonUtils2.isNotEmpty(description)) {
            // Falls back to the symbol while the record has no description.
            return record.getSymbol();
        } else {
            return description;
        }
    }

    @Override public void onUpdate(Record r, MktDataChangeSet changedFlags) {
        owner.removeItem(this);
    }

    @Override public FlagSet getContract() {
        return flags;
    }
}
