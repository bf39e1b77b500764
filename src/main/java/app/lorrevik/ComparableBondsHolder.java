/*
 * Fills a section with one inflated row per comparable bond and keeps the section's count badge
 * hidden. Each row gets a quote coloured by trade side and opens contract details when tapped.
 * initialize must run before setBonds, because it looks up the bondsHolder container that setBonds
 * clears and refills. setBonds hands every bond to bindRow with the same side character. bindRow's
 * click handler builds a Contract from the bond and starts the contract details activity through
 * the stored Context.
 */
package app.lorrevik;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.CountBadge;
import atws.shared.util.BaseUIUtil;

import app.contract3.ComboContract;
import app.navigation.AppPlatformHolder;
import app.orders.Contract;
import app.resources.AndroidResources;
import utils.CommonUtils2;
import app.text.tags.FixTags;
import contract.item.QuotePersistentItem;

import java.util.List;

import orders.ComparableBonds;

public class ComparableBondsHolder extends CountBadge {

    public final Context context;
    public LinearLayout bondsHolder;
    public final LayoutInflater inflater;
    /**
     * Both colours are read from the theme once, in the constructor, so bindRow does not look them
     * up again for every row.
     */
    public final int redColor;
    public final int blueColor;

    public ComparableBondsHolder(Context context, View parentView, int sectionTitleId, int contentViewId, String badgeCountViewId, boolean isInitialLoading) {
        super(parentView, sectionTitleId, contentViewId, badgeCountViewId, isInitialLoading);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.redColor = BaseUIUtil.getThemeColor(context, R.attr.common_red_100);
        this.blueColor = BaseUIUtil.getThemeColor(context, R.attr.buy_blue_100);
    }

    @Override
    public void initialize() {
        super.initialize();
        hideCount();
        // setBonds dereferences bondsHolder, so calling it with non-null bonds before initialize
        // throws NullPointerException.
        bondsHolder = getRootView().findViewById(R.id.comparable_bonds_holder);
    }

    public final void bindRow(ComparableBonds.ComparableBond bond, View row, char side) {
        boolean isBid = 'B' == side;
        TextView title = row.findViewById(R.id.title);
        TextView sectionTitle = row.findViewById(R.id.description);
        TextView lastAmount = row.findViewById(R.id.last);
        TextView bidAsk = row.findViewById(R.id.bid_ask);
        // nullToEmpty guards each piece, so a missing symbol or suffix does not stop the title
        // from being built.
        title.setText(CommonUtils2.nullToEmpty(bond.getValue(FixTags.SYMBOL)) + CommonUtils2.nullToEmpty(bond.getValue(FixTags.TITLE_SUFFIX)));
        sectionTitle.setText(bond.getValue(FixTags.DESCRIPTION));
        StringBuilder last = new StringBuilder();
        // The last-price line has the shape "Last: 101.2 (detail) suffix". A null price still
        // leaves "Last: " followed by the trailing space, and the parenthesised part appears only
        // when there is a detail.
        last.append(AndroidResources.getString(R.string.LAST)).append(": ").append(CommonUtils2.nullToEmpty(bond.getLastPrice())).append(" ");
        if (CommonUtils2.isNotEmpty(bond.getLastDetail())) {
            last.append("(").append(CommonUtils2.nullToEmpty(bond.getLastDetail())).append(") ");
        }
        last.append(CommonUtils2.nullToEmpty(bond.getLastSuffix()));
        lastAmount.setText(last.toString());
        // Both quote size and quote price must be present; if either is null the row shows the
        // NO_ASKS or NO_BIDS text instead of a quote.
        if ((bond.getQuoteSize() != null)
                && (bond.getQuotePrice() != null)) {
            StringBuilder bidAskText = new StringBuilder();
            // A buyer ('B') is shown the ask side, a seller the bid side
            bidAskText.append(AndroidResources.getString(isBid ? R.string.ASK : R.string.BID)).append(": ");
            // Recording the length here makes the colour span start after the "Ask: " or "Bid: "
            // label, so only the size, price and optional detail are coloured.
            int startIndex = bidAskText.length();
            bidAskText.append(CommonUtils2.nullToEmpty(bond.getQuoteSize())).append("@").append(CommonUtils2.nullToEmpty(bond.getQuotePrice()));
            if (CommonUtils2.isNotEmpty(bond.getQuoteDetail())) {
                bidAskText.append(" (").append(CommonUtils2.nullToEmpty(bond.getQuoteDetail())).append(")");
            }
            String askBidString = bidAskText.toString();
            SpannableString span = new SpannableString(askBidString);
            ForegroundColorSpan buyColor = new ForegroundColorSpan(isBid == true ? redColor : blueColor);
            span.setSpan(buyColor, startIndex, askBidString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            bidAsk.setText(span);
        } else {
            String qtyMsg = AndroidResources.getString(isBid ? R.string.NO_ASKS : R.string.NO_BIDS);
            bidAsk.setText(qtyMsg);
        }
        // The listener captures this bond, so binding the same row view again replaces the earlier
        // click target.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the contract key, the sec type and the symbol are carried over; the
                // remaining descriptions are passed as null.
                Contract contract = new Contract(new QuotePersistentItem.Builder(new ComboContract(bond.getContractKey()))
                        .setSecType(bond.getValue(FixTags.SEC_TYPE))
                        .setDescriptions(bond.getValue(FixTags.SYMBOL), null, null, null)
                        .build());
                Intent intentContract = new Intent(getContext(ComparableBondsHolder.this), AppPlatformHolder.getActivityRouter().getContractDetailsActivityClass());
                // PostTradeExperienceSubscription's constructor reads the same extra key with
                // getParcelable.
                intentContract.putExtra("atws.contractdetails.data", contract);
                getContext(ComparableBondsHolder.this).startActivity(intentContract);
            }
        });
    }

    public void setBonds(ComparableBonds comparableBonds, char side) {
        if (comparableBonds != null) {
            // Existing rows are removed first so that repeated calls do not duplicate them. A null
            // comparableBonds leaves the current rows and visibility unchanged.
            bondsHolder.removeAllViews();
            List<ComparableBonds.ComparableBond> bonds = comparableBonds.getBonds();
            // An empty list hides the whole root view, including the section title.
            getRootView().setVisibility(bonds.size() > 0 ? View.VISIBLE : View.GONE);
            bonds.forEach(comparableBond -> {
                // The row is inflated with attachToRoot false so it takes layout params from
                // bondsHolder, and is then added explicitly after binding.
                View row = inflater.inflate(R.layout.comparable_bond_item, bondsHolder, false);
                bindRow(comparableBond, row, side);
                bondsHolder.addView(row);
            });
        }
    }

    /**
     * The anonymous click listener in bindRow reaches the stored Context through this static
     * accessor.
     */
    public static Context getContext(ComparableBondsHolder holder) {
        return holder.context;
    }

}
