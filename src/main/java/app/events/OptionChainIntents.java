/*
 * Builds the contract search intent for choosing an underlying, and colors chain row cells by the
 * order side of the call or put model.
 */
package app.events;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import atws.shared.activity.combo.OptionChainRow;
import atws.shared.util.SelectContractIntents;

import chaindata.OptionContract;

import control.OrderSide;

import app.ids.AttrIds;
import app.ids.StringIds;

import app.contract3.SecType;
import app.contract3.SecurityType;

import app.resources.AndroidResources;

import java.util.Collections;

public class OptionChainIntents {
    public static Intent defaultIntent(Context context) {
        return buildIntent(context, AndroidResources.getString(StringIds.select_contract_title));
    }

    /**
     * The search offers every security type code except BAG. The query string is passed as the
     * intent's title argument.
     */
    public static Intent buildIntent(Context context, String query) {
        return SelectContractIntents.createInlineSearchIntentWithTitle(context, SecType.codesExcluding(Collections.singletonList(SecType.BAG)), new String[]{SecurityType.PRIMARY.toString()}, SecType.STOCK.toString(), query);
    }

    /**
     * The background follows the side model's order side: none, buy and sell each take their own
     * theme color. Only for any other side does theta matter. Positive theta gets its color, and
     * anything else, including a null theta, leaves the background transparent.
     */
    public static void colorizeRow(OptionChainRow row, boolean isCall, View view, ColorResolver resolver) {
        OptionContract side = row.getSideModel(isCall);
        Double theta = row.getTheta(isCall);
        OrderSide orderSide = side.getOrderSide();
        int color = orderSide == OrderSide.NONE ? resolver.resolveColor(AttrIds.noSideBackground) :
                (orderSide == OrderSide.BUY ? resolver.resolveColor(AttrIds.buySideBackground) :
                        (orderSide == OrderSide.SELL ? resolver.resolveColor(AttrIds.sellSideBackground) :
                                (theta != null && theta.doubleValue() > 0.0 ? resolver.resolveColor(AttrIds.positiveThetaBackground) : AndroidResources.getColor(android.R.color.transparent))));
        view.setBackgroundColor(color);
    }
}
