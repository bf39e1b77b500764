/*
 * Backs a modify-order screen: reads the order id, base price, proposed new price, side and order
 * rules from the launching intent, shows a price picker, keeps a summary line up to date and
 * passes the final price to the controller. The controller is null until bindController runs, and
 * formatPrice, showEditor, updateSummary, createDialog and submitOrder all use it, so
 * bindController must come first. The transmit button hands off to the host with mode 0.
 */
package app.alrafen;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;
import control.PriceRule;
import control.PriceValue;
import app.ids.StringIds;
import app.ids.ViewIds;
import orders.OrderRulesResponse;
import orders.TimedToken;
import app.resources.AndroidResources;

public class ModifyOrderPresenter {

    public final OrderDialogHost activity;
    public final View contentView;

    public OrderController controller;
    public ItemPicker editor;
    public Button transmitButton;

    public Long orderId;
    public String conidExchange, basePrice, newPrice;
    public TextView summaryText;
    public char orderSide;
    public final OrderRulesResponse orderRules;

    public ModifyOrderPresenter(OrderDialogHost activity, View contentView, Intent intent) {
        this.activity = activity;
        this.contentView = contentView;

        conidExchange = intent.getStringExtra("atws.activity.conidExchange");
        // Missing extras give order id 0 and side '0'; side '0' shows as sell, since only 'B'
        // means buy.
        orderId = intent.getLongExtra("atws.act.order.orderId", 0L);
        basePrice = intent.getStringExtra("atws.activity.alrafen.basePrice");
        newPrice = intent.getStringExtra("atws.activity.alrafen.newPrice");
        orderSide = intent.getCharExtra("atws.act.contractdetails.orderSide", '0');

        final TimedToken token;

        // API 33 and above use the typed getter; older versions use the untyped one.
        if (Build.VERSION.SDK_INT >= 33)
            token = intent.getParcelableExtra("atws.act.order.orderRules", TimedToken.class);
        else token = intent.getParcelableExtra("atws.act.order.orderRules");

        // A missing token stops construction with IllegalArgumentException rather than leaving
        // orderRules null.
        if (token == null) {
            throw new IllegalArgumentException("Order rules were not found in intent");
        }

        orderRules = OrderRulesResponse.fromRulesWithTime(token);

        // The summary view and the transmit button are looked up now, but the summary is filled
        // only after bindController.
        summaryText = (TextView) findView(ViewIds.ksl_alrafen_modify_order_summary);
        setupTransmitButton();
    }

    public static OrderDialogHost getHost(ModifyOrderPresenter p) {
        return p.activity;
    }

    public static OrderController getController(ModifyOrderPresenter p) {
        return p.controller;
    }

    public View findView(int viewId) {
        return contentView.findViewById(viewId);
    }

    public final String formatPrice(PriceRule priceRules) {

        // A negative controller price means no price has been chosen yet, so newPrice is parsed
        // and stored as the controller's price. A positive price is reformatted by the price
        // rules, and zero falls back to the raw newPrice text; for example, price -1 with newPrice
        // "12.5" stores 12.5 and returns the rules' text for it.
        if (controller.getPrice() < 0.) {
            final PriceValue price = priceRules.parse(newPrice);

            controller.setPrice(price.getValue());
        }
        return controller.getPrice() > 0.
                ? priceRules.toPriceValue(controller.getPrice()).toString()
                : newPrice;

    }

    public void showEditor() {
        final PriceRule priceRules = controller.getOrderRules().getPriceRules();

        // The starting text comes from formatPrice, which also seeds the controller price; the
        // numeric value given to the picker is parsed from the rules' label for that text.
        final String initial = formatPrice(priceRules);
        final PriceValue value = priceRules.parse(controller.getOrderRules().labelForPrice(initial));

        editor = new ItemPicker(activity.contentView(), activity.getLayoutInflater(), priceRules,
                newPrice, initial, value.getValue(), activity.statusBarColor());

        editor.setSelectionListener(new ItemPicker.SelectionListener() {
            @Override
            public void onSelected(CharSequence text) {
                // Each pick updates the controller price before the summary, so the summary shows
                // the latest selection.
                final PriceRule priceRules = controller.getOrderRules().getPriceRules();
                final PriceValue value = priceRules.parse(text.toString());
                controller.setPrice(value.getValue());

                updateSummary();
            }


        });

    }

    public void bindController(OrderController controller) {
        this.controller = controller;
        showEditor();
        updateSummary();
    }

    public void setupTransmitButton() {
        transmitButton = (Button) findView(ViewIds.btn_transmit);
        transmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModifyOrderPresenter.getHost(ModifyOrderPresenter.this).doTransmit(0);
            }
        });
    }

    /**
     * Handles dialog id 13 (order message) and 16 (warning); any other id gets null.
     */
    public Dialog createDialog(int id) {
        switch (id) {
            case 13:
                return controller.getOrderMessageDialog();
            case 16:
                return controller.getWarningDialog();
        }
        return null;
    }

    public void submitOrder() {
        // Sends the price the controller holds, which formatPrice or the picker set.
        controller.modifyOrder(orderId, controller.getPrice());
    }

    public void restoreState(Bundle state) {
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    public char getOrderSide() {
        return orderSide;
    }

    public void updateSummary() {

        final PriceRule priceRules = controller.getOrderRules().getPriceRules();
        final String reviewPrice = formatPrice(priceRules);

        // Builds HTML with the original basePrice unformatted and the reviewed price, both in
        // bold, then fills the localized summary with the side label and renders it through
        // fromHtml.
        StringBuffer price = new StringBuffer(AndroidResources.getString(StringIds.modify_from)).append(" <b>").append(basePrice).append(" </b>");
        price.append(AndroidResources.getString(StringIds.modify_to)).append(" <b>").append(reviewPrice).append(" </b>");

       
            final String orderType = AndroidResources.getString(orderSide == 'B' ? StringIds.buy : StringIds.sell);
            final String translatedOrderSummary = AndroidResources.getFormattedString(StringIds.modify_order_summary, orderType, price.toString());
            summaryText.setText(BaseUIUtil.fromHtml(translatedOrderSummary));
    }
}
