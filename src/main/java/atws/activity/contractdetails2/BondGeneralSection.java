/*
 * Bond general section: gives BondDataSection the fixed GENERAL_REDUCED and GENERAL_EXTENDED
 * lists, so show more/less switches between those two.
 */
package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.activity.contractdetails.BondDataField;
import atws.app.R;

import app.contract3.ContractDescription2;
import app.resources.AndroidResources;

import java.util.List;

public class BondGeneralSection extends BondDataSection {

    public BondGeneralSection(ViewGroup parent, SectionHost host, ContractDescription2 contract) {
        super("bond_general", parent, host, contract, AndroidResources.getString(R.string.BOND_GENERAL));
    }

    @Override public List<BondDataField> reducedFieldList() {
        return BondDataField.GENERAL_REDUCED;
    }

    @Override public List<BondDataField> extendedFieldList() {
        return BondDataField.GENERAL_EXTENDED;
    }
}
