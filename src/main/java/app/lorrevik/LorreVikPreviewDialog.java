/*
 * Shows a bottom-sheet preview of an exit strategy order before it is submitted. The constructor
 * inflates the layout, wires the submit button to the activity's onSubmitPressed and sets the peek
 * height to the full display height. initialize is meant to run after construction. It binds the
 * profit-taker and stop-loss rows, shows or hides the direct-routed panel from the record's
 * exchange code, and then rebuilds the summary list from the subscription's price source, order
 * rules and both legs.
 */
package app.lorrevik;

import account.AllocationDataHolder;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.activity.orders.LorreVikActivity;
import atws.app.R;
import atws.shared.activity.orders.OrderLeg;
import atws.shared.activity.orders.OrderSummary;
import atws.shared.persistent.PersistentSettings;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import control.OrderSide;
import control.Record;

import app.contract3.ContractDescription2;
import app.contract3.SecType;


import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.TimeInForce;

import utils.CommonUtils2;

public class LorreVikPreviewDialog extends BottomSheetDialog {

    public final View contentView;
    public LorreVikPreviewDialog(LorreVikActivity parent) {
        super(parent);
        setOwnerActivity(parent);
        contentView = getLayoutInflater().inflate(R.layout.exit_strategy_preview, null);
        Button submitBtn = contentView.findViewById(R.id.submit_button);
        submitBtn.setOnClickListener(v -> parent.onSubmitPressed());
        setContentView(contentView);
        // setPeekHeight2 reads the parent of contentView, so it has to run after setContentView
        // has placed contentView inside the sheet's container.
        setPeekHeight2(contentView);
        // Optical-bounds layout mode is applied to the holder only for left-to-right layouts;
        // right-to-left layouts keep the default mode.
        if (!BaseUIUtil.isRtl()) {
            final ViewGroup layoutHolder = contentView.findViewById(R.id.layout_holder);
            layoutHolder.setLayoutMode(ViewGroup.LAYOUT_MODE_OPTICAL_BOUNDS);
        }
    }

    /**
     * Looks up the BottomSheetBehavior of the view's parent and sets its peek height to the
     * display height in pixels, taken from the view's own context.
     */
    public final void setPeekHeight2(final View view) {
        ((BottomSheetBehavior)BottomSheetBehavior.from((View) view.getParent())).setPeekHeight(BaseUIUtil.getDisplayMetricsForContext(view.getContext()).heightPixels);
    }

    /**
     * When the leg is disabled the row is hidden and its content is left untouched; otherwise the
     * row's description text and icon are filled in.
     */
    public final void bindAttachRow(int resourceId, OrderLeg orderLeg) {
        View anchor = findViewById(resourceId);
        boolean value = orderLeg.isEnabled();
        BaseUIUtil.setVisible(anchor, value);

        if (value) {
            boolean isProfitTaker = orderLeg.isProfitTaker();
            String price = orderLeg.getPriceText();
            String amount = orderLeg.getAmountText();
            boolean isLimitType = orderLeg.isLimitLeg();
            boolean isProfitSide = orderLeg.isProfitSide();
            // Picks one of four templates, limit or stop leg crossed with profit or loss side; for
            // example, a limit leg on the loss side uses ATTACH_LIMIT_ORDER_AS_LOSS_DESCRIPTION.
            String description = AndroidResources.getString(isLimitType ?
                    isProfitSide ? R.string.ATTACH_LIMIT_ORDER_AS_PROFIT_DESCRIPTION : R.string.ATTACH_LIMIT_ORDER_AS_LOSS_DESCRIPTION :
                    isProfitSide ? R.string.ATTACH_STOP_ORDER_AS_PROFIT_DESCRIPTION : R.string.ATTACH_STOP_ORDER_AS_LOSS_DESCRIPTION);
            // Each placeholder is replaced by its text wrapped in <b> tags, which Html.fromHtml
            // below turns into bold spans; a placeholder the template lacks is left as it is.
            description = description.replace("{attachType}", "<b>" + AndroidResources.getString(isProfitTaker ? R.string.PROFIT_TAKER : R.string.STOP_LOSS) + "</b>");
            description = description.replace("{price}", "<b>" + price + "</b>");
            description = description.replace("{amount}", "<b>" + amount + "</b>");
            Spanned attachRowDescription = Html.fromHtml(description);

            TextView descriptionView = anchor.findViewById(R.id.description);
            descriptionView.setText(attachRowDescription);

            ImageView imageView = anchor.findViewById(R.id.icon);

            // With inverse tick colors the two drawables swap and the image is turned 180 degrees,
            // so a profit taker shows the rotated stop-loss drawable.
            boolean inverse = PersistentSettings.instance.hasInverseTicksColors();
            if (inverse) {
                imageView.setImageResource(isProfitTaker ? R.drawable.exit_stop_loss : R.drawable.exit_profit_taker);
                imageView.setRotation(180f);
            } else {
                imageView.setImageResource(isProfitTaker ? R.drawable.exit_profit_taker : R.drawable.exit_stop_loss);
            }
        }
    }

    /**
     * Builds label/value rows from the subscription's price source order, its order rules and both
     * legs, replacing the rows left by any earlier call.
     */
    public final void populateSummary(LorreVikSubscription2 subscription) {
        OrderSummary srcOrder = subscription.getPriceSource();
        OrderRulesResponse orderRules = subscription.getOrderRules();

        // The account shown is looked up, or created, from the source order's label, and its
        // display alias is used.
        String accountValue = AllocationDataHolder.getOrCreateAccountByIdOrName(srcOrder.getLabel()).getDisplayAlias();

        TextView accountDescriptionView = contentView.findViewById(R.id.accountValue);
        accountDescriptionView.setText(accountValue);

        OrderLeg profitTaker = subscription.getProfitTakerHolder();
        OrderLeg stopLoss = subscription.getStopLossHolder();

        LinearLayout listHolder = contentView.findViewById(R.id.list);
        // Clearing the list first keeps repeated calls from stacking duplicate rows.
        listHolder.removeAllViews();

        OrderSide orderSide = OrderSide.fromCode(CommonUtils2.toStringSafe(srcOrder.side()));
        SecType secType = SecType.fromCode(srcOrder.getSymbol());

        Number quantity = srcOrder.getQuantity();
        // A null quantity is formatted as 0.0 rather than failing.
        double qty = quantity != null ? quantity.doubleValue() : 0.0;

        // Without order rules the size label and size format are null and the amount label is
        // empty.
        String szLabel = orderRules != null ? orderRules.getSizeLabel() : null;
        String amtLabel = orderRules != null ? orderRules.getAmountLabel() : "";
        char side = orderSide.getCode();
        // A null isActive counts as false; the result is passed to formatAmount as its approximate
        // flag.
        boolean approximate = CommonUtils2.booleanOrDefault(srcOrder.isActive(), false);
        DecimalFormat szFormat = orderRules != null ? orderRules.getSizeFormat() : null;
        String quantityStr = OrderRulesResponse.formatAmount(qty, false, szLabel, secType, amtLabel, approximate, side, false, szFormat);

        boolean hasTakeProfit = profitTaker.isEnabled();
        boolean hasStopLoss = stopLoss.isEnabled();

        // Both legs enabled give BRACKET and a profit taker alone gives the limit label; a stop
        // loss alone, or no enabled leg at all, gives the stop label.
        String type = hasTakeProfit ? (hasStopLoss ? AndroidResources.getString(R.string.BRACKET) : OrderTypeToken.limitToken.getLabel()) : OrderTypeToken.stopToken.getLabel();
        String symbol = ContractDescription2.descriptionFromRecord(subscription.getRecord());
        // Rows appear in insertion order: symbol, quantity and type, then the price of each
        // enabled leg, then time in force and outside RTH.
        List<Pair<String, String>> pairList = new ArrayList<>();
        pairList.add(new Pair<>(AndroidResources.getString(R.string.SYMBOL), symbol));
        pairList.add(new Pair<>(AndroidResources.getString(R.string.QUANTITY), quantityStr));
        pairList.add(new Pair<>(AndroidResources.getString(R.string.ORDER_TYPE_2), type));
        if (hasTakeProfit) {
            String priceValue = profitTaker.getPriceText();
            pairList.add(new Pair<>(AndroidResources.getString(R.string.PROFIT_TAKER_LIMIT_PRICE), priceValue));
        }

        if (hasStopLoss) {
            String priceValue = stopLoss.getPriceText();
            pairList.add(new Pair<>(AndroidResources.getString(R.string.STOP_LOSS_STOP_PRICE), priceValue));
        }

        // Time in force is always shown as GTC and outside RTH as No; neither value is read from
        // the order.
        pairList.add(new Pair<>(AndroidResources.getString(R.string.TIME_IN_FORCE), TimeInForce.GTC.getLabel()));
        pairList.add(new Pair<>(AndroidResources.getString(R.string.OUTSIDE_RTH), AndroidResources.getString(R.string.NO)));

        LayoutInflater inflater = getLayoutInflater();

        for (Pair<String, String> stringStringPair : pairList) {
            // Inflating against listHolder with attachToRoot false gives the row the list's layout
            // params; addView below attaches it.
            View summaryRowContainer = inflater.inflate(R.layout.exit_strategy_preview_label_value, listHolder, false);

            TextView labelView = summaryRowContainer.findViewById(R.id.label);
            labelView.setText(stringStringPair.first);

            TextView valueView = summaryRowContainer.findViewById(R.id.value);
            valueView.setText(stringStringPair.second);

            listHolder.addView(summaryRowContainer);
        }
    }

    public void initialize(LorreVikActivity activity, Bundle bundle) {
        LorreVikSubscription2 subscription = activity.getSubscription();

        // Each attach row is bound from the matching leg of the activity's subscription.
        bindAttachRow(R.id.profit_taker, subscription.getProfitTakerHolder());
        bindAttachRow(R.id.stop_loss, subscription.getStopLossHolder());

        View directedRoutedExchangePanel = contentView.findViewById(R.id.directed_exchange_panel);
        TextView directedRoutedExchangeTextView = contentView.findViewById(R.id.directed_exchange_text);

        Record record = subscription.getRecord();
        String exchangeCode = record.getDirectedExchange();
        // The direct routed panel is shown only when the exchange code is not empty. The code is then
        // passed on together with the provider suffix.
        if (CommonUtils2.isNotEmpty(exchangeCode)) {
            directedRoutedExchangePanel.setVisibility(View.VISIBLE);
            boolean srcName = record.isProviderFlagged();
            exchangeCode = BaseUIUtil.appendSuffix(exchangeCode, srcName);
            String value = AndroidResources.getFormattedString(R.string.THIS_IS_A_DIRECT_ROUTED_ORDER, exchangeCode);
            directedRoutedExchangeTextView.setText(value);
        } else {
            directedRoutedExchangePanel.setVisibility(View.GONE);
        }
        // The summary is rebuilt last, after the attach rows and the direct-routed panel.
        populateSummary(subscription);
    }
}
