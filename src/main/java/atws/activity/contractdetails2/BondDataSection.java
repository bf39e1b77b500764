/*
 * Shows bond data rows in a contract-details section, with a show-more button that switches
 * between a reduced and an extended field list supplied by subclasses. buildContent caches both
 * lists, onContentInflated binds the reduced list and wires the button, and each toggle or state
 * restore rebuilds the BondDataWrapper from the chosen list and refills it from the host's current
 * record. The expanded2 flag is saved under the section name, so the chosen list survives
 * recreation.
 */
package atws.activity.contractdetails2;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.contractdetails.BondDataField;
import atws.app.R;

import app.columnids.FlagSet;
import app.contract3.ContractDescription2;

import control.Record;

import java.util.List;

public abstract class BondDataSection extends BaseCdSectionWrapper {

    public BondDataSection(String sectionId, ViewGroup parent, SectionHost host, ContractDescription2 contract, String header) {
        super(sectionId, parent, host, contract, R.layout.contract_details_section_bond_data, header);
    }

    /**
     * True selects the extended list. This is separate from the section's own open/closed state,
     * which isExpanded reports.
     */
    private boolean expanded2 = false;
    private TextView showMoreButton;
    private BondDataWrapper dataWrapper;
    private List<BondDataField> reducedFields;
    private List<BondDataField> extendedFields;

    @Override public void onRecordUpdated(Record record) {
        if (dataWrapper != null) {
            dataWrapper.updateRows(record);
        }
    }

    @Override public void onSaveState(Bundle bundle) {
        bundle.putBoolean(getSectionName(), expanded2);
    }

    @Override public void onRestoreState(Bundle bundle) {
        expanded2 = bundle.getBoolean(getSectionName(), false);
        // Passes false so a restore does not ask the section handler to re-add the section the way
        // a user toggle does.
        rebuildDataWrapper(false);
    }

    private void rebuildDataWrapper(boolean onToggle) {
        // Depends on onContentInflated having set showMoreButton and on buildContent having filled
        // both lists.
        dataWrapper = new BondDataWrapper(getHost().activity(), getSectionRoot(),
                expanded2 ? extendedFields : reducedFields,
                BondDataWrapper.DataType.VALUE_TYPE);
        showMoreButton.setText(!expanded2 ? R.string.SHOW_MORE : R.string.SHOW_LESS);
        if (onToggle && getSectionHandler() != null) {
            getSectionHandler().addSectionIfVisible(this);
        }
        // Fills the new rows from the host's current record at once instead of waiting for the
        // next update.
        onRecordUpdated(getHost().record());
    }

    @Override public FlagSet getSettings() {
        // A closed section requests an empty FlagSet. An open one requests the flags of the chosen
        // list, taken fresh from the subclass rather than from the cached fields.
        return isExpanded() ? BondDataField.createFlagsList(expanded2 ? extendedFieldList() : reducedFieldList()) : new FlagSet();
    }

    @Override public void buildContent(Object sectionParams) {
        reducedFields = reducedFieldList();
        extendedFields = extendedFieldList();
    }

    @Override public void onContentInflated() {
        dataWrapper = new BondDataWrapper(getHost().activity(), getSectionRoot(), reducedFields, BondDataWrapper.DataType.VALUE_TYPE);
        showMoreButton = (TextView) getSectionRoot().findViewById(R.id.show_more_btn);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                expanded2 = !expanded2;
                rebuildDataWrapper(true);
            }
        });
    }

    public abstract List<BondDataField> reducedFieldList();

    public abstract List<BondDataField> extendedFieldList();
}
