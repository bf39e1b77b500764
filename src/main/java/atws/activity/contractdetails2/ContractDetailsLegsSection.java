/*
 * Shows a combo contract's legs in a contract-details section, with a leg count in the title
 * header and one row per leg in the body. initTitle inflates the header that buildContent later
 * reads. buildContent takes the leg text from the owner's description and sets the count, and
 * onContentInflated wires the details button and draws the rows from that text. Record updates
 * replace the stored text and redraw when it changes. parseLegs turns the text into rows of
 * tokens, and populateLegs binds those tokens by position to the children of each inflated row.
 */
package atws.activity.contractdetails2;

import android.content.Context;
import android.text.BidiFormatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.CdSection;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.BaseUIUtil;

import common.BaseUtils;

import app.contract3.ContractDescription2;

import control.Record;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import app.resources.AndroidResources;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContractDetailsLegsSection extends BaseCdSectionWrapper {
    /**
     * Market fields this section requests, handed out by getSettings.
     */
    public static final FlagSet legsFields = new FlagSet(MarketField.COMBO_LEGS, MarketField.COMBO_LEGS_DESCRIPTION, MarketField.COMBO_SYMBOL);
    public static CdSection sectionKey = CdSection.legs;

    public View headerView;
    public TextView legsSumView;
    /**
     * Latest leg text: buildContent fills it from the description, onRecordUpdated replaces it,
     * and onContentInflated draws from it.
     */
    public String legsText;
    public int buyColor;
    public int sellColor;

    public LinearLayout detailsContainer;
    public Button detailsButton;

    public ContractDetailsLegsSection(ViewGroup contentRoot, SectionHost host, ContractDescription2 d) {
        super(sectionKey.getId(), contentRoot, host, d, R.layout.contract_details_section_legs, sectionKey.getCaptionResId());
    }

    /**
     * Splits on "<br>" into rows and each row on single spaces into tokens, e.g. "BUY 1
     * AAPL<br>SELL 2 MSFT" gives [[BUY, 1, AAPL], [SELL, 2, MSFT]]. Null gives an empty list. An
     * empty string gives one row holding one empty token, and two spaces in a row leave an empty
     * token between them.
     */
    public static List<List<String>> parseLegs(String s) {
        List<List<String>> l = new ArrayList<>();
        if (s != null) {
            String[] sArray = s.split("<br>");
            if (sArray != null) {
                for (String aSArray : sArray) {
                    String[] sRow = aSArray.split(" ");
                    if (sRow != null) {
                        List<String> sRowList = new ArrayList<>(Arrays.asList(sRow));
                        l.add(sRowList);
                    }
                }
            }
        }
        return l;
    }

    @Override
    public FlagSet getSettings() {
        return legsFields;
    }

    @Override
    public void buildContent(Object data) {
        buyColor = BaseUIUtil.getThemeColor(getHost().activity(), R.attr.buy_blue_100);
        sellColor = BaseUIUtil.getThemeColor(getHost().activity(), R.attr.common_red_100);
        // headerView is set by initTitle, so the title must be built before this runs.
        legsSumView = this.headerView.findViewById(R.id.legs_sum);

        legsText = getOwner().getDescriptionPart4();

        List<List<String>> legs = parseLegs(legsText);
        if (legs.size() > 0 && legsSumView != null) {
            // The count is written only when there is at least one leg, so with no legs the header
            // text is left unchanged.
            legsSumView.setText(legs.size() + "");
        }
    }

    @Override
    public View initTitle(String name) {
        View title = super.initTitle(name);
        ViewGroup extra = title.findViewById(R.id.sectionTitleExtraContainer);

        LayoutInflater inflater = LayoutInflater.from(title.getContext());
        headerView = inflater.inflate(R.layout.combo_legs_section_header, extra);
        return title;
    }

    @Override
    public void onContentInflated() {
        View root = getSectionRoot();

        detailsContainer = root.findViewById(R.id.legs_details_description);
        detailsButton = root.findViewById(R.id.legs_details_button);
        detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHost().openLegsWatchList();
            }
        });

        // Draws from the text captured in buildContent; with no legs nothing is drawn.
        showLegs(parseLegs(legsText));
    }

    /**
     * Process Record data
     */
    @Override
    public void onRecordUpdated(Record record) {
        String newLegsString = record.comboLegs();
        // Updates that arrive before onContentInflated are ignored, so legsText keeps the
        // description's value until the details container exists.
        if (detailsContainer != null) {
            if (!BaseUtils.equalStrings(this.legsText, BaseUtils.notNull(newLegsString))) {
                this.legsText = newLegsString;
                List<List<String>> legs = parseLegs(newLegsString);
                // A change that parses to no legs still stores the new text, but the rows drawn
                // earlier stay on screen.
                if (legs.size() > 0) {
                    showLegs(legs);
                }
            }
        }
    }

    /**
     * Update UI with legs information
     */
    public final void showLegs(List<List<String>> legs) {
        if (legs.size() > 0) {
            if (legsSumView != null) {
                legsSumView.setText(legs.size() + "");
            }

            ContractDetailsLegsSection.populateLegs(detailsContainer, legs, buyColor, sellColor);
        }
    }

    /**
     * Bind raw data from received rows into details view
     */
    public static void populateLegs(ViewGroup container, List<List<String>> rows, int buyColor, int sellColor) {
        // Rebuilds from scratch: it removes every row, then for each leg inflates one
        // combo_legs_details row without attaching it, fills it and appends it, so rows appear in
        // leg order.
        if (container != null && rows != null) {
            Context context = container.getContext();
            container.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(context);
            for (List<String> row : rows) {
                LinearLayout details = (LinearLayout) inflater.inflate(R.layout.combo_legs_details, container, false);
                // Fills only as many children as both the row layout and the leg have. For
                // example, 5 tokens in a 4-child row drop the fifth, and 2 tokens leave children
                // three and four untouched.
                int d = Math.min(details.getChildCount(), row.size());
                for (int i = 0; i < d; i++) {
                    // Every filled child must be an AdjustableTextView, or the cast throws.
                    AdjustableTextView element = (AdjustableTextView) details.getChildAt(i);
                    String elementTextEn = row.get(i);
                    CharSequence elementText = elementTextEn;
                    // Side tokens are matched case-insensitively against both the English word and
                    // the localized string, then tinted with the theme's buy or sell color; other
                    // tokens keep the color from the layout.
                    if (CommonUtils2.equalsIgnoreCaseNullable(elementTextEn, "Buy") ||
                            CommonUtils2.equalsIgnoreCaseNullable(elementTextEn, AndroidResources.getString(R.string.BUY))) {
                        element.setTextColor(buyColor);
                    } else if (CommonUtils2.equalsIgnoreCaseNullable(elementTextEn, "Sell") ||
                            CommonUtils2.equalsIgnoreCaseNullable(elementTextEn, AndroidResources.getString(R.string.SELL))) {
                        element.setTextColor(sellColor);
                    }
                    // The underlying and index cells get bidirectional handling so their text
                    // keeps its order inside right-to-left layouts.
                    if (element.getId() == R.id.legs_underlying) {
                        elementText = BaseUIUtil.applyBidi(elementText);
                    } else if (element.getId() == R.id.legs_index) {
                        elementText = BidiFormatter.getInstance().unicodeWrap(elementTextEn);
                    }
                    element.setText(elementText);
                    // Filled children are made visible; unfilled ones keep whatever visibility the
                    // layout gives them.
                    element.setVisibility(View.VISIBLE);
                }
                container.addView(details);
            }
        }
    }

}
