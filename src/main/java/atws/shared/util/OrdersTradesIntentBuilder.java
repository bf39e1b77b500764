/*
 * Collects navigation options for the orders and trades screen through chained setters, then turns
 * them into bundle extras. buildIntent targets the activity class supplied by the router and fills
 * a fresh bundle. fillBundle can also add the same keys to a caller's bundle. Only options that
 * are set are written, so an unset field adds no key.
 */
package atws.shared.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.shared.orderstrades.OrdersTradesPageType;

import app.navigation.AppPlatformHolder;

import app.orders.Contract;


import utils.CommonUtils2;

public class OrdersTradesIntentBuilder {
    /**
     * The activity class is resolved once per builder, at construction, from the router
     * AppPlatformHolder holds at that moment.
     */
    public final Class activityClass = AppPlatformHolder.getActivityRouter().getOrdersTradesActivity();

    public OrdersTradesPageType pageType; // type of page we want navigate to

    public String conidExchange;
    public Contract contractDetails;
    public boolean skipTab;
    public boolean openInRoot;
    public String symbol;
    public String secType;
    /**
     * An unset field holds 0, and the id is left out of the bundle whenever
     * CommonUtils2.isZeroOrMaxLong accepts it.
     */
    public long orderId;
    public boolean transparent;
    /** No key carries it yet; it stays out of the bundle. */
    public boolean secondaryOption;
    /** No key carries it yet; it stays out of the bundle. */
    public boolean historyMode;
    /** No key carries it yet; it stays out of the bundle. */
    public boolean filterByOrder;

    public OrdersTradesIntentBuilder(OrdersTradesPageType pageType) {
        this.pageType = pageType;
    }

    public OrdersTradesIntentBuilder setConidExchange(String conidExchange) {
        this.conidExchange = conidExchange;
        return this;
    }

    public OrdersTradesIntentBuilder setContractDetails(Contract contractDetails) {
        this.contractDetails = contractDetails;
        return this;
    }

    public OrdersTradesIntentBuilder setSkipTab(boolean skipTab) {
        this.skipTab = skipTab;
        return this;
    }

    public OrdersTradesIntentBuilder setOpenInRoot(boolean openInRoot) {
        this.openInRoot = openInRoot;
        return this;
    }

    public OrdersTradesIntentBuilder setOrderId(long orderId) {
        this.orderId = orderId;
        return this;
    }

    public OrdersTradesIntentBuilder setSecType(String secType) {
        this.secType = secType;
        return this;
    }

    public OrdersTradesIntentBuilder setSymbol(String symbol) {
        this.symbol = symbol;
        return this;
    }

    public OrdersTradesIntentBuilder setTransparent(boolean transparent) {
        this.transparent = transparent;
        return this;
    }

    public OrdersTradesIntentBuilder setSecondaryOption(boolean secondaryOption) {
        this.secondaryOption = secondaryOption;
        return this;
    }

    public OrdersTradesIntentBuilder setHistoryMode(boolean historyMode) {
        this.historyMode = historyMode;
        return this;
    }

    /**
     * Unlike the other setters this one has no set prefix.
     */
    public OrdersTradesIntentBuilder filterByOrder(boolean filterByOrder) {
        this.filterByOrder = filterByOrder;
        return this;
    }

    public boolean isSecondaryOption() {
        return secondaryOption;
    }

    public Intent buildIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, activityClass);
        // putExtras copies the bundle's entries into the intent's extras.
        intent.putExtras(fillBundle(null));
        return intent;
    }

    /**
     * Passing null creates a new bundle; passing a bundle adds to it and overwrites keys of the
     * same name. False flags and empty values leave any existing entry untouched. The method
     * returns the bundle it filled.
     */
    public Bundle fillBundle(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        // skipTab suppresses the destination tab even when pageType is set, and a null pageType
        // writes nothing.
        if (!skipTab && pageType != null) {
            bundle.putString("atws.activity.orderstrades.destination.tab", pageType.codeName());
        }

        // Booleans are written only when true, so the key's presence is the signal.
        if (openInRoot) {
            bundle.putBoolean("open_in_root", true);
        }

        if (CommonUtils2.isNotEmpty(conidExchange)) {
            bundle.putString("atws.activity.conidExchange", conidExchange);
        }

        if (contractDetails != null) {
            // Because Contract is stored with putParcelable, it has to be Parcelable.
            bundle.putParcelable("atws.contractdetails.data", contractDetails);
        }

        if (CommonUtils2.isNotEmpty(symbol)) {
            bundle.putString("atws.activity.symbol", symbol);
        }

        if (CommonUtils2.isNotEmpty(secType)) {
            bundle.putString("atws.activity.secType", secType);
        }

        if (!CommonUtils2.isZeroOrMaxLong(orderId)) {
            bundle.putLong("atws.act.order.orderId", orderId);
        }

        if (transparent) {
            bundle.putBoolean("atws.activity.transparent", true);
        }
        return bundle;
    }

}
