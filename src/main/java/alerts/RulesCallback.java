/*
 * Runs on the activity once order rules are available and copies them into the owning
 * PriceRulesActivity. It marks the rules ready and sets the price, either parsed from a pending
 * price key or taken from the response's limit price. It then clears the key and lets the rules
 * processor apply the rules. While the response is null it does nothing.
 */
package alerts;

import android.app.Activity;

import atws.shared.activity.base.StateDialogSubscription;

import control.PriceValue;

import orders.OrderRulesResponse;

import utils.CommonUtils2;

public class RulesCallback extends StateDialogSubscription.ActivityState {
    private final PriceRulesActivity owner;

    public RulesCallback(PriceRulesActivity owner, StateDialogSubscription subscription) {
        // Qualified superclass construction, because ActivityState is an inner class that needs an
        // enclosing StateDialogSubscription instance.
        subscription.super();
        this.owner = owner;
    }

    @Override
    public void runOnActivity(Activity activity) {
        OrderRulesResponse result = PriceRulesActivity.getRulesResponse(this.owner);
        if (result != null) {
            PriceRulesActivity.setRulesReady(this.owner, true);
            if (CommonUtils2.isNotEmpty(PriceRulesActivity.getPriceKey(this.owner))) {
                // The limit price is the fallback when the key does not parse under the response's
                // price rules.
                PriceValue price = result.getPriceRules().parse(PriceRulesActivity.getPriceKey(this.owner));
                PriceRulesActivity.setPrice(this.owner, price != null ? price.getValue() : result.getLimitPrice().doubleValue());
                // Cleared so that a later run falls back to the response's limit price.
                PriceRulesActivity.setPriceKey(this.owner, null);
            } else {
                PriceRulesActivity.setPrice(this.owner, result.getLimitPrice());
            }
            PriceRulesActivity.getRulesProcessor(this.owner).processPriceRules();
        }
    }
}
