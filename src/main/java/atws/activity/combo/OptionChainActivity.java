/*
 * Runs the option chain screen: one swipeable page per expiry, plus a bottom sheet that holds the
 * strategy builder. The expiry tabs object owns the page flipper, tabs and dialogs. The chain page
 * model holds the selected legs and the builder-mode flag, and the activity keeps buttons, help
 * text and sheet state in step with both. Leg and mode changes arrive through onLegClick,
 * onModeChanged and the price-model listener. Menu actions launch the column chooser and the
 * settings screen, and their results come back through onActivityResultGuarded to mark columns
 * changed or refresh the subscription.
 */
package atws.activity.combo;

import account.AllocationAccount;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import atws.activity.base.BaseActivity;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.combo.dalbedex.DalbeDexActivity;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.app.R;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.persistent.DalbeDexRowData;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.AppSettings;
import atws.shared.ui.PageFlipper;
import atws.shared.ui.ScrollablePricePanel;
import atws.shared.ui.SyncEventRelativeLayout;
import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.component.NewButton;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.Layout2;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;

import app.optionchain.StrategyHelpHolder;
import app.optionchain.OptionChainActivityHost;
import app.optionchain.OptionChainPage;
import app.optionchain.OptionChainTableAdapter;
import app.optionchain.StrategyOrderButton;
import app.optionchain.OptionChainTabs;

import app.events.OptionChainPanel;
import app.events.SymbolHeaderHolder;
import app.events.OptionChainIntents;
import app.events.OptionChainPageTracker;
import app.events.RowsDisplayCallback;

import app.contract3.ComboContract;
import app.contract3.OptionRight;
import app.contract3.SecType;

import app.dialog.MessageDialog;
import app.navigation.AppPlatformHolder;
import app.records.RecordUpdater;
import app.columnids.MarketField;
import app.resources.AndroidResources;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import contract.OptionsWizardMode;

import control.Control;
import control.Record;

import chaindata.ChainPageModel;
import chaindata.OptionContract;
import chaindata.StrikeData;

import utils.CommonUtils2;
import utils.PrivacyModeSnackbar;
import utils.StringList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Option Chain screen with a Strategy Builder bottom sheet.
 */
public class OptionChainActivity extends BaseActivity<OptionChainPage> implements ConfigMenuHost {

    /**
     * Saved-state and bundle keys. COMBO_ORDER marks which order button started a
     * read-only/read-write upgrade, so the answer can be routed back to the matching action.
     */
    private static final String COMBO_BUILDER_MODE = "combo_builder_mode";
    public static final String FROM_NEXT_GEN_QD_EXTRA = "FROM_NEXT_GEN_QD";
    private static final String EDIT_MODE = "edit_mode";
    private static final String COMBO_ORDER = "combo_order";
    /**
     * Owns the expiry tabs, the page flipper, exchange spinner and dialogs. Most page-level calls
     * below delegate to it.
     */
    private OptionChainTabs m_logic;
    private View m_mainLayout;
    private View m_bottomSheet;
    private View m_strategyBuilderHeader;
    private View m_comboOptionsButtonPanel;
    private View m_comboLegsButtonPanel;
    private View m_orderLegsButton;
    private View m_addLegsToWatchlistButton;
    private ChevronView m_expandChevron1;
    private ChevronView m_expandChevron2;
    private View m_quoteDetailsButton;
    private View m_addToWatchlistButton;
    private StrategyOrderButton m_orderXorComboVH;
    private TextView m_selectedLegsIndicator;
    private LinkTextView m_helperTV;
    private ScrollablePricePanel m_pricePanel;
    /**
     * Chain data for the current underlying. It is reused from a located subscription when the
     * exchange matches, otherwise created in onCreateGuarded.
     */
    private OptionChainPage m_subscription;
    private Button m_editLegsButton;
    /**
     * True while the legs panel shows every row expanded for editing. It is saved across
     * recreation under EDIT_MODE.
     */
    private boolean m_strategyEditMode = false;
    /**
     * Set when the column chooser returns a different pinned set, and consumed once on the next
     * resume.
     */
    private boolean m_columnsChanged = false;
    private TextView m_strategyBuilderLegs;
    private SwitchCompat m_strategyBuilderSwitch;
    private OptionChainPanel m_comboLegsListViewHolder;
    private OptionChainActivityHost m_provider;
    private BottomSheetBehavior<View> m_behavior;
    /**
     * Pinned column indexes captured just before the column chooser opens, compared with the new
     * set when it returns.
     */
    private List<Integer> m_prevDataField = new ArrayList<>();
    private StrategyHelpHolder m_helpTextViewHolder;

    /**
     * Each listener checks the subscription for null first, because buttons can be clicked before
     * onCreateGuarded has assigned it.
     */
    private final View.OnClickListener m_viewQuoteDetListener = view -> {
        if (m_subscription != null) m_subscription.clearLegs();
    };

    private final View.OnClickListener m_addToWatchlistListener = view -> {
        if (m_subscription != null) m_subscription.pauseUpdates();
    };

    private final View.OnClickListener m_addToWatchlistLegListener = view -> {
        if (m_subscription != null) m_subscription.addLegsToWatchlist();
    };

    private final View.OnClickListener m_orderListener = view -> {
        if (m_subscription != null) {
            // With no account or a non-pending account, an upgrade request is sent carrying
            // COMBO_ORDER=false. The answer lands in handleRoRwUpgradeIntent, which then calls
            // resumeUpdates, the same action as the pending branch.
            if (notPendingAccount()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean(COMBO_ORDER, false);
                roRwSwitchLogic().sendRoRwUpgrade(bundle);
            } else {
                m_subscription.resumeUpdates();
            }
        }
    };

    /**
     * Same flow as the single order button, but COMBO_ORDER=true, so a completed upgrade ends in
     * refreshData.
     */
    private final View.OnClickListener m_orderLegListener = view -> {
        if (m_subscription != null) {
            if (notPendingAccount()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean(COMBO_ORDER, true);
                roRwSwitchLogic().sendRoRwUpgrade(bundle);
            } else {
                m_subscription.refreshData();
            }
        }
    };

    /**
     * True when there is no account at all or the account is not pending.
     */
    private boolean notPendingAccount() {
        AllocationAccount acc = Control.getInstance().getAccount();
        return null == acc || !acc.isPending();
    }

    /**
     * Toggles edit mode with animation, so entering edit mode also expands the sheet if it is not
     * already expanded.
     */
    private final View.OnClickListener m_editLegListener = v -> {
        setEditMode(!m_strategyEditMode, true);
    };

    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this) {
            @Override
            public boolean handleRoRwUpgradeIntent(Activity activity, Intent data) {
                // The base logic gets the first chance to handle the result. Only when it declines
                // is the COMBO_ORDER flag read, and the intent is always reported as handled.
                if (super.handleRoRwUpgradeIntent(activity, data)) {
                    return true;
                }
                if (data.getBooleanExtra(COMBO_ORDER, false)) {
                    m_subscription.refreshData();
                } else {
                    m_subscription.resumeUpdates();
                }
                return true;
            }

            @Override
            public String getName() {
                return "OptionChainActivity.RoRwSwitchLogic";
            }
        };
    }

    /**
     * Keeps the flag, the legs panel expansion and the button label (OK while editing, EDIT
     * otherwise) in agreement. Restore paths pass doAnimate=false so the sheet is not forced open.
     */
    private void setEditMode(boolean editMode, boolean doAnimate) {
        m_strategyEditMode = editMode;
        if (m_comboLegsListViewHolder != null) {
            m_comboLegsListViewHolder.setExpandedAll(m_strategyEditMode);
        }
        m_editLegsButton.setText(m_strategyEditMode ? R.string.OK : R.string.EDIT);
        if (m_strategyEditMode && m_behavior != null && doAnimate) {
            if (m_behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                m_behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * Every step runs inside one try block, so an exception part-way leaves later views unbound
     * and is only logged.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        try {
            setContentView(R.layout.option_chain);
            getTwsToolbar().getNavigationView().setOnClickListener(v -> finish());
            // Two separate host instances are built here: one goes to the tabs logic, and
            // m_provider is handed to headers, adapters and the row callback.
            m_logic = new OptionChainTabs(new OptionChainActivityHost(this), R.id.combo_expiries);
            m_provider = new OptionChainActivityHost(this);
            Intent intent = getIntent();
            // The conid is parsed out of the combo contract string and turned back into text, so
            // the subscription key holds only the conid.
            String conidExchange = Integer.toString(new ComboContract(intent.getStringExtra("atws.activity.conidExchange")).getConId());
            String symbol = intent.getStringExtra("atws.activity.symbol");
            String tickerKey = intent.getStringExtra("atws.activity.secType");
            m_logic.setAnimating(intent.getBooleanExtra("atws.selectcontract.target.activity", true));
            Record underlying = Control.getInstance().getRecord(new ComboContract(conidExchange));

            m_mainLayout = findViewById(R.id.main_layout);

            m_bottomSheet = findViewById(R.id.bottom_sheet);
            m_strategyBuilderHeader = m_bottomSheet.findViewById(R.id.strategy_builder_header);
            m_helperTV = (LinkTextView) m_bottomSheet.findViewById(R.id.strategy_builder_helper);
            m_helpTextViewHolder = new StrategyHelpHolder(m_helperTV, view -> onComboBuilder(true));
            m_selectedLegsIndicator = (TextView) m_strategyBuilderHeader.findViewById(R.id.strategy_builder_legs);

            OptionChainPage oldChainSubscription = locateSubscription();
            // A located subscription is kept only when its selected exchange equals this conid
            // string. Any mismatch or absence creates a fresh page with the underlying record.
            m_subscription = (oldChainSubscription == null || !oldChainSubscription.getSelectedExchange().equals(conidExchange)) ?
                    new OptionChainPage(this, conidExchange, symbol, tickerKey, underlying) : oldChainSubscription;

            m_logic.setPageTracker(new SymbolHeaderHolder(m_provider, getTwsToolbar(), underlying, symbol));
            // Price-model events drive the UI. A leg change re-notifies the pages. A leg-count
            // change shows the help text at zero legs and the legs button panel otherwise, and
            // formats the count into the header.
            m_subscription.getPriceModel().addListener(new ChainPageModel.Listener() {
                @Override
                public void onLegChanged(StrikeData data) {
                    m_subscription.pageTracker().notifyPages();
                }

                @Override
                public void onLegSelected(int legCount) {

                }

                @Override
                public void onLegCountChanged(int legCount) {
                    BaseUIUtil.setVisible(m_helperTV, legCount == 0);
                    BaseUIUtil.setVisible(m_comboLegsButtonPanel, legCount != 0);
                    m_selectedLegsIndicator.setText(String.format(AndroidResources.getString(R.string.LEG_COUNT), legCount));
                }
            });

            // The header's height is zero until it is laid out. Posting the peek-height update
            // defers it until measuring has happened, so the collapsed sheet shows exactly the
            // header.
            m_behavior = BottomSheetBehavior.from(m_bottomSheet);
            m_strategyBuilderHeader.post(new Runnable() {
                @Override
                public void run() {
                    m_behavior.setPeekHeight(m_strategyBuilderHeader.getHeight());
                }
            });
            // Tapping the header toggles the sheet. If it was not expanded, builder mode is
            // switched on first, which may itself post an expansion.
            m_strategyBuilderHeader.setOnClickListener(view -> {
                boolean wasNotExpanded = (m_behavior.getState() != BottomSheetBehavior.STATE_EXPANDED);
                if (wasNotExpanded) {
                    onComboBuilder(true);
                }
                // The post runs after any expansion queued by onComboBuilder. The state is set
                // only when it still matches what it was at the tap. Example: collapsed with
                // builder already on, onComboBuilder does nothing, so this sets EXPANDED.
                m_mainLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean currentlyNotExpanded = (m_behavior.getState() != BottomSheetBehavior.STATE_EXPANDED);
                        if (wasNotExpanded == currentlyNotExpanded) {
                            m_behavior.setState(wasNotExpanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                });
            });
            m_expandChevron1 = (ChevronView) findViewById(R.id.expand_chevron_1);
            m_expandChevron2 = (ChevronView) findViewById(R.id.expand_chevron_2);
            // Both chevrons point the opposite way to each other, and flip together whenever the
            // sheet reaches or leaves the expanded state.
            m_behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        m_expandChevron1.setDirection(Chevron.Direction.DOWN);
                        m_expandChevron2.setDirection(Chevron.Direction.UP);
                    } else {
                        m_expandChevron1.setDirection(Chevron.Direction.UP);
                        m_expandChevron2.setDirection(Chevron.Direction.DOWN);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }
            });

            m_comboOptionsButtonPanel = findViewById(R.id.combo_options_button_panel);

            m_comboLegsButtonPanel = findViewById(R.id.combo_legs_button_panel);
            m_addToWatchlistButton = findViewById(R.id.add_watchlist_button);
            m_addToWatchlistButton.setOnClickListener(m_addToWatchlistListener);
            m_quoteDetailsButton = findViewById(R.id.quote_details_button);
            m_quoteDetailsButton.setOnClickListener(m_viewQuoteDetListener);
            m_orderXorComboVH = new StrategyOrderButton((NewButton) findViewById(R.id.order_strategy_button));
            m_orderXorComboVH.setOrderClickListener(m_orderListener);
            // The strategy side of the combined button just turns builder mode on.
            m_orderXorComboVH.setStrategyClickListener(view -> onComboBuilder(true));

            m_addLegsToWatchlistButton = findViewById(R.id.add_watchlist_leg_button);
            m_addLegsToWatchlistButton.setOnClickListener(m_addToWatchlistLegListener);
            m_orderLegsButton = findViewById(R.id.order_leg_button);
            m_orderLegsButton.setOnClickListener(m_orderLegListener);
            m_editLegsButton = (Button) findViewById(R.id.edit_legs_button);
            m_editLegsButton.setOnClickListener(m_editLegListener);
            m_strategyBuilderLegs = (TextView) findViewById(R.id.strategy_builder_legs);

            m_strategyBuilderSwitch = (SwitchCompat) findViewById(R.id.strategy_builder_switch);

            AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
            View panel = appBarLayout.findViewById(R.id.pricePanel);

            // The price panel scrolls with the app bar and reads prices from the subscription.
            m_pricePanel = new ScrollablePricePanel(appBarLayout, panel, m_subscription);
            // On recreation, builder mode and edit mode come from the bundle rather than from the
            // subscription. The legs panel is rebuilt only in builder mode.
            if (savedInstanceState != null) {
                final boolean isComboBuilderMode = savedInstanceState.getBoolean(COMBO_BUILDER_MODE, false);
                m_strategyBuilderSwitch.setChecked(isComboBuilderMode);
                if (isComboBuilderMode) {
                    m_comboLegsListViewHolder = new OptionChainPanel(findViewById(R.id.bottom_sheet), m_addLegsToWatchlistButton,
                            m_orderLegsButton, m_subscription);
                    m_strategyBuilderLegs.setVisibility(View.VISIBLE);
                    boolean editModeValue = savedInstanceState.getBoolean(EDIT_MODE, false);
                    setEditMode(editModeValue, false);
                } else {
                    setEditMode(false, false);
                    m_strategyBuilderLegs.setVisibility(View.GONE);
                }
                // The options panel is shown only when legs exist and builder mode is off.
                BaseUIUtil.setVisible(m_comboOptionsButtonPanel, !m_subscription.getPriceModel().isEmpty() && !isComboBuilderMode);
                List<StrikeData> legsSelected = m_subscription.getPriceModel().getLegs();
                int selectedCount = legsSelected.size();
                m_helpTextViewHolder.updateText(selectedCount);
                // Quote details need exactly one selected leg. Example: two legs leave the button
                // disabled.
                m_quoteDetailsButton.setEnabled(selectedCount == 1);
                m_orderXorComboVH.updateForLegs(legsSelected);
            } else {
                // Scroll state is restored from persistent storage only on a fresh start. It was
                // stored by onPause.
                m_pricePanel.restoreScrollState(AppPlatformHolder.getPersistentStore().getScrollState());
            }

            // The listener consumes every touch by returning true, so the switch never toggles
            // itself. On finger-up, onComboBuilder toggles the mode and sets the checked state,
            // and leaving with legs present can still be refused through the confirmation dialog.
            m_strategyBuilderSwitch.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onComboBuilder();
                }
                return true;
            });

            new PrivacyModeSnackbar().showOnActivity(this, findViewById(R.id.root_layout));
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("error in OptionChainActivity.onCreateGuarded() " + e, e);
        }
    }

    /**
     * The tabs logic is marked destroyed before the base teardown runs.
     */
    @Override
    public void onDestroyGuarded() {
        m_logic.markDestroyed();
        super.onDestroyGuarded();
    }

    /**
     * Refused while the flipper is animating, which logs and returns false. A true result means
     * applyExchange accepted the change, after which tabs, pages, option panel and builder mode
     * are all reset.
     */
    public boolean onExchangeChanged(String exchange) {
        if (!swiper().isInAnimation()) {
            if (m_subscription.applyExchange(exchange)) {
                onSettingsChanged();
                return true;
            }
        } else {
            CommonUtils2.logErrorMessage("Attempt to change exchange to '" + exchange + "' while swiper in animation");
        }
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    /**
     * Called when exchange choices arrive, and fills the directed-exchange spinner with them.
     */
    public void onExchangeChoicesLoaded(StringList exchanges) {
        m_logic.setupExchangeSpinner((Spinner) findViewById(R.id.directed_exchange_spinner), this, exchanges);
    }

    public void onExpiriesLoaded(StringList indexFop, StringList indexEop, StringList stockFop, StringList stockEop) {
        // All pages are discarded first, then one page is inflated per tracker page. Each page
        // holds three list views that share one adapter, and new pages are put in the current
        // builder mode before the tabs are built from the four expiry lists.
        swiper().removeAllPages();
        for (app.events.OptionChainPage pageTracker : pageTracker().getPages()) {
            View chainListViewHolder = getLayoutInflater().inflate(R.layout.option_chain_list, null);
            ListView leftList = (ListView) chainListViewHolder.findViewById(R.id.left_list);
            ListView middleList = (ListView) chainListViewHolder.findViewById(R.id.middle_list);
            ListView rightList = (ListView) chainListViewHolder.findViewById(R.id.right_list);
            OptionChainTableAdapter tableAdapter = new OptionChainTableAdapter(m_provider, pageTracker, leftList, middleList, rightList, swiper(), (SyncEventRelativeLayout) chainListViewHolder);
            tableAdapter.rebuildHeaders();
            swiper().addPage(chainListViewHolder);
            tableAdapter.setComboMode(m_subscription.isShowingCalls());
        }
        m_logic.setupTabs(indexFop, indexEop, stockFop, stockEop);
    }

    public void onFail() {
        m_logic.showFailDialog();
    }

    /**
     * Back only collapses an expanded sheet while builder mode is on. In every other case the key
     * goes to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (m_subscription != null && m_subscription.isShowingCalls()
                    && m_behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                handled = true;
                m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
        return handled || super.onKeyDown(keyCode, event);
    }

    /**
     * After the tabs logic subscribes or unsubscribes the leg, the help text, quote-details
     * enablement and order button are recomputed from the model's current leg list. The
     * subscription result is returned unchanged.
     */
    public boolean onLegClick(OptionContract contract, OptionRight right, String conid, boolean subscribe) {
        boolean didSubscribe = m_logic.subscribeTo(contract, right, conid, subscribe);
        List<StrikeData> legs = m_subscription.getPriceModel().getLegs();
        int selectedCount = legs.size();
        m_helpTextViewHolder.updateText(selectedCount);
        m_quoteDetailsButton.setEnabled(selectedCount == 1);
        m_orderXorComboVH.updateForLegs(legs);
        return didSubscribe;
    }

    /**
     * Enables page tracking only in builder mode. On leaving builder mode the help text is
     * refreshed for the leg count still in the model.
     */
    public void onModeChanged(boolean isComboBuilder) {
        m_logic.setPageTrackerEnabled(isComboBuilder);
        if (!isComboBuilder) {
            List<StrikeData> legs = m_subscription.getPriceModel().getLegs();
            int selectedCount = legs.size();
            m_helpTextViewHolder.updateText(selectedCount);
        }
    }

    /**
     * Saves the price panel's scroll position so a fresh onCreateGuarded can restore it.
     */
    @Override
    public void onPause() {
        ScrollablePricePanel.ScrollState scrollState = m_pricePanel.getScrollState();
        AppPlatformHolder.getPersistentStore().setScrollState(scrollState);
        super.onPause();
    }

    /**
     * The page flipper is created once, lazily. Later resumes reuse the one held by the tabs
     * logic.
     */
    @Override
    public void onResumeGuarded() {
        try {
            if (swiper() == null) {
                m_logic.setSwiper(new PageFlipper(this, R.id.swipe_list, new RowsDisplayCallback(m_provider)));
            }

            // Only the expanded case is reapplied here. The collapsed chevron directions are left
            // as they are.
            if (m_behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                m_expandChevron1.setDirection(Chevron.Direction.DOWN);
                m_expandChevron2.setDirection(Chevron.Direction.UP);
            }

            // Set by a changed column choice. The work is posted so it runs after the window lays
            // out; it clears the flag, resets row states on every page and resubscribes the
            // visible rows.
            if (m_columnsChanged) {
                getWindow().peekDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        m_columnsChanged = false;
                        for (OptionChainTableAdapter adapter : m_logic.getSwipePages()) {
                            adapter.resetRowStates();
                        }
                        subscribe();
                    }
                });
            }
            m_logic.refreshSelectedTab();
            super.onResumeGuarded();
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("error in OptionChainActivity.onResumeGuarded() " + e, e);
        }
    }

    /**
     * Stores the switch state, not the model flag, as builder mode, and the edit flag. Both are
     * read back in onCreateGuarded.
     */
    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        outState.putBoolean(COMBO_BUILDER_MODE, m_strategyBuilderSwitch.isChecked());
        outState.putBoolean(EDIT_MODE, m_strategyEditMode);
        super.onSaveInstanceStateGuarded(outState);
    }

    /**
     * Full reset used after an exchange change, clearing tabs and pages, hiding the options panel
     * and leaving builder mode without a confirmation.
     */
    public void onSettingsChanged() {
        m_logic.clearTabs();
        swiper().removeAllPages();
        dismissComboOptionsSelection();
        turnOffComboBuilder();
    }

    /**
     * Touches not consumed by child views are handed to the tabs logic for swipe handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return m_logic.handleSwipeTouch(event);
    }

    /**
     * Opens the settings screen at the given section. Request code 666 is the one
     * onActivityResultGuarded checks to refresh the subscription.
     */
    public void openDalbeDex(String defaultSection) {
        startActivityForResult(getIntentToOpenSettings(defaultSection), 666);
    }

    /**
     * Passes the current selected exchange and the section, so the settings screen opens for this
     * chain.
     */
    private Intent getIntentToOpenSettings(String section) {
        return new Intent(this, DalbeDexActivity.class)
                .putExtra("conidex", getSubscription().getSelectedExchange())
                .putExtra("default_section", section);
    }

    /**
     * Returns null before a subscription exists.
     */
    public OptionChainPageTracker pageTracker() {
        return m_subscription == null ? null : m_subscription.pageTracker();
    }

    public RecordUpdater pricePanelListenable() {
        return m_pricePanel;
    }

    /**
     * Posts to the UI thread, so it can be called from elsewhere. It does nothing until a legs
     * panel has been built by entering builder mode.
     */
    public void refreshStockLegButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_comboLegsListViewHolder != null) {
                    m_comboLegsListViewHolder.refreshRows(false);
                }
            }
        });
    }

    /**
     * Each of these methods forwards to the tabs logic without checks of its own.
     */
    public void requestLegDetails(app.events.OptionChainPage requestTracker, List<String> conIDs) {
        m_logic.requestLegDetails(requestTracker, conIDs);
    }

    public void selectPage(String expireDate) {
        m_logic.selectExpiry(expireDate);
    }

    /**
     * Both entry points go through onComboBuilder, so turning off with legs still asks for
     * confirmation.
     */
    public void showComboLegsSelection() {
        onComboBuilder(true);
    }

    public void dismissComboLegsSelection() {
        onComboBuilder(false);
    }

    /**
     * Only toggles the options button panel's visibility.
     */
    public void showComboOptionsSelection() {
        m_comboOptionsButtonPanel.setVisibility(View.VISIBLE);
    }

    public void dismissComboOptionsSelection() {
        m_comboOptionsButtonPanel.setVisibility(View.GONE);
    }

    /**
     * Starts a new chain search with the wizard in DO_NOT_ADD mode, passed as the enum's ordinal.
     */
    @Override
    public void startSearch() {
        Intent intent = OptionChainIntents.defaultIntent(this);
        intent.putExtra("atws.intent.option.wizard.mode", OptionsWizardMode.DO_NOT_ADD.ordinal());
        startActivity(intent);
    }

    @Override
    public OptionChainPage getSubscription() {
        return m_subscription;
    }

    /**
     * Posted to the decor view, so it runs after pending layout. It does nothing when no page is
     * current.
     */
    public void subscribe() {
        getWindow().peekDecorView().post(new Runnable() {
            @Override
            public void run() {
                OptionChainTableAdapter adapter = getCurrentAdapter();
                if (adapter != null) {
                    adapter.subscribeDisplayedRowsDelayed();
                }
            }
        });
    }

    public OptionChainTableAdapter getCurrentAdapter() {
        return m_logic.getCurrentPage();
    }

    public void swipeAnimationEnded() {
        m_logic.onSwipeAnimationEnded();
    }

    public boolean targetActivityIsDefined() {
        return m_logic.isAnimating();
    }

    /**
     * Null until the first onResumeGuarded creates the flipper.
     */
    public PageFlipper swiper() {
        return m_logic.getSwiper();
    }

    /** The expiry tabs: the chain's page indicator. */
    public OptionChainTabs getPageIndicator() {
        return m_logic;
    }

    public RecordUpdater headerListenable() {
        return m_logic.getTracker();
    }

    /**
     * Defaults newTool to true, which makes the full overload log an analytics event.
     */
    public static Intent getStartActivityIntent(Context context, String conidExchange, String baseSymbol, String secType,
                                                String extraTickerKey, boolean isDirectPlace, int conIdTo) {
        return getStartActivityIntent(context, conidExchange, baseSymbol, secType, extraTickerKey, isDirectPlace, conIdTo, true);
    }

    /**
     * Defaults fromNextGenQd to false, which keeps the "try new mode" menu item available.
     */
    public static Intent getStartActivityIntent(Context context, String conidExchange, String baseSymbol, String secType,
                                                String extraTickerKey, boolean isDirectPlace, int conIdTo, boolean newTool) {
        return getStartActivityIntent(context, conidExchange, baseSymbol, secType, extraTickerKey, isDirectPlace, conIdTo, newTool, false);
    }

    public static Intent getStartActivityIntent(Context context, String conidExchange, String baseSymbol, String secType,
                                            String extraTickerKey, boolean isDirectPlace, int conIdTo, boolean newTool, boolean fromNextGenQd) {
        Intent intent = new Intent();
        intent.putExtra("atws.activity.conidExchange", conidExchange);
        intent.putExtra("atws.activity.symbol", baseSymbol);
        intent.putExtra("atws.activity.underlying.secType", secType);
        intent.putExtra("atws.activity.secType", extraTickerKey);
        intent.putExtra("atws.selectcontract.target.activity", isDirectPlace);
        intent.putExtra(FROM_NEXT_GEN_QD_EXTRA, fromNextGenQd);

        // Integer.MIN_VALUE means "no counter conid" and leaves the extra out entirely.
        if (conIdTo != Integer.MIN_VALUE) {
            intent.putExtra("atws.intent.counter", conIdTo);
        }
        // The legacy-dialog flag is the inverse of newTool.
        intent.putExtra("atws.activity.OptionChainActivity.showlegacydialog", !newTool);
        intent.setClass(context, OptionChainActivity.class);

        if (newTool) {
            // extraTickerKey must be non-null on this path, since equals is called on it.
            // Futures-option chains log "FutureOption" and all others log "OptionChain".
            Control.getInstance().getAnalytics().logEvent(extraTickerKey.equals(SecType.FUTURES_OPTIONS.getCode()) ? "FutureOption" : "OptionChain", conidExchange);
        }

        return intent;
    }

    /**
     * Does nothing when the model's flag already matches the request. Turning on checks the
     * switch, subscribes in builder mode, rebuilds the legs panel and expands the sheet after
     * layout.
     */
    private void onComboBuilder(boolean isComboBuilder) {
        if (isComboBuilder != m_subscription.isShowingCalls()) {
            if (isComboBuilder) {
                m_strategyBuilderSwitch.setChecked(true);
                m_logic.subscribe(true);
                m_comboLegsListViewHolder = new OptionChainPanel(findViewById(R.id.bottom_sheet), m_addLegsToWatchlistButton,
                        m_orderLegsButton, m_subscription);
                m_strategyBuilderLegs.setVisibility(View.VISIBLE);
                m_mainLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        m_behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                });
            } else {
                // Leaving builder mode with legs selected asks for confirmation through dialog 117
                // first. With no legs it turns off at once.
                if (!m_subscription.getPriceModel().isEmpty()) {
                    showDialog(117);
                } else {
                    turnOffComboBuilder();
                }
            }
        }
    }

    /**
     * Unchecks the switch and unsubscribes from builder mode. If the sheet was collapsed only the
     * current page's columns are refreshed; otherwise edit mode ends, the peek height is
     * re-measured and the sheet collapses. The legs panel is then cleared and the layout redone.
     */
    private void turnOffComboBuilder() {
        m_strategyBuilderSwitch.setChecked(false);
        m_logic.subscribe(false);
        if (m_behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            OptionChainTableAdapter currentPage = getCurrentAdapter();
            if (currentPage != null) {
                currentPage.notifyColumnsChanged();
            }
        } else {
            setEditMode(false, true);
            m_behavior.setPeekHeight(m_strategyBuilderHeader.getHeight());
            m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        if (m_comboLegsListViewHolder != null) {
            m_comboLegsListViewHolder.clear();
        }
        m_strategyBuilderLegs.setVisibility(View.GONE);
        m_mainLayout.requestLayout();
    }

    /**
     * Toggles builder mode relative to the model's flag. It is a no-op before the subscription
     * exists.
     */
    public void onComboBuilder() {
        if (m_subscription != null) {
            onComboBuilder(!m_subscription.isShowingCalls());
        }
    }

    /**
     * The tabs logic gets the first chance to build a dialog, and the base class handles any id it
     * returns null for.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dlg = m_logic.createDialog(id);
        if (dlg == null) {
            dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_combo_builder;
    }

    /**
     * Dialog 117 confirms leaving builder mode. OK and cancel (back or outside tap) both run
     * turnOffComboBuilder, so only the negative button keeps builder mode.
     */
    @Override
    public Dialog onCreateDialog(final int id, Bundle args) {
        if (id == 117) {
            MessageDialog dlg = new MessageDialog(this, 117);
            dlg.setTitle(R.string.CONFIRMATION);
            dlg.setMessage(R.string.STRATEGY_BUILDER_OFF);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    turnOffComboBuilder();
                }
            };
            dlg.setPositiveButton(AndroidResources.getString(R.string.OK), r);
            dlg.setNegativeButton(AndroidResources.getString(R.string.CANCEL), null);
            dlg.setCancelAction(r);
            return dlg;
        } else {
            return super.onCreateDialog(id, args);
        }
    }

    /**
     * A column-chooser OK marks columns changed only when the pinned set differs from the
     * snapshot. Example: [1,2] before and [1,3] after sets the flag. A settings-screen OK
     * refreshes the subscription, and every result still reaches the base class.
     */
    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.COLUMNS_CHOOSER) {
            ArrayList<Integer> selectedColumnsAfter = new ArrayList<>(BaseLayoutManager.getOptionChainLayout().getPinnedIndexes());
            if (MarketField.idSetsDiffer(m_prevDataField, selectedColumnsAfter)) {
                m_columnsChanged = true;
            }
        } else if (requestCode == 666 && resultCode == Activity.RESULT_OK) {
            m_subscription.refreshSubscription();
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    /**
     * Builds the menu in a fixed order: the optional "try new mode" action, then chain settings
     * items, then Manage Columns.
     */
    @Override
    public List<PageConfigContext<?>> configItemsList() {
        List<PageConfigContext<?>> items = new ArrayList<>();

        Intent startingIntent = getIntent();
        // Hidden when the screen was launched from the next-generation quote details, as recorded
        // by getStartActivityIntent.
        if (!startingIntent.getBooleanExtra(FROM_NEXT_GEN_QD_EXTRA, false)) {
            items.add(new PageConfigContext(
                AndroidResources.getString(R.string.TRY_NEW_MODE),
                PageConfigContext.PageConfigType.ACTION,
                    (Runnable) () -> {
                    openWebAppOptionsChainScreen();
                    dismissPageConfigurationDialog();
                },
                null,
                "OptionChainTryNewMode"
            ));
        }

        initDalbeDexMenuItems(items);

        items.add(new PageConfigContext(AndroidResources.getString(R.string.MANAGE_COLUMNS),
                PageConfigContext.PageConfigType.ACTION,
                (Runnable) () -> {
                Layout2 lay = BaseLayoutManager.getOptionChainLayout();
                // Snapshot taken before the chooser opens, so onActivityResultGuarded can tell
                // whether anything changed.
                m_prevDataField = lay.getPinnedIndexes();
                WebAppColumnsChooserActivity.startActivityForResult(this, lay);
            }, null, "Columns"));
        return items;
    }

    /**
     * Persists the preference for the new chain, relays the launching intent's extras with a false
     * final flag, logs the switch and finishes this screen.
     */
    private void openWebAppOptionsChainScreen() {
        PersistentSettings.instance.setShowLegacyOptionChains(Boolean.FALSE);

        Intent currentIntent = getIntent();
        Intent newIntent = WebAppComboActivity.getStartActivityIntent(
            this,
            currentIntent.getStringExtra("atws.activity.conidExchange"),
            currentIntent.getStringExtra("atws.activity.symbol"),
            currentIntent.getStringExtra("atws.activity.underlying.secType"),
            currentIntent.getStringExtra("atws.activity.secType"),
            currentIntent.getBooleanExtra("atws.selectcontract.target.activity", false),
            false
        );

        startActivityForResult(newIntent, RequestCodes.OPEN_WEB_APP_COMBO);
        Control.getInstance().getAnalytics().logEvent("NewToolOption",
            currentIntent.getStringExtra("atws.activity.conidExchange"));
        finish();
    }

    // Adds the menu items for the chain settings in use, or a generic settings item when none applies.
    private void initDalbeDexMenuItems(List<PageConfigContext<?>> items) {

        // Nothing is added when the feature is not allowed or there is no user storage.
        if (!Control.getInstance().getAllowedFeatures().allowsDalbeDex()) {
            return;
        }

        AppSettings settings = UserPersistentStorage.getInstance();
        if (settings == null) {
            return;
        }

        // Time period, display and trading class come from the per-exchange settings. Strikes and
        // standard deviation come from the default map.
        Map<String, String> defaultSettings = settings.getDalbeDexData();
        Map<String, String> exchangeSettings = settings.getAccountAttributes(getSubscription().getSelectedExchange());

        boolean addedItem = false;

        // The || stops at the first success, so a DISPLAY item is added only when no TIME_PERIOD
        // item was.
        if (addDalbeDexItem("TIME_PERIOD", exchangeSettings, items)
                || addDalbeDexItem("DISPLAY", exchangeSettings, items)) {
            addedItem = true;
        }

        // A known strikes value uses its row's menu text. An unknown one is shown through the
        // custom-strikes format, for example "STRIKES_CUSTOM" filled with the raw value.
        String strategy = defaultSettings.get("STRIKES");
        if (CommonUtils2.isNotEmpty(strategy)) {
            DalbeDexRowData row = DalbeDexRowData.findById("STRIKES", strategy);
            String title = (row != null) ? row.ellipsisMenuValue() : AndroidResources.getFormattedString(R.string.STRIKES_CUSTOM, strategy);
            addedItem |= addDalbeDexItem("STRIKES", items, title);
        }

        strategy = defaultSettings.get("STANDARD_DEVIATION");
        if (CommonUtils2.isNotEmpty(strategy)) {
            String title2 = AndroidResources.getFormattedString(R.string.STANDARD_DEVIATION_CUSTOM, strategy);
            addedItem |= addDalbeDexItem("STRIKES", items, title2);
        }

        if (addDalbeDexItem("TRADING_CLASS", exchangeSettings, items)) {
            addedItem = true;
        }
        // Falls back to a single generic settings item opening the strikes section when no other
        // item was added.
        if (!addedItem) {
            addDalbeDexItem("STRIKES", items, AndroidResources.getString(R.string.SETTINGS));
        }
    }

    /**
     * Adds an item only when the tag has a non-empty value that maps to a known row, and reports
     * whether it did.
     */
    private boolean addDalbeDexItem(String tag, Map<String, String> settings, List<PageConfigContext<?>> items) {
        String value = settings.get(tag);
        if (CommonUtils2.isNotEmpty(value)) {
            DalbeDexRowData row = DalbeDexRowData.findById(tag, value);
            if (row != null) {
                String title = row.ellipsisMenuValue();
                return addDalbeDexItem(tag, items, title);
            }
        }
        return false;
    }

    /**
     * Always adds the item and returns true. Its action opens the settings screen at the given
     * section.
     */
    private boolean addDalbeDexItem(String dialogId, List<PageConfigContext<?>> items, String title) {
        Runnable action = () -> openDalbeDex(dialogId);
        items.add(new PageConfigContext(title, PageConfigContext.PageConfigType.ACTION, action, null, "DalbeDex"));

        return true;
    }
}
