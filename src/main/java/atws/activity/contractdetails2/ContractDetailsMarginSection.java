/*
 * Shows margin figures as a section that stays hidden until a record carries some margin value.
 * The security type comes from the host record at construction, or later through onDataReceived.
 * Each new type builds the flag view and starts the section's subscription with that type as extra
 * data. Types other than BAG get an empty flag list and a hidden root. Each record update sets
 * visibility from six margin fields and, while the section is expanded, refreshes the flags with a
 * status color.
 */
package atws.activity.contractdetails2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.shared.persistent.CdSection;
import atws.shared.util.BaseUIUtil;

import common.BaseUtils;

import app.contract3.ContractDescription2;
import app.contract3.SecType;

import control.Record;

import app.columnids.FlagSet;

import java.util.ArrayList;

public class ContractDetailsMarginSection extends BaseCdSectionWrapper {

    public SecType contractType;
    public PipListener flagsView;
    public FlagSet flagsList;
    public static CdSection persistentKey = CdSection.comboMargin;

    public ContractDetailsMarginSection(ViewGroup contentRoot, SectionHost host, ContractDescription2 d) {
        super(persistentKey.getId(), contentRoot, host, d, R.layout.contract_details_section_combo_margin, persistentKey.getCaptionResId());
        // With a known security type the subscription starts right away; otherwise the section
        // waits for onDataReceived.
        SecType secType = SecType.fromCode(host.record().getSecType());
        if (!SecType.isNullOrUnknown(secType)) {
            onDataReceived(secType);
        }
    }

    @Override
    public void onRecordUpdated(Record record) {
        // section visible depending on values
        setRootVisible(hasMarginValues(record));

        // update flags
        if (isExpanded() && flagsView != null) {
            int color = BaseUIUtil.getStatusColor(record, record.getChange(), false);
            flagsView.updateFlags(record, color);
        }
    }

    @Override
    public void onDataReceived(SecType secType) {
        // contractType starts null, so the first type passes; a repeat of the current type does
        // nothing, which keeps setupFlags and the subscription from running twice.
        if (!secType.equals(contractType)) {
            super.onDataReceived(secType);
            contractType = secType;
            setupFlags();

            ContractDetailsSectionSubscription sub = getSectionHandler();
            sub.setExtraData(contractType);
            sub.setSubscribed(true);
        }
    }

    /**
     * True when any of the initial or maintenance margins (long, short or plain) is non-empty in
     * the record.
     */
    public final boolean hasMarginValues(Record r) {
        return BaseUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_INITIAL_LONG.recordValue(r))
                || BaseUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_INITIAL_SHORT.recordValue(r))
                || BaseUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_INITIAL.recordValue(r))
                || BaseUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_MAINTENANCE_LONG.recordValue(r))
                || BaseUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_MAINTENANCE_SHORT.recordValue(r))
                || BaseUtils.isNotEmpty(ContractDetailsMarketField.MARGIN_MAINTENANCE.recordValue(r));
    }

    public void setupFlags() {
        // Only BAG contracts get the margin flag list; every other type gets an empty list and a
        // hidden section root.
        if (contractType.equals(SecType.BAG)) {
            flagsList = ContractDetailsMarketField.createFlagsList(ContractDetailsMarketField.MARGIN_FLAGS);
        } else {
            flagsList = ContractDetailsMarketField.createFlagsList(new ArrayList<>());
            getSectionRoot().setVisibility(View.GONE);
        }
        ViewGroup flagsContainer = getContentContainer();
        flagsView = new PipListener(
                getHost(),
                getOwner(),
                ContractDetailsMarketField.MARGIN_FLAGS,
                flagsContainer);

        flagsContainer.findViewById(R.id.separator).setVisibility(View.GONE);
        flagsContainer.findViewById(R.id.margins_header_container).setVisibility(View.GONE);
    }

    @Override
    public FlagSet getSettings() {
        // Null until setupFlags has run.
        return flagsList;
    }

    @Override
    public View initTitle(String name) {
        View title = super.initTitle(name);
        ViewGroup extra = title.findViewById(R.id.sectionTitleExtraContainer);

        LayoutInflater inflater = LayoutInflater.from(title.getContext());
        inflater.inflate(R.layout.contract_details_section_combo_margin_header, extra);

        View infoSign = extra.findViewById(R.id.infoSign);
        BaseUIUtil.setLinkText(infoSign, "android_margin_info");

        return title;
    }

    @Override
    public void buildContent(Object data) {
    }

    @Override
    public void onContentInflated() {
        // Starts hidden; onRecordUpdated shows the section once a record has margin values.
        BaseUIUtil.setVisible(getSectionRoot(), false);
    }
}
