/*
 * Shows the bond's yes/no features from BondDataField.FEATURES as a contract-details section.
 * initTitle inflates a "none" label into the title's extra container. Each record update shows
 * either that label or the section indicator, depending on whether any feature is true. The
 * section is collapsible only when something is true, and its rows are refreshed only then.
 */
package atws.activity.contractdetails2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.contractdetails.BondDataField;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import app.columnids.FlagSet;
import app.contract3.ContractDescription2;
import app.resources.AndroidResources;

import control.Record;

import java.util.List;

public class BondFeaturesSection extends BaseCdSectionWrapper {

    private List<BondDataField> features;
    private BondDataWrapper featuresWrapper;
    private View indicatorView;
    private View noneLabel;

    public BondFeaturesSection(ViewGroup parent, SectionHost host, ContractDescription2 contract) {
        super("bond_features", parent, host, contract, R.layout.contract_details_section_bond_features, AndroidResources.getString(R.string.BOND_FEATURES));
    }

    @Override public void onRecordUpdated(Record record) {
        // The none label and the indicator come from initTitle, so the title must be built before
        // updates arrive.
        boolean featuresAvailable = featuresWrapper.hasTrueValue(record);
        BaseUIUtil.setVisible(noneLabel, !featuresAvailable);
        BaseUIUtil.setVisible(indicatorView, featuresAvailable);
        setCollapsible(featuresAvailable); // if there are no values to show we make section uncollapsible
        if (featuresAvailable) {
            if (featuresWrapper != null) {
                featuresWrapper.updateRows(record);
            }
        }
    }

    @Override public FlagSet getSettings() {
        // Requests the flags of the whole feature list whether the section is open or not, unlike
        // BondDataSection.
        return BondDataField.createFlagsList(features);
    }

    @Override public void buildContent(Object sectionParams) {
        features = BondDataField.FEATURES;
    }

    @Override public View initTitle(String title) {
        View v = super.initTitle(title);
        ViewGroup extra = (ViewGroup) v.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(v.getContext()).inflate(R.layout.contract_details_section_bonds_features_none, extra);
        noneLabel = extra.findViewById(R.id.none_label);
        indicatorView = v.findViewById(R.id.sectionIndicator);
        return v;
    }

    @Override public void onContentInflated() {
        // The rows are built as BOOLEAN_TYPE, which matches the true-value check in
        // onRecordUpdated.
        featuresWrapper = new BondDataWrapper(getHost().activity(), getSectionRoot(), features, BondDataWrapper.DataType.BOOLEAN_TYPE);
    }
}
