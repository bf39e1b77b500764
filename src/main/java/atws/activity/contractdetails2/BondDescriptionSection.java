/*
 * Bond description section: gives BondDataSection its reduced and extended description field
 * lists, each fetched from BondDataField with a null argument.
 */
package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.activity.contractdetails.BondDataField;
import atws.app.R;

import app.contract3.ContractDescription2;
import app.resources.AndroidResources;

import java.util.List;

public class BondDescriptionSection extends BondDataSection {

    public BondDescriptionSection(ViewGroup parent, SectionHost host, ContractDescription2 contract) {
        super("bond_description", parent, host, contract, AndroidResources.getString(R.string.BOND_DESCRIPTION));
    }

    /**
     * BondDataSection calls this from buildContent and again from getSettings.
     */
    @Override public List<BondDataField> reducedFieldList() {
        return BondDataField.descriptionSectionReducedList(null);
    }

    @Override public List<BondDataField> extendedFieldList() {
        return BondDataField.descriptionSectionExtendedList(null);
    }
}
