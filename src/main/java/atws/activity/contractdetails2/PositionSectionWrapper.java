/*
 * Builds and refreshes the position section of the contract details screen. The title shows a
 * colored bullet and the market value; the body shows P&L values and, when expanded, position
 * details with action buttons. initTitle, buildContent and onContentInflated create the views.
 * updateValues is then called with the record and its portfolio values and pushes them to the
 * title, the tooltip, the buttons holder and the P&L holder. The buttons holder stores the last
 * portfolio values on the outer wrapper, so the click handlers and the P&L sheet act on them. Each
 * button sits in a fixed slot of the button adapter, or the slot is cleared.
 */
package atws.activity.contractdetails2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.contractdetails.PositionSectionViewHolder;
import atws.app.R;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import app.contract3.ContractDescription2;
import app.contract3.SecType;

import control.Control;
import control.Record;

import app.platform.ClientController;

import portfolio.AccountValues;
import portfolio.PositionUtils;

public class PositionSectionWrapper extends TooltipSectionWrapper {

    /**
     * Market fields this section needs from the record: position, its value and its P&L.
     * getSettings returns them.
     */
    public static final FlagSet SECTION_FIELDS = new FlagSet(MarketField.POSITION, MarketField.POSITION_VALUE, MarketField.POSITION_PNL);

    public View bulletView;
    public TextView valueText;
    public PositionPnlHolder valuesSection;
    public PositionButtonsHolder buttonsHolder;
    /**
     * Portfolio values last passed to updateButtons, read by the close, P&L sheet and lorreVik
     * handlers. It stays null until the section has been updated once while expanded.
     */
    public AccountValues portfolio;

    /**
     * Factories that only fix the expanded flag. The layout is always
     * contract_details_section_position.
     */
    public static PositionSectionWrapper createExpanded(String tableName, ViewGroup root, SectionHost section, ContractDescription2 cd2) {
        return new PositionSectionWrapper(tableName, root, section, cd2, true);
    }

    public static PositionSectionWrapper createCollapsed(String tableName, ViewGroup root, SectionHost section, ContractDescription2 cd2) {
        return new PositionSectionWrapper(tableName, root, section, cd2, false);
    }

    public PositionSectionWrapper(String tableName, ViewGroup root, SectionHost section,  ContractDescription2 cd2, boolean expanded) {
        // The title text passed up is empty; initTitle puts the market value view into the title
        // instead.
        super(tableName, root, section, cd2, R.layout.contract_details_section_position , "", expanded);
    }

    @Override
    public ContractDetailsSectionSubscription createSectionHandler(SectionHost host) {
        return null;
    }

    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        // The host is told through updatePartitionAllocations after every change of the expanded
        // state.
        getHost().updatePartitionAllocations();
    }

    public void updateValues(Record record, AccountValues portfolio) {
        setRecord(record);
        // getSubAccountCode gives the bullet color as a string for Color.parseColor, such as
        // "#FF0000". A null code or a bullet with no background leaves the bullet as it was, and a
        // string parseColor can't read throws IllegalArgumentException.
        final String avgPositionColor = portfolio.getSubAccountCode();
        final Drawable bulletBackground;
        if (avgPositionColor != null && (bulletBackground = bulletView.getBackground()) != null) {
            // SRC_ATOP tints only the drawn shape of the bullet background and keeps its
            // transparency.
            final PorterDuffColorFilter positionColor = new PorterDuffColorFilter(Color.parseColor(avgPositionColor), PorterDuff.Mode.SRC_ATOP);
            bulletBackground.setColorFilter(positionColor);
        }
        valueText.setText(portfolio.getMarketCode());
        updateTooltipText();
        // One status color, worked out from the record and its exchange, is shared by the buttons
        // holder and the P&L holder.
        final int statusColor = BaseUIUtil.getStatusColor(record, record.getExchange(), false);
        // Buttons and position details are refreshed only while expanded. A collapsed section
        // keeps the portfolio from its last expanded update.
        if (isExpanded()) {
            buttonsHolder.updateButtons(record, portfolio, statusColor);
        }
        // Read once into a local; valuesSection is null until buildContent runs.
        final PositionPnlHolder valuesHolder = valuesSection;
        if (valuesHolder != null) {
            valuesHolder.updateValues(record, portfolio, statusColor);
        }
    }

    @Override
    public FlagSet getSettings() {
        return SECTION_FIELDS;
    }

    @Override
    public void buildContent(Object paramInitData) {
        // The P&L holder is built over the section root, so it finds its views there.
        valuesSection = new PositionPnlHolder(getSectionRoot());
    }

    @Override
    public View initTitle(String fundamentalText) {
        final View title = super.initTitle(fundamentalText);
        final ViewGroup holder = title.findViewById(R.id.sectionTitleExtraContainer);
        // The value layout is inflated into the title's extra container before the bullet and
        // value lookups, so views it adds can be found.
        LayoutInflater.from(title.getContext()).inflate(R.layout.contract_details_section_position_value, holder);
        bulletView = title.findViewById(R.id.bullet);
        bulletView.setVisibility(View.VISIBLE);
        valueText = title.findViewById(R.id.sectionTitle);
        return title;
    }

    @Override
    public void onContentInflated() {
        super.onContentInflated();
        // Buttons are made here, after the content exists, because the holder looks up its views
        // under the section root; super first sets up the tooltip.
        buttonsHolder = new PositionButtonsHolder(getSectionRoot(), getHost());
    }

    /**
     * Position details and action buttons of the expanded section. As an inner class, its click
     * handlers reach the wrapper's host and stored portfolio.
     */
    public class PositionButtonsHolder extends PositionSectionViewHolder {
        public final Button closeButton;
        public final Button rollButton;
        public final Button exerciseButton;
        public final Button deliveryButton;
        public final Button exchangeButton;
        public final int sellColor;
        public final int buyColor;

        public PositionButtonsHolder(View root, SectionHost sectionHost) {
            super(root, sectionHost);
            final LayoutInflater inflater = sectionHost.getLayoutInflater();

            // Each button is inflated with no parent. updateButtons either puts it in its adapter
            // slot or leaves that slot empty.
            closeButton = (Button) inflater.inflate(R.layout.contract_details_section_position_button, null);
            closeButton.setText(R.string.CLOSE_POSITION_);
            closeButton.setOnClickListener(view -> onCloseClick(sectionHost, view));

            rollButton = (Button) inflater.inflate(R.layout.contract_details_section_position_button, null);
            rollButton.setText(R.string.ROLL_POSITION);
            rollButton.setOnClickListener(this::onRollClick);

            exerciseButton = (Button) inflater.inflate(R.layout.contract_details_section_position_button, null);
            exerciseButton.setText(R.string.EXERCISE_LAPSE_SHORT);
            exerciseButton.setOnClickListener(this::onExerciseClick);

            deliveryButton = (Button) inflater.inflate(R.layout.contract_details_section_position_button, null);
            deliveryButton.setText(R.string.DELIVERY);
            deliveryButton.setOnClickListener(this::onDeliveryClick);

            exchangeButton = (Button) inflater.inflate(R.layout.contract_details_section_position_button, null);
            exchangeButton.setText(R.string.EXCHANGE_POSITION);
            exchangeButton.setOnClickListener(this::onExchangeClick);

            final Context context = root.getContext();
            // Theme colors that bindPnlAmount uses for the close and roll button text.
            buyColor = BaseUIUtil.getThemeColor(context, R.attr.buy_blue_100);
            sellColor = BaseUIUtil.getThemeColor(context, R.attr.common_red_100);
        }

        private void onRollClick(View view) {
            PositionSectionWrapper.this.getHost().rollPosition();
        }

        private void onCloseClick(SectionHost host, View view) {
            // Asks the host for an order with side 'B', flag true and the last stored portfolio
            // values.
            host.createOrder('B', true, PositionSectionWrapper.this.portfolio);
        }

        private void onExerciseClick(View view) {
            PositionSectionWrapper.this.getHost().exerciseOption();
        }

        private void onDeliveryClick(View view) {
            PositionSectionWrapper.this.getHost().onDeliveryIntent();
        }

        private void onExchangeClick(View view) {
            PositionSectionWrapper.this.getHost().onExchangePosition();
        }

        @Override
        public TwsBottomSheetDialogFragment createPnlFragment(String dialogId, String dialogTitle) {
            // Opens the P&L computation sheet for the account code of the last stored portfolio
            // values.
            return PnLComputationBottomSheetFragment.newInstance(dialogId, dialogTitle, portfolio.getAccountCode());
        }

        @Override
        public void onLorreVik() {
            PositionSectionWrapper.this.getHost().lorreVik(portfolio.getAccountId());
        }

        public void updateButtons(Record record, AccountValues portfolio, int statusColor) {
            // Stored on the outer wrapper before binding, so the click handlers use the same
            // values that are shown.
            PositionSectionWrapper.this.portfolio = portfolio;

            // Average price comes from getDefaultCode for bonds and from getSma otherwise, the
            // same choice PositionPnlHolder makes.
            final String avgPrice = SecType.isBond(SecType.fromCode(record.getSecType())) ? portfolio.getDefaultCode() : portfolio.getSma();
            final String capability = portfolio.getCapabilityValue();
            final String netLiquidation = portfolio.getNetLiquidation();
            final String unrealizedPnL = portfolio.getUnrealizedPnl();
            final String cashValue = portfolio.getCashValueRaw();
            final String realizedPnL = portfolio.getRealizedPnl();
            // Empty when daily P&L is off, so that field shows blank.
            final String dailyPnLValue = ClientController.getInstance().isDailyPnlEnabled() ? portfolio.getDailyPnl() : "";

            bindPosition(record, statusColor, avgPrice, capability, netLiquidation, dailyPnLValue, unrealizedPnL, cashValue, realizedPnL);

            // Slots: 2 roll, 3 exercise, 4 close, 5 lorreVik, 6 delivery, 8 exchange. A null
            // clears the slot, so a button disappears as soon as its condition fails. Close and
            // lorreVik both need isQualified. Roll needs an option or futures option and option
            // trading allowed.
            final boolean rebalancePositionAvail = portfolio.isQualified();
            getButtonAdapter().setButton(4, rebalancePositionAvail ? closeButton : null);
            getButtonAdapter().setButton(2, SecType.isOptionOrFop(SecType.fromCode(record.getSecType())) && Control.getInstance().getAllowedFeatures().isOptionTradingEnabled() ? rollButton : null);
            getButtonAdapter().setButton(3, PositionUtils.isExitAvailable(record) ? exerciseButton : null);
            getButtonAdapter().setButton(5, rebalancePositionAvail && PositionUtils.isLorreVikAvailable(record) ? lorreVikButton : null);
            getButtonAdapter().setButton(6, PositionSectionWrapper.this.isRecordVisible(record) ? deliveryButton : null);
            getButtonAdapter().setButton(8, PositionUtils.isChartable(record) ? exchangeButton : null);
        }

        @Override
        public void bindPnlAmount(String pnlValue, boolean updatePending) {
            super.bindPnlAmount(pnlValue, updatePending);
            // Negative values use the buy color, all others the sell color.
            final boolean negative = pnlValue != null && pnlValue.startsWith("-");
            final int textColor = negative ? buyColor : sellColor;
            // Only the close and roll buttons follow the sign. For example, "-12.5" gives
            // buyColor, while "12.5" or null gives sellColor.
            closeButton.setTextColor(textColor);
            rollButton.setTextColor(textColor);
        }
    }
}
