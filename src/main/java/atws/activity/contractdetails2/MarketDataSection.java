package atws.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;

import atws.app.R;
import atws.shared.persistent.CdSection;
import atws.shared.util.BaseUIUtil;

import app.contract3.ContractDescription2;
import app.contract3.SecType;

import control.Record;

import app.columnids.FlagSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Collapsible market data section: the market data fields of the contract's type, as listed per
 * type in ContractDetailsMarketField. Flags are requested only after the contract type is known; a
 * type without a field list gets an empty flag set and the section is hidden.
 */
public class MarketDataSection extends BaseCdSectionWrapper {

    public SecType contractType;
    public PipListener flagsView;
    public FlagSet flagsList;
    public static CdSection persistentKey = CdSection.mktData;

    public MarketDataSection(ViewGroup contentRoot, SectionHost host, ContractDescription2 d) {
        super(persistentKey.getId(), contentRoot, host, d, R.layout.contract_details_section_mkt_data, persistentKey.getCaptionResId());
        // The type may already be on the host record. If it is null or unknown, setup waits for a
        // later onDataReceived call.
        SecType secType = SecType.fromCode(host.record().getSecType());
        if (!SecType.isNullOrUnknown(secType)) {
            onDataReceived(secType);
        }
    }

    /**
     * The market data fields of the given type; an empty list for a type that has none.
     */
    private static List<ContractDetailsMarketField> fieldsFor(SecType secType) {
        if (SecType.STOCK.equals(secType)) {
            return ContractDetailsMarketField.STK_FLAGS;
        }
        if (SecType.CFD.equals(secType)) {
            return ContractDetailsMarketField.CFD_FLAGS;
        }
        if (SecType.INDEX.equals(secType)) {
            return ContractDetailsMarketField.IND_FLAGS;
        }
        if (SecType.FUTURES.equals(secType)) {
            return ContractDetailsMarketField.FUT_FLAGS;
        }
        if (SecType.OPTIONS.equals(secType)) {
            return ContractDetailsMarketField.OPT;
        }
        if (SecType.FUTURES_OPTIONS.equals(secType) || SecType.BAG.equals(secType)) {
            return ContractDetailsMarketField.FOP_BAG_FLAGS;
        }
        if (SecType.WARRANT.equals(secType) || SecType.INDEX_OPTION.equals(secType)) {
            return ContractDetailsMarketField.WAR_IOPT_FLAGS;
        }
        if (SecType.FOREX.equals(secType) || SecType.COMMODITY.equals(secType)) {
            return ContractDetailsMarketField.CASH_CMDY_FLAGS;
        }
        return new ArrayList<>();
    }

    @Override
    public void onRecordUpdated(Record record) {
        // update flags
        if (isExpanded() && flagsView != null) {
            // The values take the same status colour as the price change.
            int color = BaseUIUtil.getStatusColor(record, record.getChange(), false);
            flagsView.updateFlags(record, color);
        }
    }

    @Override
    public void onDataReceived(SecType secType) {
        // contractType starts null, so the first known type always passes. Repeats of the same
        // type are ignored, so flags and the subscription are set up once per type.
        if (!secType.equals(contractType)) {
            super.onDataReceived(secType);
            contractType = secType;
            setupFlags();

            // The type is stored as extra data because the subscription checks it before it
            // subscribes.
            ContractDetailsSectionSubscription sub = getSectionHandler();
            sub.setExtraData(contractType);
            sub.setSubscribed(true);
        }
    }

    public void setupFlags() {
        List<ContractDetailsMarketField> fields = fieldsFor(contractType);
        flagsList = ContractDetailsMarketField.createFlagsList(fields);
        ViewGroup flagsContainer = getContentContainer();
        flagsContainer.removeAllViews();
        flagsView = new PipListener(getHost(), getOwner(), fields, flagsContainer);
        setRootVisible(!fields.isEmpty());
    }

    @Override
    public FlagSet getSettings() {
        return flagsList != null ? flagsList : super.getSettings();
    }

    @Override
    public void buildContent(Object data) {
    }
}
