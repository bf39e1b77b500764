/*
 * Builds the data a contract details screen reads from a Bundle: the Contract parsed from it, its
 * description, and a Record taken from the contract or looked up by contract key. The constructor
 * makes sure the record has ContractDetails, seeds chartPeriods from the record's security type
 * and applies an optional chart-periods string from the bundle. The title and name getters read
 * that record, falling back to the contract description. ensureChartSubscription lazily shares one
 * RecordRouter with the chart host.
 */
package atws.activity.contractdetails;

import android.content.Intent;
import android.os.Bundle;

import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.contractdetails2.ContractDetailsChartHost;
import atws.shared.util.BaseUIUtil;

import app.columnids.FlagSet;
import app.columnids.MarketField;
import app.contract3.ContractDescription2;
import app.contract3.ContractDetails;
import app.contract3.ContractDetailsLauncher;
import app.contract3.SecType;
import app.orders.Contract;
import control.Control;
import control.Record;
import app.platform.ClientController;
import app.records.PortfolioRecordUpdater;
import app.records.RecordRouter;
import utils.CommonUtils2;

public class ContractDetailsModel {
    
    /**
     * Starts as the SecType of the record's security type code, and setChartPeriods can replace it
     * later; getSecType still reads the record directly.
     */
    public SecType chartPeriods;
    
    /**
     * Fixed set of market fields that the details screen requests by default.
     */
    public static final FlagSet DEFAULT_COLUMNS = new FlagSet(MarketField.w, MarketField.ID_0, MarketField.ID_1,
            MarketField.ID_2, MarketField.g, MarketField.h, MarketField.i, MarketField.j, MarketField.l, MarketField.m, MarketField.P0,
            MarketField.J0, MarketField.o1, MarketField.p1,
            MarketField.z, MarketField.x, MarketField.s, MarketField.A, MarketField.t2, MarketField.W, MarketField.U,
            MarketField.t, MarketField.u, MarketField.Z, MarketField.w1, MarketField.o2,
            MarketField.H1,
            MarketField.c0, MarketField.p0, MarketField.U1,
            MarketField.e2, MarketField.p2,
            MarketField.Y0, MarketField.X0, MarketField.W0);
    
    public final Contract dataSource;
    public final ContractDescription2 contract;
    /**
     * Null until ensureChartSubscription runs, then holds the RecordRouter shared with the chart
     * host.
     */
    public RecordRouter chartHolder;
    /**
     * Snapshot of record.isChartAllowed() taken at construction; later changes to the record do
     * not update it.
     */
    public boolean chartPeriodsFlag;
    public final Record record;
    
    public ContractDetailsModel(Intent i) {
        this(i.getExtras());
    }
    
    /**
     * The launcher's enabled flag is passed as fromPageName, so it decides whether the contract's
     * own record may be used.
     */
    public ContractDetailsModel(Bundle b) {
        this(b, ContractDetailsLauncher.isEnabled());
    }
    
    /**
     * With fromPageName false, or when the contract carries no record, the record always comes
     * from the Control lookup by contract key.
     */
    public ContractDetailsModel(Bundle bundle, boolean fromPageName) {
        dataSource = Contract.fromBundle(bundle);
        contract = dataSource.getContractDescription();
        // a contract that came through an intent has no record (it is not parcelled): the app's is taken
        if (fromPageName && dataSource.getRecord() != null) {
            record = dataSource.getRecord();
        } else {
            record = Control.getInstance().findRecord(dataSource.getContractKey());
        }
        
        // The placeholder holds only symbol, exchange and currency info. It also guarantees that
        // the availableChartPeriods assignment below finds non-null details.
        if (record.getContractDetails() == null) {
            final ContractDetails target = new ContractDetails(null, contract.getSymbol(), null, contract.getExchange(),
                    contract.getCurrencyInfo(), null);
            record.setContractDetails(target);
        }
        
        chartPeriods = SecType.fromCode(record.getSecType());
        // An empty or missing string leaves the details' existing availableChartPeriods untouched.
        String tmp = bundle.getString("atws.contractdetails.availableChartPeriods");
        if (CommonUtils2.isNotEmpty(tmp)) {
            record.getContractDetails().availableChartPeriods = tmp;
        }
        chartPeriodsFlag = record.isChartAllowed();
    }
    
    public static ClientController getSettings() {
        return ClientController.getInstance();
    }
    
    /**
     * Both conditions must hold: the bond-trading feature is allowed and the type code matches
     * BOND.
     */
    public static boolean isEnabledFor(String secType) {
        return ContractDetailsActivity2.control().getAllowedFeatures().isBondTrading() && SecType.BOND.matchesCode(secType);
    }
    
    public static boolean needsWarrantFields(String secType) {
        return SecType.WARRANT.matchesCode(secType);
    }
    
    public static boolean isTradingEnabled() {
        return utils.FinancialPermissions.isTradingEnabled();
    }
    
    /**
     * True when trading is enabled and the security type allows charts for this record (the
     * details' trade buttons show on it).
     */
    public boolean canShowChart() {
        return isTradingEnabled() && getChartPeriods().isAllowedFor(getRecord());
    }
    
    public ContractDescription2 getContract() {
        return contract;
    }
    
    public Contract getDataSource() {
        return dataSource;
    }

    public String getSymbol() {
        return contract.getSymbol();
    }

    /**
     * A combo counts as loaded once its contract carries the legs.
     */
    public boolean isComboLoaded() {
        return record.getContract().hasLegs();
    }
    
    /**
     * Falls back to the contract's symbol when the details have no underlying name, and to the
     * record's (the server's) when that is empty: details opened from a position carry only the conid.
     */
    public String getContractName() {
        String name;
        final ContractDetails record2 = record.getContractDetails();
        if (record2 != null) {
            name = record2.getUnderlying2();
        } else {
            name = null;
        }
        
        if (name == null) {
            name = dataSource.getContractDescription().getSymbol();
        }

        if (CommonUtils2.isEmptyText(name)) {
            name = record.getSymbol();
        }
        
        return name;
    }
    
    /**
     * The description comes from the mapped record description first. If that is empty it comes
     * from the contract's portfolio description, and if there is no contract description it is "".
     */
    public CharSequence getTitle() {
        String code = record.getSecType();
        String description = BaseUIUtil.getMappedDescription(record.getContractDescription(), code);
        if (CommonUtils2.isEmptyText(description)) {
            ContractDescription2 c = dataSource != null ? dataSource.getContractDescription() : null;
            description = c != null ? BaseUIUtil.getPortfolioDescription(c) : "";
        }
        String contractName = getContractName();
        String exchange = record.getExchange();
        return ContractDescription2.buildTitle(record.getConidEx(), code, contractName, description,
                exchange, record.getTitleDetail(), record.getTitleExtra(), record.isChartAllowed());
    }
    
    /**
     * A controller the host already holds is reused. Otherwise a new RecordRouter fed by
     * recordUpdater is created and handed to the host, so later calls and other users share it.
     */
    public void ensureChartSubscription(ContractDetailsChartHost host, PortfolioRecordUpdater recordUpdater) {
        if (chartHolder == null) {
            chartHolder = host.getChartController();
            if (chartHolder == null) {
                chartHolder = new RecordRouter();
                chartHolder.setSource(recordUpdater);
                host.setChartController(chartHolder);
            }
        }
    }
    
    public boolean hasChartPeriods() {
        // Delegates to isBagType of the current chartPeriods, so it follows any value set through
        // setChartPeriods.
        return getChartPeriods().isBagType();
    }
    
    public boolean isChartEnabled() {
        return chartPeriodsFlag;
    }
    
    public SecType getSecType() {
        return SecType.fromCode(record.getSecType());
    }

    public Record getRecord() {
        return record;
    }
    
    public SecType getChartPeriods() {
        return chartPeriods;
    }
    
    public void setChartPeriods(SecType periods) {
        this.chartPeriods = periods;
    }
    
    /**
     * Writes the record held by this model, including any placeholder details or chart periods set
     * in the constructor, into the contract's record store.
     */
    public void saveRecord() {
        dataSource.getRecordStore().storeRecord(record);
    }
}
