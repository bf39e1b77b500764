/*
 * Feeds a RecyclerView with contract search results. Each result is shown as a card listing its
 * selectable sections. The cards sit between a spacer row at the top and a prev/next footer at the
 * bottom, both handled by the base class. setItems must run first: it builds filteredResults, the
 * flag for the extra show-more or trading-permission row, and the matchedIndexes used for
 * highlighted header rows. getItemCount and getItemViewType derive the row layout from that state,
 * and bindItem maps each row back to a result. Row, heart and header clicks reach the activity
 * through selectSection, and show-more switches showAll and refreshes the list.
 */
package atws.activity.selectcontract;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import app.contract3.ComboContract;
import app.contract3.OptionChainMessage;
import app.contract3.SecType;
import app.contract3.SecurityType;

import contract.ContractInfo;
import contract.ContractSelector;
import contract.OptionsWizardMode;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.StringUtils;

import utils.CommonUtils2;
import utils.ListFilter;
import utils.Predicate2;

public class QueryContractAdapter extends QueryContractAdapterBase<OptionChainMessage> {

    /**
     * Security type codes whose section rows get a heart button for quick watchlist adding; bind
     * checks each ContractInfo's symbol against this list.
     */
    public static final List<String> FAVORITE_TYPES = new ArrayList<>(Arrays.asList(
            SecType.INDEX.getCode(),
            SecType.STOCK.getCode(),
            SecType.CFD.getCode(),
            SecType.COMMODITY.getCode(),
            SecType.INDEX_OPTION.getCode(),
            SecType.WARRANT.getCode(),
            SecType.BOND.getCode(),
            SecType.FUND.getCode(),
            SecType.FOREX.getCode(),
            SecType.CRYPTO.getCode()
    ));

    /**
     * Format string for the header row; when null there are no header rows, and card positions are
     * not shifted for one.
     */
    public final @Nullable String headerTitle;
    /**
     * Only takes effect with a non-null headerTitle: the single header row is replaced by one
     * local-search row per entry in matchedIndexes.
     */
    public final boolean highlightMatches;
    public final String headerSubtitle;
    public final boolean favoritesEnabled;
    /**
     * Theme color painted behind the top and bottom derivative margins when the neighbouring row
     * is non-tradable; transparentColor is used otherwise.
     */
    public final int normalBackground;
    public final int transparentColor;
    /**
     * Results actually shown as cards; stays null when setItems gets an empty or null list, which
     * makes getItemCount return 0.
     */
    public List<OptionChainMessage> filteredResults;
    /**
     * While false, results whose sections are all spreads are left out and section lists are
     * filtered; showAllResults sets it to true.
     */
    public boolean showAll;
    /**
     * Set when setItems auto-selects a single result; nothing in this class clears it.
     */
    public boolean autoSelected;
    public final OnShowAllListener showAllListener;
    public OptionsWizardMode wizardMode;
    /**
     * True when any result in the last setItems call has a spread; this adds the show-more or
     * permission row before the footer.
     */
    public boolean hasFlaggedResult;
    /**
     * Indexes into getItems(), not filteredResults, of results with a stock section; setItems
     * rebuilds it only when highlightMatches is on.
     */
    public List<Integer> matchedIndexes = new ArrayList<>();

    /**
     * Passes a click to selectSection with the captured result, section and watchlist action;
     * section rows and the company header use NONE, heart buttons use ADD.
     */
    public class SectionClickListener implements View.OnClickListener {

        public final ContractInfo section;
        public final OptionChainMessage contract;
        public final ContractSelector.QuickAddToWatchlist watchlist;

        public SectionClickListener(OptionChainMessage contract, ContractInfo section, ContractSelector.QuickAddToWatchlist watchlist) {
            this.contract = contract;
            this.section = section;
            this.watchlist = watchlist;
        }

        @Override
        public void onClick(View v) {
            selectSection(contract, section, watchlist);
        }
    }

    /**
     * Theme and color lookups happen once here and are shared by every card holder this adapter
     * creates.
     */
    public QueryContractAdapter(QueryContractActivity activity, @Nullable String title, boolean highlightMatches, String subTitle, boolean favoritesEnabled,
            boolean showAll, OnShowAllListener l, OptionsWizardMode wizardMode) {
        super(activity);
        this.headerTitle = title;
        this.highlightMatches = highlightMatches;
        this.headerSubtitle = subTitle;
        this.favoritesEnabled = favoritesEnabled;
        normalBackground = BaseUIUtil.getThemeColor(activity, R.attr.bg_level_4);
        transparentColor = AndroidResources.getColor(R.color.transparent_black);
        this.showAll = showAll;
        this.showAllListener = l;
        this.wizardMode = wizardMode;
    }

    // View types: 0 contract card, 1 footer, 2 header spacer, 3 local search, 4 show more results, 5 trading permissions
    @Override
    public int getItemViewType(int position) {
        // False only on a CN build that already shows everything, so that case gets neither a
        // show-more nor a permission row, in step with getItemCount.
        boolean isNotCnBuild = !(AllowedFeatures.isCnBuild() && showAll);

        if (position == 0) {
            return 2;
        } else if (position == getItemCount() - 1) {
            return 1;
        } else if (position == getItemCount() - 2 && hasFlaggedResult && isNotCnBuild) {
            if (showAll) {
                return 5;
            } else {
                return 4;
            }
        } else if (headerTitle != null && highlightMatches) {
            // Rows 1 to matchedIndexes.size() are local-search rows, one per matched result; with
            // 2 matches, rows 1 and 2 are type 3 and cards start at row 3.
            if (position < (matchedIndexes.size() + 1)) {
                return 3;
            } else {
                return 0;
            }
        } else if (headerTitle != null && position == 1) {
            // Without highlighting, the single header row sits at position 1.
            return 3;
        } else {
            return 0;
        }
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        // Position here is already one less than the adapter position, since the base
        // onBindViewHolder removes the spacer row. The show-more row wires its click in its
        // holder's constructor, so it needs no binding.
        if (holder.getItemViewType() == 4) {
            //do nothing
        } else if (holder.getItemViewType() == 5) {
            // The permission link takes the first shown result's getMultiplier() value as the key
            // for the settings screen.
            OptionChainMessage message = filteredResults.get(0);
            TradingPermissionViewHolder view = (TradingPermissionViewHolder) holder;
            view.bindRequestLink(message);
        } else {
            boolean searchWithHeader = headerTitle != null && highlightMatches;
            if (searchWithHeader) {
                // Example with 2 matches: positions 0 and 1 show the items at matchedIndexes 0 and
                // 1, and position 2 shows filteredResults[0].
                if (position < matchedIndexes.size()) {
                    OptionChainMessage contract = getItems().get(matchedIndexes.get(position));
                    LocalSearchViewHolder view = (LocalSearchViewHolder) holder;

                    // The row text joins both trading classes, and the conid passed on is the
                    // ComboContract string built from the result's round and second trading class.
                    view.bindConid(headerTitle, contract.getTradingClass() + " " + contract.getTradingClass2(), new ComboContract(contract.getRound(), contract.getTradingClass2()).toString());
                } else {
                    ContractCardViewHolder view = (ContractCardViewHolder) holder;
                    OptionChainMessage contract = filteredResults.get(position - matchedIndexes.size());

                    view.bind(contract, getInflater());
                }
            } else if (position == 0 && headerTitle != null) {
                LocalSearchViewHolder view = (LocalSearchViewHolder) holder;

                view.bindText(headerTitle, headerSubtitle);
            } else {
                ContractCardViewHolder view = (ContractCardViewHolder) holder;
                // Skip the header row when there is one; e.g. position 1 with a header maps to
                // filteredResults[0].
                int actualPosition = headerTitle != null ? position - 1 : position;
                OptionChainMessage contract = filteredResults.get(actualPosition);

                view.bind(contract, getInflater());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder createItem(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // The base creates spacer and footer holders itself, so of the listed types only 0, 3, 4
        // and 5 arrive here; any other value falls through to a contract card.
        if (viewType == 3) {
            View view = getInflater().inflate(R.layout.query_contract_local_search_card, parent, false);
            holder = new LocalSearchViewHolder(view);
        } else if (viewType == 4) {
            View view = getInflater().inflate(R.layout.query_contract_revel_all_search_result_row, parent, false);
            holder = new ShowMoreViewHolder(view);
        } else if (viewType == 5) {
            View view = getInflater().inflate(R.layout.query_contract_trading_permissons_row, parent, false);
            holder = new TradingPermissionViewHolder(view, this);
        } else {
            View view = getInflater().inflate(R.layout.query_contract_card, parent, false);
            holder = new ContractCardViewHolder(view, favoritesEnabled);
        }
        return holder;
    }

    @Override
    public void setItems(List<OptionChainMessage> items) {
        // Reset first, so an empty or null list leaves filteredResults null and no extra row.
        filteredResults = null;
        hasFlaggedResult = false;
        if (!CommonUtils2.isEmptyCollection(items)) {
            filteredResults = new ArrayList<>();
            for (OptionChainMessage item : items) {
                if (showAll) {
                    filteredResults.add(item);
                } else if (!item.allSpreads()) {
                    filteredResults.add(item);
                }
                // The flag checks every item, including the ones filtered out above.
                if (item.hasSpread()) {
                    hasFlaggedResult = true;
                }
            }

            // If filtering hid every result, fall back to showing all of them; this also sets
            // showAll and notifies the listener.
            if (filteredResults.isEmpty()) {
                showAllResults(items);
            }
        }
        // The unfiltered list is stored because matchedIndexes and the show-more handler both
        // index into getItems().
        super.setItems(items);

        if (highlightMatches) {
            matchedIndexes.clear();

            Predicate2<ContractInfo> predicate = contractInfo -> isWatchlistType(contractInfo);
            if (!CommonUtils2.isEmptyCollection(items)) {
                for (int i = 0; i < items.size(); i++) {
                    List<ContractInfo> contracts = items.get(i).getContracts();
                    // A result is added once, however many stock sections it has.
                    if (ListFilter.indexOfMatching(contracts, predicate) != -1) {
                        matchedIndexes.add(i);
                    }
                }
            }
        }

        // Auto-select applies only to lite users when exactly one result survives filtering and
        // show-all is off.
        if (!showAll && Control.getInstance().getAllowedFeatures().isLiteUser() && !CommonUtils2.isEmptyCollection(filteredResults) && filteredResults.size() == 1) {
            List<ContractInfo> contracts = filteredResults.get(0).getContracts();

            boolean hasCombo = false;
            // A default or secondary spread template among the sections counts as a combo choice
            // and blocks auto-select; without the web app combo feature no combo is looked for.
            if (Control.getInstance().getAllowedFeatures().isWebAppComboEnabled()) {
                int defaultComboIndex = ListFilter.indexOfMatching(contracts, new OptionChainMessage.SpreadTemplateFilter(SecurityType.DEFAULT));
                int secondaryComboIndex = ListFilter.indexOfMatching(contracts, new OptionChainMessage.SpreadTemplateFilter(SecurityType.SECONDARY));
                hasCombo = defaultComboIndex != -1 || secondaryComboIndex != -1;
            }

            // One section and no combo leaves nothing to choose, so it is selected at once; the
            // adapter and subscription flags are set before the activity's sectionSelected runs.
            if (contracts.size() == 1 && !hasCombo) {
                autoSelected = true;
                getActivity().getSubscription().setAutoSelected(true);
                selectSection(filteredResults.get(0), contracts.get(0), ContractSelector.QuickAddToWatchlist.NONE);
            }
        }
    }

    public boolean isAutoSelected() {
        return autoSelected;
    }

    public final void selectSection(OptionChainMessage contract, ContractInfo section, ContractSelector.QuickAddToWatchlist watchlist) {
        getActivity().sectionSelected(contract, section, watchlist);
    }

    /**
     * True when the info's symbol holds the stock security type code; setItems uses this to pick
     * highlighted results.
     */
    public static boolean isWatchlistType(ContractInfo contractInfo) {
        return SecType.STOCK.matchesCode(contractInfo.getSymbol());
    }

    /**
     * Shows the unfiltered list as given and tells the listener. Callers with rows already bound
     * must refresh the adapter themselves, as ShowMoreViewHolder does.
     */
    public final void showAllResults(List<OptionChainMessage> items) {
        filteredResults = items;
        this.showAll = true;
        showAllListener.onShowAll();
    }

    public interface OnShowAllListener {
        void onShowAll();
    }

    public class ShowMoreViewHolder extends RecyclerView.ViewHolder {

        public ShowMoreViewHolder(View itemView) {
            super(itemView);
            // After this click showAll is true, so once the data set is refreshed the row before
            // the footer becomes the permission row, or disappears on a CN build.
            itemView.findViewById(R.id.show_more_results).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAllResults(getItems());
                    notifyDataSetChanged();
                }
            });
        }
    }

    public class LocalSearchViewHolder extends RecyclerView.ViewHolder {

        public String text;
        public String conid;
        public final TextView textView;

        public LocalSearchViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text);
            itemView.setOnClickListener(view -> onItemClick(view));
        }

        private void onItemClick(View view) {
            exitLocalSearch();
        }

        /**
         * A conid set by bindConid takes precedence over the plain text.
         */
        public final void exitLocalSearch() {
            if (conid != null) {
                getActivity().exitActivityForLocalSearchByConidEx(conid);
            } else {
                getActivity().exitActivityForLocalSearch(text);
            }
        }

        /**
         * prefix is a format string that takes the upper-cased, bidi-wrapped symbol. The raw
         * symbol is kept for exiting, and conid is cleared so a reused holder does not keep an old
         * one.
         */
        public void bindText(String prefix, String symbol) {
            textView.setText(String.format(prefix, BaseUIUtil.applyBidi(symbol.toUpperCase())));
            text = symbol;
            conid = null;
        }

        /**
         * Order matters: bindText clears conid, so it has to be set afterwards.
         */
        public void bindConid(String prefix, String symbol, String conid) {
            bindText(prefix, symbol);
            this.conid = conid;
        }
    }

    public class ContractCardViewHolder extends RecyclerView.ViewHolder {

        public final View companyHeader;
        public final TextView symbolView;
        public final TextView companyView;
        public final TextView exchangeView;
        public final LinearLayout derivativesList;
        public final View derivativeTopMargin;
        public final View derivativeBottomMargin;
        public final boolean favoritesShown;
        public final int enabledRowBackground;
        public final int restrictedRowBackground;
        public TextView extPositionHolder;

        public ContractCardViewHolder(View itemView, boolean favoritesShown) {
            super(itemView);
            companyHeader = itemView.findViewById(R.id.company_header);
            symbolView = (TextView) itemView.findViewById(R.id.symbol);

            companyView = (TextView) itemView.findViewById(R.id.company);

            extPositionHolder = (TextView) itemView.findViewById(R.id.ext_pos_holder);

            BaseUIUtil.setDescriptionOrRes(companyView, R.string.COMPANY, "COMPANY");

            exchangeView = (TextView) itemView.findViewById(R.id.exchange);
            derivativesList = (LinearLayout) itemView.findViewById(R.id.derivativesList);
            BaseUIUtil.setDescriptionOrRes(derivativesList, R.string.DERIVATIVES_LIST, "DERIVATIVES_LIST");

            this.favoritesShown = favoritesShown;
            derivativeTopMargin = itemView.findViewById(R.id.derivative_list_top_margin);
            derivativeBottomMargin = itemView.findViewById(R.id.derivative_list_bottom_margin);
            enabledRowBackground = R.drawable.enabled_sec_type_row_background;
            restrictedRowBackground = R.drawable.restricted_sec_type_row_background;
        }

        /**
         * Maps the section's symbol and local symbol codes to sec and security types for the icon
         * lookup.
         */
        public final int getIconResource(ContractInfo cs) {
            return BaseUIUtil.getPortfolioIconRes(SecType.fromCode(cs.getSymbol()), SecurityType.fromCode(cs.getLocalSymbol()), cs);
        }

        /**
         * Fills one card from a result and rebuilds its section rows, reusing rows already
         * inflated in derivativesList because holders are recycled.
         */
        public void bind(final OptionChainMessage contract, LayoutInflater li) {
            // The company line shows the warning text, or the legacy value when there is none.
            String company = contract.getWarning();
            if (company == null) {
                String legacyValue = contract.getLegacyValue();
                if (legacyValue != null) {
                    company = legacyValue;
                }
            }
            companyView.setText(company);

            final String symbolString = contract.getTradingClass();
            symbolView.setText(BaseUIUtil.applyBidi(symbolString));
            BaseUIUtil.setDescriptionPair(symbolView, symbolString, "SYMBOL");

            final String exchangeString = contract.getTradingClass2();
            exchangeView.setText(exchangeString);
            BaseUIUtil.setDescriptionPair(exchangeView, exchangeString, "EXCHANGE");

            // Symbol and exchange are hidden together only when both are empty; if either has
            // text, both views are shown.
            if ((symbolString == null || symbolString.length() == 0) && (exchangeString == null || exchangeString.length() == 0)) {
                exchangeView.setVisibility(View.GONE);
                symbolView.setVisibility(View.GONE);
            } else {
                exchangeView.setVisibility(View.VISIBLE);
                symbolView.setVisibility(View.VISIBLE);
            }

            if (!contract.allSpreads()) {
                companyHeader.setBackgroundResource(enabledRowBackground);
            } else {
                companyHeader.setBackgroundResource(restrictedRowBackground);
            }

            BaseUIUtil.setTextIfChanged(extPositionHolder, contract.getAccountCode());

            // Sections are the result's spreads filtered by showAll plus spread templates, then
            // narrowed for the wizard mode. An empty list leaves the card with no rows and no
            // header click.
            List<ContractInfo> sectionDisplay = OptionChainMessage.addSpreadTemplates(contract.filterSpreads(showAll), contract.getContracts());
            sectionDisplay = OptionChainMessage.applyWizardMode(sectionDisplay, wizardMode);

            if (sectionDisplay.size() < 1) {
                CommonUtils2.logWarning("No section in TypeGroupSubsection. It is really weird.");
                derivativesList.removeAllViews();
                companyHeader.setOnClickListener(null);
            } else {
                // Reuse existing rows, removing surplus ones or inflating missing ones
                int difSize = sectionDisplay.size() - derivativesList.getChildCount();
                // Example: 5 existing rows and 3 sections give difSize -2, which removes rows 3
                // and 4; 2 rows and 4 sections inflate 2 more.
                if (difSize < 0) {
                    derivativesList.removeViews(derivativesList.getChildCount() + difSize, difSize * -1);
                }
                while (difSize > 0) {
                    LinearLayout section = (LinearLayout) li.inflate(R.layout.query_contract_card_item, null);
                    derivativesList.addView(section);
                    difSize--;
                }
                for (int sectionNum = 0; sectionNum < sectionDisplay.size(); sectionNum++) {
                    final ContractInfo cs = sectionDisplay.get(sectionNum);
                    final LinearLayout sectionView = (LinearLayout) derivativesList.getChildAt(sectionNum);

                    // Non-tradable sections get the restricted background; the first and last rows
                    // also tint the top and bottom margins to match.
                    boolean allowedFeaturesEx = cs.isIncludeNonTradable();
                    sectionView.setBackgroundResource(allowedFeaturesEx ? restrictedRowBackground : enabledRowBackground);
                    if (sectionNum == 0) {
                        derivativeTopMargin.setBackgroundColor(allowedFeaturesEx ? normalBackground : transparentColor);
                    }
                    if (sectionNum == sectionDisplay.size() - 1) {
                        derivativeBottomMargin.setBackgroundColor(allowedFeaturesEx ? normalBackground : transparentColor);
                    }
                    TextView itemTxt = (TextView) sectionView.findViewById(R.id.item_txt);

                    String itemText = cs.getDisplayText();
                    String descriptionTag = cs.getSymbol();

                    //Specific description tags for spread (BAG) rows
                    if (StringUtils.equalStrings(descriptionTag, SecType.BAG.toString())) {
                        if (StringUtils.equalStrings(AndroidResources.getString(R.string.FUTURES_SPREAD), itemText)) {
                            descriptionTag = "FUT_SPREAD";
                        } else if (StringUtils.equalStrings(AndroidResources.getString(R.string.SPREAD_TEMPLATE), itemText)) {
                            descriptionTag = "SPREAD_TEMPLATE";
                        } else if (StringUtils.equalStrings(AndroidResources.getString(R.string.FUTURES_OPTION_CHAIN), itemText)
                                || StringUtils.equalStrings(AndroidResources.getString(R.string.FUTURES_OPTION_CHAIN_SPREADS), itemText)) {
                            descriptionTag = "FUTURES_OPTION_CHAIN";
                        } else if (StringUtils.equalStrings(AndroidResources.getString(R.string.OPTION_CHAIN_COMBO_BUILDER), itemText)
                                || StringUtils.equalStrings(AndroidResources.getString(R.string.OPTION_CHAIN_STRATEGY), itemText)) {
                            descriptionTag = "OPTION_CHAIN_COMBO_BUILDER";
                        } else if (StringUtils.equalStrings(AndroidResources.getString(R.string.OPTION_WIZARD), itemText)) {
                            descriptionTag = "OPTIONS_WIZARD";
                        } else if (StringUtils.isNotEmpty(cs.getIssuer())) {
                            descriptionTag = cs.getIssuer();
                        }
                    }

                    itemTxt.setText(itemText);
                    BaseUIUtil.setDescriptionPair(itemTxt, itemText, descriptionTag);

                    ((ImageView) sectionView.findViewById(R.id.item_img)).setImageResource(getIconResource(cs));

                    // A new listener on every bind, so a recycled row selects the result it now
                    // shows.
                    sectionView.setOnClickListener(new SectionClickListener(contract, cs, ContractSelector.QuickAddToWatchlist.NONE));

                    View hearthButton = sectionView.findViewById(R.id.hearth_button);
                    // The heart appears only when the adapter has favorites enabled and the
                    // section type is in FAVORITE_TYPES. It is hidden otherwise so a recycled row
                    // does not keep an old heart.
                    if (favoritesShown && FAVORITE_TYPES.contains(cs.getSymbol())) {
                        hearthButton.setVisibility(View.VISIBLE);
                        hearthButton.setOnClickListener(new SectionClickListener(contract, cs, ContractSelector.QuickAddToWatchlist.ADD));
                    } else {
                        hearthButton.setVisibility(View.GONE);
                    }
                }
                // Tapping the company header selects the first displayed section.
                companyHeader.setOnClickListener(new SectionClickListener(contract, sectionDisplay.get(0), ContractSelector.QuickAddToWatchlist.NONE));
            }
        }
    }

    /**
     * Static, so it reaches the adapter through the reference passed in rather than an enclosing
     * instance.
     */
    public static class TradingPermissionViewHolder extends RecyclerView.ViewHolder {

        public final TextView permissionLink;
        public final QueryContractAdapter adapter;

        public TradingPermissionViewHolder(View view, QueryContractAdapter adapter) {
            super(view);
            this.adapter = adapter;
            permissionLink = (TextView) view.findViewById(R.id.permission_request_link);
            // The link text is HTML from a resource format string, filled with the theme accent
            // color as hex.
            permissionLink.setText(Html.fromHtml(AndroidResources.getFormattedString(R.string.REQUEST_TRADING_PERMISSION, BaseUIUtil.formatHexColor(BaseUIUtil.getThemeColor(view.getContext(), R.attr.colorAccent)))));
        }

        public void bindRequestLink(OptionChainMessage message) {
            permissionLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message's multiplier value is passed on as the quote id.
                    adapter.openPermissionSettings(message.getMultiplier());
                }
            });
        }
    }

    /**
     * Does nothing when the adapter has no activity.
     */
    public final void openPermissionSettings(String quoteId) {
        AbstractContractSelectActivity activity = getActivity();
        if (activity != null) {
            activity.showTradingPermissionSettings(quoteId);
        }
    }

    @Override
    public int getItemCount() {
        if (filteredResults == null) return 0;

        //One extra row for trading permissions or "show more", except for a CN build already showing all results
        boolean isNotCnBuild = !(AllowedFeatures.isCnBuild() && showAll);
        int showTradingPermission = hasFlaggedResult && isNotCnBuild ? 1 : 0;

        // Example: header with highlight, 2 matches, 4 results, no flag gives 4 + 2 + 2 = 8 rows
        // (spacer, 2 match rows, 4 cards, footer). Without highlight, the header adds one row to
        // spacer and footer, hence 3.
        return filteredResults.size() + (headerTitle != null ? (highlightMatches ? (2 + matchedIndexes.size()) : 3) : 2) + showTradingPermission;
    }
}
