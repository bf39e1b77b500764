/*
 * Builds and updates the trading button panel of a contract details screen. initViews resolves
 * colours and wires the open-account button. It then calls refreshLayout, which chooses between
 * the new and old button layouts and inflates one into buttonsContainer, and finally calls
 * findButtonViews. Each inflation replaces primaryButton, secondaryButton, swapButton and
 * optionsButton with fresh views, and setButtonLabels then resets their labels. updatePanel
 * re-checks the layout choice on every call and then sets visibility, enabling, icons and click
 * listeners. It decides these from record availability, trade permission, swap availability and
 * whether a position is held. rebuildButtons fixes the order in which the panel's views sit in the
 * outer container.
 */
package v3;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import atws.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog;
import atws.activity.contractdetails.ContractButtonsPanel;
import atws.activity.contractdetails.EnableTradeSso;
import atws.app.R;
import atws.impact.contractdetails3.components.ImpactTradingRestrictedBottomSheetDialog;
import atws.impact.dialogs.openaccount.ImpactNonClientOpenAccountBottomSheetDialog;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PortfolioUtils;
import atws.shared.util.QuoteFormatUtil;

import app.resources.AndroidResources;

import com.google.android.material.button.MaterialButton;

import control.AllowedFeatures;
import control.Record;

import app.contract3.SecType;

import portfolio.PositionUtils;

import java.util.List;

import app.bottomsheet.ContractDetailsListener;

public class ImpactButtonsPanel extends ContractButtonsPanel<ContractDetailsListener, MaterialButton> {
    /**
     * Holds whichever trading buttons layout was last inflated; it is emptied before each new
     * inflation.
     */
    public ViewGroup buttonsContainer;
    public MaterialButton optionsButton;
    public View openAccountButton;
    public MaterialButton swapButton;
    /**
     * Remembers which layout is inflated, so updatePanel can rebuild only when the choice changes.
     */
    public boolean useNewLayout;
    /**
     * Background tint for the position-marked button when its icon is not swapped for an inactive
     * drawable.
     */
    public ColorStateList disabledTintList;
    /**
     * Text colour applied to the button that carries the position marker.
     */
    public ColorStateList buttonTextColor;

    public ImpactButtonsPanel(ContractDetailsListener host) {
        super(host);
    }

    public final void setButtonIcon(MaterialButton materialButton, int drawable) {
        materialButton.setIconResource(drawable);
    }

    /**
     * Opens the open-account bottom sheet on the host activity's fragment manager; the clicked
     * view is ignored.
     */
    private void showOpenAccountDialog(View x) {
        final ImpactNonClientOpenAccountBottomSheetDialog bs = ImpactNonClientOpenAccountBottomSheetDialog.newInstance();
        bs.show(host.getActivity().getSupportFragmentManager(), "");
    }

    @Override
    public String getLoggerName() {
        return "ImpactButtonsPanelAdapter";
    }

    @Override
    public boolean isTradingAllowed() {
        // Returns true when either the restricted-account check or the HSBC-only flag holds.
        return QuoteFormatUtil.isRestrictedAccountAlt() || AllowedFeatures.isHsbcGlobalTraderOnly();
    }

    /**
     * The new layout needs trade permission on the record and an available record. It then also
     * needs options shown together with swap available, unless the HSBC-only flag is set.
     */
    public final boolean shouldUseNewLayout() {
        if (!EnableTradeSso.isPermissionEnabled(host.record())) {
            return false;
        }
        if (!host.isAvailable()) {
            return false;
        }
        boolean hasOptions = shouldShowOptions() && host.isSwapAvailable();
        return hasOptions ||
                AllowedFeatures.isHsbcGlobalTraderOnly();
    }

    @Override
    public List<View> getButtonViews(){
        // Extends the base list so the swap, options and open-account buttons are treated like the
        // other panel buttons.
        List<View> views = super.getButtonViews();
        views.add(swapButton);
        views.add(optionsButton);
        views.add(openAccountButton);
        return views;
    }

    @Override
    public void showEmptyState() {
        // Unlike hideButtons, this skips the base hiding and only hides the trading container and
        // the two extra buttons.
        buttonsContainer.setVisibility(View.GONE);
        swapButton.setVisibility(View.GONE);
        optionsButton.setVisibility(View.GONE);
    }

    @Override
    public void hideButtons() {
        super.hideButtons();
        buttonsContainer.setVisibility(View.GONE);
        swapButton.setVisibility(View.GONE);
        optionsButton.setVisibility(View.GONE);
    }

    @Override
    public void findButtonViews() {
        super.findButtonViews();
        // The fund account message from the shared layout is always hidden in this panel.
        BaseUIUtil.setVisible(container.findViewById(R.id.fund_account_message), false);
    }

    @Override
    public void initViews() {
        // Colours are resolved before any layout is inflated, because updatePanel relies on them
        // to style the marked button.
        buttonTextColor = ContextCompat.getColorStateList(host.getActivity(), R.color.impact_fg_basic_selector);
        disabledTintList = BaseUIUtil.getColorStateListFromTheme(host.getActivity(), R.attr.impact_fg_disabled);
        openAccountButton = container.findViewById(R.id.btn_open_account);
        openAccountButton.setOnClickListener(this::showOpenAccountDialog);
        buttonsContainer = (ViewGroup) container.findViewById(R.id.order_buttons_container);

        // Inflates the chosen layout before findButtonViews runs.
        refreshLayout();

        findButtonViews();
    }

    /**
     * Inflates the button container with the new trading buttons layout.
     */
    public final void inflateTradingButtons() {
        buttonsContainer.removeAllViews();
        int layoutId = AllowedFeatures.isHsbcGlobalTraderOnly() ? R.layout.hsbc_trading_buttons : R.layout.impact_trading_buttons;
        // Inflated with container as parent only for layout parameters (not attached), then added
        // to buttonsContainer. This lets the lookups below search the whole container.
        View root = LayoutInflater.from(buttonsContainer.getContext()).inflate(layoutId, container, false);
        buttonsContainer.addView(root);
        buttonsContainer.requestLayout();
        primaryButton = (MaterialButton) container.findViewById(R.id.btn_buy);
        secondaryButton = (MaterialButton) container.findViewById(R.id.btn_sell);
        swapButton = (MaterialButton) container.findViewById(R.id.btn_swap);
        // Swap is shown only when the host reports swap available; updatePanel can later change
        // this.
        BaseUIUtil.setVisible(swapButton, host.isSwapAvailable());
        // there isn't much real estate so if SWAP is too long, add a new line
        String swapText = swapButton.getText().toString().trim();
        // A label made of more than one word, for example two words, gets two lines; a single word
        // stays on one line.
        if (swapText.contains(" ")) {
            swapButton.setMaxLines(2);
        }
        optionsButton = container.findViewById(R.id.btn_options);
        BaseUIUtil.setVisible(optionsButton, shouldShowOptions());
        setButtonLabels();
        // HSBC uses inverse icons on every button. Otherwise Global Trader gets a red sell text
        // and its own sell icon, and the others get the default sell icon.
        if (AllowedFeatures.isHsbcGlobalTraderOnly()) {
            setButtonIcon(primaryButton, R.drawable.ic_impact_order_buy_inverse);
            setButtonIcon(secondaryButton, R.drawable.ic_impact_order_sell_inverse);
            setButtonIcon(swapButton, R.drawable.ic_impact_order_buy_sell);
            setButtonIcon(optionsButton, R.drawable.ic_impact_order_options);
        } else {
            setButtonIcon(primaryButton, R.drawable.btn_impact_order_buy);
            if (AllowedFeatures.isGlobalTrader()) {
                MaterialButton b = (MaterialButton) secondaryButton;
                b.setTextColor(AppCompatResources.getColorStateList(b.getContext(), R.color.impact_red_selector));
                setButtonIcon(secondaryButton, R.drawable.btn_impact_order_sell_gt);
            } else {
                setButtonIcon(secondaryButton, R.drawable.btn_impact_order_sell);
            }
            setButtonIcon(swapButton, R.drawable.btn_impact_order_swap);
            setButtonIcon(optionsButton, R.drawable.btn_impact_order_options);
        }
    }

    /**
     * Inflates the button container with the old trading buttons layout.
     */
    public final void inflateOldButtons() {
        // Emptying and re-inflating the old layout brings back fresh ViewStubs, since a stub can
        // be inflated only once.
        buttonsContainer.removeAllViews();
        View root = LayoutInflater.from(buttonsContainer.getContext()).inflate(R.layout.contract_details_3_trading_buttons_old, container, false);
        buttonsContainer.addView(root);
        buttonsContainer.requestLayout();
        primaryButton = container.findViewById(R.id.btn_buy);
        secondaryButton = container.findViewById(R.id.btn_sell);
        ViewStub swapStub = container.findViewById(R.id.btn_swap);
        // For Global Trader, the stub inflates through a themed inflater, so the swap button takes
        // the overlay style.
        if (AllowedFeatures.isGlobalTrader()) {
            swapStub.setLayoutInflater(LayoutInflater.from(new ContextThemeWrapper(swapStub.getContext(), R.style.ThemeOverlay_GlobalTrader_SwapButton)));
        }
        swapButton = (MaterialButton) swapStub.inflate();
        ViewStub tpOptionsStub = container.findViewById(R.id.btn_options);
        // The options stub gets the same Global Trader overlay as the swap stub.
        if (AllowedFeatures.isGlobalTrader()) {
            tpOptionsStub.setLayoutInflater(LayoutInflater.from(new ContextThemeWrapper(tpOptionsStub.getContext(), R.style.ThemeOverlay_GlobalTrader_SwapButton)));
        }
        optionsButton = (MaterialButton) tpOptionsStub.inflate();
        setButtonLabels();
    }

    public final void setButtonLabels() {
        // Run after each inflation, because updatePanel may have replaced the primary or secondary
        // text with a marked label.
        primaryButton.setText(R.string.BUY);
        secondaryButton.setText(R.string.SELL);
        swapButton.setText(R.string.IMPACT_SWAP);
        optionsButton.setText(R.string.IMPACT_OPTIONS);
    }

    @Override
    public void rebuildButtons() {
        // re-adds the panel views to the outer container in display order
        container.removeAllViews();
        // Order of adds is the display order, from reasons button at the top to banner at the
        // bottom.
        container.addView(reasonsButton);
        container.addView(buttonsContainer);
        container.addView(emptyLabel);
        container.addView(infoLabel);
        container.addView(openAccountButton);
        container.addView(bannerView);
    }

    public final void refreshLayout() {
        // Inflates anew each time it runs, so callers should invoke it only when the layout choice
        // changes.
        useNewLayout = shouldUseNewLayout();
        if (useNewLayout) {
            inflateTradingButtons();
        } else {
            inflateOldButtons();
        }
    }

    /**
     * Use this to modify any button behavior (new or old layout)
     */
    @Override
    public void updatePanel() {
        // Re-inflates only when the layout decision differs from the one already shown, which
        // keeps button views stable otherwise.
        if (useNewLayout != shouldUseNewLayout()) {
            refreshLayout();
        }
        super.updatePanel();
        boolean showOptions = shouldShowOptions();
        if (host.isAvailable()) {
            buttonsContainer.setVisibility(View.VISIBLE);
            Record mainRecord = host.record();
            if (EnableTradeSso.isPermissionEnabled(mainRecord)) {
                // Swap is visible whenever available but stays disabled when not allowed. Its
                // click listener is set only when allowed.
                if (host.isSwapAvailable()) {
                    swapButton.setVisibility(View.VISIBLE);
                    boolean swapAllowed = host.isSwapAllowed();
                    swapButton.setEnabled(swapAllowed);
                    if (swapAllowed) {
                        swapButton.setOnClickListener(buttonClickListener);
                    }
                } else {
                    swapButton.setVisibility(View.GONE);
                }
                optionsButton.setVisibility(showOptions ? View.VISIBLE : View.GONE);
                optionsButton.setOnClickListener(buttonClickListener);
                // With no supported time zones, the reasons button is hidden and the buttons keep
                // their base state.
                if (mainRecord.getSupportedTimeZones() == null) {
                    reasonsButton.setVisibility(View.GONE);
                } else if (PositionUtils.hasNonZero(mainRecord)) {
                    boolean hasNegativePosition = PositionUtils.hasNegativeValue(mainRecord);
                    // The label is wrapped in two bullets. For a three-character label the title
                    // has length 5: index 0 gets a transparent colour to balance the width, and
                    // index 4 becomes a raised, bold bullet in the negative colour.
                    String title = "•" + AndroidResources.getString(hasNegativePosition ? R.string.SELL : R.string.BUY) + "•";
                    Spannable spannable = new SpannableString(title);
                    int length = spannable.length();
                    spannable.setSpan(new ShiftedSuperscriptSpan(), length - 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(BaseUIUtil.getThemeColorForView(primaryButton, R.attr.impact_negative)), length - 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), length - 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    reasonsButton.setVisibility(View.GONE);
                    // A negative position marks the sell button; any other non-zero position marks
                    // the buy button.
                    MaterialButton button = (MaterialButton) (hasNegativePosition ? secondaryButton : primaryButton);
                    // On the new non-HSBC layout the icon changes to an inactive drawable;
                    // otherwise the background is tinted with the disabled colour.
                    if (!AllowedFeatures.isHsbcGlobalTraderOnly() && useNewLayout) {
                        setButtonIcon(button, hasNegativePosition ? R.drawable.btn_impact_order_sell_inactive : R.drawable.btn_impact_order_buy_inactive);
                    } else {
                        ViewCompat.setBackgroundTintList(button, disabledTintList);
                    }
                    // The marked button now opens the reasons dialog instead of placing an order.
                    button.setOnClickListener(reasonsClickListener);
                    button.setText(spannable);
                    button.setTextColor(buttonTextColor);
                } else {
                    // No position: only the reasons button remains, and the trading container and
                    // its buttons are hidden.
                    reasonsButton.setVisibility(View.VISIBLE);
                    buttonsContainer.setVisibility(View.GONE);
                    primaryButton.setVisibility(View.GONE);
                    secondaryButton.setVisibility(View.GONE);
                    optionsButton.setVisibility(View.GONE);
                }
            }
        } else if (showOptions) {
            // shows only the options button while the record isn't available
            emptyLabel.setVisibility(View.GONE);
            buttonsContainer.setVisibility(View.VISIBLE);
            swapButton.setVisibility(View.GONE);
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            optionsButton.setVisibility(View.VISIBLE);
            optionsButton.setOnClickListener(buttonClickListener);
        }
    }

    @Override
    public BaseTradingRestrictedBottomSheetDialog createReasonsDialog(CharSequence restrictedMsg) {
        return ImpactTradingRestrictedBottomSheetDialog.newInstance(restrictedMsg);
    }

    /**
     * Returns false whenever the helper feature flag is off. Otherwise it checks the main record's
     * tag when there is no secondary record, and the secondary record's tag when there is one.
     */
    public final boolean shouldShowOptions() {
        final Record mainRecord = host.record();
        final Record secondaryRecord = host.getSecondaryRecord();
        if (AllowedFeatures.isFeaturesHelperFlag()) {
            if (secondaryRecord == null) {
                return PortfolioUtils.hasMatchingTag(mainRecord);
            } else {
                // to prevent showing options for spread and combo contracts
                SecType secType = SecType.fromCode(mainRecord.getSecType());
                // Bag-type contracts return false before the secondary record is checked.
                if (secType.isBagType()) {
                    return false;
                }
                return PortfolioUtils.hasMatchingTag(secondaryRecord);
            }
        }
        return false;
    }

    /**
     * A simple superscript span that can shift it's span up from the baseline
     */
    public static class ShiftedSuperscriptSpan extends SuperscriptSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.baselineShift += (int) (ds.ascent() / 3.0f);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.baselineShift += (int) (paint.ascent() / 3.0f);
        }
    }
}
