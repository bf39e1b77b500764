/*
 * Contract-details section for the contract's underlying instrument. For the contract's own record
 * it asks only for the underlying conid; onRecordUpdated passes that conid to
 * ContractDetailsFragment2, which subscribes the underlying record through
 * UnderlyingRecordListener. The listener asks for BASIC_FIELDS while the section is closed, and
 * for the larger fieldSet plus sec-type filters while it is open. Each update is posted to the UI
 * thread, where either the summary row or the extended row with per-account position sections is
 * bound. The more button opens contract details for the underlying.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.persistent.CdSection;
import atws.shared.util.BaseUIUtil;

import app.columnids.FlagSet;
import app.columnids.MarketField;
import app.contract3.ContractDescription2;
import app.contract3.SecType;
import app.navigation.AppPlatformHolder;
import app.orders.Contract;
import app.platform.ClientController;
import contract.item.QuotePersistentItem;
import app.records.PortfolioRecordUpdater;
import utils.CommonUtils2;

import control.ColumnDataSource;
import control.Control;
import control.Record;

import portfolio.AccountValues;
import portfolio.PositionList;
import portfolio.TagSet;

import java.util.ArrayList;
import java.util.List;

public class UnderlyingSection extends BaseCdSectionWrapper {

    /**
     * Supplies the section id, which is also the id ContractDetailsFragment2 subscribes under;
     * that class casts its section to UnderlyingSection.
     */
    private static CdSection persistentSettings = CdSection.underlying;
    /**
     * Field set for the open section; buildContent copies it into fieldSet and adds optional
     * fields by feature.
     */
    private static final FlagSet ALL_FIELDS = new FlagSet(
            MarketField.SYMBOL,
            MarketField.COMPANY_NAME,
            MarketField.BID_PRICE,
            MarketField.BID_SIZE,
            MarketField.ASK_PRICE,
            MarketField.ASK_SIZE,

            MarketField.HIGH,
            MarketField.LOW,
            MarketField.IDENTIFIER,

            MarketField.LAST_PRICE,
            MarketField.CHANGE_PERCENT,
            MarketField.EXCHANGE,

            MarketField.DESCRIPTION,
            MarketField.SEC_TYPE,
            MarketField.DELAYED,
            MarketField.SNAPSHOT_FLAG,
            MarketField.MARKET_STATUS);
    /**
     * Smaller set used while the section is closed; it covers the summary row's title, last price
     * and change.
     */
    private static final FlagSet BASIC_FIELDS = new FlagSet(
            MarketField.SYMBOL,
            MarketField.COMPANY_NAME,
            MarketField.LAST_PRICE,
            MarketField.CHANGE_PERCENT,
            MarketField.EXCHANGE,
            MarketField.DESCRIPTION,
            MarketField.SEC_TYPE,
            MarketField.DELAYED,
            MarketField.SNAPSHOT_FLAG,
            MarketField.MARKET_STATUS);
    /**
     * Portfolio filter tags sent while the section is open; buildContent may add "dpl".
     */
    private static final String[] SEC_TYPES = {"c", "cl", "fp", "p"};

    public UnderlyingSection(ViewGroup parent, SectionHost host, ContractDescription2 contract, String header) {
        super(persistentSettings.getId(), parent, host, contract, R.layout.contract_details_section_underlying, header);
    }

    private UnderlyingRecordListener recordListener = new UnderlyingRecordListener();
    private ExtendedUnderlyingQuoteRow quoteRow;
    /**
     * Status code from BaseUIUtil.getStatusColor at the latest refresh. In applyColor, 1 gives the
     * delayed background and 6 selects the frozen colors.
     */
    private int fieldMode;
    private View moreButton;
    private TagSet filters;
    private FlagSet fieldSet;
    /**
     * Only the underlying conid is needed from the contract's own record; the underlying's quotes
     * arrive through the separate subscription.
     */
    private static final FlagSet DEFAULT_FIELDS = new FlagSet(MarketField.UNDERLYING_CONID);
    private UnderlyingQuoteRow summaryRow;

    /**
     * Runs on every update of the contract record; requestRecord drops empty conids and any conid
     * after the first.
     */
    @Override public void onRecordUpdated(Record record) {
        ((ContractDetailsFragment2) getSectionHandler()).requestRecord(record.getUnderlyingConid());
    }

    private void openDetails() {
        ContractDetailsFragment2 fragment2 = (ContractDetailsFragment2) getSectionHandler();
        // Does nothing until the underlying record has been found.
        final ColumnDataSource r = fragment2.getCurrentRecord();
        if (r != null) {
            QuotePersistentItem pi = new QuotePersistentItem(r.getConidEx());
            // The underlying's symbol and company name are copied only when the record has an
            // underlying.
            if (r.getUnderlying() != null) {
                pi.setUnderlying(r.getUnderlying().getSymbol());
                pi.setCompanyName(r.getUnderlying().getCompanyName());
            }
            pi.setSecType(r.getSecType());

            Activity activity = getHost().activity();
            Intent intent = new Intent(activity, AppPlatformHolder.getActivityRouter().getContractDetailsActivityClass());
            intent.putExtra("atws.contractdetails.data", new Contract(pi));
            activity.startActivity(intent);
        }
    }

    public class UnderlyingRecordListener implements PortfolioRecordUpdater {

        private Record record;
        /**
         * Reads the record field when it runs, so if a newer update lands before the post runs,
         * the newest record is shown.
         */
        private Runnable refreshTask = new Runnable() {
            @Override public void run() {
                Record current = record;
                fieldMode = BaseUIUtil.getStatusColor(current, current.getExchange(), false);

                // Hidden for indexes and shown only when the status check on fieldMode passes;
                // buildContent starts the section as GONE.
                BaseUIUtil.setVisible(getSectionRoot(), SecType.fromCode(current.getSecType()) != SecType.INDEX && BaseUIUtil.isOrderStatusTerminal(fieldMode));

                // The button is enabled once a sec type is known; this code never disables it
                // again.
                if (current.getSecType() != null)
                    moreButton.setEnabled(true);
                // The row bound matches the field set getSettings requested: the extended row when
                // open, the summary row when closed.
                if (isExpanded()) {
                    quoteRow.bindRecord(current, fieldMode);
                } else if (summaryRow != null) {
                    summaryRow.bindRecord(current, fieldMode);
                }
            }
        };

        @Override public void updateFromRecord(Record record) {
            this.record = record;
            // runOnUiThread runs the task at once when already on the UI thread and posts it
            // otherwise.
            getHost().activity().runOnUiThread(refreshTask);
        }

        private boolean isRefreshable() {
            return SecType.fromCode(record.getSecType()) != SecType.INDEX && BaseUIUtil.isOrderStatusTerminal(fieldMode);
        }

        @Override public TagSet getPortfolio() {
            // A closed section requests no portfolio data, so position sections only get data
            // while it is open.
            return isExpanded() ? filters : TagSet.EMPTY;
        }

        @Override public FlagSet getSettings() {
            return isExpanded() ? fieldSet : BASIC_FIELDS;
        }
    }

    @Override public FlagSet getSettings() {
        return DEFAULT_FIELDS;
    }

    @Override public void buildContent(Object sectionParams) {
        View sectionView = getSectionRoot();
        // Stays hidden until the first refresh decides whether to show it.
        sectionView.setVisibility(View.GONE);
        summaryRow = new UnderlyingQuoteRow(sectionView);
        filters = new TagSet(SEC_TYPES);
        fieldSet = new FlagSet(ALL_FIELDS);
        // Daily P&L adds both a field and the matching "dpl" filter tag.
        if (ClientController.getInstance().isDailyPnlEnabled()) {
            fieldSet.add(MarketField.DPL_DATA);
            filters.add("dpl");
        }
        if (Control.getInstance().getAllowedFeatures().hasExtendedQuote()) {
            fieldSet.add(MarketField.EXTENDED_QUOTE);
        }
        if (Control.getInstance().getAllowedFeatures().hasAdditionalQuote()) {
            fieldSet.add(MarketField.ADDITIONAL_QUOTE);
        }
    }

    @Override public View initTitle(String header) {
        View v = super.initTitle(header);
        ViewGroup extra = (ViewGroup) v.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(v.getContext()).inflate(R.layout.contract_details_section_underlying_value, extra);
        return v;
    }

    @Override public void onContentInflated() {
        quoteRow = new ExtendedUnderlyingQuoteRow(getSectionRoot());
        moreButton = getSectionRoot().findViewById(R.id.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openDetails();
            }
        });
        // Stays disabled until a refresh sees a sec type to put into the contract that will be
        // opened.
        moreButton.setEnabled(false);
    }

    /**
     * Binds a record's description, last price and change percent into three views and colors
     * them; theme colors are resolved once, in the constructor.
     */
    public class UnderlyingQuoteRow {

        final TextView titleView;
        final TextView lastView;
        final TextView changeView;

        final int naColor;
        final int negativeColor;
        final int positiveColor;
        final int primaryTextColor;
        final int frozenUpColor;
        final int frozenDownColor;
        final int delayedBgColor;
        final int haltedFgColor;
        final int haltedBgColor;
        final int windowBgColor;
        private String lastDisplayed;

        public UnderlyingQuoteRow(View row) {
            Context c = row.getContext();
            titleView = (TextView) row.findViewById(R.id.sectionTitle);
            lastView = (TextView) row.findViewById(R.id.last);
            changeView = (TextView) row.findViewById(R.id.chg_percent);

            positiveColor = BaseUIUtil.getThemeColor(c, R.attr.positive);
            negativeColor = BaseUIUtil.getThemeColor(c, R.attr.negative);
            primaryTextColor = BaseUIUtil.getThemeColor(c, R.attr.primary_text);

            naColor = BaseUIUtil.getThemeColor(c, R.attr.na_color);
            haltedFgColor = BaseUIUtil.getThemeColor(c, R.attr.halted_fg);
            haltedBgColor = BaseUIUtil.getThemeColor(c, R.attr.halted_bg);
            delayedBgColor = BaseUIUtil.getThemeColor(c, R.attr.delayed_bg);

            frozenUpColor = BaseUIUtil.getThemeColor(c, R.attr.frozen_up);
            frozenDownColor = BaseUIUtil.getThemeColor(c, R.attr.frozen_down);
            windowBgColor = BaseUIUtil.getThemeColor(c, android.R.attr.windowBackground);
        }

        /**
         * Example: "-1.25" with isSell false gives negativeColor, "1.25" with isSell true gives
         * frozenUpColor, and text BaseUIUtil treats as non-numeric gives naColor.
         */
        private int pickColor(boolean isSell, String field) {
            if (BaseUIUtil.isNonNumeric(field)) {
                return naColor;
            }
            if (BaseUIUtil.isNegative(field)) {
                return isSell ? frozenDownColor : negativeColor;
            } else {
                return isSell ? frozenUpColor : positiveColor;
            }
        }

        void setBackground(TextView view, boolean frozen, boolean delayed) {
            // Frozen beats the second flag: when frozen, the halted background is used whatever
            // delayed says.
            view.setBackgroundColor(frozen ? haltedBgColor : (delayed ? delayedBgColor : windowBgColor));
        }

        private void setDescription(TextView view, Record rec) {
            String symbol = ContractDescription2.descriptionFromRecord(rec);
            symbol = BaseUIUtil.getMappedDescription(symbol, rec.getSecType());
            String exchange = rec.getExchange();

            String dispText = CommonUtils2.nullToEmpty(symbol);
            // The description and the exchange are joined with a single space.
            dispText += ' ';
            dispText += CommonUtils2.nullToEmpty(exchange);

            // the text is only set again when it changed
            if (!dispText.equals(lastDisplayed)) {
                lastDisplayed = dispText;
                // With an exchange, the text is formatted through formatPriceWithScale with the
                // symbol; without one, the plain text is set.
                if (exchange != null && exchange.length() > 0) {
                    CharSequence descriptionDisplay = BaseUIUtil.formatPriceWithScale(dispText, symbol, view.getContext());
                    view.setText(descriptionDisplay);
                    BaseUIUtil.setDescriptionPair(view, descriptionDisplay.toString(), "CONTRACT_DESC");
                } else {
                    view.setText(dispText);
                    BaseUIUtil.setDescriptionPair(view, dispText, "CONTRACT_DESC");
                }
            }
        }

        void applyColor(TextView t, Record rec, int fieldMode, boolean color) {
            boolean delayed = rec.isDelayed();
            // Frozen means delayed data while delayed data is not allowed. Frozen text always uses
            // haltedFgColor, whatever the color flag says.
            boolean frozen = delayed && !Control.getInstance().getAllowedFeatures().isDelayedAllowed();
            boolean inactive = fieldMode == 1;
            boolean isSell = fieldMode == 6;
            // The color is picked from the text already in the view, so bindRecord sets the text
            // before calling applyColor.
            t.setTextColor(frozen ? haltedFgColor : color ? pickColor(isSell, t.getText().toString()) : primaryTextColor);
            // The inactive flag fills setBackground's delayed slot, so fieldMode 1 gives
            // delayedBgColor unless the data is frozen.
            setBackground(t, frozen, inactive);
        }

        void bindRecord(Record rec, int fieldMode) {
            setDescription(titleView, rec);
            lastView.setText(BaseUIUtil.ellipsizeAndBidi(rec.getLastPrice(), rec.getSnapshotFlag()));
            changeView.setText(BaseUIUtil.ellipsizeAndBidi(rec.getChangePercent(), rec.getSnapshotFlag()));
            // Last price gets primary text color; change percent gets a sign-based color.
            applyColor(lastView, rec, fieldMode, false);
            applyColor(changeView, rec, fieldMode, true);
        }
    }

    /**
     * Open-section row that adds bid/ask, high/low and position sections under the summary quote.
     */
    public class ExtendedUnderlyingQuoteRow extends UnderlyingQuoteRow {

        private final TextView bidPrice;
        private final TextView bidSize;
        private final View bidMarker;

        private final TextView askPrice;
        private final TextView askSize;
        private final View askMarker;

        private final TextView highPrice;
        private final TextView lowPrice;
        private final ViewGroup sectionsContainer;
        private final View moreSeparator;

        public ExtendedUnderlyingQuoteRow(View row) {
            super(row);
            bidPrice = (TextView) row.findViewById(R.id.bid_value);
            bidSize = (TextView) row.findViewById(R.id.bid_size);
            bidMarker = row.findViewById(R.id.bid_x);

            askPrice = (TextView) row.findViewById(R.id.ask_value);
            askSize = (TextView) row.findViewById(R.id.ask_size);
            askMarker = row.findViewById(R.id.ask_x);

            highPrice = (TextView) row.findViewById(R.id.high);
            lowPrice = (TextView) row.findViewById(R.id.low);

            moreSeparator = row.findViewById(R.id.more_separator);
            sectionsContainer = (ViewGroup) row.findViewById(R.id.sections_container);
        }

        private ArrayList<PositionSectionWrapper> childRows = new ArrayList<>();
        private ContractDetailsPositionSection nestedRow;

        @Override void bindRecord(Record rec, int fieldMode) {
            super.bindRecord(rec, fieldMode);

            bidPrice.setText(BaseUIUtil.formatPipsPrice(rec.getBid(), rec.getSnapshotFlag()));
            bidSize.setText(rec.getBidSize());
            // The marker shows when either the price or the size is non-empty.
            BaseUIUtil.setVisible(bidMarker, !CommonUtils2.isEmptyText(rec.getBid()) || !CommonUtils2.isEmptyText(rec.getBidSize()));

            askPrice.setText(BaseUIUtil.formatPipsPrice(rec.getAsk(), rec.getSnapshotFlag()));
            askSize.setText(rec.getAskSize());
            BaseUIUtil.setVisible(askMarker, !CommonUtils2.isEmptyText(rec.getAsk()) || !CommonUtils2.isEmptyText(rec.getAskSize()));

            highPrice.setText(BaseUIUtil.ellipsizeAndBidi(rec.getHigh(), rec.getSnapshotFlag()));
            lowPrice.setText(BaseUIUtil.ellipsizeAndBidi(rec.getLow(), rec.getSnapshotFlag()));

            boolean delayed = rec.isDelayed();
            boolean frozen = delayed && !Control.getInstance().getAllowedFeatures().isDelayedAllowed();
            boolean inactive = fieldMode == 1;
            // Bid and ask cells get only the background; their text color is not set here.
            setBackground(bidPrice, frozen, inactive);
            setBackground(bidSize, frozen, inactive);
            setBackground(askPrice, frozen, inactive);
            setBackground(askSize, frozen, inactive);
            applyColor(highPrice, rec, fieldMode, false);
            applyColor(lowPrice, rec, fieldMode, false);

            PositionList portfolio = rec.getPortfolio();
            // Without supported portfolio data, one ContractDetailsPositionSection is shown. It is
            // created on the first such update and only refreshed afterwards.
            if (portfolio == null || !PositionList.isSupported(rec)) {
                if (nestedRow == null) {
                    sectionsContainer.removeAllViews();
                    childRows.clear();
                    nestedRow = null;
                    nestedRow = new ContractDetailsPositionSection(sectionsContainer, getHost(), getOwner(), false);
                } else {
                    nestedRow.onRecordUpdated(rec);
                }
            } else {
                List<AccountValues> openPositions = portfolio.getOpenPositions();
                // Rebuilt only when the count changes. For example, going from 2 to 3 open
                // positions clears the container and creates 3 collapsed wrappers, while an update
                // with the same count only refreshes them. A rebuild also drops nestedRow, so
                // switching back recreates it.
                if (childRows.size() != openPositions.size()) {
                    sectionsContainer.removeAllViews();
                    childRows.clear();
                    nestedRow = null;
                    for (int i = 0; i < openPositions.size(); ++i) {
                        childRows.add(PositionSectionWrapper.createCollapsed(openPositions.get(i).getAccountId(), sectionsContainer, getHost(), getOwner()));
                    }
                }
                // Wrapper i is refreshed with open position i, pairing them by index.
                for (int i = 0; i < childRows.size(); ++i) {
                    PositionSectionWrapper row = childRows.get(i);
                    row.updateValues(rec, openPositions.get(i));
                }
            }

            // && binds tighter than ||, so the separator shows when positions are supported, or
            // when the identifier is non-empty and not "0".
            BaseUIUtil.setVisible(moreSeparator, portfolio != null && PositionList.isSupported(rec) || (!CommonUtils2.isEmptyText(rec.getIdentifier())
                    && !CommonUtils2.equalStrings(rec.getIdentifier(), "0")));
        }
    }

    /**
     * ContractDetailsFragment2 uses this listener as the source of its positionFlags router.
     */
    public UnderlyingRecordListener getRecordListener() {
        return recordListener;
    }
}
