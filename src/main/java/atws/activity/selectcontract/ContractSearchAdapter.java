/*
 * Shows contract search results as cards in a RecyclerView and turns a tapped card into either a
 * spread-group selection or a follow-up search by name. The adapter inflates one card layout per
 * row and hands each item, together with the shared filter pattern, to a view holder that
 * highlights matching text in the company and symbol lines. The pattern is read at bind time, so a
 * new pattern only appears on rows bound after setFilterPattern is called.
 */
package atws.activity.selectcontract;

import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

import app.ui.AppUiUtil;

import app.contract3.ContractListMessage;
import app.contract3.OptionChainMessage;

import contract.ContractInfo;
import contract.ContractMessage;
import contract.ContractSelector;

import utils.CommonUtils2;

import java.util.regex.Pattern;

public class ContractSearchAdapter extends QueryContractAdapterBase<ContractListMessage> {
    /**
     * Passed unchanged to every bind; setting it does not by itself redraw rows already on screen.
     */
    public Pattern filterPattern;

    public ContractSearchAdapter(QueryContractActivity ctx) {
        super(ctx);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder item, int position) {
        ((CompanyViewHolder) item).bind(getItems().get(position), filterPattern);
    }

    @Override
    public RecyclerView.ViewHolder createItem(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the card itself, while
        // the parent still supplies the layout params.
        View view = getInflater().inflate(R.layout.query_contract_company_card, parent, false);
        return new CompanyViewHolder(view);
    }

    public void setFilterPattern(Pattern filterPattern) {
        this.filterPattern = filterPattern;
    }

    public class CompanyViewHolder extends RecyclerView.ViewHolder {
        public final TextView symbolView;
        public final TextView extPosHolderView;
        public final TextView companyView;
        /**
         * Built once per holder from the theme's primary text color and reused for every highlight
         * this holder draws.
         */
        public final ForegroundColorSpan highlightSpan;

        /**
         * The row last bound; clicks act on this, not on the item the holder had when it was
         * built.
         */
        public ContractListMessage item;

        public CompanyViewHolder(View root) {
            super(root);
            symbolView = root.findViewById(R.id.symbol);
            companyView = root.findViewById(R.id.company);
            extPosHolderView = root.findViewById(R.id.ext_pos_holder);
            BaseUIUtil.setDescriptionOrRes(companyView, R.id.company, "COMPANY");
            int themeColor = BaseUIUtil.getThemeColorForView(root, R.attr.primary_text);
            highlightSpan = new ForegroundColorSpan(themeColor);
            // The listener reaches the item through the holder at click time, so a recycled holder
            // always acts on its current row.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(CompanyViewHolder.this);
                }
            });
        }

        public static void onItemClick(CompanyViewHolder holder) {
            holder.selectContract();
        }

        /**
         * If the item has a spread group with at least one contract, the first contract and the
         * group go to sectionSelected with quick-add set to ADD. Otherwise, including a null group
         * or an empty contract list, the item's symbol is searched again by name as a traditional
         * search.
         */
        public final void selectContract() {
            QueryContractActivity activity = getActivity();
            OptionChainMessage optionChainMessage = item.getSpreadGroup();
            ContractInfo contract = null;
            if (optionChainMessage != null && !CommonUtils2.isEmptyCollection(optionChainMessage.getContracts())) {
                contract = optionChainMessage.getContracts().get(0);
            }
            if (contract != null) {
                activity.sectionSelected(optionChainMessage, contract, ContractSelector.QuickAddToWatchlist.ADD);
            } else {
                activity.query(item.getSymbol(), ContractMessage.SearchBy.NAME, null, ContractMessage.SearchType.TRADITIONAL);
            }
        }

        /**
         * The description replaces the company name only when the name is null; if both are null,
         * null is passed on to the highlighter.
         */
        public void bind(ContractListMessage item, Pattern pattern) {
            this.item = item;
            String companyName = item.getCompanyName();
            if (companyName == null) {
                String description = item.getDescription();
                if (description != null) {
                    companyName = description;
                }
            }
            AppUiUtil.setHighlightedText(companyView, companyName, pattern, highlightSpan);
            String rawSymbol = item.getSymbol();
            // Only the displayed text gets bidi handling; the raw symbol, not the adjusted one,
            // goes into the description pair below.
            String symbol = BaseUIUtil.applyBidi(rawSymbol).toString();
            AppUiUtil.setHighlightedText(symbolView, symbol, pattern, highlightSpan);
            BaseUIUtil.setDescriptionPair(symbolView, rawSymbol, "SYMBOL");
            BaseUIUtil.setTextIfChanged(extPosHolderView, item.getExtPosHolderText());
        }
    }
}
