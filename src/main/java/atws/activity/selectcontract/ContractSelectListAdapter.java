/*
 * Lists contract candidates below a fixed selectors header and a results header, optionally
 * followed by a show-more row and a bottom select section. setItems stores the full candidate list
 * and runs the filter with the current constraint. The filter copies that list on Filter's worker
 * thread and trims it or not; publishResults then replaces the displayed list on the UI thread and
 * refreshes. View types are derived from position and from the sizes of the two lists. Row and
 * heart clicks record selectedContract and notify the listener.
 */
package atws.activity.selectcontract;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.DialogButtons;
import atws.app.R;
import atws.shared.ui.table.FixedColumnTextView;

import app.resources.AndroidResources;
import app.orders.OrderBase;
import app.contract3.ContractDescription;

import utils.CommonUtils2;
import utils.NumberUtils;
import utils.StringUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ContractSelectListAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * Serves as the Bundle key under which saveState stores the current constraint.
     */
    private static final String SHOW_CONTRACT_CONSTRAINT = "SHOW_CONTRACT_CONSTRAINT";
    /**
     * Default constraint, which trims the list to minResults entries.
     */
    private static final String SHOW_LESS_CONTRACTS_IF_NEEDED = "SHOW_LESS_CONTRACTS_IF_NEEDED";

    /**
     * Constraint that publishes every candidate; the show-more button applies it.
     */
    private static final String SHOW_ALL_CONTRACTS = "SHOW_ALL_CONTRACTS";
    /**
     * Entries currently displayed, written only by publishResults; item rows index into it with an
     * offset of two.
     */
    public final List<OrderBase.ContractEntry> contracts = new ArrayList<>();
    /**
     * Holds the full candidate list from setItems. It is guarded by its own monitor because
     * setItems and the filter's worker thread both read or write it.
     */
    public final List<OrderBase.ContractEntry> filteredContracts = new ArrayList<>();
    public final ContractSelectListener listener;
    public OrderBase.ContractEntry selectedContract;
    public ViewGroup headerView;
    public final boolean instrumentMode;
    public final boolean showHeartButton;
    /**
     * Cap used by the trimming constraint.
     */
    public int minResults = 5;
    /**
     * When false, one extra bottom select row is appended at the end of the list.
     */
    public boolean showBottomSection = true;
    /**
     * Last constraint run by the filter. performFiltering also writes it, so a show-all request
     * sticks and is what saveState stores.
     */
    public CharSequence filterConstraint;
    public final Filter filter = new Filter() {

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            filterConstraint = constraint;
            // Works on a copy so setItems on the UI thread cannot change the source list mid-pass.
            List<OrderBase.ContractEntry> filteredContracts;
            synchronized (ContractSelectListAdapter.this.filteredContracts) {
                filteredContracts = new ArrayList<>(ContractSelectListAdapter.this.filteredContracts);
            }
            FilterResults filteredResults = new FilterResults();
            List<OrderBase.ContractEntry> resultsList = new ArrayList<>();
            if (CommonUtils2.equalObjects(filterConstraint, SHOW_ALL_CONTRACTS)) {
                resultsList.addAll(filteredContracts);
            } else if (CommonUtils2.equalObjects(filterConstraint, SHOW_LESS_CONTRACTS_IF_NEEDED)) {
                // Keeps at most minResults entries. After the first minResults, each later entry
                // with extra info replaces the current
                // last one. Example with minResults 5 and 8 entries: entries 1–4 stay, and slot 5
                // ends as the last entry with extra info among 5–8, or entry 5 if none.
                if (filteredContracts.size() > minResults) {
                    for (OrderBase.ContractEntry contractEntry : filteredContracts) {
                        // Add all items before minResults
                        if (resultsList.size() < minResults) {
                            resultsList.add(contractEntry);
                        } else {
                            if (contractEntry.getDescription() != null && CommonUtils2.isNotEmpty(contractEntry.getDescription().getExtraInfo())) {
                                // Replace last element from resultsList
                                int index = resultsList.size() - 1;
                                resultsList.remove(index);
                                resultsList.add(index, contractEntry);
                            }
                        }
                    }
                } else {
                    // Lists no longer than minResults pass through untrimmed, so no show-more row
                    // appears.
                    resultsList.addAll(filteredContracts);
                }
            } else {
                resultsList.addAll(filteredContracts);
                // An unrecognised constraint still shows every candidate but is logged.
                CommonUtils2.logErrorMessage("ContractSelectListAdapter.Filter: unknown filter-constraint=" + constraint);
            }
            filteredResults.values = resultsList;
            filteredResults.count = resultsList.size();
            return filteredResults;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults filterResults) {
            // Null values leave the displayed list unchanged.
            if (filterResults.values != null) {
                contracts.clear();
                //noinspection unchecked
                contracts.addAll((List<OrderBase.ContractEntry>) filterResults.values);
                notifyDataSetChanged();
            }
        }
    };

    public ContractSelectListAdapter(Context context, ContractSelectListener listener, boolean isShowHearth, boolean isInstrument) {
        this.listener = listener;
        // The adapter starts in trimmed mode; restoreState may replace this.
        filterConstraint = SHOW_LESS_CONTRACTS_IF_NEEDED;
        showHeartButton = isShowHearth;
        // Inflated once with no parent, so layout params are set explicitly. Each HEADER_EMPTY
        // holder reuses this same view.
        headerView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.contract_select_selectors, null);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        instrumentMode = isInstrument;
    }

    public void setItems(List<OrderBase.ContractEntry> items) {
        synchronized (filteredContracts) {
            filteredContracts.clear();
            filteredContracts.addAll(items);
        }
        // Filtering is asynchronous; contracts and the row count change only later, in
        // publishResults.
        getFilter().filter(filterConstraint);
    }

    /**
     * Positions 0 and 1 are headers, so an item sits at position minus two; for example, position
     * 2 maps to contracts[0]. Positions that are not items return null.
     */
    public OrderBase.ContractEntry getContractAt(int position) {
        int type = getItemViewType(position);
        if (type == ITEM) {
            return contracts.get(position - 2);
        }
        return null;
    }

    public OrderBase.ContractEntry getSelected() {
        return selectedContract;
    }

    public boolean hasAllContracts() {
        // True when nothing was trimmed or when the constraint equals the state key string. For
        // example, 8 candidates trimmed to 5 gives false, which adds a show-more row.
        return CommonUtils2.equalObjects(filterConstraint, SHOW_CONTRACT_CONSTRAINT) || (filteredContracts.size() == contracts.size()) ;
    }

    public void setShowBottomSection(boolean emptyList) {
        showBottomSection = emptyList;
    }

    public void restoreState(Bundle state) {
        if (null != state) {
            // A missing key falls back to trimmed mode, and the filter re-runs with the restored
            // constraint.
            filterConstraint = state.getString(SHOW_CONTRACT_CONSTRAINT, SHOW_LESS_CONTRACTS_IF_NEEDED);
            getFilter().filter(filterConstraint);
        }
    }

    public void saveState(Bundle state) {
        if (null != state) {
            // A null constraint is stored as the trimmed default.
            state.putString(SHOW_CONTRACT_CONSTRAINT, filterConstraint != null ? filterConstraint.toString() : SHOW_LESS_CONTRACTS_IF_NEEDED);
        }
    }

    /**
     * View types returned by getItemViewType and handled by onCreateViewHolder.
     */
    private final static int HEADER_EMPTY = 1;
    private final static int ITEM = 0;
    private final static int EMPTY_SECTION = 2;
    private final static int SHOW_MORE = 3;
    private final static int RESULTS_HEADER = 4;

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return HEADER_EMPTY;
        }
        if (position == 1) {
            return RESULTS_HEADER;
        }
        // Example with 5 displayed of 8, and showBottomSection false: the count is 2+5+1+1 = 9.
        // Position 8 is EMPTY_SECTION, 7 is SHOW_MORE and 2–6 are items.
        if (position == getItemCount() - 1 && !showBottomSection) {
            return EMPTY_SECTION;
        }
        // Show-more comes just before the bottom section when that exists, otherwise it is last.
        // When hasAllContracts is true this falls through to ITEM, matching a count with no extra
        // row.
        if ((position == getItemCount() - 1 && showBottomSection)
                || (position == getItemCount() - 2 && !showBottomSection)) {
            if (!hasAllContracts()) {
                return SHOW_MORE;
            }
        }
        return ITEM;
    }

    public ViewGroup getHeaderView() {
        return headerView;
    }

    public void showAllContracts() {
        getFilter().filter(SHOW_ALL_CONTRACTS);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getItemCount() {
        // Two header rows, the displayed entries, one show-more row when trimmed, and one bottom
        // row when showBottomSection is false.
        return 2 + contracts.size() + (!hasAllContracts() ? 1 : 0) + (!showBottomSection ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case ITEM:
                OrderBase.ContractEntry contractEntry = getContractAt(position);
                // getContractAt returns null outside the item range, so binding is skipped there.
                if (contractEntry != null) {
                    ContractItemHolder itemHolder = (ContractItemHolder) holder;
                    itemHolder.bind(contractEntry);
                }
                break;
            case HEADER_EMPTY:
                break;
            case RESULTS_HEADER:
                ResultsHeaderHolder headerHolder = (ResultsHeaderHolder) holder;
                // Passes the full candidate count, not the trimmed one, so the caption can read 8
                // while only 5 rows are shown.
                headerHolder.bindCount(filteredContracts.size());
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case ITEM:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contract_select_list_row, parent, false);
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ContractItemHolder(view, showHeartButton);
                break;
            case HEADER_EMPTY:
                // ViewHolder is abstract, so an empty anonymous subclass wraps the shared
                // selectors header.
                holder = new RecyclerView.ViewHolder(headerView) {
                };
                break;
            case RESULTS_HEADER:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contract_select_list_header, parent, false);
                holder = new ResultsHeaderHolder(headerView, instrumentMode);
                break;
            case EMPTY_SECTION:
                View bottomSection = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_section, parent, false);
                holder = new BottomSectionHolder(bottomSection);
                break;
            case SHOW_MORE:
                View moreButton = LayoutInflater.from(parent.getContext()).inflate(R.layout.contract_select_show_more, parent, false);
                holder = new ShowMoreHolder(moreButton);
                break;
            // Any other view type yields no holder.
            default:
                return null;
        }
        return holder;
    }

    /**
     * Inner class, so its click handlers can set the adapter's selectedContract and use
     * getContractAt.
     */
    public class ContractItemHolder extends RecyclerView.ViewHolder {

        public final FixedColumnTextView description1;
        public final FixedColumnTextView description2;
        public final View itemView;
        public final View heartButton;
        public final boolean showHeartButton;

        public void bind(OrderBase.ContractEntry contractEntry) {
            // A missing entry or description shows the no-data text, with the second line and the
            // heart hidden.
            ContractDescription contractDescription = contractEntry != null ? contractEntry.getDescription() : null;
            if (contractDescription == null) {
                description1.setText(AndroidResources.getString(R.string.NO_DATA));
                description2.setVisibility(View.GONE);
                heartButton.setVisibility(View.GONE);
                return;
            }

            String contractName = contractDescription.getSecondaryInfo();
            if (CommonUtils2.isNotEmpty(contractName)) {
                // When secondary info is present the row shows the symbol plus that value
                // normalized; otherwise the entry's own text is used.
                description1.setText(contractDescription.getSymbol() + " " + StringUtils.normalizeInfinity(contractName));
                String tradingHours = contractDescription.getTradingHours();
                if (CommonUtils2.isNotEmpty(tradingHours)) {
                    String additionalInfo = contractDescription.getExtraInfo();
                    // Second line appears only when trading hours are present; they are normalized
                    // when extra info is present too.
                    tradingHours = CommonUtils2.isNotEmpty(additionalInfo) ? StringUtils.normalizeInfinity(tradingHours) : tradingHours;
                    description2.setText(tradingHours);
                    description2.setVisibility(View.VISIBLE);
                } else {
                    description2.setVisibility(View.GONE);
                }
            } else {
                description1.setText(contractEntry.toString());
                description2.setVisibility(View.GONE);
            }

            // Visibility is reset on every bind so recycled rows follow this adapter's setting.
            if (showHeartButton) {
                heartButton.setVisibility(View.VISIBLE);
            } else {
                heartButton.setVisibility(View.GONE);
            }
        }

        public ContractItemHolder(View itemView, boolean isShowHearth) {
            super(itemView);
            this.itemView = itemView;
            description1 = itemView.findViewById(R.id.description_1);
            description2 = itemView.findViewById(R.id.description_2);
            heartButton = itemView.findViewById(R.id.hearth_button);
            showHeartButton = isShowHearth;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION occurs while a layout is pending or after the item was removed;
                    // such clicks are ignored.
                    int index = getBindingAdapterPosition();
                    if (index != RecyclerView.NO_POSITION) {
                        // Going through getContractAt applies the offset of two, so the header
                        // rows are never mistaken for entries.
                        selectedContract = getContractAt(index);
                        listener.onContractClick(selectedContract);
                    }
                }
            });
            // Works like the row click, including setting selectedContract, but reports a
            // favourite toggle instead.
            heartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = getBindingAdapterPosition();
                    if (index != RecyclerView.NO_POSITION) {
                        selectedContract = getContractAt(index);
                        listener.onFavoriteToggled(selectedContract);
                    }
                }
            });
        }
    }

    public class ShowMoreHolder extends RecyclerView.ViewHolder {
        public ShowMoreHolder(View itemView) {
            super(itemView);
            Button button = itemView.findViewById(R.id.showMoreButton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // performFiltering stores the show-all constraint in filterConstraint. After
                    // publish, hasAllContracts is true and this row disappears.
                    showAllContracts();
                }
            });
        }
    }

    public class ResultsHeaderHolder extends RecyclerView.ViewHolder {
        public final TextView resultsCaption;

        public ResultsHeaderHolder(View headerView, boolean isInstrument) {
            super(headerView);
            TextView title = headerView.findViewById(R.id.selectContractTitle);
            title.setText(isInstrument ? R.string.SELECT_INSTRUMENT : R.string.SELECT_CONTRACT);
            resultsCaption = (TextView) headerView.findViewById(R.id.resultsQtyCaption);
            // The caption stays hidden until bindCount supplies a count.
            resultsCaption.setVisibility(View.GONE);
        }

        public void bindCount(int size) {
            // Shown only for two or more results. For example, 1 hides the caption, while 1200 is
            // shown with the locale's digit grouping.
            resultsCaption.setVisibility(size > 1 ? View.VISIBLE : View.GONE);
            resultsCaption.setText(AndroidResources.getFormattedString(R.string.RESULTS, NumberFormat.getNumberInstance(NumberUtils.locale).format(size)));
        }
    }

    public class BottomSectionHolder extends RecyclerView.ViewHolder {
        public BottomSectionHolder(View itemView) {
            super(itemView);
            // DialogButtons wires this layout's button with the upper-cased Select label to call
            // onSelectAll; the other two arguments are null.
            new DialogButtons(itemView, AndroidResources.getString(R.string.SELECT).toUpperCase(), new Runnable() {
                @Override
                public void run() {
                    listener.onSelectAll();
                }
            }, null, null);
            // Removes the inflated layout's background.
            itemView.setBackground(null);
        }
    }

    /**
     * Callbacks fired by row clicks, heart clicks and the bottom select section.
     */
    public interface ContractSelectListener {

        void onContractClick(OrderBase.ContractEntry contractEntry);

        void onFavoriteToggled(OrderBase.ContractEntry contractEntry);

        void onSelectAll();
    }
}
