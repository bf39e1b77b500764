/*
 * Shows the user's position in a contract, with its values and a row of position actions.
 * buildContent hides the section and builds two field sets, a short one for the collapsed state
 * and a full one for the expanded state, adding fields by security type and enabled features;
 * getSettings returns the set that matches the current state. Each record update first decides
 * visibility, then relabels the title, binds the action buttons when expanded, binds the value
 * holder and updates the tooltip. PositionActions owns the buttons and shows or clears each one in
 * a numbered slot of the button adapter.
 */
package atws.activity.contractdetails2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.activity.contractdetails.CloseSideBottomSheet;
import atws.activity.contractdetails.ContractPnlHolder;
import atws.activity.contractdetails.PositionSectionViewHolder;
import atws.app.R;
import atws.shared.persistent.CdSection;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PortfolioUtils;

import common.BaseUtils;

import app.contract3.ContractDescription2;
import app.contract3.SecType;

import control.Control;
import control.Record;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import app.platform.ClientController;

import portfolio.PositionUtils;

import app.resources.AndroidResources;

import utils.CommonUtils2;

/**
 * Position section
 */
public class ContractDetailsPositionSection extends TooltipSectionWrapper {
    public static CdSection persistentKey = CdSection.position;
    /**
     * Full field set; buildContent starts visibleFields from it.
     */
    public static final FlagSet positionFields = new FlagSet(MarketField.POSITION, MarketField.AVERAGE_PRICE,
            MarketField.MARKET_VALUE, MarketField.UNREALIZED_PNL, MarketField.REALIZED_PNL, MarketField.DAILY_PNL,
            MarketField.COST_BASIS, MarketField.DELIVERY, MarketField.DELIVERY_DATE, MarketField.POSITION_CURRENCY);
    /**
     * Starting point of the collapsed field set.
     */
    public static final FlagSet deliveryFields = new FlagSet(MarketField.DELIVERY);

    public PositionActions actions;
    public TextView titleView;
    public ContractPnlHolder positionValues;
    public FlagSet visibleFields;
    public FlagSet defaultVisibleFields;

    public ContractDetailsPositionSection(ViewGroup contentRoot, SectionHost host, ContractDescription2 d, boolean stickyTooltipSupported) {
        super(persistentKey.getId(), contentRoot, host, d, R.layout.contract_details_section_position, AndroidResources.getString(persistentKey.getCaptionResId()), stickyTooltipSupported);
    }

    @Override
    public void onRecordUpdated(Record record) {
        // The record is stored before the visibility check, so it is kept even when the section
        // ends up hidden.
        setRecord(record);
        // section hidden - nothing to bind
        if (updateVisibility(record)) return;
        int color = BaseUIUtil.getStatusColor(record, record.getChange(), false);

        // titleView comes from initTitle; the label switches to the delivery caption when the
        // record has delivery.
        titleView.setText(record.hasDelivery() ? R.string.POSITION_DELIVERY : R.string.POSITION);

        if (isExpanded()) {
            actions.bindRecord(record, color);
        }
        if (positionValues != null) {
            positionValues.bindRecord(record, color);
        }
        updateTooltipText();
    }

    /**
     * Returns true when the section is hidden. The section shows if the record is visible and the
     * section is collapsible, or if the displayed position is non-zero and the record does not use
     * a partitioned portfolio. For example, a position PositionUtils reports as zero in a
     * non-collapsible section hides it.
     */
    public final boolean updateVisibility(Record record) {
        String position = ContractPnlHolder.getDisplayName(record);
        boolean noPosition = !(isRecordVisible(record) && isCollapsible() ||
                PositionUtils.isNonZero(position) && !ContractDetailsActivity2.supportPartitionedPortfolio(record));
        int visibility = getSectionRoot().getVisibility();
        int v = noPosition ? View.GONE : View.VISIBLE;
        // Visibility is written only when it actually changes.
        if (visibility != v) {
            getSectionRoot().setVisibility(v);
        }
        return noPosition;
    }

    @Override
    public void clearListeners() {
        // actions is created in onContentInflated, so this expects content to be inflated;
        // clarification stops before the base class clears its own listeners.
        actions.stopClarification();
        super.clearListeners();
    }

    @Override
    public FlagSet getSettings() {
        // Both sets are null until buildContent runs.
        return isExpanded() ? visibleFields : defaultVisibleFields;
    }

    @Override
    public void buildContent(Object data) {
        View sectionRoot = getSectionRoot();
        // Hidden until the first record update decides visibility.
        sectionRoot.setVisibility(View.GONE);

        positionValues = new ContractPnlHolder(sectionRoot);

        defaultVisibleFields = new FlagSet(deliveryFields);

        visibleFields = new FlagSet(positionFields);
        // Bonds get BOND_POSITION_VALUE and all other types get POSITION_VALUE, in both sets.
        if (SecType.isBond(SecType.fromCode(getOwner().getSecType()))) {
            defaultVisibleFields.add(MarketField.BOND_POSITION_VALUE);
            visibleFields.add(MarketField.BOND_POSITION_VALUE);
        } else {
            defaultVisibleFields.add(MarketField.POSITION_VALUE);
            visibleFields.add(MarketField.POSITION_VALUE);
        }

        // The optional fields below go into both sets, so collapsed and expanded states request
        // the same extras.
        if (ClientController.getInstance().showPnlPercent()) {
            defaultVisibleFields.add(MarketField.PNL_PERCENT);
            visibleFields.add(MarketField.PNL_PERCENT);
        }

        if (Control.getInstance().getAllowedFeatures().showPositionPercent()) {
            defaultVisibleFields.add(MarketField.POSITION_PERCENT);
            visibleFields.add(MarketField.POSITION_PERCENT);
        }

        if (Control.getInstance().getAllowedFeatures().showMarginImpact()) {
            defaultVisibleFields.add(MarketField.MARGIN_IMPACT);
            visibleFields.add(MarketField.MARGIN_IMPACT);
        }

        if (Control.getInstance().getAllowedFeatures().showDividends()) {
            defaultVisibleFields.add(MarketField.DIVIDENDS);
            visibleFields.add(MarketField.DIVIDENDS);
        }
    }

    @Override
    public View initTitle(String name) {
        View title = super.initTitle(name);
        // Kept so onRecordUpdated can switch the title text.
        titleView = title.findViewById(R.id.sectionTitle);

        ViewGroup extra = title.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater inflater = LayoutInflater.from(title.getContext());
        inflater.inflate(R.layout.contract_details_section_position_value, extra);
        return title;
    }

    @Override
    public void onContentInflated() {
        super.onContentInflated();
        // Created after the base inflation so the buttons attach to the inflated section root.
        actions = new PositionActions(getSectionRoot(), getHost());
    }

    /**
     * Action buttons of the section, held in button-adapter slots: 1 close side, 2 roll, 3
     * exercise, 4 close position, 5 lorreVik, 6 delivery and 8 exchange. Null is passed for a slot
     * when its button should not show.
     */
    public class PositionActions extends PositionSectionViewHolder {
        public Button closePositionButton;
        public final Button deliveryButton;
        public final Button exchangeButton;
        public CloseSideBottomSheet closeSideSheet;
        public Button closeSideButton;
        public Button rollButton;
        public Button exerciseButton;
        public final int secondaryColor;
        public final int buyColor;
        public final int sellColor;

        public PositionActions(View view, SectionHost host) {
            super(view, host);

            // Buttons are inflated once here; the bind methods only move them into and out of
            // their slots.
            closePositionButton = createActionButton(host, R.layout.contract_details_section_position_button, R.string.CLOSE_POSITION_, v -> onBuyClicked(host, v));
            closeSideButton = createActionButton(host, R.layout.contract_details_section_position_button, R.string.CLOSE_SIDE, v -> showCloseSideSheet(host, v));
            // Listens for the close-side sheet's dismissal result, which clears closeSideSheet so
            // a later click can open a new sheet; the host must be a BaseActivity for the cast.
            host.getSupportFragmentManager().setFragmentResultListener("CloseSideBottomSheet.DISMISS_REQUEST_ID", (BaseActivity) host, this::onCloseSideDismissed);
            rollButton = createActionButton(host, R.layout.contract_details_section_position_button, R.string.ROLL_POSITION, this::onRollClicked);

            exerciseButton = createActionButton(host, R.layout.contract_details_section_position_button, R.string.EXERCISE_LAPSE_SHORT, this::onExerciseClicked);
            // Exercise, delivery and exchange slots are set from the current record here and set
            // again in bindPnlAmount.
            getButtonAdapter().setButton(3, PositionUtils.isExitAvailable(record) ? exerciseButton : null);

            deliveryButton = createActionButton(host, R.layout.contract_details_section_position_button, R.string.DELIVERY, this::onDeliveryClicked);
            getButtonAdapter().setButton(6, !ContractDetailsPositionSection.this.isRecordVisible(record) ? null : deliveryButton);

            exchangeButton = createActionButton(host, R.layout.contract_details_section_position_button, R.string.EXCHANGE_POSITION, this::onExchangeClicked);
            getButtonAdapter().setButton(8, PositionUtils.isChartable(record) ? exchangeButton : null);

            secondaryColor = BaseUIUtil.getThemeColor(view.getContext(), R.attr.secondary_text);
            buyColor = BaseUIUtil.getThemeColor(view.getContext(), R.attr.buy_blue_100);
            sellColor = BaseUIUtil.getThemeColor(view.getContext(), R.attr.common_red_100);
        }

        public static void onBuyClicked(SectionHost host, View v2) {
            // Starts an order on the 'B' side with exitOnly set and no account.
            host.createOrder('B', true, null);
        }

        private void showCloseSideSheet(SectionHost host, View v) {
            // closeSideSheet stays set until the dismissal result arrives, so extra clicks while a
            // sheet is open only log a warning.
            if (closeSideSheet == null) {
                closeSideSheet = new CloseSideBottomSheet();
                closeSideSheet.show(host.getSupportFragmentManager(), "close_side");
            } else {
                CommonUtils2.logWarning("CloseSideBottomSheet show is skipped because it is already shown. Possible FastClicks.");
            }
        }

        private void onCloseSideDismissed(String requestKey, Bundle result) {
            closeSideSheet = null;
        }

        private void onRollClicked(View v) {
            ContractDetailsPositionSection.this.getHost().rollPosition();
        }

        private void onExerciseClicked(View v) {
            ContractDetailsPositionSection.this.getHost().exerciseOption();
        }

        private void onDeliveryClicked(View v) {
            ContractDetailsPositionSection.this.getHost().onDeliveryIntent();
        }

        private void onExchangeClicked(View v2) {
            ContractDetailsPositionSection.this.getHost().onExchangePosition();
        }

        @Override
        public void onLorreVik() {
            ContractDetailsPositionSection.this.getHost().lorreVik(null);
        }

        public final Button createActionButton(SectionHost host, int layoutId, int captionId, View.OnClickListener listener) {
            // Inflated with no parent, so the layout root's own layout attributes are not applied
            // until the button is added to a container.
            Button button = (Button) host.getLayoutInflater().inflate(layoutId, null);
            button.setText(captionId);
            button.setOnClickListener(listener);
            return button;
        }

        @Override
        public void bindPnlAmount(String pnlAmount, boolean melted) {
            super.bindPnlAmount(pnlAmount, melted);
            // Whether the record holds a position decides if the close buttons show and if they
            // get a position color or the secondary color; for a held position, the color depends
            // on whether pnlAmount starts with "-".
            boolean isWorkingColor = (record != null && PositionUtils.hasPosition(record));

            boolean isNegativeColor = (pnlAmount != null && pnlAmount.startsWith("-"));
            int positionColor = isWorkingColor == false ? secondaryColor : (isNegativeColor == false ? sellColor : buyColor);
            // A destroyed record stops here, after the base bind but before any slot changes.
            if (record != null && record.isDestroyed()) return;

            closePositionButton.setTextColor(positionColor);
            getButtonAdapter().setButton(
                    4,
                    isWorkingColor ? closePositionButton : null);

            closeSideButton.setTextColor(positionColor);
            getButtonAdapter().setButton(
                    1,
                    isWorkingColor ? closeSideButton : null);

            rollButton.setTextColor(positionColor);
            getButtonAdapter().setButton(
                    2,
                    PortfolioUtils.canCancelOrder(record) ? rollButton : null);

            getButtonAdapter().setButton(3, PositionUtils.isExitAvailable(record) ? exerciseButton : null);

            getButtonAdapter().setButton(6, ContractDetailsPositionSection.this.isRecordVisible(record) ? deliveryButton : null);

            getButtonAdapter().setButton(8, PositionUtils.isChartable(record) ? exchangeButton : null);

            // While an account change is pending, slot 5 keeps its previous button.
            if (Control.getInstance().isAccountChangePending()) {
                CommonUtils2.logWarning("onRecordChanged ignored - AccountChangePending");
            } else {
                boolean working = PositionUtils.hasPosition(record);
                getButtonAdapter().setButton(
                        5,
                        working && PositionUtils.isLorreVikAvailable(record) ? lorreVikButton : null);
            }
        }

        /**
         * onRecordUpdated calls this while the section is expanded, before the value holder is
         * bound.
         */
        @Override
        public void bindRecord(Record record, int color) {
            super.bindRecord(record, color);
            String ccySymbol = record.currencySymbol();
            // Slot 1 is also written in bindPnlAmount, and whichever call runs last decides it.
            // Here close side is shown only when the currency symbol is not empty.
            boolean allowCloseSide = BaseUtils.isNotEmpty(ccySymbol);
            getButtonAdapter().setButton(
                    1,
                    allowCloseSide ? closeSideButton : null);
        }
    }
}
