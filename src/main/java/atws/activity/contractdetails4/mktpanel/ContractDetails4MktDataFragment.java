/*
 * Shows a contract's market-data grid on a contract-details screen, with a second tab that
 * switches to a panel for the related underlying contract: a price/bid-ask panel and its own grid.
 * Each main-record update arrives through updateFromRecordUi, which refreshes the grid, decides
 * whether the tab strip is shown, and on the first usable underlying id creates an
 * UnderlyingController and has the UnderlyingSubscription subscribe to the underlying record.
 * Updates to the underlying record come back through the subscription's RecordFragmentBinder into
 * updateUnderLyingUiFromRecord. The selected tab is kept both in the saved instance state and in
 * the user's AppSettings, and a column-chooser result rebuilds both grids.
 */
package atws.activity.contractdetails4.mktpanel;

import app.contract3.ComboContract;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivityDelegate;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.contractdetails.ContractDetailsModel;
import atws.activity.contractdetails4.ContractDetails4BaseFragment;
import atws.activity.contractdetails4.RecordFragmentBinder;
import atws.activity.contractdetails4.SectionDelegate;
import atws.activity.contractdetails4.RecordFragment;
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.RecordTextUpdater;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.Layout2;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import app.navigation.AppPlatformHolder;
import app.resources.AndroidResources;
import app.columnvalues.MarketDataAdapter;
import app.columnvalues.SpacingDecoration;
import app.contract3.ContractDescription2;
import app.contract3.ContractDetails;
import app.contract3.SecType;
import app.columnids.FlagSet;
import app.columnids.MarketField;
import app.orders.Contract;
import contract.item.QuotePersistentItem;

import column.WebAppColumnsDescriptorWrapper;

import com.google.android.material.tabs.TabLayout;

import control.Control;
import control.MktDataChangeSet;
import control.Record;

import subscriptions.AsxSubscription;


import java.util.List;

import org.json.JSONException;

import portfolio.TagSet;

import utils.CommonUtils2;

public class ContractDetails4MktDataFragment extends ContractDetails4BaseFragment<ContractDetails4MktDataFragment.UnderlyingSubscription> {

    /**
     * Bundle key for the index of the selected tab (0 = this contract's grid, 1 = underlying
     * panel).
     */
    private static final String BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION = "BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION";

    /**
     * Grid adapter for the main record; created in onViewCreatedGuarded and dropped in
     * onDestroyViewGuarded, so it is non-null only while a view exists.
     */
    private MarketDataAdapter m_mktDataAdapter;
    /**
     * Built lazily on the first record that has a non-empty underlying id, and cleared with the
     * view, so a recreated view gets a new controller bound to the new container.
     */
    private UnderlyingController m_mainContractController;
    /**
     * Optional callback for the grid's expander; read at click time, so it may be registered
     * before or after the view is built.
     */
    private Runnable m_expanderClickListener;
    private TabLayout m_underLyingTabLayout;
    private RecyclerView m_mktGridRecyclerView;
    private View m_underLyingContainer;


    public ContractDetails4MktDataFragment() {
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCodes.COLUMNS_CHOOSER && resultCode == Activity.RESULT_OK) {
            initMktDataPanelDataSet();
            if (m_mainContractController != null) {
                m_mainContractController.updateMktDataGrid();
            }
            getSubscription().reloadData();
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_4_mkt_data_panel, container, false);
    }

    @Override
    public void onDestroyViewGuarded() {
        if (m_mktGridRecyclerView != null) {
            m_mktGridRecyclerView.setAdapter(null);
            m_mktGridRecyclerView = null;
        }
        m_mktDataAdapter = null;
        m_mainContractController = null;
        m_underLyingTabLayout = null;
        m_underLyingContainer = null;
        super.onDestroyViewGuarded();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putInt(BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION, m_underLyingTabLayout.getSelectedTabPosition());
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        m_underLyingTabLayout = view.findViewById(R.id.under_lying_tab_layout);

        // The first tab is labelled "Spreads" for BAG (combo) contracts and with the sec type's
        // display name otherwise.
        SecType secType = fragmentLogic().getContractDetailsData().getSecType();
        String tabLabel = secType == SecType.BAG ? AndroidResources.getString(R.string.SPREADS) : secType.getDisplayName();
        m_underLyingTabLayout.getTabAt(0).setText(tabLabel);
        View m_mktDataCustomization = view.findViewById(R.id.open_market_data_customization);

        // The customize button appears only for sec types that have web-app column descriptors;
        // otherwise it is removed from layout entirely.
        if (WebAppColumnsDescriptorWrapper.hasColumn(secType)) {
            m_mktDataCustomization.setVisibility(View.VISIBLE);
            m_mktDataCustomization.setOnClickListener((v) -> {
                // Clicks are ignored while the parent view is fully transparent. The layout edited
                // depends on the tab: tab 0 edits the panel layout, tab 1 the descriptor-based
                // underlying layout; with no layout nothing opens.
                if (((View) view.getParent()).getAlpha() > 0) {
                    Layout2 layout = (m_underLyingTabLayout.getSelectedTabPosition() == 0) ? BaseLayoutManager.getMarketDataPanelLayout(secType.getCode()) : BaseLayoutManager.getMarketDataLayoutByDescriptor(secType.getCode());
                    if (layout != null)
                        WebAppColumnsChooserActivity.startActivityForResult(
                                requireActivity(), layout, layout.getLayoutId(), AndroidResources.getString(R.string.CUSTOMIZE_METRICS));
                }
            });
        } else {
            m_mktDataCustomization.setVisibility(View.GONE);
        }

        // The adapter reads from the fragment logic's record; the expander click is forwarded to
        // whatever listener is registered when the click happens.
        m_mktDataAdapter = new MarketDataAdapter(view.getContext(), fragmentLogic().getRecord(), () -> {
            if (m_expanderClickListener != null) {
                m_expanderClickListener.run();
            }
        });

        m_mktGridRecyclerView = view.findViewById(R.id.market_data_list);
        m_mktGridRecyclerView.setAdapter(m_mktDataAdapter);
        m_mktGridRecyclerView.addItemDecoration(new SpacingDecoration());

        // Columns can only be set once the sec type has column descriptors; if not,
        // updateFromRecordUi retries while the adapter is still empty.
        initMktDataPanelDataSet();
        m_underLyingContainer = view.findViewById(R.id.under_lying_container);

        m_underLyingTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 1 is the underlying tab: exactly one of the main grid and the
                // underlying container is visible. The customize button becomes INVISIBLE (keeping
                // its space) when the underlying tab is shown but no descriptor layout exists to
                // customize. The choice is stored in AppSettings so later records select the same
                // tab.
                boolean isUnderLyingSelected = tab.getPosition() == 1;
                BaseUIUtil.setVisible(m_mktGridRecyclerView, !isUnderLyingSelected);
                BaseUIUtil.setVisible(m_underLyingContainer, isUnderLyingSelected);
                if (BaseLayoutManager.getMarketDataLayoutByDescriptor(secType.getCode()) == null && isUnderLyingSelected) {
                    m_mktDataCustomization.setVisibility(View.INVISIBLE);
                } else {
                    m_mktDataCustomization.setVisibility(View.VISIBLE);
                }
                AppSettings appSettings = UserPersistentStorage.peekInstance();
                if (appSettings != null) {
                    appSettings.setUnderlyingTabSelected(isUnderLyingSelected);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        if (savedInstanceState != null) {
            // A missing key yields 0, the main grid tab.
            int selectedTabPosition = savedInstanceState.getInt(BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION);
            TabLayout.Tab selectedTab = m_underLyingTabLayout.getTabAt(selectedTabPosition);
            m_underLyingTabLayout.selectTab(selectedTab);
        }
    }

    private void initMktDataPanelDataSet() {
        // Sets the grid columns and derives the span count as ceil(n / 4) for 1 to 16 columns,
        // falling back to 4 for none or more than 16. Example: 10 columns give 10 / 4 = 2 plus 1
        // for the remainder, so 3 spans; 16 give exactly 4; 5 give 2. Needs the view to exist, a
        // non-null panel layout whenever hasColumn is true, and a GridLayoutManager on the list.
        SecType secType = fragmentLogic().getContractDetailsData().getSecType();
        if (WebAppColumnsDescriptorWrapper.hasColumn(secType)) {
            List cols = BaseLayoutManager.getMarketDataPanelLayout(secType.getCode()).getSelectedColumns();
            m_mktDataAdapter.updateColumns(cols);
            int spanCounts = 4;
            if (cols.size() != 0 && cols.size() <= 16) {
                int plusOne = (cols.size() % spanCounts == 0) ? 0 : 1;
                spanCounts = (cols.size() / spanCounts + plusOne);
            }
            ((GridLayoutManager) m_mktGridRecyclerView.getLayoutManager()).setSpanCount(spanCounts);
        }
    }

    /**
     * Replaces any earlier listener; passing null disables the callback.
     */
    public void registerListenerForExpanderClick(Runnable expanderClickListener) {
        m_expanderClickListener = expanderClickListener;
    }

    @Override
    public void updateFromRecordUi(Record record, MktDataChangeSet mktDataChangeSet) {
        // the record's sec type may come with its first market data, after onViewCreated
        if (m_mktDataAdapter.getItemCount() == 0) {
            initMktDataPanelDataSet();
        }
        m_mktDataAdapter.refresh();
        BaseUIUtil.setVisible(m_underLyingTabLayout, showUnderlyingSwitch(record));
        initUnderLyingPanelIfNeeded(record);
    }

    private void initUnderLyingPanelIfNeeded(Record record) {
        // Runs on every record update but creates the controller and underlying subscription once.
        // When the tab strip is visible, the selected tab is synced to the stored preference,
        // touching the tab only when it differs; when hidden (for example for CFDs) tab 0 is
        // forced so the main grid stays visible. initUnderlyingAdapter builds its adapter only on
        // the first call.
        String underLyingConId = underlyingConid(record);
        if (CommonUtils2.isNotEmpty(underLyingConId)) {
            if (m_mainContractController == null) {
                m_mainContractController = new UnderlyingController(m_underLyingContainer, getOrCreateSubscription());
                getOrCreateSubscription().subscribeUnderlying(record);
            }

            if (showUnderlyingSwitch(record)) {
                AppSettings instance = UserPersistentStorage.peekInstance();
                if (instance != null) {
                    boolean showUnderlying = instance.isUnderlyingTabSelected();
                    int selectedTab = showUnderlying ? 1 : 0;
                    if (selectedTab != m_underLyingTabLayout.getSelectedTabPosition()) {
                        TabLayout.Tab selectedTabIndex = m_underLyingTabLayout.getTabAt(selectedTab);
                        m_underLyingTabLayout.selectTab(selectedTabIndex);
                    }

                }

            } else {
                m_underLyingTabLayout.selectTab(m_underLyingTabLayout.getTabAt(0));
            }

            m_mainContractController.initUnderlyingAdapter(record);
        }
    }

    private boolean showUnderlyingSwitch(Record record) {
        // True only when an underlying id exists and the contract is not a CFD, so CFDs with an
        // underlying still keep the tab strip hidden.
        return CommonUtils2.isNotEmpty(underlyingConid(record)) && SecType.fromCode(record.getSecType()) != SecType.CFD;
    }

    private static String underlyingConid(Record record) {
        // Futures options use the record's underlying conid; every other sec type uses the
        // preferred display name as the id given to ComboContract. Static so the static
        // subscription class can call it too.
        return SecType.fromCode(record.getSecType()) == SecType.FUTURES_OPTIONS ? record.getUnderlyingConid() : record.getPreferredDisplayName();
    }

    private void updateUnderLyingUiFromRecord(Record record) {
        // Called by the underlying binder; updates that arrive with no controller (no view, or
        // none built yet) are dropped.
        if (m_mainContractController != null) {
            m_mainContractController.updateUnderlyingRecord(record);
        }
    }

    @Override
    public UnderlyingSubscription createSubscriptionImpl(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic logic, ContractDetailsModel model, Object... extraParams) {
        return new UnderlyingSubscription(key, logic, model, logic.getSectionDescriptor());
    }

    static public class UnderlyingSubscription extends AsxSubscription {

        /**
         * Null until subscribeUnderlying sees a non-empty underlying id; after that it is never
         * replaced.
         */
        public RecordFragmentBinder underlyingSection;

        public UnderlyingSubscription(BaseSubscription.SubscriptionKey subscriptionKey, ContractDetails4SectionFragLogic logic, ContractDetailsModel contractDetailsModel, ContractDetails4SectionDescriptor sectionDescriptor) {
            super(subscriptionKey, logic, contractDetailsModel, sectionDescriptor);
        }

        @Override
        public void onUnbindSubscription(BaseActivityDelegate section) {
            if (underlyingSection != null) {
                underlyingSection.clearFragment();
            }
            super.onUnbindSubscription(section);
        }

        @Override
        public void beforeSubscriptionBind(BaseActivityDelegate section) {
            super.beforeSubscriptionBind(section);
            if (underlyingSection != null) {
                underlyingSection.attachFragment((SectionDelegate) section);
            }
        }

        @Override
        public RecordFragmentBinder createUnderlyingSection(Record record, FlagSet flagSet, TagSet tagSet) {
            return new RecordFragmentBinder(record, new RecordFragmentBinder.FlagProvider() {
                @Override
                public TagSet getPortfolioFlags() {
                    return getSectionDescriptor().sectionPartitionFlags(getContractDetailsData());
                }

                @Override
                public FlagSet getMarketFlags() {
                    return getSectionDescriptor().sectionMktDataFlags(getContractDetailsData());
                }
            });
        }

        @Override
        public void suspendUnderlying() {
            if (underlyingSection != null) {
                underlyingSection.unsubscribe();
            }
        }

        @Override
        public void resumeUnderlying() {
            if (underlyingSection != null) {
                underlyingSection.subscribe();
            }
        }

        public void subscribeUnderlying(Record record) {
            // Creates and subscribes the underlying binder once per subscription, using the record
            // Control holds for the ComboContract built from the underlying id. Its subscribe
            // requests market data only when subscribeWithFlag returns true, and each update is
            // routed to this fragment's updateUnderLyingUiFromRecord.
            String underlyingConid = underlyingConid(record);
            if (underlyingSection == null && CommonUtils2.isNotEmpty(underlyingConid)) {
                Record underRecord = Control.getInstance().getRecord(new ComboContract(underlyingConid));
                underlyingSection = new RecordFragmentBinder(underRecord, buildUnderlyingFlags()) {
                    @Override
                    public void subscribe() {
                        Record record = getRecord();
                        if (record.subscribeWithFlag(getListener(), true)) {
                            Control.getInstance().requestMarketData(record);
                        }
                    }

                    @Override
                    public void updateFragment(RecordFragment fragment, Record record, MktDataChangeSet mktDataChangeSet) {
                        ((ContractDetails4MktDataFragment) fragment).updateUnderLyingUiFromRecord(record);
                    }
                };

                // The fragment may not exist yet. In that case, beforeSubscriptionBind attaches the
                // binder later.
                SectionDelegate delegate = getLogic().getFragment();
                if (delegate != null) {
                    underlyingSection.attachFragment(delegate);
                }
                underlyingSection.subscribe();
            }
        }

        public final FlagSet buildUnderlyingFlags() {
            // The fixed fields feed the underlying price panel (last, change, close, bid/ask and
            // sizes, symbol, description). The pinned indexes of the descriptor layout for the
            // main contract's sec type are added so the underlying grid's pinned columns also
            // receive data.
            FlagSet flags = new FlagSet(
                    MarketField.LAST_PRICE,
                    MarketField.CHANGE,
                    MarketField.CHANGE_PERCENT,
                    MarketField.CLOSE_PRICE,
                    MarketField.BID_PRICE,
                    MarketField.BID_SIZE,
                    MarketField.ASK_PRICE,
                    MarketField.ASK_SIZE,
                    MarketField.SYMBOL,
                    MarketField.SEC_TYPE,
                    MarketField.UNDERLYING,
                    MarketField.COMPANY_NAME,
                    MarketField.DESCRIPTION,
                    MarketField.MARKET_DATA_AVAILABILITY
            );

            Layout2 layout = BaseLayoutManager.getMarketDataLayoutByDescriptor(getContractDetailsData().getSecType().getCode());
            if (layout != null) {
                flags.addAll(layout.getPinnedIndexes());
            }
            return flags;
        }

        @Override
        public String loggerName() {
            return "ContractDetails4MktDataFragmentSubscription";
        }

    }

    @Override
    public String loggerName() {
        return "ContractDetails4MktDataFragment";
    }


    public class UnderlyingController {

        public final UnderlyingPricePanel pricePanel;
        public final RecyclerView underlyingMktDataList;
        /**
         * Null until initUnderlyingAdapter runs with a non-empty underlying id.
         */
        public MarketDataAdapter mktDataAdapter;

        public final AsxSubscription parentSubscription;

        public UnderlyingController(View view, AsxSubscription parent) {
            pricePanel = new UnderlyingPricePanel(view);
            underlyingMktDataList = view.findViewById(R.id.under_lying_mkt_data_list);
            underlyingMktDataList.addItemDecoration(new SpacingDecoration());
            parentSubscription = parent;
            // Tapping the underlying price panel opens that contract's details.
            view.findViewById(R.id.under_lying_contract_sub_price_panel).setOnClickListener((v) -> {
                onPanelClicked(parent, view, v);
            });
        }

        private void onPanelClicked(AsxSubscription parent, View view, View v) {
            // The id comes from the main contract's record (its preferred display name), not from
            // the underlying record. Opening is handed to the subscription's runForContract with
            // the record's conidEx and sec type; an empty id only logs a warning.
            String conid = parentSubscription.getContractDetailsData().getRecord().getPreferredDisplayName();
            if (CommonUtils2.isNotEmpty(conid)) {
                Record record = Control.getInstance().getRecord(new ComboContract(conid));
                parent.runForContract(record.getConidEx(), record.getSecType(), () -> openContractDetails(record, view), false);
            } else {
                CommonUtils2.logWarning("Underlying conId is null, underlying contract cannot be opened.");
            }
        }

        public void updateMktDataGrid() {
            // Rebuilds the underlying grid from the descriptor layout of the main contract's sec
            // type; with no layout the grid is left unchanged. Up to 4 columns use 1 span, more
            // use 2; for example 6 columns give 2.
            Layout2 layout = BaseLayoutManager.getMarketDataLayoutByDescriptor(parentSubscription.getContractDetailsData().getSecType().getCode());
            if (layout != null) {
                mktDataAdapter.updateColumns(layout.getSelectedColumns());
                underlyingMktDataList.setAdapter(mktDataAdapter);
                if (layout.getSelectedColumns().size() <= 4) {
                    ((GridLayoutManager) underlyingMktDataList.getLayoutManager()).setSpanCount(1);
                } else {
                    ((GridLayoutManager) underlyingMktDataList.getLayoutManager()).setSpanCount(2);
                }
            }
        }

        public void initUnderlyingAdapter(Record record) {
            // Creates the underlying grid adapter once, over Control's record for the underlying
            // id; the grid has no expander, hence noOp.
            String underLyingConId = ContractDetails4MktDataFragment.underlyingConid(record);
            if (CommonUtils2.isNotEmpty(underLyingConId) && mktDataAdapter == null) {
                Record underRecord = Control.getInstance().getRecord(new ComboContract(underLyingConId));
                mktDataAdapter = new MarketDataAdapter(underlyingMktDataList.getContext(), underRecord, UnderlyingController::noOp);
                updateMktDataGrid();
            }
        }

        public void updateUnderlyingRecord(Record record) {
            // The grid refresh waits for its adapter to exist, but the price panel is updated on
            // every call.
            if (mktDataAdapter != null) {
                mktDataAdapter.refresh();
            }
            pricePanel.updateFromRecord(record);
        }

        /**
         * Empty callback for the underlying grid's expander.
         */
        public static void noOp() {
        }

        public static void openContractDetails(Record record, View view) {
            // Builds a quote item for the record's conidEx, filling underlying and company name
            // from the contract details when present, and starts the activity class that is
            // currently in front, passing the contract in the "atws.contractdetails.data" extra.
            QuotePersistentItem quotePersistentItem = new QuotePersistentItem(record.getConidEx());
            ContractDetails contractDetails = record.getContractDetails();
            if (contractDetails != null) {
                quotePersistentItem.setUnderlying(contractDetails.getUnderlying());
                quotePersistentItem.setCompanyName(contractDetails.getUnderlying());
            }
            quotePersistentItem.setSecType(record.getSecType());

            Context context = view.getContext();
            Intent intent = new Intent(context, AppPlatformHolder.getActivityRouter().getCurrentActivity());
            intent.putExtra("atws.contractdetails.data", new Contract(quotePersistentItem));
            context.startActivity(intent);
        }
    }

    public class UnderlyingPricePanel extends RecordTextUpdater {

        public final TextView underlyingChange;
        public final TextView underlyingChangePercent;
        public final TextView underlyingLastPrice;
        public final TextView underlyingSymbol;

        // Bid ask
        public final TextView bidPrice;
        public final TextView bidVolume;
        public final TextView bidX;
        public final TextView askPrice;
        public final TextView askVolume;
        public final TextView askX;
        /**
         * All bid/ask views, labels included, so the whole row can be shown or hidden in one step.
         */
        public final View[] sideViews;


        public UnderlyingPricePanel(View contractDetailsLayout1View) {
            super(contractDetailsLayout1View);
            this.underlyingLastPrice = contractDetailsLayout1View.findViewById(R.id.under_lying_last_price);
            this.underlyingChange = contractDetailsLayout1View.findViewById(R.id.under_lying_change);
            this.underlyingChangePercent = contractDetailsLayout1View.findViewById(R.id.under_lying_change_percent);
            bidPrice = (TextView) contractDetailsLayout1View.findViewById(R.id.bidPriceS);
            bidVolume = (TextView) contractDetailsLayout1View.findViewById(R.id.bidVolumeS);
            bidX = (TextView) contractDetailsLayout1View.findViewById(R.id.bidXS);
            askPrice = (TextView) contractDetailsLayout1View.findViewById(R.id.askPriceS);
            askVolume = (TextView) contractDetailsLayout1View.findViewById(R.id.askVolumeS);
            askX = (TextView) contractDetailsLayout1View.findViewById(R.id.askXS);
            sideViews = new View[]{
                    bidPrice,
                    bidVolume,
                    bidX,
                    askPrice,
                    askVolume,
                    askX,
                    contractDetailsLayout1View.findViewById(R.id.askLabelS),
                    contractDetailsLayout1View.findViewById(R.id.bidLabelS)
            };

            this.underlyingSymbol = contractDetailsLayout1View.findViewById(R.id.under_lying_symbol);
        }

        @Override
        public void setTextValue(TextView textView, CharSequence textSequence) {
            super.setTextValue(textView, textSequence);
            BaseUIUtil.setVisible(textView, CommonUtils2.isNotEmpty(textSequence));
        }

        @Override
        public void setTextSequence(TextView textView, CharSequence textSequence) {
            super.setTextSequence(textView, textSequence);
            BaseUIUtil.setVisible(textView, CommonUtils2.isNotEmpty(textSequence));
        }

        @Override
        public void applyFormattedValue(Record record, int index) {
            boolean noPrimaryVal = record.getLastPrice() == null
                    && record.close() == null;

            if (noPrimaryVal) {
                if (underlyingLastPrice.getVisibility() != View.GONE)
                    underlyingLastPrice.setVisibility(View.GONE);
            } else {
                super.applyFormattedValue(record, index);
                if (underlyingLastPrice.getVisibility() != View.VISIBLE)
                    underlyingLastPrice.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void updateRecordViews(Record record, int index) {
            super.updateRecordViews(record, index);
            updateBidAsk(record);
            updateSymbol(record);
        }

        public final void updateBidAsk(Record record) {
            // The row is shown when either bid or ask exists. Each side's X separator is shown
            // when that side has a price or a size, and otherwise made INVISIBLE rather than GONE
            // so the row keeps its spacing.
            boolean hasValues = record.getBid() != null || record.getAsk() != null;

            if (hasValues) {
                setBidAskVisibility(View.VISIBLE);

                CharSequence bidPriceStr = BaseUIUtil.formatPipsPrice(record.getBid(), record.getSnapshotFlag());
                String bidVol = record.getBidSize();

                bidPrice.setText(bidPriceStr);
                bidVolume.setText(bidVol);

                boolean showBidX = CommonUtils2.isNotEmpty(bidPriceStr) || CommonUtils2.isNotEmpty(bidVol);
                BaseUIUtil.setVisibleOrInvisible(bidX, showBidX);

                CharSequence askPriceStr = BaseUIUtil.formatPipsPrice(record.getAsk(), record.getSnapshotFlag());
                String askVol = record.getAskSize();

                askPrice.setText(askPriceStr);
                askVolume.setText(askVol);

                int visibility = CommonUtils2.isNotEmpty(askPriceStr) || CommonUtils2.isNotEmpty(askVol) ? View.VISIBLE : View.INVISIBLE;
                askX.setVisibility(visibility);

            } else {
                setBidAskVisibility(View.GONE);
            }
        }

        public final void setBidAskVisibility(int visibility) {
            // Uses the bid price view's visibility as the state of the whole row, so it assumes
            // all side views always change together.
            if (bidPrice.getVisibility() != visibility) {
                for (View sideView : sideViews) {
                    sideView.setVisibility(visibility);
                }
            }
        }

        public final void updateSymbol(Record record) {
            // The choice follows the main fragment's record (useUnderlyingName), not the record
            // passed in. Otherwise the formatted underlying symbol is followed by the sec type's
            // display name, as in "ABC" plus a space plus that name; an empty symbol yields an
            // empty line.
            String symbol;
            if (ContractDetails4MktDataFragment.this.fragmentLogic().getRecord().useUnderlyingName()) {
                symbol = record.getUnderlyingName();
            } else {
                String symbolText = ContractDescription2.getUnderlyingSymbol(record);
                symbolText = BaseUIUtil.formatUnderlyingSymbol(symbolText, record.getSecType());
                if (CommonUtils2.isNotEmpty(symbolText))
                    symbol = symbolText + " " + SecType.fromCode(record.getSecType()).getDisplayName();
                else
                    symbol = CommonUtils2.nullToEmpty(symbolText);
            }
            underlyingSymbol.setText(symbol);
        }

        @Override
        public List<TextView> getSecondaryViews() {
            return RecordTextUpdater.toViewList(underlyingChangePercent);
        }

        @Override
        public List<TextView> getPrimaryViews() {
            return RecordTextUpdater.toViewList(underlyingChange);
        }

        @Override
        public List<TextView> getStateViews() {
            return RecordTextUpdater.toViewList(underlyingLastPrice);
        }

        @Override
        public String getTagName() {
            return "UnderLyingPricePanel";
        }
    }
}
