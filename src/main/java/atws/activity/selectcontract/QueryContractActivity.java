package atws.activity.selectcontract;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.contract.ContractSearchAdapter;
import app.contract3.ContractMessage2;
import app.contract3.OptionChainMessage;
import app.contract3.SecType;
import atws.app.R;
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.snackbar.Snackbar;

import contract.ContractInfo;
import contract.ContractMessage;
import contract.ContractSelector;
import contract.OptionsWizardMode;
import contract.item.QuotePersistentItem;

import control.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * The contract search screen of the standard build: type-ahead results under the search field,
 * and suggestion tabs while nothing is typed. In local search mode a pick only returns the typed
 * text or the picked contract to the caller.
 */
public class QueryContractActivity extends BaseQueryContractActivity {

    private EditText m_editor;
    private RecyclerView m_typeAheadList;
    private View m_typeAheadLoading;
    private ViewGroup m_instrumentSuggestionsContainer;
    private ContractSearchAdapter m_typeAheadAdapter;

    @Override
    public String loggerName() {
        return "QueryContractActivity";
    }

    /**
     * Views are looked up before super.onCreateGuarded, which already uses editor() and the
     * suggestion container.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.query_contract_activity);
        m_editor = findViewById(R.id.EditTextContractSelect);
        m_typeAheadList = findViewById(R.id.type_ahead_result_list);
        m_typeAheadLoading = findViewById(R.id.type_ahead_loading);
        m_instrumentSuggestionsContainer = findViewById(R.id.instrumentSuggestionsContainer);
        super.onCreateGuarded(savedInstanceState);

        OptionsWizardMode wizardMode = OptionsWizardMode.values()[getIntent().getIntExtra("atws.intent.option.wizard.mode", OptionsWizardMode.ADD_WITH_OPTION_CHAIN.ordinal())];
        m_typeAheadAdapter = new ContractSearchAdapter(this, () -> getSubscription().setCachedFlag(true), wizardMode);
        m_typeAheadList.setAdapter(m_typeAheadAdapter);
        setListViewMode(QueryContractSubscription.ListViewMode.RECENT_SEARCH);
        m_editor.requestFocus();
    }

    @Override
    public boolean allowTabs() {
        return getIntent().hasExtra("atws.selectcontract.required_derivative_sec_type") || !hasRedirect();
    }

    /**
     * Footer buttons of a result list: step the suggestion tabs back or forward; the pager keeps
     * the page within its range.
     */
    public void prevTab() {
        ViewPager2 pager = m_instrumentSuggestionsContainer.findViewById(R.id.instrumentSuggestionsViewPager);
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    public void nextTab() {
        ViewPager2 pager = m_instrumentSuggestionsContainer.findViewById(R.id.instrumentSuggestionsViewPager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    /**
     * The typed text is searched as a symbol; text acceptSymbol refuses starts no search.
     */
    @Override
    public void executeSearch() {
        String text = m_editor.getText().toString();
        if (acceptSymbol(text)) {
            query(text, ContractMessage.SearchBy.SYMBOL, null, ContractMessage.SearchType.TRADITIONAL);
        }
    }

    /** The results of the search go to the screen's result list, as the type-ahead's do. */
    @Override
    public void queryLoaded(ArrayList<ContractMessage2> contractList, String requestData, int startIndex) {
        typeAheadLoaded(contractList);
    }

    @Override
    public EditText editor() {
        return m_editor;
    }

    /**
     * The result list is shown only while there is text to search for.
     */
    @Override
    public void toggleVisibilities(Editable text) {
        BaseUIUtil.setVisible(m_typeAheadList, text.length() > 0);
    }

    @Override
    public BaseQuoteListContainerFragment quoteListContainerFragment() {
        QuoteListContainerFragment fragment = new QuoteListContainerFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public SecType requiredDerivativeSecType() {
        return SecType.fromCode(requiredDerivativeString());
    }

    @Override
    public String requiredDerivativeString() {
        return getIntent().getStringExtra("atws.selectcontract.required_derivative_sec_type");
    }

    @Override
    public TypeAheadAdapter typeAheadAdapter() {
        return m_typeAheadAdapter;
    }

    @Override
    public void setListViewModeUi(QueryContractSubscription.ListViewMode listViewMode) {
        boolean recent = listViewMode == QueryContractSubscription.ListViewMode.RECENT_SEARCH;
        BaseUIUtil.setVisible(m_instrumentSuggestionsContainer, recent);
        BaseUIUtil.setVisible(m_typeAheadList, !recent);
        if (recent) {
            setTypeAheadLoading(false);
        }
    }

    @Override
    public ViewGroup instrumentSuggestionContainer() {
        return m_instrumentSuggestionsContainer;
    }

    @Override
    public void makeSnackbar(String msg) {
        Snackbar.make(contentView(), msg, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void setTypeAheadLoading(boolean isLoading) {
        BaseUIUtil.setVisible(m_typeAheadLoading, isLoading);
    }

    @Override
    public void quickAddToWatchlist(List<QuotePersistentItem> contractItems, ContractSelector.QuickAddToWatchlist quickAddMode) {
        // With NONE nothing is shown.
        if (quickAddMode != ContractSelector.QuickAddToWatchlist.NONE) {
            AddToWatchlistsBottomSheetDialogFragment.Companion.showForQuotes(contractItems, getSupportFragmentManager(), null);
        }
    }

    /**
     * A picked section goes the way of a picked derivative, without a fund family filter.
     */
    public void sectionSelected(OptionChainMessage chain, ContractInfo section, ContractSelector.QuickAddToWatchlist quickAddMode) {
        getSubscription().searchByAnchor(quickAddMode, chain, section, this, null);
    }

    /**
     * Local search mode: the typed text goes back to the caller.
     */
    public void exitActivityForLocalSearch(String text) {
        Intent result = new Intent();
        result.putExtra("atws.selectcontract.local_search_text", text);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Local search mode: the picked contract goes back to the caller.
     */
    public void exitActivityForLocalSearchByConidEx(String conidEx) {
        Intent result = new Intent();
        result.putExtra("atws.activity.conidExchange", conidEx);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Searches the quoted record's contract the way an anchored search does, as "symbol:conid".
     */
    public void searchForContract(Record record) {
        String symbol = record.getSymbol();
        preventTextChangeListener(true);
        m_editor.setText(symbol);
        preventTextChangeListener(false);
        query(symbol + ":" + record.getConid(), ContractMessage.SearchBy.NAME, null, ContractMessage.SearchType.TRADITIONAL);
    }
}
