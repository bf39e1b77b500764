/*
 * Base screen for searching contracts: text typed in the editor drives type-ahead queries through
 * the shared subscription, and Enter, the IME search action or a hint click runs a full search
 * that subclasses implement. Results return through typeGroupLoaded, which picks a list view mode
 * (recent, type-ahead or query result) and hands the data to the subclass UI. Picking a contract
 * ends in exitActivity, which merges the redirect target read from the launch intent with the
 * caller's, builds a result intent and either redirects, starts the SSO or tax optimizer flow, or
 * calls finishExit to open contract details. Intent extras are read once in initExtras and shared
 * by all of these paths.
 */
package atws.activity.selectcontract;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.CollapseManager;
import atws.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.search.MostActiveFragment;
import atws.impact.search.scanner.QuoteListAndScannerFragmentAdapter;
import atws.impact.search.scanner.ScannerType;
import atws.shared.activity.base.ActivityVisibilityListener;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.selectcontract.RedirectTarget;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebRequestParams;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import contract.ContractInfo;
import contract.ContractMessage;
import contract.ContractSelector;

import app.contract3.ContractDescription2;
import app.contract3.ContractMessage2;
import app.contract3.OptionChainMessage;
import app.contract3.SecType;
import app.contract3.SecurityType;

import control.AllowedFeatures;
import control.Control;

import app.navigation.AppPlatformHolder;

import app.orders.Contract;

import app.contract2.RecentSearchHelper;

import app.resources.AndroidResources;

import app.contract.SearchItem;

import app.alerts.SsoAuthenticator;

import ssoserver.SsoAction;

import common.StringUtil;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public abstract class BaseQueryContractActivity extends AbstractContractSelectActivity {
    /**
     * Bundle key under which the current list view mode is saved and restored across recreation.
     */
    public static final String BUNDLE_LIST_VIEW_MODE = "BUNDLE_LIST_VIEW_MODE";
    private boolean m_collapseStackOnExit;
    /**
     * Redirect target parsed from the launch intent; it takes priority over the target passed to
     * exitActivity unless it is the default one.
     */
    private RedirectTarget m_redirectTarget;
    private String m_companySearchSecTypes;
    private String m_contractQuery;
    private String m_selectContractTitle;
    private boolean m_returnOnExit;
    private Character m_orderSideExtras;
    private String[] m_secTypeFilter;
    private String[] m_secTypeFilterSecondary;
    private String m_mirrorData;
    private String m_fundFamilyConidEx;
    private TextWatcher m_searchTextWatcherAdapter;
    /**
     * When true, edits to the search box only toggle visibilities and start no search, so callers
     * can set text programmatically.
     */
    private boolean m_preventTextChangeListener;
    /**
     * Cached result of hasRecents, compared again on resume to decide whether the no-tabs fragment
     * must be swapped.
     */
    private boolean m_hasRecents;
    /**
     * Current list mode; it starts UNSPECIFIED so the first resume runs the recent search.
     */
    private QueryContractSubscription.ListViewMode m_listViewMode = QueryContractSubscription.ListViewMode.UNSPECIFIED;

    /**
     * Implemented by the subclass's type-ahead list; showResults receives already filtered chains
     * plus the highlight pattern built by createPattern.
     */
    public interface TypeAheadAdapter {
        void setItems(ArrayList<SearchItem> inst);
        void showResults(List<OptionChainMessage> typeAheadResultList, Pattern pattern, boolean writeOnly,
                         int[] selectedIndices, boolean cachedFlag);

        int getItemCount();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Extras must be read before the subscription and tabs are set up, since the redirect,
        // return-on-exit and query flags feed both.
        Intent intent = getIntent();
        if (intent != null) {
            initExtras(intent);
        }
        getSubscription();

        TwsToolbar twsToolbar = getTwsToolbar();
        if (twsToolbar != null) {
            twsToolbar.getNavigationView().setOnClickListener(v -> onBackPressed());
        }

        editor().setOnKeyListener(m_keyListener);
        editor().setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                BaseUIUtil.hideKeyboardFromBinder(BaseQueryContractActivity.this, editor()
                        .getWindowToken());
                executeSearch();

                return true;
            }
            return false;
        });

        // The text watcher is only attached in onResumeGuarded, so setting the initial query here
        // does not also fire a type-ahead search.
        if (m_contractQuery != null) {
            editor().setText(m_contractQuery);
            executeSearch();
        }
        // Empty text, or type-ahead being disabled, cancels any running search and falls back to
        // recents; visibilities are toggled even while the listener is suppressed.
        m_searchTextWatcherAdapter = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {
                if (!m_preventTextChangeListener) {
                    if (!StringUtil.isEmpty(text.toString()) && Control.getInstance().getAllowedFeatures()
                            .isTypeAhead()) {
                        executeTypeAheadSearch();
                    } else {
                        getSubscription().cancelSearch();
                        executeRecentSearch();
                        editor().requestFocus();
                    }
                }
                toggleVisibilities(text);
            }
        };

        // Stored so onResumeGuarded can tell whether recents appeared or vanished while the screen
        // was hidden.
        m_hasRecents = hasRecents();
        if (allowTabs()) {
            // Return-on-exit or redirect flows are passed to the adapter so its pages can behave
            // as a picker rather than plain browsing.
            QuoteListAndScannerFragmentAdapter adapter = new QuoteListAndScannerFragmentAdapter(
                    this, getReturnOnExit() || hasRedirect(), requiredDerivativeSecType(), m_hasRecents);
            TabLayout tabLayout =
                    instrumentSuggestionContainer().findViewById(R.id.instrumentSuggestionsTabLayout);
            ViewPager2 viewPager =
                    instrumentSuggestionContainer().findViewById(R.id.instrumentSuggestionsViewPager);
            viewPager.setAdapter(adapter);
            TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(adapter.getPageTitle(position)));
            tabLayoutMediator.attach();
            // Only on first creation; after recreation ViewPager2 keeps its own selected page.
            if (savedInstanceState == null) {
                selectInitialPage(viewPager, adapter);
            }
        } else {
            setFragmentsForNoTabs();
        }
    }

    /**
     * Needs a non-blank query and loaded user settings; otherwise nothing is requested and the
     * loading state is left unchanged.
     */
    private void executeTypeAheadSearch() {
        Editable text = editor().getText();
        AppSettings settings = UserPersistentStorage.getInstance();
        if (acceptSymbol(text.toString()) && settings != null) {
            setTypeAheadLoading(true);
            setListViewMode(QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH);

            String filter = createSearchFilter(settings);
            // Company-name search is used only when the feature is allowed and the derived filter
            // is non-empty; an empty filter is sent as null rather than as an empty string.
            ContractMessage.SearchBy searchBy = (Control.getInstance().getAllowedFeatures().isCompanyNameSearch() && CommonUtils2.isNotEmpty(filter))
                    ? ContractMessage.SearchBy.SYMBOL_AND_COMPANY : ContractMessage.SearchBy.SYMBOL;
            query(text.toString(), searchBy, !CommonUtils2.isNotEmpty(filter) ? null : filter, ContractMessage.SearchType.TYPE_AHEAD);
        }
    }

    private void selectInitialPage(ViewPager2 viewPager, QuoteListAndScannerFragmentAdapter adapter) {
        // -1 means the extra is absent, giving a null scanner type; any other value is used as an
        // index into ScannerType.values().
        int savedPageType = getIntent().getIntExtra("atws.selectcontract.scanner_type", -1);
        ScannerType st = (savedPageType == -1) ? null : ScannerType.values()[savedPageType];
        viewPager.setCurrentItem(adapter.getPositionForScanner(st), false);
    }

    /**
     * Reacts only to ACTION_DOWN of Enter so the matching key-up does not start a second search;
     * returning true consumes the event.
     */
    private final View.OnKeyListener m_keyListener = (v, keyCode, event) -> {
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_ENTER) {
            // Perform action on key press
            BaseUIUtil.hideKeyboardFromBinder(BaseQueryContractActivity.this, editor()
                    .getWindowToken());
            executeSearch();

            return true;
        }
        return false;
    };

    public boolean hasRedirect() {
        return !RedirectTarget.Companion.isDefault(m_redirectTarget);
    }

    public boolean inlineSearchMode() {
        return false;
    }

    @Override
    public boolean canShowNavigationCes() {
        return false;
    }

    /**
     * Shows the no-results message only for an empty type-ahead list; recent and query modes are
     * left alone.
     */
    public void checkEmptyList() {
        if (m_listViewMode == QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH &&
                typeAheadAdapter().getItemCount() == 0) {
            showMessage(AndroidResources.getString(R.string.QUOTES_MSG_1));
        }
    }

    public abstract boolean allowTabs();

    public abstract void executeSearch();

    public abstract EditText editor();

    public abstract void toggleVisibilities(Editable text);

    public abstract BaseQuoteListContainerFragment quoteListContainerFragment();

    public abstract SecType requiredDerivativeSecType();

    public abstract String requiredDerivativeString();

    public abstract TypeAheadAdapter typeAheadAdapter();

    public abstract void setListViewModeUi(QueryContractSubscription.ListViewMode listViewMode);

    public abstract ViewGroup instrumentSuggestionContainer();

    /**
     * Builds a tax optimizer launch from the contract's conid, account key and a simple
     * description; the two trailing arguments are passed as null.
     */
    private Intent getTaxOptimizerStartIntent(Contract c) {
        int conid = c.getComboContract().getConId();
        ContractDescription2 descriptor = c.getContractDescription();
        String account = c.getAccountKey();
        String description = ContractDescription2.buildDescriptionSimple(
                c.getComboContract(), c.getSecTypeCode(), descriptor.getSymbol(), descriptor.companyName, descriptor.expiry, descriptor.details, descriptor.isEventTrader()).toString();
        return TaxOptimizerWebAppActivity.getStartIntent(this, conid, description, account, null, null);
    }

    /**
     * Event contracts, when the application status check is on, leave through an SSO launch keyed
     * by the underlying conid and finish without setting a result.
     */
    private void exitActivityInt(Contract c, RedirectTarget target) {
        if (CommonUtils2.equalStrings(c.getSecTypeCode(), SecType.EVENT_CONTRACTS.getCode())) {
            if (Control.getInstance().getAllowedFeatures().isUserApplicationStatusChecked()) {
                SsoAction action = SsoAction.getEventTraderAction();
                action.addParams(Collections.singletonMap("underlying_conid",
                        Integer.toString(c.underlying().getConId())));
                SsoAuthenticator.launchSsoDefault(this, action);
                finish();
                return;
            }
        }

        // The result intent carries the contract object plus flat string extras that finishExit
        // later reads back.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("atws.contractdetails.data", c);
        putContractExtras(returnIntent, c);

        if (m_orderSideExtras != null) {
            returnIntent.putExtra("atws.act.contractdetails.orderSide", m_orderSideExtras);
        }

        if (CommonUtils2.isNotEmpty(m_mirrorData)) {
            returnIntent.putExtra("atws.form.selectcontract.mirror_data", m_mirrorData);
        }

        // Tax optimizer gets its own intent keyed by conid and description. Book trader is
        // resolved by the subscription, which later calls openAlraFenIfAvailable.
        if (target == RedirectTarget.TAX_OPTIMIZER) {
            finishExit(getTaxOptimizerStartIntent(c), target, m_returnOnExit);
        } else if (target == RedirectTarget.BOOK_TRADER) {
            // Book trader does not finish here; the subscription later reports availability
            // through openAlraFenIfAvailable, which completes the exit.
            getSubscription().openIntentWithHandler(returnIntent, c);
        } else if (handleRedirect(target)) {
            redirect(returnIntent, c, target);
        } else {
            // Subclasses that return true from handleRedirect take over the exit in redirect;
            // otherwise the default path returns or opens details.
            finishExit(returnIntent, m_redirectTarget, m_returnOnExit);
        }
    }

    /**
     * The first target wins unless it is default; for example TAX_OPTIMIZER merged with
     * BOOK_TRADER gives TAX_OPTIMIZER, while DEFAULT merged with BOOK_TRADER gives BOOK_TRADER.
     */
    private RedirectTarget mergeRedirectTargets(RedirectTarget t1, RedirectTarget t2) {
        return RedirectTarget.Companion.isDefault(t1) ? t2 : t1;
    }

    /**
     * Hook for subclasses; by default no redirect is handled here, so exits fall through to
     * finishExit.
     */
    public boolean handleRedirect(RedirectTarget redirectTarget) {
        return false;
    }

    public void redirect(Intent intent, Contract c, RedirectTarget redirectTarget) {
    }

    /**
     * Reads the stored recent symbols for this screen's derivative type, so each derivative
     * variant keeps its own history.
     */
    private boolean hasRecents() {
        return (RecentSearchHelper.Companion.getInstance(TwsApp.getInstance().getApplicationContext(), requiredDerivativeString())
                .readSymbols().size() > 0);
    }

    public final void exitActivity(Contract c, RedirectTarget target) {
        exitActivityInt(c, mergeRedirectTargets(m_redirectTarget, target));
    }

    /**
     * Only the first contract of the array is used, so the array must hold at least one element.
     */
    public final void exitActivity(final Contract[] contracts, RedirectTarget target) {
        exitActivityInt(contracts[0], mergeRedirectTargets(m_redirectTarget, target));
    }

    /**
     * The symbol extra is a composed display name, not the raw symbol; the ext_pos_holder extra is
     * null when the contract has no record.
     */
    private void putContractExtras(Intent returnIntent, Contract selectedContract) {
        ContractDescription2 contractDescription = selectedContract.getContractDescription();
        String type1Str = contractDescription.getSecType();
        SecType secType = SecType.fromCode(type1Str);
        String symbol = BaseUIUtil.composeDisplayName(
                selectedContract.getContractKey(), secType, contractDescription.getSymbol(), contractDescription.getDescriptionPart2(),
                contractDescription.getDescriptionPart3(), contractDescription.getDescriptionPart5(), contractDescription.isEventTrader());

        returnIntent.putExtra("atws.activity.conidExchange", selectedContract.getContractKey());
        returnIntent.putExtra("atws.activity.secType", type1Str);
        returnIntent.putExtra("atws.activity.symbol", symbol);
        returnIntent.putExtra("atws.activity.exchange", contractDescription.getExchange());
        returnIntent.putExtra("atws.activity.ext_pos_holder", selectedContract.getRecord() != null ? selectedContract.getRecord().getPaxosLabel() : null);
    }

    public void queryLoaded(ArrayList<ContractMessage2> contractList, String requestData, int startIndex) {
    }

    public void recentLoaded() {
    }

    /**
     * The container is cleared first because the tab layout views may have been inflated there
     * before the fragment replaces it.
     */
    private void setFragmentsForNoTabs() {
        instrumentSuggestionContainer().removeAllViews();
        // The quote list is shown when recents exist or the screen acts as a picker, inline search
        // or Impact build; otherwise a most-active list fills the empty space.
        if (AllowedFeatures.isImpact() || m_hasRecents || inlineSearchMode() || getReturnOnExit() || hasRedirect()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.instrumentSuggestionsContainer, quoteListContainerFragment())
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.instrumentSuggestionsContainer, MostActiveFragment.createFragment(false, false))
                    .commit();
        }
    }

    /**
     * The three filter fields are reset each call so a new intent without them drops old filters;
     * other fields keep their previous values when the intent has no extras.
     */
    public void initExtras(Intent intent) {
        Bundle b = intent.getExtras();
        m_secTypeFilter = null;
        m_secTypeFilterSecondary = null;
        m_companySearchSecTypes = null;
        if (b != null) {
            m_companySearchSecTypes = b.getString("atws.form.selectcontract.companySearchSecTypes");
            m_returnOnExit = b.getBoolean("atws.form.selectcontract.returnToParent");
            m_contractQuery = b.getString("atws.form.selectcontract.contractQuery");
            m_collapseStackOnExit = b.getBoolean("atws.intent.collapse.stack.on.done", false);
            // Parsed from a name string; the result is compared with isDefault elsewhere, so an
            // absent name must map to the default target.
            m_redirectTarget = RedirectTarget.Companion.fromName(b.getString("atws.selectcontract.redirect_target"));
            m_orderSideExtras = b.getChar("atws.act.contractdetails.orderSide");
            m_secTypeFilter = b.getStringArray("atws.form.selectcontract.secTypeFilter");
            m_secTypeFilterSecondary = b.getStringArray("atws.form.selectcontract.secTypeFilterSecondary");
            m_mirrorData = b.getString("atws.form.selectcontract.mirror_data");
            m_fundFamilyConidEx = b.getString("atws.form.selectcontract.fund_family_conidex");
            m_selectContractTitle = b.getString("atws.selectcontract.title");
        }
    }

    public QueryContractSubscription.ListViewMode listViewMode() {
        return m_listViewMode;
    }

    /**
     * A new launch always starts in recent mode; with no query the box is cleared, which returns
     * the list to recents.
     */
    @Override
    public void onNewIntentGuarded(Intent intent) {
        initExtras(intent);
        setListViewMode(QueryContractSubscription.ListViewMode.RECENT_SEARCH);
        if (m_contractQuery != null) {
            editor().setText(m_contractQuery);
            executeSearch();
        } else {
            editor().setText("");
        }
    }

    public boolean getReturnOnExit() {
        return m_returnOnExit;
    }

    @Override
    public void onPause() {
        // Detached while paused so text restored or set off screen does not fire searches; it is
        // attached again on resume.
        editor().removeTextChangedListener(m_searchTextWatcherAdapter);
        super.onPause();
    }

    @Override
    public void onResumeGuarded() {
        // Without tabs the fragment choice depends on recents, so a change since the last check
        // rebuilds it.
        if (!allowTabs() && m_hasRecents != hasRecents()) {
            m_hasRecents = hasRecents();
            setFragmentsForNoTabs();
        }

        getSubscription().setStartingActivity(false);
        // Attached before the recent search and toggleVisibilities so later edits drive type-ahead
        // again; loading is reset in case a request ended while paused.
        editor().addTextChangedListener(m_searchTextWatcherAdapter);
        setTypeAheadLoading(false);
        super.onResumeGuarded();
        // Query and type-ahead results are kept when returning from another screen; any other mode
        // reloads recents.
        if (!(m_listViewMode == QueryContractSubscription.ListViewMode.QUERY_RESULT ||
                m_listViewMode == QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH)) {
            executeRecentSearch();
        }
        toggleVisibilities(editor().getText());
    }

    public void executeRecentSearch() {
        setListViewMode(QueryContractSubscription.ListViewMode.RECENT_SEARCH);
    }

    /**
     * The UI is updated before the field is stored, so setListViewModeUi can still read the
     * previous mode through listViewMode().
     */
    public void setListViewMode(QueryContractSubscription.ListViewMode lvm) {
        setListViewModeUi(lvm);
        m_listViewMode = lvm;
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        outState.putSerializable(BUNDLE_LIST_VIEW_MODE, m_listViewMode);
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);
        QueryContractSubscription.ListViewMode lvm = (QueryContractSubscription.ListViewMode) savedInstanceState.getSerializable(BUNDLE_LIST_VIEW_MODE);
        // A missing value leaves the current mode, which is UNSPECIFIED on a fresh instance.
        if (lvm != null) {
            setListViewMode(lvm);
        }
    }

    /**
     * An explicit title extra wins; otherwise the redirect target's title is used, and null is
     * returned when neither exists.
     */
    public String selectContractTitle() {
        String res = m_selectContractTitle;
        if (res == null) {
            res = m_redirectTarget != null ? m_redirectTarget.title() : null;
        }
        return res;
    }

    /**
     * Returns true only when at least one character is not a space: "  " is rejected, " A"
     * accepted; null and empty are rejected.
     */
    public final boolean acceptSymbol(String symbol) {
        if (symbol != null && symbol.length() != 0) {
            for (int i = 0; i < symbol.length(); i++) {
                if (symbol.charAt(i) != ' ') {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cash type codes are always filtered, plus any codes from the intent filter.
     */
    public final List<OptionChainMessage> filterDerivatives(List<OptionChainMessage> contracts) {
        List<String> secTypesToFilter = new ArrayList<>(SecType.getCashTypeCodes());
        if (m_secTypeFilter != null) {
            Collections.addAll(secTypesToFilter, m_secTypeFilter);
        }
        // Lists are walked from the end so removing an entry never shifts an unvisited index; the
        // passed list and its inner lists are changed in place.
        if (contracts != null && !secTypesToFilter.isEmpty()) {
            for (int i = contracts.size() - 1; i >= 0; --i) {
                OptionChainMessage optionChain = contracts.get(i);
                List<ContractInfo> contractList = optionChain.getContracts();
                for (int j = contractList.size() - 1; j >= 0; --j) {
                    ContractInfo contractInfo = contractList.get(j);
                    boolean filterOut = false;
                    for (String secTypeCode : secTypesToFilter) {
                        // The sec type code is matched against the contract info's symbol field.
                        if (secTypeCode.equals(contractInfo.getSymbol())) {
                            filterOut = true;
                            break;
                        }
                    }
                    if (m_secTypeFilterSecondary != null) {
                        for (String type2Code : m_secTypeFilterSecondary) {
                            // A secondary code matches the local symbol directly, or, when the
                            // code is the DEFAULT security type, every entry whose local symbol is
                            // not PRIMARY is removed.
                            if (type2Code.equals(contractInfo.getLocalSymbol())  ||
                                    (type2Code.equals(SecurityType.DEFAULT.toString()) &&
                                            !SecurityType.PRIMARY.toString().equals(contractInfo.getLocalSymbol()))) {
                                filterOut = true;
                                break;
                            }
                        }
                    }
                    if (filterOut) {
                        contractList.remove(j);
                    }
                }
                // A chain left with no contracts is dropped from the result entirely.
                if (contractList.isEmpty()) {
                    contracts.remove(i);
                }
            }
        }
        return contracts;
    }

    /**
     * The intent-supplied sec types override the user's stored symbol filter; cash types are
     * stripped before joining, so the result may be an empty string.
     */
    public final String createSearchFilter(AppSettings settings) {
        String filterStr = m_companySearchSecTypes != null ? m_companySearchSecTypes : settings.getSymbolFilter();

        List<SecType> list = SecType.parseList(filterStr);
        list.removeAll(SecType.getCashTypes());
        return SecType.joinCodes(list);
    }

    /**
     * Keeps only letters and digits and lets whitespace follow each one, so "IB M" becomes
     * i\s*b\s*m\s* and matches "ibm" or "i b m" after lowercasing. Empty text gives an empty
     * pattern that matches everything; null text returns null.
     */
    public final Pattern createPattern(String searchText) {
        Pattern pattern = null;
        if (searchText != null) {
            StringBuilder filter = new StringBuilder();
            for (int i = 0; i < searchText.length(); i++) {
                char ch = searchText.charAt(i);
                if (Character.isDigit(ch) || Character.isAlphabetic(ch)) {
                    filter.append(ch);
                    filter.append("\\s*");
                }
            }
            try {
                pattern = Pattern.compile(filter
                        .toString()
                        .toLowerCase()
                        .replaceAll("[\\<\\(\\[\\^\\-\\=\\$\\!\\|\\]\\}\\)\\?\\+\\.\\>]", "\\\\$0")
                        .replaceAll("\\*\\*", "*"));
            } catch (Exception e) {
                // A failed compile is logged and null is returned, so callers must accept a null
                // pattern.
                logger().err(e);
            }
        }
        return pattern;
    }

    public View.OnClickListener typeAheadHintClickListener() {
        return view -> {
            BaseUIUtil.hideKeyboardFromBinder(BaseQueryContractActivity.this, editor()
                    .getWindowToken());
            executeSearch();
        };
    }

    /**
     * Every element must be an OptionChainMessage for the cast; null input clears the list instead
     * of showing results.
     */
    public void typeAheadLoaded(ArrayList<ContractMessage2> contracts) {
        if (contracts == null) {
            typeAheadAdapter().setItems(new ArrayList<>());
        } else {
            List<OptionChainMessage> typeAheadResult = new ArrayList<>();
            for (ContractMessage2 c : contracts) {
                typeAheadResult.add((OptionChainMessage) c);
            }
            QueryContractSubscription<?> subscription = getSubscription();
            boolean isCached = CommonUtils2.booleanOrDefault(subscription.getCachedFlag(), false);
            // The write-only flag is the inverse of return-on-exit, and the subscription's
            // selected indices restore expanded rows.
            typeAheadAdapter().showResults(filterDerivatives(typeAheadResult), createPattern(subscription.getSearchText()), !m_returnOnExit, subscription.getSelectedIndices(), isCached);
        }
    }

    /**
     * Recent mode wins first; a type-ahead search type or current type-ahead mode routes to
     * typeAheadLoaded; everything else is treated as a full query result.
     */
    public final void typeGroupLoaded(ArrayList<ContractMessage2> contractList, String data, int firstContractIndex, ContractMessage.SearchType searchType) {
        if (m_listViewMode == QueryContractSubscription.ListViewMode.RECENT_SEARCH) {
            setListViewMode(m_listViewMode);
            recentLoaded();
        } else if (ContractMessage.SearchType.TYPE_AHEAD.equals(searchType) || m_listViewMode == QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH) {
            setListViewMode(QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH);
            typeAheadLoaded(contractList);
        } else {
            setListViewMode(QueryContractSubscription.ListViewMode.QUERY_RESULT);
            queryLoaded(contractList, data, firstContractIndex);
        }
    }

    public void onDerivativeClicked(OptionChainMessage optionChain, ContractInfo contractInfo, ContractSelector.QuickAddToWatchlist indexOfSelectWatchlist) {
        // The fund family conidEx from the intent narrows the anchor search when present.
        getSubscription().searchByAnchor(indexOfSelectWatchlist, optionChain, contractInfo, this, m_fundFamilyConidEx);
    }


    public void startActivityOnFinish(Intent intent) {
        startActivityForResult(intent, RequestCodes.REQUEST_CODE_CONTRACT_DETAILS);
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent intent) {
        // A cancelled child screen, other than a nested contract selector, either closes this
        // screen in exit-on-select flows or resets the type group so the list can be reloaded.
        if (requestCode != RequestCodes.REQUEST_CODE_SELECT_CONTRACT && resultCode == Activity.RESULT_CANCELED) {
            QueryContractSubscription<?> subscription = getSubscription();
            if (subscription.getExitOnSelect()) {
                subscription.finishIfNeeded(this);
            } else {
                if (m_listViewMode != QueryContractSubscription.ListViewMode.RECENT_SEARCH && m_listViewMode != QueryContractSubscription.ListViewMode.UNSPECIFIED) {
                    subscription.resetTypeGroup();
                }
            }
        }
        super.onActivityResultGuarded(requestCode, resultCode, intent);
    }

    public void query(String searchText, ContractMessage.SearchBy searchBy, String companySearchFilter, ContractMessage.SearchType searchType) {
        // Resetting to UNSPECIFIED skips the recent branch, so typeGroupLoaded(null) clears the
        // list: a TYPE_AHEAD query calls typeAheadLoaded(null), any other calls queryLoaded with
        // null data.
        m_listViewMode = QueryContractSubscription.ListViewMode.UNSPECIFIED;
        typeGroupLoaded(null, null, 0, searchType);
        // The required derivative sec type is taken from the launch intent on each call.
        query(searchText, searchBy, companySearchFilter, searchType, getIntent().getStringExtra("atws.selectcontract.required_derivative_sec_type"), m_fundFamilyConidEx);
    }

    public void query(String searchText, ContractMessage.SearchBy searchBy, String companySearchFilter, ContractMessage.SearchType searchType, String requiredDerivativeSecType, String fundFamilyConidEx) {
        getSubscription().searchContracts(searchText, searchBy, companySearchFilter, searchType, requiredDerivativeSecType, fundFamilyConidEx);
    }

    public void preventTextChangeListener(boolean flag) {
        m_preventTextChangeListener = flag;
    }

    @Override
    public void onBackPressed() {
        setResult(10);
        super.onBackPressed();
    }

    public void setExpandedItemPositions(int[] positions) {
        getSubscription().setSelectedIndices(positions);
    }

    /**
     * Callback for the book trader path; if unavailable the user is told on the UI thread and the
     * exit continues to the default target instead.
     */
    public void openAlraFenIfAvailable(Intent returnIntent, boolean isAvailable) {
        RedirectTarget target;
        if (isAvailable) {
            target = RedirectTarget.BOOK_TRADER;
        } else {
            runOnUiThread(() -> Toast.makeText(this, R.string.BOOK_TRADER_NOT_SUPPORTED, Toast.LENGTH_LONG).show());
            target = RedirectTarget.DEFAULT;
        }
        finishExit(returnIntent, target, m_returnOnExit);
    }

    public String companySearchSecTypes() {
        return m_companySearchSecTypes;
    }

    /**
     * Stores the flag and sets RESULT_OK first, so the result is set in every path, including when
     * details cannot be opened.
     */
    public final void finishExit(Intent returnIntent, RedirectTarget redirectTarget, boolean returnOnExit) {
        m_returnOnExit = returnOnExit;
        setResult(Activity.RESULT_OK, returnIntent);
        boolean collapsing = false;

        // When returning to the caller no details screen is opened; the activity just finishes
        // with the result.
        if (!returnOnExit) {
            String conidEx = returnIntent.getStringExtra("atws.activity.conidExchange");
            // Intents without a conidEx extra, such as web app launches, fall back to the web
            // request params: the numeric conid is used first, then the conidEx string.
            if (StringUtil.isEmpty(conidEx)) {
                WebRequestParams params = WebHtmlUtil.getWebAppUrlData(returnIntent.getExtras());
                if (params != null) {
                    Integer conid = params.getConid();
                    conidEx = conid != null ? Integer.toString(conid) : null;
                    if (StringUtil.isEmpty(conidEx)) {
                        conidEx = params.getConidExStr();
                    }
                }
            }

            if (CommonUtils2.isNotEmpty(conidEx)) {
                final String conidEx2 = conidEx;
                final String secType = returnIntent.getStringExtra("atws.activity.secType");
                final Intent intent = returnIntent;
                final RedirectTarget target = redirectTarget;

                // Guarded so the details screen is opened only once
                Runnable action = new Runnable() {
                    // Per-instance flag, so each finishExit call builds a fresh action that can
                    // fire once.
                    private boolean done = false;

                    @Override
                    public void run() {
                        if (!done) {
                            done = true;

                            // A null target opens the platform's default contract details screen.
                            Class redirectClass = target != null ? target.getRedirectClass() : AppPlatformHolder.getActivityRouter().getContractDetailsActivityClass();

                            intent.setClass(BaseQueryContractActivity.this, redirectClass);
                            startActivityOnFinish(intent);
                        }
                    }
                };

                // With stack collapse the details are opened from the listener callback, once the
                // collapse to the navigation root reports the visibility change.
                if (m_collapseStackOnExit) {
                    ActivityVisibilityListener l = new ActivityVisibilityListener() {
                        @Override
                        public boolean isActivityVisible(Activity activity) {
                            return false;
                        }

                        @Override
                        public void setActivityVisible(Activity activity, boolean isClosing) {
                            getSubscription().openContractDetails(BaseQueryContractActivity.this, conidEx2, secType, action);
                        }
                    };
                    CollapseManager.getInstance().collapseToNavigationRoot(this, l);
                    collapsing = true;
                } else {
                    getSubscription().openContractDetails(this, conidEx2, secType, action);
                }
            } else {
                logger().err("BaseQueryContractActivity.finishExit can't open Contract details. ConidEx is null");
            }
        }

        // finish is skipped when collapsing so this activity is still alive when the listener uses
        // it to open details.
        if (!collapsing) {
            finish();
        }
    }
}
