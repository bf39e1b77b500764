/*
 * Drives a contract-selection screen in which header spinners (exchange, contract month, put/call,
 * strike, listing exchange, trading class, dividend protection, multiplier, issuer and bond
 * filters) sit above a list of matching contracts. RowBuilder builds each spinner as a
 * SpinnerField inside the list adapter's header view. A user pick goes through a
 * SelectionListener, which writes into the OrderDraft returned by selector() and sends a params,
 * contracts, bond-filter or preview request. restoreFromSelector pushes the draft's state back
 * into the spinners, switches and list. onCreateGuarded must run first, and onResumeGuarded
 * reloads before it attaches listeners.
 */
package atws.activity.selectcontract;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.contract3.OptionChainMessage;
import app.contract3.OrderMessageBuilder;
import app.contract3.SecType;
import app.orders.OrderBase;
import app.orders.OrderDraft;
import app.resources.AndroidResources;
import app.store.BaseItem;
import utils.CommonUtils2;

import atws.activity.base.BaseActivityLogic;
import atws.activity.base.BaseActivityLogic.ActivityHost;
import atws.activity.base.DefaultActivityHelper;
import atws.app.R;
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.snackbar.Snackbar;

import contract.BondFilteringCommand;
import contract.ContractSelector;
import contract.ContractSelector.SelectorParams;
import contract.TypeGroupSection.ValuesWithDefault;
import contract.item.QuotePersistentItem;

import control.AllowedFeatures;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

import common.BaseUtils;
import utils.VectorList;

/**
 * Holds one nullable SpinnerField per header row. A field stays null when onCreateGuarded never
 * built its row or RowBuilder found no values for it, so every method checks the field before
 * using it.
 */
public class ContractSelectActivity extends AbstractContractSelectActivity implements ConfigMenuHost {

    /**
     * Two callbacks per spinner. applyValue only writes a value into the draft. onItemChosen runs
     * on a user pick and, in the listeners below, also sends the request that goes with that
     * value.
     */
    public interface SelectionListener {
        void applyValue(Object newValue);

        void onItemChosen(Object newValue);

        /**
         * Interface fields are implicitly public static final, so this single instance is shared.
         * Rows start with it so that picks made before addListeners runs change nothing.
         */
        SelectionListener noOpListener = new SelectionListener() {
            @Override
            public void applyValue(Object newValue) {
            }

            @Override
            public void onItemChosen(Object newValue) {
            }
        };
    }

    /**
     * Wraps one inflated header row: a Spinner, its ArrayAdapter and the value last reported to
     * the listener. The notifyEnabled flag lets code change the selection programmatically without
     * firing onItemChosen.
     */
    public static class SpinnerField<T> {
        /**
         * Tracks the value last passed to onItemChosen or set by setItems or selectItem. It can
         * differ from spinner.getSelectedItem() until the spinner's selection callback runs.
         */
        public T selectedValue;
        public final View container;
        public Spinner spinner;
        public ArrayAdapter<T> adapter;
        /**
         * Starts as the no-op listener, so onItemSelected and updateOptions can call it without a
         * null check.
         */
        public SelectionListener listener = SelectionListener.noOpListener;
        public boolean notifyEnabled = true;

        /**
         * Selects the initial value only if the adapter holds it. getPosition returns -1 for a
         * value it does not hold, which leaves the spinner at its own default (the first item).
         */
        public SpinnerField(int id, View view, List<T> elements, T value) {
            container = view;
            spinner = (Spinner) container.findViewById(id);
            adapter = new ArrayAdapter<>(container.getContext(), R.layout.multi_line_spinner, R.id.spinner_dropdown, elements);
            adapter.setDropDownViewResource(R.layout.multiline_drop_down);
            spinner.setAdapter(adapter);
            // ArrayAdapter.getPosition finds the item with equals, so a value equal to an element
            // but not identical to it still matches.
            if (value != null && adapter.getPosition(value) >= 0) {
                spinner.setSelection(adapter.getPosition(value));
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Callbacks that arrive while updateOptions has notifications switched off are
                    // dropped, so refilling a spinner in code does not look like a user pick.
                    if (!notifyEnabled) {
                        return;
                    }
                    Object selected = adapterView.getItemAtPosition(position);
                    // Compares by toString rather than equals, so re-selecting an item whose text
                    // equals the current value fires nothing. The first callback fires whenever
                    // selectedValue is still null.
                    if (selectedValue == null || !selectedValue.toString().equals(selected.toString())) {
                        selectedValue = (T) selected;
                        listener.onItemChosen(selectedValue);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        public void setListener(SelectionListener listener) {
            this.listener = listener;
        }

        /**
         * Moves the spinner to INVALID_POSITION (-1) and forgets the tracked value, so the next
         * pick of any item counts as a change in onItemSelected.
         */
        public final void clearSelection() {
            spinner.setSelection(Spinner.INVALID_POSITION);
            selectedValue = null;
        }

        public void hide() {
            container.setVisibility(View.GONE);
        }

        public void refresh() {
            adapter.notifyDataSetChanged();
        }

        /**
         * Reads the spinner's own selection, not selectedValue. The two can differ right after
         * setItems, because setItems only updates the tracked value.
         */
        public final T getSelectedItem() {
            return (T) spinner.getSelectedItem();
        }

        /**
         * Refills the adapter with change notifications off, so the spinner is not redrawn until
         * refresh() is called. The first element becomes the tracked value; null or an empty list
         * leaves the adapter empty and keeps the old tracked value.
         */
        public void setItems(List<T> elements) {
            adapter.setNotifyOnChange(false);
            adapter.clear();
            if (elements != null) {
                for (int i = 0; i < elements.size(); i++) {
                    if (i == 0) {
                        selectedValue = elements.get(i);
                    }
                    adapter.add(elements.get(i));
                }
            }
        }

        /**
         * Updates set of possible option and sets at a given position.
         *
         * @param optionsWithDefault wrapper with a list of possible options, may contain marked as default
         * @param userSelection      option that user has chosen, if it is null then defined according to priorities
         */
        public boolean updateOptions(ValuesWithDefault<T> optionsWithDefault, T userSelection) {
            // Returns true only when the third branch had to pick a default and push it into the
            // draft with applyValue. Callers use that result to decide whether to send a new
            // contracts request.
            boolean selectionChanged = false;
            if (optionsWithDefault != null && !BaseUtils.isEmpty(optionsWithDefault.getValues())) {
                // Keeps listener callbacks quiet while the adapter is refilled and reselected.
                // enableNotify below turns them back on on this path only.
                disableNotify();
                show();
                // Read before the adapter is cleared, because clear() would lose the current
                // selection.
                T oldSelection = (T) spinner.getSelectedItem();
                adapter.setNotifyOnChange(false);
                adapter.clear();
                adapter.addAll(optionsWithDefault.getValues());
                adapter.notifyDataSetChanged();
                T newSelection;
                // Example: options [A, B, C] with default B and an old selection of C. If the user
                // selection is A, the first branch selects A. If it is null or C, the second
                // branch keeps C. If the old selection were D (no longer offered), the third
                // branch selects B, calls applyValue(B) and returns true.
                if (userSelection != null && !CommonUtils2.equalObjects(userSelection, oldSelection)) {
                    newSelection = userSelection;
                    selectItem(newSelection);
                } else if (oldSelection != null && adapter.getPosition(oldSelection) >= 0) {
                    newSelection = oldSelection;
                    selectItem(newSelection);
                } else {
                    // Falls back to the first value when nothing is marked as default. The outer
                    // check guarantees the list is non-empty, so get(0) exists.
                    newSelection = optionsWithDefault.getDefaultValue() != null ? (T) optionsWithDefault.getDefaultValue() : optionsWithDefault.getValues().get(0);
                    selectItem(newSelection);
                    listener.applyValue(newSelection);
                    selectionChanged = true;
                }
                enableNotify();
            } else {
                // With no values left, the row is emptied, its selection reset and the whole row
                // hidden, and false is returned.
                adapter.setNotifyOnChange(false);
                adapter.clear();
                clearSelection(); // reset current selection
                adapter.notifyDataSetChanged();
                hide();
            }
            return selectionChanged;
        }


        public void setSpinnerEnabled(boolean value) {
            spinner.setEnabled(value);
        }

        /**
         * A null value is ignored. A value the adapter does not hold sets position -1, so the
         * spinner shows no selection and the tracked value becomes null.
         */
        public void selectItem(T value) {
            if (value != null) {
                int position = adapter.getPosition(value);
                selectedValue = position >= 0 ? value : null;
                spinner.setSelection(position);
            }
        }



        public void show() {
            container.setVisibility(View.VISIBLE);
        }

        public final void enableNotify() {
            notifyEnabled = true;
        }

        public final void disableNotify() {
            notifyEnabled = false;
        }
    }

    /**
     * Adapter for the contract list. Its header view is the container into which every spinner row
     * and switch row is inserted.
     */
    private ContractSelectListAdapter m_contractListAdapter;
    private SpinnerField<String> m_listingExchange;
    private SpinnerField<String> m_exchange;
    private SpinnerField<String> m_expiry;

    private SpinnerField<String> m_strikePrice;
    private SpinnerField<String> m_tradingClass;
    private SpinnerField<String> m_dvdProtect;
    private SpinnerField<String> m_multiplier;
    private SpinnerField<BaseItem> m_strikeType;

    /**
     * Present only for the special-type selector when the draft offers more than one issuer (see
     * onCreateGuarded).
     */
    private SpinnerField<BondFilteringCommand.FilterValue<String>> m_bondIssuerIds;

    private View m_includeNonTradable;
    private View m_applyFilters;

    /**
     * Its list is non-empty, so RowBuilder builds a real SpinnerField for each row created with it
     * instead of hiding the row. restoreFromSelector later fills those rows with real values.
     */
    private final static ValuesWithDefault<String> EMPTY_SELECTION = new ValuesWithDefault<>(new ArrayList<>(Arrays.asList("", "")));
    private RecyclerView m_contractRecyclerView;
    private TextView m_formattedMultiplierTextField;
    private ContractSelector.QuickAddToWatchlist m_quickAddToWatchlist;
    /**
     * Keyed by bond filter group id. Rows are added lazily in restoreFromSelector and never
     * removed; rows whose group disappears are only hidden.
     */
    private final Map<String, SpinnerField<BondFilteringCommand.FilterValue<String>>> m_bondDFilterSections = new Hashtable<>();
    /**
     * Example: a formatted multiplier of "100" is shown as "1pt = 100".
     */
    private final static String FORMATTED_MULTIPLIER_TO_SHOW = "1pt = %s";

    /**
     * Attached in onResumeGuarded after reload, so the selections restoreFromSelector sets up do
     * not trigger requests. Exchange, expiry and put/call changes reset the futures params and
     * request new params. Strike and listing-exchange changes request contracts directly.
     */
    private void addListeners() {
        if (m_exchange != null) {
            m_exchange.setListener(new SelectionListener() {
                @Override
                public void applyValue(Object newValue) {
                    // Clears trading class, dividend protection and multiplier first, so values
                    // tied to the previous exchange are not sent with the new one.
                    clearFuturesParams();
                    selector().setExchange(newValue.toString());
                }

                @Override
                public void onItemChosen(Object newValue) {
                    applyValue(newValue);
                    selector().sendParamsRequest();
                }
            });
        }
        if (m_expiry != null) {
            m_expiry.setListener(new SelectionListener() {
                @Override
                public void applyValue(Object newValue) {
                    clearFuturesParams();
                    selector().setExpiry(newValue.toString());
                }

                @Override
                public void onItemChosen(Object newValue) {
                    applyValue(newValue);
                    selector().sendParamsRequest();
                }
            });
        }
        if (m_strikeType != null) {
            m_strikeType.setListener(new SelectionListener() {
                @Override
                public void applyValue(Object newValue) {
                    clearFuturesParams();
                    BaseItem selectedRight = (BaseItem) newValue;
                    selector().setRight(selectedRight.getKey());
                }

                @Override
                public void onItemChosen(Object newValue) {
                    applyValue(newValue);
                    selector().sendParamsRequest();
                }
            });
        }
        if (m_strikePrice != null) {
            m_strikePrice.setListener(new SelectionListener() {
                @Override
                public void applyValue(Object newValue) {
                    selector().setStrike(newValue.toString());
                    // A new strike drops the listing exchange, so the contracts reply decides
                    // which listing exchange to show.
                    selector().setListingExchange(null);
                }

                @Override
                public void onItemChosen(Object newValue) {
                    applyValue(newValue);
                    selector().sendContractsRequest();
                }
            });
        }
        if (m_listingExchange != null) {
            m_listingExchange.setListener(new SelectionListener() {
                @Override
                public void applyValue(Object newValue) {
                    selector().setListingExchange(newValue.toString());
                }

                @Override
                public void onItemChosen(Object newValue) {
                    applyValue(newValue);
                    selector().sendContractsRequest();
                }
            });
        }
    }

    /**
     * Resets the futures params in the draft and clears the matching spinners, so their next pick
     * counts as a change in onItemSelected.
     */
    private void clearFuturesParams() {
        selector().resetFuturesParams();
        if (m_tradingClass != null) {
            m_tradingClass.clearSelection();
        }
        if (m_dvdProtect != null) {
            m_dvdProtect.clearSelection();
        }
        if (m_multiplier != null) {
            m_multiplier.clearSelection();
        }
    }

    /**
     * Rebuilds the bond filter JSON from the current selection of each filter row whose group the
     * draft still reports. It sends a contracts request only when the JSON text differs from the
     * draft's stored filter.
     */
    private void createBondFilterAndRequestForContracts() {
        JSONObject resultFilter;
        List<BondFilteringCommand.FilterValue<String>> filters = new ArrayList<>();
        OrderDraft draft = selector();
        // Iterates over a copy of the draft's filter groups rather than the draft's own list.
        for (BondFilteringCommand.FilterGroup filterGroup : new ArrayList<>(draft.getBondFilterGroups())) {
            String key = filterGroup.getId();
            SpinnerField<BondFilteringCommand.FilterValue<String>> field = m_bondDFilterSections.get(key);
            BondFilteringCommand.FilterValue<String> currentFilter = null;
            // A group with no row yet, or a row with no selection, adds no entry to the filter
            // list.
            if (field != null) {
                currentFilter = field.getSelectedItem();
            }
            if (currentFilter != null) {
                filters.add(currentFilter);
            }

        }
        // Passes the non-tradable flag only when the draft supports it, and the selected filter
        // values only when "apply filters" is on. Otherwise null is passed for each.
        resultFilter = BondFilteringCommand.createFilterJson(draft.supportsNonTradable() ? Boolean.valueOf(draft.includeNonTradable()) : null, !draft.applyFilters() ? null : filters);
        JSONObject oldFilter = draft.getBondFilter();
        String oldFilterAsString = oldFilter != null ? oldFilter.toString() : null;
        String result = resultFilter != null ? resultFilter.toString() : null;
        // Both filters are compared as JSON text, so an unchanged filter does not trigger a new
        // request.
        if (!CommonUtils2.equalStrings(result, oldFilterAsString)) {
            draft.setBondFilter(resultFilter);
            draft.sendContractsRequest();
        }
    }

    /**
     * Reports cancellation to the calling activity before closing. onCreateGuarded uses it when
     * the subscription or its selector data is missing.
     */
    private void finishWithCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Collects the keys of the listing-exchange table in Hashtable enumeration order, which is not
     * sorted. A null table gives an empty list.
     */
    private VectorList getListingExchanges(Hashtable<String, VectorList> exchangesTable) {
        VectorList vector = new VectorList();
        if (exchangesTable != null) {
            for (Enumeration<String> iter = exchangesTable.keys(); iter.hasMoreElements(); ) {
                vector.add(iter.nextElement());
            }
        }
        return vector;
    }

    /**
     * On the first call this inflates the "apply filters" switch row and wires it. On later calls
     * it only moves the existing row back to index 0, so the row stays the first entry in the
     * header even after filter rows are appended.
     */
    private void inflateApplyFiltersSection() {
        if (m_applyFilters != null && m_contractListAdapter != null) {
            m_contractListAdapter.getHeaderView().removeView(m_applyFilters);
            m_contractListAdapter.getHeaderView().addView(m_applyFilters, 0);
            return;
        }
        // Reached only when the switch row has not been built yet, or when the adapter is still
        // null.
        m_applyFilters = LayoutInflater.from(this).inflate(R.layout.contract_select_switch_row, null);
        if (m_contractListAdapter != null) {
            m_contractListAdapter.getHeaderView().addView(m_applyFilters, 0);
        }
        BaseUIUtil.setDescriptionPair(m_applyFilters, AndroidResources.getString(R.string.APPLY_FILTERS), "APPLY_FILTERS");
        CompoundButton onOff = (CompoundButton) m_applyFilters.findViewById(R.id.on_off);
        TextView label = (TextView) m_applyFilters.findViewById(R.id.on_off_label);
        label.setText(R.string.APPLY_FILTERS);
        onOff.setChecked(selector().applyFilters());
        onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch rebuilds the filter, which sends a request if the JSON
                // changed, and then runs restoreFromSelector to show or hide the filter rows for
                // the new setting.
                selector().setApplyFilters(isChecked);
                createBondFilterAndRequestForContracts();
                restoreFromSelector();
            }
        });
    }

    /**
     * Same pattern as inflateApplyFiltersSection, except that the row is moved to the end of the
     * header. It then sits after every filter row created earlier in the same restoreFromSelector
     * pass.
     */
    private void inflateNonTradableSection() {
        if (m_includeNonTradable != null && m_contractListAdapter != null) {
            m_contractListAdapter.getHeaderView().removeView(m_includeNonTradable);
            m_contractListAdapter.getHeaderView().addView(m_includeNonTradable);
            return;
        }
        m_includeNonTradable = LayoutInflater.from(this).inflate(R.layout.contract_select_switch_row, null);
        if (m_contractListAdapter != null) {
            m_contractListAdapter.getHeaderView().addView(m_includeNonTradable);
        }
        BaseUIUtil.setDescriptionPair(m_includeNonTradable, AndroidResources.getString(R.string.INCLUDE_NONE_TRADABLE), "NON_TRADABLE");
        CompoundButton onOff = (CompoundButton) m_includeNonTradable.findViewById(R.id.on_off);
        TextView label = (TextView) m_includeNonTradable.findViewById(R.id.on_off_label);
        label.setText(R.string.INCLUDE_NONE_TRADABLE);
        onOff.setChecked(selector().includeNonTradable());
        onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only updates the draft and rebuilds the filter. Unlike the apply-filters switch,
                // it does not re-run restoreFromSelector, because no rows change visibility.
                selector().setIncludeNonTradable(isChecked);
                createBondFilterAndRequestForContracts();
            }
        });
    }

    /**
     * Sets the toolbar title from the security type and fills the company name and
     * derivative/exchange lines from the chain message.
     */
    private void initHeader(SelectorParams selectorParams, OptionChainMessage chainMessage) {
        SecType secType = SecType.fromCode(selectorParams.getSymbol());
        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            toolbar.getTitleViewOptional()
                    .filter(v -> v instanceof TextView)
                    .map(v -> (TextView) v)
                    .ifPresent(view -> view.setText(secType.getAltName().toUpperCase()));
        }
        String companyName = chainMessage.getCompanyName();
        String exchange = chainMessage.getExchange();
        String derivativeSecTypes = CommonUtils2.nullToEmpty(chainMessage.getDerivativeLabel());
        // When either the company name or the exchange is missing, the company header, if present,
        // replaces the company name. Without one, an error is logged unless the selector is of the
        // special type.
        if (companyName == null || exchange == null) {
            String companyHeader = chainMessage.getCompanyHeader();
            if (companyHeader != null) {
                companyName = companyHeader;
            } else if (!selector().getSelector().isSpecialType()) {
                BaseUtils.logError("There is no company name or exchange at Select Contract screen and also no companyHeader.");
            }
        }
        final String finalCompanyName = companyName;
        BaseUIUtil.findActivityViewAndConsume(this, R.id.companyNameExchange, v -> ((TextView) v).setText(CommonUtils2.nullToEmpty(finalCompanyName)));
        BaseUIUtil.findActivityViewAndConsume(this, R.id.derivative, v -> {
            // Hides the derivative line only when both the derivative label and the exchange are
            // empty.
            if (CommonUtils2.isEmpty(derivativeSecTypes) && CommonUtils2.isEmpty(exchange)) {
                v.setVisibility(View.GONE);
            } else {
                String text = derivativeSecTypes + " " + CommonUtils2.nullToEmpty(exchange);
                int color = BaseUIUtil.getThemeColor(ContractSelectActivity.this, R.attr.exchange_text);
                ForegroundColorSpan fcs = new ForegroundColorSpan(color);
                RelativeSizeSpan rss = new RelativeSizeSpan(0.8f);
                SpannableString ss = new SpannableString(text);
                // Tints and shrinks only the part after the label. Example: label "ABC" and
                // exchange "XYZ" give "ABC XYZ", and the spans cover indices 3 to 7, so " XYZ" is
                // colored and drawn at 80% size.
                ss.setSpan(fcs, derivativeSecTypes.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(rss, derivativeSecTypes.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) v).setText(ss);
                v.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Commits the draft value of each choice that has a spinner on screen, plus the clicked
     * contract, and then hands the result to onAddToWatchlist.
     */
    private void onSelectionDone(ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
        OrderDraft draft = selector();
        if (quickAddToWatchlist != ContractSelector.QuickAddToWatchlist.NONE) {
            // For a quick add, the commits run on draft.copy() instead of the subscription's
            // draft.
            draft = draft.copy();
        }
        if (m_exchange != null) {
            draft.commitExchange(draft.getExchange());
        }
        // Expiry is also committed when the params cover all symbols; in that case onCreateGuarded
        // set it to "*" and built no expiry row.
        if (m_expiry != null || draft.getSelector().getParams().isAllSymbols()) {
            draft.commitExpiry(draft.getExpiry());
        }
        if (m_strikeType != null) {
            draft.commitRight(draft.getRight());
        }
        if (m_strikePrice != null) {
            draft.commitStrike(draft.getStrike());
        }
        // The contract is committed only if the adapter reports a selected entry. onContractClick
        // and onFavoriteToggled set one on the draft first.
        if (m_contractRecyclerView != null && m_contractListAdapter != null && m_contractListAdapter.getSelected() != null) {
            draft.commitContract(m_contractListAdapter.getSelected().getDescription());
        }
        draft.onAddToWatchlist(quickAddToWatchlist);
    }

    /**
     * Attaches the adapter and layout manager once the header rows exist. onBackPressed depends on
     * the layout manager being a LinearLayoutManager.
     */
    private void postInit() {
        if (m_contractRecyclerView != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setSmoothScrollbarEnabled(true);
            m_contractRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS);
            m_contractRecyclerView.setLayoutManager(layoutManager);
            m_contractRecyclerView.setAdapter(m_contractListAdapter);
            // Every security type except futures starts with the full contract list shown.
            if (!SecType.FUTURES.matchesCode(selector().getSecTypeValue().getCode()) && m_contractListAdapter != null) {
                m_contractListAdapter.showAllContracts();
            }
        }
    }

    /**
     * Fills the listing-exchange spinner from the table keys and the contract list from the entry
     * stored under the draft's listing exchange.
     */
    private void reinitContractSelect(Hashtable<String, VectorList> exchangesTable) {
        Vector<String> exchangesVector = getListingExchanges(exchangesTable);

        if (m_listingExchange != null) {
            m_listingExchange.setItems(exchangesVector);
            m_listingExchange.selectItem(selector().getListingExchange());
        }
        if (m_contractListAdapter != null) {
            List<OrderBase.ContractEntry> ids;
            // Contracts are looked up only when there are exchanges and the draft has a listing
            // exchange. Otherwise the list starts empty.
            if (exchangesVector != null && !exchangesVector.isEmpty() && selector().getListingExchange() != null) {
                ids = exchangesTable.get(selector().getListingExchange());
            } else {
                ids = new VectorList();
            }
            // An empty result is replaced by one ContractEntry with a null description. The click
            // handlers ignore such an entry, because they require a non-null description.
            if (BaseUtils.isEmpty(ids)) {
                ids = new ArrayList<>();
                ids.add(new OrderBase.ContractEntry(null));
            }
            m_contractListAdapter.setItems(ids);
        }
        if (m_listingExchange != null) {
            // The listing-exchange row is shown only when there is a real choice, i.e. more than
            // one exchange.
            if (exchangesVector.size() > 1) {
                m_listingExchange.show();
            } else {
                m_listingExchange.hide();
            }
        }
    }

    /**
     * Pushes the draft's state into every row, builds or hides the bond filter rows, and either
     * refreshes the contract list or sends a request for it. At the end it sends a contracts
     * request if a futures spinner had to fall back to a default.
     */
    private void restoreFromSelector() {
        OrderDraft draft = selector();
        if (m_exchange != null) {
            m_exchange.selectItem(draft.getExchange());
        }
        if (m_expiry != null) {
            m_expiry.selectItem(draft.getExpiry());
        }
        if (m_strikeType != null) {
            // Draft right "Call" selects RIGHT_OPTIONS[0]. Any other value, null included, selects
            // RIGHT_OPTIONS[1].
            m_strikeType.selectItem(CommonUtils2.equalStrings(draft.getRight(), "Call") ? OrderDraft.RIGHT_OPTIONS[0] : OrderDraft.RIGHT_OPTIONS[1]);
        }

        boolean selectionChanged = false;
        // reselect futures params whenever possible
        if (m_dvdProtect != null) {
            selectionChanged = m_dvdProtect.updateOptions(draft.getDvdProtectOptions(), draft.getDvdProtect());
        }
        if (m_multiplier != null) {
            // The updateOptions call comes first in the OR so that it always runs. Putting
            // selectionChanged first would skip the update once an earlier spinner had changed.
            selectionChanged = m_multiplier.updateOptions(draft.getMultiplierOptions(), draft.getMultiplier()) || selectionChanged;
        }
        if (m_tradingClass != null) {
            selectionChanged = m_tradingClass.updateOptions(draft.getTradingClassOptions(), draft.getTradingClass()) || selectionChanged;
        }

        if (m_strikePrice != null) {
            if (draft.skipStrikes()) { // drop strikes
                m_strikePrice.setItems(null);
                m_strikePrice.refresh();
                m_strikePrice.setSpinnerEnabled(false);
            } else {
                String selectedStrike = draft.getStrike();
                // Strikes are listed when a strike is chosen or the draft has no expiry. The
                // spinner is enabled only in the first case.
                if (selectedStrike != null || draft.isNoExpiry()) {
                    m_strikePrice.setItems(draft.getStrikes());
                    m_strikePrice.selectItem(selectedStrike);
                    m_strikePrice.refresh();
                    m_strikePrice.setSpinnerEnabled(selectedStrike != null);
                } else { // no strike selected: send default preview
                    m_strikePrice.setSpinnerEnabled(false);
                    // With no strike yet, the spinner stays disabled and a preview for the current
                    // exchange and expiry is submitted.
                    draft.submitPreview(draft.getExchange(), draft.getExpiry());
                }
            }
        }
        JSONObject bondFilterCurrent = draft.getBondFilter();
        if (draft.getSelector().isSpecialType()) {
            // Until the draft holds bond filter groups, only the request for them is sent. The
            // rest of the bond UI waits for a later reload.
            if (!draft.hasBondFilters()) {
                draft.sendBondFilterRequest();
            } else {
                if (m_bondIssuerIds != null) {
                    m_bondIssuerIds.updateOptions(draft.getIssuers(), draft.getIssuer());
                    // no issuer set yet: take the one shown in the spinner
                    if (draft.getIssuer() == null) {
                        // After updateOptions the spinner shows the issuer it chose, and that
                        // issuer is copied into the draft so later requests carry it.
                        draft.setIssuer(m_bondIssuerIds.getSelectedItem());
                    }
                }
                List<BondFilteringCommand.FilterGroup> filterGroups = new ArrayList<>(draft.getBondFilterGroups());
                for (BondFilteringCommand.FilterGroup filterDescriptor : filterGroups) {
                    String key = filterDescriptor.getId();
                    List<BondFilteringCommand.FilterValue<String>> possibleValues = filterDescriptor.getValues();
                    // Preselects each group's value from the filter currently stored in the draft.
                    // updateOptions then keeps it, or falls back to the first value if it is
                    // absent.
                    BondFilteringCommand.FilterValue<String> selectedValue = BondFilteringCommand.findFilterValue(filterDescriptor.getId(), bondFilterCurrent);
                    ValuesWithDefault<BondFilteringCommand.FilterValue<String>> valuesWithDefault = new ValuesWithDefault<>(possibleValues, selectedValue);
                    if (m_bondDFilterSections.containsKey(key)) {
                        SpinnerField<BondFilteringCommand.FilterValue<String>> spinnerField = m_bondDFilterSections.get(key);
                        if (spinnerField != null) {
                            spinnerField.updateOptions(valuesWithDefault, (BondFilteringCommand.FilterValue<String>) valuesWithDefault.getDefaultValue());
                        }
                    } else {
                        //build new section with spinners
                        if (m_contractListAdapter != null) {
                            // The new row is appended to the header and registered under the group
                            // id, so later passes only update it.
                            SpinnerField<BondFilteringCommand.FilterValue<String>> spinnerField = RowBuilder.createRow(new RowBuilder<>(), filterDescriptor.getDisplayText(), "BOND_COL_" + key, valuesWithDefault, null, m_bondFilterListener, this, m_contractListAdapter.getHeaderView());
                            m_bondDFilterSections.put(key, spinnerField);
                        }
                    }
                }
                // Hides every row whose group the draft no longer reports, and every row when
                // "apply filters" is off. isFilterApplied becomes true if any row's group is still
                // present, which decides whether the switch is visible.
                boolean isFilterApplied = false;
                for (String key : m_bondDFilterSections.keySet()) {
                    boolean present = false;
                    for (BondFilteringCommand.FilterGroup filterGroup : filterGroups) {
                        if (CommonUtils2.equalStrings(filterGroup.getId(), key)) {
                            present = true;
                            break;
                        }
                    }
                    isFilterApplied = isFilterApplied || present;
                    if (present && draft.applyFilters()) {
                        continue;
                    }
                    SpinnerField<BondFilteringCommand.FilterValue<String>> spinnerField = m_bondDFilterSections.get(key);
                    if (spinnerField != null) {
                        spinnerField.hide();
                    }
                }
                // Called on each pass so the non-tradable row moves after any newly added filter
                // rows. Its checked state is then refreshed from the draft.
                inflateNonTradableSection();
                if (m_includeNonTradable != null) {
                    m_includeNonTradable.setVisibility(draft.supportsNonTradable() ? View.VISIBLE : View.GONE);
                    CompoundButton onOff = (CompoundButton) m_includeNonTradable.findViewById(R.id.on_off);
                    if (onOff != null) {
                        onOff.setChecked(selector().includeNonTradable());
                    }
                }
                // Apply Filters switcher
                inflateApplyFiltersSection();
                BaseUIUtil.setVisible(m_applyFilters, isFilterApplied);
            }
        }
        if (!draft.getSelector().needsOptionSelection()) {
            if (m_listingExchange != null) {
                m_listingExchange.hide();
            }
        } else {
            // While strikes are skipped or a contract or filter request is pending, the
            // listing-exchange row stays hidden and the list is left as it is.
            if (draft.skipStrikes() || draft.isContractRequestPending() || draft.isFilterRequestPending()) {
                if (m_listingExchange != null) {
                    m_listingExchange.hide();
                }
            } else {
                // A selected contract, a no-data state or a no-expiry state means the draft holds
                // contracts to show. Any other state submits an order message built from the
                // draft's fields.
                if (draft.getSelectedContract() != null || draft.isNoData() || draft.isNoExpiry()) {
                    reinitContractSelect(draft.getContractsByListingExchange());
                    if (m_listingExchange != null) {
                        m_listingExchange.refresh();
                    }
                } else {
                    // no contracts yet - request default preview
                    if (m_listingExchange != null) {
                        m_listingExchange.hide();
                    }
                    OrderMessageBuilder orderMessageBuilder = new OrderMessageBuilder().withSecType(draft.getSecTypeValue());
                    // The same slots as OrderDraft.sendContractsRequest fills, which its reply handling reads back.
                    orderMessageBuilder.withSymbol(draft.getExchange())
                            .withCurrency(draft.getExpiry())
                            .withExpiry(draft.getRight())
                            .withStrike(draft.getStrike())
                            .withRight(draft.getDvdProtect())
                            .withMultiplier(draft.getTradingClass())
                            .withTradingClass(draft.getMultiplier())
                            .withLocalSymbol(draft.getIssuer() != null ? (String) draft.getIssuer().getValue() : null);
                    // The current bond filter JSON is attached when non-tradable contracts are
                    // supported or filters are applied.
                    if (selector().supportsNonTradable() || selector().applyFilters()) {
                        orderMessageBuilder.withExtra(bondFilterCurrent);
                    }
                    draft.submitOrder(orderMessageBuilder);
                    // Cleared so that the contracts request at the end of this method is not also
                    // sent after this submission.
                    selectionChanged = false;
                }
            }
        }
        if (m_contractListAdapter != null && m_contractRecyclerView != null) {
            m_contractListAdapter.setShowBottomSection(draft.getSelector().needsOptionSelection());
            // The notify is posted to the RecyclerView's queue rather than called here, which
            // keeps it out of any layout pass in progress.
            m_contractRecyclerView.post(() -> m_contractListAdapter.notifyDataSetChanged());
        }
        if (selectionChanged) {
            draft.sendContractsRequest();
        }
        String formatMultiplier = draft.getFormattedMultiplier();
        if (m_formattedMultiplierTextField != null) {
            m_formattedMultiplierTextField.setText(CommonUtils2.isNotEmpty(formatMultiplier) ? String.format(FORMATTED_MULTIPLIER_TO_SHOW, formatMultiplier) : "");
            m_formattedMultiplierTextField.setVisibility(CommonUtils2.isNotEmpty(formatMultiplier) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each call reads the draft from the current subscription again. Callers hold the result only
     * within one method or callback.
     */
    private OrderDraft selector() {
        return getSubscription().getContractSubscription();
    }

    @Override
    public boolean configItemsPresent() {
        return AllowedFeatures.isNotWhiteLabelOrCesRating();
    }

    @Override
    public BaseActivityLogic createBaseActivityLogic(ActivityHost activityHost) {
        // When the screen detaches, the subscription first saves the activity and then unbinds it.
        return new DefaultActivityHelper(activityHost) {
            @Override
            public void detachSubscription(ActivityHost host) {
                BaseSubscription subscription = host.getSubscription();
                if (subscription != null) {
                    Activity activity = host.getActivity();
                    subscription.saveActivity(activity);
                    subscription.unbindActivity(activity);
                }
            }
        };
    }

    @Override
    public void cleanUpOnCollapse(boolean resume) {
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public String loggerName() {
        return "ContractSelectActivity";
    }

    @Override
    public void makeSnackbar(String message) {
        Snackbar.make(findViewById(R.id.coordinator_layout), message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * If the list is scrolled away from its first item, the first back press scrolls to the top.
     * Only a press made while the top is already fully visible leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (m_contractRecyclerView != null
                && ((LinearLayoutManager) m_contractRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() > 0) {
            m_contractRecyclerView.smoothScrollToPosition(0);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Finishes with RESULT_CANCELED when the subscription, selector params or search context is
     * missing; each case after the subscription is logged. Otherwise it builds the header, the
     * adapter and all spinner rows in the order they appear in the header.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.contract_select);
        TwsToolbar twsToolbar = getTwsToolbar();
        if (twsToolbar != null) {
            twsToolbar.getNavigationViewOptional()
                    .ifPresent(v -> v.setOnClickListener(view -> finish()));
        }
        if (locateSubscription() == null) {
            finishWithCancel();
        } else {
            final OrderDraft draft = selector();
            final SelectorParams selectorParams = draft.getSelector().getParams();
            if (selectorParams == null) {
                logger().err(".onCreateGuarded section was not found in selector. Finish activity");
                finishWithCancel();
            } else {
                OptionChainMessage chainMessage = draft.getSelector().getSearchContext();
                if (chainMessage == null) {
                    logger().err(".onCreateGuarded group was not found in selector. Finish activity");
                    finishWithCancel();
                } else {

                    initHeader(selectorParams, chainMessage);

                    m_contractListAdapter = new ContractSelectListAdapter(this, new ContractSelectListAdapter.ContractSelectListener() {
                        @Override
                        public void onSelectAll() {
                            onSelectionDone(m_quickAddToWatchlist);
                        }

                        @Override
                        public void onFavoriteToggled(OrderBase.ContractEntry clickedOption) {
                            if (clickedOption != null && clickedOption.getDescription() != null) {
                                // A favorite toggle selects the entry and completes the selection
                                // as a watchlist add, ignoring the quick-add mode taken from the
                                // intent.
                                draft.setSelectedContract(clickedOption);
                                ContractSelectActivity.this.onSelectionDone(ContractSelector.QuickAddToWatchlist.ADD);
                            }
                        }

                        @Override
                        public void onContractClick(OrderBase.ContractEntry clickedOption) {
                            if (clickedOption != null && clickedOption.getDescription() != null) {
                                draft.setSelectedContract(clickedOption);
                                onSelectionDone(ContractSelector.QuickAddToWatchlist.NONE);
                            }
                        }
                    }, draft.supportsQuickAdd(), draft.getSelector().isSpecialType());
                    ViewGroup header = m_contractListAdapter.getHeaderView();

                    // The exchange, month and put/call rows start with the no-op listener, and
                    // addListeners replaces it on resume. The trading class, dividend protection,
                    // multiplier and issuer rows get their real listeners here, because they
                    // ignore values equal to the draft's.
                    if (draft.hasSymbolChoices()) {
                        ValuesWithDefault<String> exchanges = selectorParams.getFilterValues();
                        m_exchange = RowBuilder.createRow(new RowBuilder<>(), AndroidResources.getString(R.string.EXCHANGE), "EXCHANGE", new ValuesWithDefault<>(exchanges.getValues()), (String) exchanges.getDefaultValue(), SelectionListener.noOpListener, this, header);

                    }

                    if (draft.hasExpiryChoices()) {
                        VectorList expiries = selectorParams.getSymbols();
                        m_expiry = RowBuilder.createRow(new RowBuilder<>(), AndroidResources.getString(R.string.CONTRACT_MONTH), "CONTRACT_MONTH", new ValuesWithDefault<>(expiries), null, SelectionListener.noOpListener, this, header);
                    } else if (selectorParams.isAllSymbols()) {
                        // With no month choices but all symbols requested, the expiry is set to
                        // "*", and onSelectionDone later commits it.
                        draft.setExpiry("*");
                    }
                    if (draft.hasRightChoices()) {
                        RowBuilder<BaseItem> builderBaseItem = new RowBuilder<>();
                        m_strikeType = RowBuilder.createRow(builderBaseItem, AndroidResources.getString(R.string.PUT_CALL), "PUT_CALL", new ValuesWithDefault<BaseItem>(new VectorList(OrderDraft.RIGHT_OPTIONS)), null, SelectionListener.noOpListener, this, header);
                        // The strike row is created only together with put/call, starting from the
                        // placeholder list. restoreFromSelector fills it.
                        m_strikePrice = RowBuilder.createRow(new RowBuilder<>(), AndroidResources.getString(R.string.STRIKE), "STRIKE", EMPTY_SELECTION, null, SelectionListener.noOpListener, this, header);
                    }
                    m_listingExchange = RowBuilder.createRow(new RowBuilder<>(), AndroidResources.getString(R.string.LISTING_EXCHANGE), "LISTING_EXCHANGE", EMPTY_SELECTION, null, SelectionListener.noOpListener, this, header);
                    m_tradingClass = RowBuilder.createRow(new RowBuilder<>(), AndroidResources.getString(R.string.TRADING_CLASS), "TRADING_CLASS", EMPTY_SELECTION, null, m_tradingClassListener, this, header);
                    m_dvdProtect = RowBuilder.createRow(new RowBuilder<>(), AndroidResources.getString(R.string.DVD_PROTECT), "DIV_PROTECT", EMPTY_SELECTION, null, m_dvdProtectListener, this, header);
                    m_multiplier = RowBuilder.createRow(new RowBuilder<>(), AndroidResources.getString(R.string.MULTIPLIER), "MULTIPLIER", EMPTY_SELECTION, null, m_multiplierListener, this, header);
                    if (draft.getSelector().isSpecialType()) {
                        ValuesWithDefault<BondFilteringCommand.FilterValue<String>> issuers = draft.getIssuers();
                        List<BondFilteringCommand.FilterValue<String>> issuerOptions = issuers.getValues();
                        // An issuer row is built only when there is more than one issuer to choose
                        // from.
                        if (!BaseUtils.isEmpty(issuerOptions) && issuerOptions.size() > 1) {
                            m_bondIssuerIds = RowBuilder.createRow(new RowBuilder<>(), AndroidResources.getString(R.string.ISSUER), "ISSUER", issuers, (BondFilteringCommand.FilterValue<String>) issuers.getDefaultValue(), m_issuerListener, this, header);
                        }
                    }
                    final String exchange = selectorParams.getTradingPermissionExchange();
                    // Shows the trading-permission button only when permission is needed and a
                    // permission exchange is named. The click handler reads that exchange again
                    // from the params.
                    if (selectorParams.needsTradingPermission() && CommonUtils2.isNotEmpty(exchange)) {
                        View tradingNotAllowedContainer = findViewById(R.id.request_trading_permission_container);
                        tradingNotAllowedContainer.setVisibility(View.VISIBLE);
                        TextView tradingNotAllowedBtn = (TextView) tradingNotAllowedContainer.findViewById(R.id.request_trading_permission_button);
                        tradingNotAllowedBtn.setText(AndroidResources.getFormattedString(R.string.REQUEST_TRADING_PERMISSION_FOR_SEC_TYPE, draft.getSecTypeValue().getAltName()));
                        tradingNotAllowedBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showTradingPermissionSettings(selectorParams.getTradingPermissionExchange());
                            }
                        });
                    }
                    m_contractRecyclerView = findViewById(R.id.contractListView);
                    m_formattedMultiplierTextField = findViewById(R.id.formattedMultiplier);
                    Serializable quickAddExtraValue = getIntent().getSerializableExtra("atws.selectcontract.quick_add_to_watchlist");
                    // A missing intent extra means no quick add. Any other value is cast to the
                    // QuickAddToWatchlist enum.
                    m_quickAddToWatchlist = quickAddExtraValue == null ? ContractSelector.QuickAddToWatchlist.NONE : (ContractSelector.QuickAddToWatchlist) quickAddExtraValue;
                    postInit();
                }
            }
        }
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);
        if (m_contractListAdapter != null) {
            m_contractListAdapter.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onResumeGuarded() {
        // Reloads before addListeners, so restoring the draft's state into the spinners cannot
        // reach the exchange, month, put/call, strike or listing-exchange listeners. addListeners
        // runs on every resume and replaces the previous listeners.
        reload();
        getSubscription().setResumed(true);
        addListeners();
        super.onResumeGuarded();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        if (m_contractListAdapter != null) {
            m_contractListAdapter.saveState(outState);
        }
        super.onSaveInstanceStateGuarded(outState);
    }

    @Override
    public void quickAddToWatchlist(List<QuotePersistentItem> contracts, ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
        // The watchlist sheet opens only for a quick-add mode other than NONE.
        if (quickAddToWatchlist != ContractSelector.QuickAddToWatchlist.NONE) {
            AddToWatchlistsBottomSheetDialogFragment.Companion.showForQuotes(contracts,
                    getSupportFragmentManager(),
                    null);
        }
    }

    public void reload() {
        restoreFromSelector();
    }

    @Override
    public void setTypeAheadLoading(boolean loading) {
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    /**
     * Resets the draft's dividend-protection value before setting the new one. onItemChosen skips
     * both steps and the request when the pick equals the draft's current value.
     */
    private final SelectionListener m_dvdProtectListener = new SelectionListener() {
        @Override
        public void applyValue(Object newValue) {
            OrderDraft draft = selector();
            draft.resetDvdProtect();
            draft.setDvdProtect(newValue.toString());
        }

        @Override
        public void onItemChosen(Object newValue) {
            if (!CommonUtils2.equalObjects(newValue, selector().getDvdProtect())) {
                applyValue(newValue);
                selector().sendContractsRequest();
            }
        }
    };

    /**
     * Same pattern as the dividend-protection listener, applied to the trading class.
     */
    private final SelectionListener m_tradingClassListener = new SelectionListener() {
        @Override
        public void applyValue(Object newValue) {
            OrderDraft draft = selector();
            draft.resetTradingClass();
            draft.setTradingClass(newValue.toString());
        }

        @Override
        public void onItemChosen(Object newValue) {
            if (!CommonUtils2.equalObjects(newValue, selector().getTradingClass())) {
                applyValue(newValue);
                selector().sendContractsRequest();
            }
        }

    };

    /**
     * Same pattern as the dividend-protection listener, applied to the multiplier.
     */
    private final SelectionListener m_multiplierListener = new SelectionListener() {
        @Override
        public void applyValue(Object newValue) {
            OrderDraft draft = selector();
            draft.resetMultiplier();
            draft.setMultiplier(newValue.toString());
        }

        @Override
        public void onItemChosen(Object newValue) {
            if (!CommonUtils2.equalObjects(newValue, selector().getMultiplier())) {
                applyValue(newValue);
                selector().sendContractsRequest();
            }
        }
    };

    /**
     * A different issuer sends a bond-filter request rather than a contracts request, because the
     * filter groups may differ per issuer.
     */
    private final SelectionListener m_issuerListener = new SelectionListener() {
        @Override
        public void applyValue(Object newValue) {
            @SuppressWarnings("unchecked")
            BondFilteringCommand.FilterValue<String> selectedIssuer = (BondFilteringCommand.FilterValue<String>) newValue;
            selector().setIssuer(selectedIssuer);
        }

        @Override
        public void onItemChosen(Object newValue) {
            if (!CommonUtils2.equalObjects(newValue, selector().getIssuer())) {
                applyValue(newValue);
                selector().sendBondFilterRequest();
            }
        }
    };

    /**
     * Any pick in a bond filter row rebuilds the filter JSON from every row. A request is sent
     * only if the JSON changed.
     */
    private final SelectionListener m_bondFilterListener = new SelectionListener() {
        @Override
        public void applyValue(Object newValue) {
            createBondFilterAndRequestForContracts();
        }

        @Override
        public void onItemChosen(Object newValue) {
            applyValue(newValue);
        }
    };

    /**
     * Inflates one labeled spinner row into the header. The row is always added to the header, but
     * it is hidden and null is returned when there are no values; this is why every SpinnerField
     * field can be null.
     */
    public static class RowBuilder<T> {
        public final SpinnerField<T> buildRow(String label, String key, ValuesWithDefault<T> valuesWithDefault, T currentValue, SelectionListener listener, Activity activity, ViewGroup header) {
            SpinnerField<T> selector = null;
            View item = LayoutInflater.from(activity).inflate(R.layout.contract_select_simple_row, null);
            header.addView(item);
            if (valuesWithDefault != null && !BaseUtils.isEmpty(valuesWithDefault.getValues())) {
                ((TextView) item.findViewById(R.id.SpinnerLabel)).setText(label);
                // The initial selection is the given current value, otherwise the default.
                // SpinnerField selects it only if the list contains it.
                selector = new SpinnerField<>(R.id.SpinnerValue, item, new ArrayList<>(valuesWithDefault.getValues()), currentValue != null ? currentValue : (T) valuesWithDefault.getDefaultValue());
                BaseUIUtil.setDescriptionPair(selector.spinner, label, key);
                selector.setListener(listener);
                selector.show();
            } else {
                item.setVisibility(View.GONE);
            }
            return selector;
        }

        /**
         * Static helper that lets callers infer T from the builder argument and pass everything in
         * one call.
         */
        public static <T> SpinnerField<T> createRow(RowBuilder<T> builder, String label, String key, ValuesWithDefault<T> valuesWithDefault, T currentValue, SelectionListener listener, Activity activity, ViewGroup header) {
            return builder.buildRow(label, key, valuesWithDefault, currentValue, listener, activity, header);
        }

    }
}
